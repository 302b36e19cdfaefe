package upscaling

/**
 * The Retrofit service that UpscaleAPI creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface UpscaleApiService
