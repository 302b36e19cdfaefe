package authapi

/**
 * The Retrofit service that AuthBackendProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface AuthApi
