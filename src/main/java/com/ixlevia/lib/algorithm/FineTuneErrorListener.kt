/*
 * Logs a failed fine-tune run with its algorithm id and attribute values listed; all remaining
 * callbacks behave as `PassThroughFilter` defines them.
 */
package com.ixlevia.lib.algorithm

import logging.Logger
import app.edit.filter.PassThroughFilter

class FineTuneErrorListener(
    private val algorithmId: Int,
    private val attrs: FloatArray
) : PassThroughFilter() {
    override fun onError(th: Throwable) = Logger.error(th, "Apply fine tune error: algorithmId $algorithmId, attrs ${attrs.contentToString()}")
}
