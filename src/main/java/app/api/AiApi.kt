package app.api

/**
 * The Retrofit service that LazyApiService creates. The first commit calls none of its endpoints, so it
 * declares none.
 */
interface AiApi
