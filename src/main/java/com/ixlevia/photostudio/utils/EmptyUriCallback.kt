package com.ixlevia.photostudio.utils

import android.net.Uri

// A no-op callback of type (Uri?) -> Unit
private val EmptyUriCallback: (Uri?) -> Unit = {}
