package sdxllightningv1

/**
 * The Retrofit service that SDXLLightningAPI creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface SDXLLightningService
