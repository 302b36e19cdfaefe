package dualstyleganv1

/**
 * The Retrofit service that DualStyleGANAPI creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface DualStyleGANService
