/*
 * Forwards each fragment back-stack change to SearchActivity.goBack, passing along the search
 * activity captured when the listener was built.
 */
package com.ixlevia.posters.ui.activity;

import androidx.fragment.app.FragmentManager;

public final class SearchBackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final SearchActivity searchActivity;

    public SearchBackStackListener(SearchActivity searchActivity) {
        this.searchActivity = searchActivity;
    }

    @Override
    public final void onBackStackChanged() {
        SearchActivity.goBack(searchActivity);
    }
}
