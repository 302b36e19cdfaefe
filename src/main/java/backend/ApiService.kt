package backend

/**
 * The Retrofit service that api.ApiServiceProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface ApiService
