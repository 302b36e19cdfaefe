/*
 * Accepts a deep-link Uri with optional extras for an activity and ignores it, leaving the
 * activity untouched.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DeepLinkHandler {
    public void openUri(@NonNull Activity activity, @NonNull Uri data, @Nullable Bundle extras) {
        // do nothing
    }
}
