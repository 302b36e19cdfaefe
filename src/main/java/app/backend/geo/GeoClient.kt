package app.backend.geo

import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.AuthService

/**
 * The geo services under "<base>/geo".
 */
class GeoClient(baseUrl: String, authDataManager: AuthDataManager, authService: AuthService)
