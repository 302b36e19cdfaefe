package com.ixlevia.photostudio.utils;

import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.data.TextCookie;

import java.util.List;

// Type token for a list of text cookies
class TextCookieListType extends TypeToken<List<TextCookie>> {
}
