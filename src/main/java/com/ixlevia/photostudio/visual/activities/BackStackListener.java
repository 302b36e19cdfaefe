/*
 * Passes fragment back stack changes on to the activity it holds, calling the static
 * AddOnsSwipeyTabsActivity.updateTitleFor with that activity on each change.
 */
package com.ixlevia.photostudio.visual.activities;

import androidx.fragment.app.FragmentManager;

public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final AddOnsSwipeyTabsActivity activity;

    public BackStackListener(AddOnsSwipeyTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackStackChanged() {
        AddOnsSwipeyTabsActivity.updateTitleFor(activity);
    }
}
