package serviceholderapi

/**
 * The Retrofit service that BackendServiceHolder creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface BackendApi
