package segmentation

/**
 * The Retrofit service that SegmentAPI creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface SegmentApiService
