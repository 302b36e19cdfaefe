/*
 * Holds a font tab's title and the category that identifies its page.
 */
package app.dalrotec.list

data class FontFragmentData(val title: String, val category: String)
