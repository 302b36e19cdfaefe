package sdxllightningv1

/**
 * The Retrofit service that SDXLLightningAPI creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface SDXLLightningService
