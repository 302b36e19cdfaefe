package backendapi

/**
 * The Retrofit service that backend2.BackendApiProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface BackendApi
