package app.sync.api

/**
 * The Retrofit service that app.sync.ApiServiceHolder creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface ApiService
