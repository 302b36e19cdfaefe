package api

/**
 * The Retrofit service that AuthenticatedApiProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface AuthApi
