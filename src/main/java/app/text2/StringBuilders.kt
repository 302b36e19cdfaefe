package app.text2

abstract class StringBuilders {
    companion object {
        /**
         * Fails like Kotlin's expression null check when [value] is null,
         * otherwise starts a builder with [initialText].
         */
        @JvmStatic
        fun newStringBuilder(value: String?, errorMessage: String, initialText: String): StringBuilder {
            // value is only checked, never appended. errorMessage "name" gives "name must not be
            // null".
            if (value == null) {
                throw NullPointerException("$errorMessage must not be null")
            }
            return StringBuilder(initialText)
        }
    }
}
