package com.ixlevia.photostudio.utils.exceptions

/**
 * Custom exception for invalid locked package state.
 * @param msg The detail message string
 */
class PackageLockedStateInvalidException(msg: String) : Exception(msg)
