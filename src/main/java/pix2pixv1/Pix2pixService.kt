package pix2pixv1

/**
 * The Retrofit service that Pix2pixAPI creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface Pix2pixService
