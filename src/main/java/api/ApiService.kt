package api

/**
 * The Retrofit service that backend.ApiServiceProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface ApiService
