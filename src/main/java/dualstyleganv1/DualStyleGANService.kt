package dualstyleganv1

/**
 * The Retrofit service that DualStyleGANAPI creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface DualStyleGANService
