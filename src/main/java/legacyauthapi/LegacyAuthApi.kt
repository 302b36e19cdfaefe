package legacyauthapi

/**
 * The Retrofit service that LegacyAuthBackendProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface LegacyAuthApi
