package servicefactoryapi

/**
 * The Retrofit service that BackendServiceFactory creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface BackendApi
