package api

/**
 * The Retrofit service that network.api.BackendApiProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface BackendApi
