/*
 * Lets Gson deserialize JSON into a List of OperationsManager.Pair values.
 */
package com.ixlevia.photostudio.utils.preset

import com.google.gson.reflect.TypeToken
import com.ixlevia.photostudio.utils.OperationsManager

class PairListTypeToken internal constructor() : TypeToken<List<OperationsManager.Pair>>()
