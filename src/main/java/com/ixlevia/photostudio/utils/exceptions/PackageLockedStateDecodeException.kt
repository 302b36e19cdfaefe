package com.ixlevia.photostudio.utils.exceptions

/**
 * Custom exception for failures during the decoding of locked package state data.
 * @param msg The detail message string
 * @param e The cause of the exception
 */
class PackageLockedStateDecodeException(msg: String, e: Exception) : Exception(msg, e)
