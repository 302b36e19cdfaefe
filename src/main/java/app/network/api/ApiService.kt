package app.network.api

/**
 * The Retrofit service that app.network.ApiServiceHolder creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface ApiService
