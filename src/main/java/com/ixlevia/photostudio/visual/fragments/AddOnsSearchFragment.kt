/*
 * Shows add-on search results from a view model in the list the base fragment owns. onViewCreated
 * starts two observers; each search-results emission rebuilds the whole item list, submits it to
 * the adapter and scrolls to the top. A separate searching-state observer sets only the title
 * text, while the results observer alone decides whether the title is visible.
 */
package com.ixlevia.photostudio.visual.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.ixlevia.photostudio.data.ListItem
import com.ixlevia.photostudio.data.ListItem.LongBannerItem
import com.ixlevia.photostudio.data.ListItem.NoSearchResultsItem
import com.ixlevia.photostudio.data.ListItem.PackItem
import com.ixlevia.photostudio.data.ListItem.TitleItem
import com.ixlevia.photostudio.data.ListItem.VideoEffectItem
import com.ixlevia.photostudio.visual.AddOnsSearchViewModel
import app.context.StudioLib
import com.ixlevia.posters.R

class AddOnsSearchFragment : BaseAddOnsFragment() {

    /**
     * Scoped to the activity, so query and packId come from the same state that produced the
     * results.
     */
    private val viewModel: AddOnsSearchViewModel by activityViewModels()

    private fun canInsertStickerGenerationBanner(): Boolean {
        val remoteConfig = StudioLib.getRemoteConfig()
        val stickerGenerationEnabled = remoteConfig.getBoolean("SG_ENABLED")
        val credits = remoteConfig.getInt("SG_CREDITS")
        val rewarded = remoteConfig.getInt("SG_REWARDED")
        val isSubscribed = StudioLib.isPremium()

        // Needs the flag on plus any one of positive credits, positive rewarded count, or no
        // premium; for example, flag on, credits 0, rewarded 0 and premium gives false.
        return stickerGenerationEnabled && (credits > 0 || rewarded > 0 || !isSubscribed)
    }

    private fun insertStickerGenerationBanner(): MutableList<ListItem> {
        val stickersList = mutableListOf<ListItem>()
        stickersList.add(0, LongBannerItem(R.id.sticker_generation_banner))
        return stickersList
    }

    private fun observeViewModel() {
        viewModel.searchResults.observe(viewLifecycleOwner) { results ->
            val list = mutableListOf<ListItem>()

            // An empty query with empty results goes to the else branch, where both package lists
            // are empty, so the title is hidden and the list stays empty.
            if (viewModel.query.isNotEmpty() && results.isEmpty()) {
                // nothing found
                binding.titleView.visibility = View.VISIBLE

                if (viewModel.packId == 4 && canInsertStickerGenerationBanner()) {
                    list.addAll(insertStickerGenerationBanner())
                }
            } else {
                binding.titleView.visibility = View.GONE

                // Matches win; similar packages appear only when there are no matches, after an
                // empty-results marker and a title.
                if (results.matchPackages.isNotEmpty()) {
                    list.addAll(results.matchPackages.map {
                        // Packs with contentType 21 become VideoEffectItem, all others PackItem.
                        if (it.contentType == 21) {
                            VideoEffectItem(it)
                        } else {
                            PackItem(it)
                        }
                    })
                } else if (results.similarPackages.isNotEmpty()) {
                    list.addAll(
                        listOf(
                            NoSearchResultsItem(R.id.pack_empty),
                            TitleItem(
                                R.id.pack_title,
                                R.string.similar_add_ons_title
                            )
                        )
                    )
                    list.addAll(results.similarPackages.map {
                        if (it.contentType == 21) {
                            VideoEffectItem(it)
                        } else {
                            PackItem(it)
                        }
                    })
                }
            }

            addOnsAdapter.submitItems(list)
            // scroll to first
            binding.recyclerView.scrollToPosition(0)
        }

        viewModel.getSearchingState().observe(viewLifecycleOwner) { isSearching ->
            binding.titleView.setText(if (isSearching) R.string.searching else R.string.nothing_previously_found)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Observers use viewLifecycleOwner, so they must be attached after the view exists and
        // stop when it is destroyed.
        observeViewModel()
    }
}
