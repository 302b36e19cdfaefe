package com.ixlevia.photostudio.utils.exceptions

/**
 * Custom exception for missing locked package state.
 * @param msg The detail message string
 */
class PackageLockedStateNotFoundException(msg: String) : Exception(msg)
