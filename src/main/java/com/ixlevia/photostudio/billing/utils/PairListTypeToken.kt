/*
 * Subclass that keeps the List<Pair<String, String>> type argument readable at runtime for Gson.
 */
package com.ixlevia.photostudio.billing.utils

import com.google.gson.reflect.TypeToken

internal class PairListTypeToken : TypeToken<List<Pair<String, String>>>()
