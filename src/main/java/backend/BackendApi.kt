package backend

/**
 * The Retrofit service that BackendApiHolder creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface BackendApi
