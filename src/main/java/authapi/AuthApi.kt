package authapi

/**
 * The Retrofit service that AuthBackendProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface AuthApi
