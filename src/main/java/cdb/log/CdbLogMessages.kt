/*
 * Builds LogMessage entries that put a fixed label before a CDB request or response payload,
 * exposed as statics for Java callers.
 */
package cdb.log

import com.criteo.publisher.logging.LogMessage

object CdbLogMessages {

  @JvmStatic
  fun createResponseLog(responsePayload: String): LogMessage {
    return LogMessage(message = "CDB Response received: $responsePayload")
  }

  @JvmStatic
  fun createRequestLog(requestPayload: String): LogMessage {
    return LogMessage(message = "CDB Request initiated: $requestPayload")
  }
}
