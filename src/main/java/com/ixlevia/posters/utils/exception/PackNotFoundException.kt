/*
 * Plain checked exception whose only payload is the message handed to Exception.
 */
package com.ixlevia.posters.utils.exception

class PackNotFoundException(msg: String) : Exception(msg)
