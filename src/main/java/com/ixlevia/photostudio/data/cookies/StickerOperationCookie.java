/*
 * Bundles a vector of SvgCookies, a decor flag and an optional MaskAlgorithmCookie as one sticker
 * step that can be copied, compared and Java-serialized.
 */
package com.ixlevia.photostudio.data.cookies;

import com.ixlevia.photostudio.utils.CommonUtils;

import java.util.Objects;

import java.io.Serializable;
import java.util.Vector;

public class StickerOperationCookie implements Serializable, Copyable {
    private static final long serialVersionUID = 6544714259740949959L;

    private final boolean isDecor;
    private final Vector<SvgCookies> svgCookies;
    private MaskAlgorithmCookie maskAlgorithmCookie;

    public StickerOperationCookie(Vector<SvgCookies> svgCookies, boolean isDecor) {
        this.isDecor = isDecor;
        this.svgCookies = svgCookies;
    }

    public StickerOperationCookie(Vector<SvgCookies> svgCookies, boolean isDecor, MaskAlgorithmCookie cookie) {
        this.isDecor = isDecor;
        this.svgCookies = svgCookies;
        maskAlgorithmCookie = cookie;
    }

    @Override
    public StickerOperationCookie copy() {
        // The SVG vector is rebuilt through CommonUtils.mapToCookieVector, while the copy refers
        // to the same mask cookie as the source.
        return new StickerOperationCookie(CommonUtils.mapToCookieVector(svgCookies), isDecor, maskAlgorithmCookie);
    }

    public Vector<SvgCookies> getSvgCookies() {
        return svgCookies;
    }

    public boolean isDecor() {
        return isDecor;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StickerOperationCookie cookie = (StickerOperationCookie) o;
        // Two cookies match on this field only if both mask cookies are null or equal ones.
        if (maskAlgorithmCookie != null && !maskAlgorithmCookie.equals(cookie.maskAlgorithmCookie) || maskAlgorithmCookie == null && cookie.maskAlgorithmCookie != null) {
            return false;
        }
        if (isDecor != cookie.isDecor) return false;
        return Objects.equals(svgCookies, cookie.svgCookies);
    }

    @Override
    public int hashCode() {
        // The mask cookie is left out of the hash; cookies equal under equals still hash alike,
        // since that field only narrows equality.
        int result = (isDecor ? 1 : 0);
        result = 31 * result + (svgCookies != null ? svgCookies.hashCode() : 0);
        return result;
    }
}
