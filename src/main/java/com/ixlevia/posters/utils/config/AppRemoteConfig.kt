package com.ixlevia.posters.utils.config

/** The remote config is PosterConfig; callers also name it AppRemoteConfig. */
typealias AppRemoteConfig = PosterConfig
