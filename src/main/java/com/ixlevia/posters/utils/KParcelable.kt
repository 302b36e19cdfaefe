package com.ixlevia.posters.utils

import android.os.Parcelable

/** The Parcelable the app's style and cookie classes implement. */
interface KParcelable : Parcelable
