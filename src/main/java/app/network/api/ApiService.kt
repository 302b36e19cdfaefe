package app.network.api

/**
 * The Retrofit service that app.network.ApiServiceHolder creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface ApiService
