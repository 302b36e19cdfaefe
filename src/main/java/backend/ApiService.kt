package backend

/**
 * The Retrofit service that api.ApiServiceProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface ApiService
