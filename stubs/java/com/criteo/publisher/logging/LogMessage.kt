// Stand-in for the Criteo ad SDK's log entry, which no registry serves (used by the Criteo log
// message fragments in cdb/log and app/consent).
package com.criteo.publisher.logging

import android.util.Log

data class LogMessage(val level: Int = Log.DEBUG, val message: String?, val throwable: Throwable? = null)
