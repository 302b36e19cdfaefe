package app.listeners

import com.ixlevia.photostudio.data.TextCookie

/**
 * The text editor as the text options panel sees it: editing starts and ends, the selected text
 * is cloned, and a text is added from a cookie (null for a blank one).
 */
interface TextCookieListener {
    fun setTextEditing(editing: Boolean)

    fun onTextReset()

    fun onTextCookieApplied(cookie: TextCookie?)
}
