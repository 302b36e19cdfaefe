/*
 * Orders cookie indices so that sorting puts cookies with a lower layer order first. Each side is
 * resolved separately through a type check over five cookie classes, and compareValues then
 * compares the two orders.
 */
package com.ixlevia.posters.utils

import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.posters.data.cookie.CookieSource
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie

import java.util.Comparator

/**
 * Compares cookie indices by the layer order of the cookies they point to;
 * unknown cookie types count as order 0.
 */
class CookieOrderComparator<T>(private val cookieSource: CookieSource) : Comparator<T> {
    /**
     * Both arguments are cast to Int and used as keys into cookieSource.cookies, so a null or
     * non-Int element fails the cast before any comparison.
     */
    override fun compare(o: T?, o1: T?): Int {
        val order1 = when(val cookie = cookieSource.cookies[o as Int]) {
            is TextCookie -> cookie.order
            is SvgCookies -> cookie.order
            is PhotoCookie -> cookie.order
            is GifCookie -> cookie.order
            is WatermarkCookie -> cookie.order
            else -> 0
        }
        val order2 = when(val cookie = cookieSource.cookies[o1 as Int]) {
            is TextCookie -> cookie.order
            is SvgCookies -> cookie.order
            is PhotoCookie -> cookie.order
            is GifCookie -> cookie.order
            is WatermarkCookie -> cookie.order
            else -> 0
        }
        // For example, orders 2 and 5 give a negative result, and 5 against 5 gives 0.
        return compareValues(order1, order2)
    }
}
