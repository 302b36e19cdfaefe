package api

/**
 * The Retrofit service that network.api.BackendApiProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface BackendApi
