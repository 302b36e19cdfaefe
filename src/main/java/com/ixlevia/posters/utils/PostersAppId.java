/*
 * Holds one constant identifier, which evaluates to "posters_android".
 */
package com.ixlevia.posters.utils;

public final class PostersAppId {
    public static final String APP_ID = "posters_" + "Android".toLowerCase();
}
