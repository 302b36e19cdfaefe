package app.api

/**
 * The Retrofit service that LazyApiService creates. Nothing in the app calls its endpoints, so it
 * declares none.
 */
interface AiApi
