/*
 * Listens for back stack changes on a FragmentManager and, on each one, calls
 * PhotoOptionsFragment.updateScrollVisibility with the fragment given to the constructor.
 */
package com.ixlevia.posters.ui.fragment;

import androidx.fragment.app.FragmentManager;

public final class PhotoOptionsBackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final PhotoOptionsFragment fragment;

    public PhotoOptionsBackStackListener(PhotoOptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBackStackChanged() {
        PhotoOptionsFragment.updateScrollVisibility(this.fragment);
    }
}
