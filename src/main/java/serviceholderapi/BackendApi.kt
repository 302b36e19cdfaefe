package serviceholderapi

/**
 * The Retrofit service that BackendServiceHolder creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface BackendApi
