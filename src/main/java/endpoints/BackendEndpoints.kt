package endpoints

/**
 * The Retrofit service that backend.api.BackendApi creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface BackendEndpoints
