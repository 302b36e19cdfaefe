package pix2pixv1

/**
 * The Retrofit service that Pix2pixAPI creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface Pix2pixService
