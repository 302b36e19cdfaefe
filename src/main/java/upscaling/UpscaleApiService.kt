package upscaling

/**
 * The Retrofit service that UpscaleAPI creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface UpscaleApiService
