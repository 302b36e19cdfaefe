package backendauthapi

/**
 * The Retrofit service that ValbeLixApiProvider creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface ValbeLixApi
