package servicefactoryapi

/**
 * The Retrofit service that BackendServiceFactory creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface BackendApi
