package api

/**
 * The Retrofit service that AuthenticatedApiProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface AuthApi
