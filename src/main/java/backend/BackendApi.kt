package backend

/**
 * The Retrofit service that BackendApiHolder creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface BackendApi
