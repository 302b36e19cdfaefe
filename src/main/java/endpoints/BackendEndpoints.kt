package endpoints

/**
 * The Retrofit service that backend.api.BackendApi creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface BackendEndpoints
