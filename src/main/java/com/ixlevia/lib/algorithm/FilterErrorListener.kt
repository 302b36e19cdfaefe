/*
 * Logs a failed filter run with its filter id and attribute values as a readable list; other
 * callbacks come from `PassThroughFilter`.
 */
package com.ixlevia.lib.algorithm

import logging.Logger
import app.edit.filter.PassThroughFilter

class FilterErrorListener(
    private val filterId: Int,
    private val attrs: FloatArray
) : PassThroughFilter() {
    override fun onError(th: Throwable) = Logger.error(th, "Apply filter error: filterId $filterId, attrs ${attrs.contentToString()}")
}
