package app.sync.api

/**
 * The Retrofit service that app.sync.ApiServiceHolder creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface ApiService
