/*
 * Holds a poster's width, height and a list of pages, each an AnimationLayer of style cookies, and
 * moves them through an Android Parcel. Since a page holds cookies of several concrete classes,
 * writeToParcel puts an int type code before each cookie, and the Parcel constructor switches on
 * that code to pick the class loader for reading it back. The codes 0 to 8 in both places must
 * stay paired, and the writer's and reader's counts and order must agree.
 */
package com.ixlevia.posters.data

import android.os.Parcel
import android.os.Parcelable
import animation.AnimationLayer
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.StyleBase

class StylePages(
    val width: Int,
    val height: Int,
    val pages: List<AnimationLayer> = ArrayList()
): Parcelable {
    /**
     * Reads in write order: width, height, page count, then for each page a cookie count followed
     * by (type code, cookie) pairs. For example, a 1080x1920 poster with one page holding a
     * FillCookie and a TextCookie reads 1080, 1920, 1, 2, 0, FillCookie, 3, TextCookie.
     */
    constructor(src: Parcel) : this(
        src.readInt(),
        src.readInt(),
        mutableListOf<AnimationLayer>().apply {
            val pagesCount = src.readInt()
            repeat(pagesCount) {
                add(mutableListOf<StyleBase>().apply {
                    val entitiesCount = src.readInt()
                    repeat(entitiesCount) {
                        val cookieType = src.readInt()
                        when (cookieType) {
                            // The class loader of the chosen cookie class lets readParcelable find
                            // that class's CREATOR; the !! throws if a null was written.
                            0 -> add(src.readParcelable<FillCookie>(FillCookie::class.java.classLoader)!!)
                            1 -> add(src.readParcelable<PhotoCookie>(PhotoCookie::class.java.classLoader)!!)
                            2 -> add(src.readParcelable<SvgCookies>(SvgCookies::class.java.classLoader)!!)
                            3 -> add(src.readParcelable<TextCookie>(TextCookie::class.java.classLoader)!!)
                            4 -> add(src.readParcelable<WatermarkCookie>(WatermarkCookie::class.java.classLoader)!!)
                            5 -> add(src.readParcelable<BackgroundCookie>(BackgroundCookie::class.java.classLoader)!!)
                            6 -> add(src.readParcelable<GifCookie>(GifCookie::class.java.classLoader)!!)
                            7 -> add(src.readParcelable<TextListCookie>(TextListCookie::class.java.classLoader)!!)
                            8 -> add(src.readParcelable<ShapeCookie>(ShapeCookie::class.java.classLoader)!!)
                        }
                    }
                }.let(::AnimationLayer))
            }
        }
    )

    /**
     * Mirror of the Parcel constructor: the page count and each page's style count are written
     * before their items, so the reader knows how many to read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(pages.size)
        pages.forEach { layer ->
            dest.writeInt(layer.styles.size)
            // Each cookie is written after its type code
            layer.styles.forEach {
                // The first matching is-branch wins, so a cookie gets the code of the earliest
                // class in this list that it is an instance of.
                when(it) {
                    is FillCookie -> {
                        dest.writeInt(0)
                        dest.writeParcelable(it, flags)
                    }
                    is PhotoCookie -> {
                        dest.writeInt(1)
                        dest.writeParcelable(it, flags)
                    }
                    is SvgCookies -> {
                        dest.writeInt(2)
                        dest.writeParcelable(it, flags)
                    }
                    is TextCookie -> {
                        dest.writeInt(3)
                        dest.writeParcelable(it, flags)
                    }
                    is WatermarkCookie -> {
                        dest.writeInt(4)
                        dest.writeParcelable(it, flags)
                    }
                    is BackgroundCookie -> {
                        dest.writeInt(5)
                        dest.writeParcelable(it, flags)
                    }
                    is GifCookie -> {
                        dest.writeInt(6)
                        dest.writeParcelable(it, flags)
                    }
                    is TextListCookie -> {
                        dest.writeInt(7)
                        dest.writeParcelable(it, flags)
                    }
                    is ShapeCookie -> {
                        dest.writeInt(8)
                        dest.writeParcelable(it, flags)
                    }
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StylePages> = object : Parcelable.Creator<StylePages> {
            override fun createFromParcel(source: Parcel): StylePages {
                return StylePages(source)
            }

            override fun newArray(size: Int): Array<StylePages?> {
                return arrayOfNulls(size)
            }
        }
    }
}
