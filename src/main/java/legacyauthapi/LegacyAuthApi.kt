package legacyauthapi

/**
 * The Retrofit service that LegacyAuthBackendProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface LegacyAuthApi
