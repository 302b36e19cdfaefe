package backendapi

/**
 * The Retrofit service that backend2.BackendApiProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface BackendApi
