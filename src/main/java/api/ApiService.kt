package api

/**
 * The Retrofit service that backend.ApiServiceProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface ApiService
