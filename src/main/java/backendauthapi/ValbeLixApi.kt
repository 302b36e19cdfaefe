package backendauthapi

/**
 * The Retrofit service that ValbeLixApiProvider creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface ValbeLixApi
