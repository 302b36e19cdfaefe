package segmentation

/**
 * The Retrofit service that SegmentAPI creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface SegmentApiService
