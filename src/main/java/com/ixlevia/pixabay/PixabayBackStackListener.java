/*
 * Forwards every fragment back-stack change to a static handler on the gallery fragment, passing
 * the gallery instance given at construction.
 */
package com.ixlevia.pixabay;

import androidx.fragment.app.FragmentManager;

public final class PixabayBackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final PixabayGalleryFragment gallery;

    public PixabayBackStackListener(PixabayGalleryFragment gallery) {
        this.gallery = gallery;
    }

    @Override // androidx.fragment.app.FragmentManager.OnBackStackChangedListener
    public final void onBackStackChanged() {
        PixabayGalleryFragment.handleBackStackChange(this.gallery);
    }
}
