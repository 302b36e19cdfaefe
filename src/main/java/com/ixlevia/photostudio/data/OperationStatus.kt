/*
 * The three outcomes an operation can report: completed, failed with an error, or skipped.
 */
package com.ixlevia.photostudio.data

enum class OperationStatus {
    COMPLETED,
    ERROR,
    SKIPPED
}
