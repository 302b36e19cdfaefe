/*
 * Shows all tag categories as a scrollable set of tag views and, when a tag is tapped, opens that
 * tag's pack list. The content type comes from boolean flags that createBundle puts in the
 * arguments, or that the host activity's intent carries. When a type is found, onCreate keeps only
 * the tags that still have at least one pack of that type. Taps are throttled and send the type
 * flags, the continue-actions flag and every extra of the host intent on to the tag screen.
 */
package com.ixlevia.photostudio.visual.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.ixlevia.photostudio.utils.packs.PackType;

import com.ixlevia.posters.R;
import com.ixlevia.photostudio.data.PackCategory;
import com.ixlevia.photostudio.data.repository.ContentRepository;
import com.ixlevia.photostudio.visual.activities.TagPackagesActivity;
import com.ixlevia.photostudio.visual.components.TagLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.context.StudioLib;

public class AllTagsFragment extends Fragment implements TagLayout.TagClickListener {
    public static final String TAG = "AllTagsFragment";
    public static final String SHOW_PACK_CONTINUE_ACTIONS = "SHOW_PACK_CONTINUE_ACTIONS";

    private TagLayout tagLayout;
    private PackType contentType;
    private List<PackCategory> tagList;
    private boolean showContinueActions;
    
    private long lastTimeClick;

    public static Bundle createBundle(final PackType contentType, final boolean showContinueActions, final boolean dismissContentDialogOnSuccessfulDownload) {
        final Bundle args = new Bundle();

        args.putBoolean(SHOW_PACK_CONTINUE_ACTIONS, showContinueActions);
        args.putBoolean("DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD", dismissContentDialogOnSuccessfulDownload);

        // Sets exactly one FROM flag for a known type; any other type sets none.
        if (PackType.isTypeFour(contentType)) {
            args.putBoolean("FROM_STICKERS", true);
        } else if (PackType.isTypeEleven(contentType)) {
            args.putBoolean("FROM_SMART_EFFECTS", true);
        } else if (PackType.isTypeOne(contentType)) {
            args.putBoolean("FROM_EFFECTS", true);
        } else if (PackType.isTypeThree(contentType)) {
            args.putBoolean("FROM_FRAMES", true);
        } else if (PackType.isTypeTwo(contentType)) {
            args.putBoolean("FROM_PIP_EFFECTS", true);
        }

        return args;
    }

    /**
     * Returns whether the named flag is set, checking the arguments first and then the host
     * activity's intent; it returns a flag, not a type.
     */
    private boolean getContentType(final String typeName) {
        final Activity activity = getActivity();

        return (getArguments() != null && getArguments().getBoolean(typeName, false)) ||
                (activity != null && activity.getIntent().getBooleanExtra(typeName, false));
    }

    public static AllTagsFragment newInstance(final boolean showContinueActions) {
        return newInstance(null, showContinueActions, false);
    }

    public static AllTagsFragment newInstance(final PackType contentType, final boolean showContinueActions, final boolean dismissContentDialogOnSuccessfulDownload) {
        final AllTagsFragment fragment = new AllTagsFragment();

        fragment.setArguments(createBundle(contentType, showContinueActions, dismissContentDialogOnSuccessfulDownload));

        return fragment;
    }

    public static AllTagsFragment newInstance(final Bundle args) {
        final AllTagsFragment fragment = new AllTagsFragment();

        fragment.setArguments(args);

        return fragment;
    }

    public void loadTags(final String filter) {
        tagLayout.addTagViews(filter, tagList);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tagList = ContentRepository.getInstance().getItems();

        // The first flag found wins, in the order stickers, smart effects, effects, frames,
        // picture-in-picture.
        if (getContentType("FROM_STICKERS")) {
            contentType = PackType.typeFour;
        } else if (getContentType("FROM_SMART_EFFECTS")) {
            contentType = PackType.typeEleven;
        } else if (getContentType("FROM_EFFECTS")) {
            contentType = PackType.typeOne;
        } else if (getContentType("FROM_FRAMES")) {
            contentType = PackType.typeThree;
        } else if (getContentType("FROM_PIP_EFFECTS")) {
            contentType = PackType.typeTwo;
        }

        if (contentType != null) {
            // Packs are matched by List.contains, which compares them with equals.
            final List availablePackages = StudioLib.getPacksStore().getPacksByType(contentType.code());
            
            final Iterator<PackCategory> iterator = tagList.iterator();

            while (iterator.hasNext()) {
                final PackCategory tag = iterator.next();
                
                final List tagPackages = StudioLib.getPacksStore().getPacksByIds(tag.getPacks());
                
                final Iterator packIterator = tagPackages.iterator();

                // Trims this tag's list to packs available for the type; the trimmed list is used
                // only to test whether anything is left.
                while (packIterator.hasNext()) {
                    if (!availablePackages.contains(packIterator.next())) {
                        packIterator.remove();
                    }
                }
                
                // A tag with no matching pack left is removed from tagList, so it is never shown.
                if (tagPackages.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Read here rather than in onCreate; onTagClick uses this value.
        showContinueActions = getArguments() != null && getArguments().getBoolean(SHOW_PACK_CONTINUE_ACTIONS);

        final ScrollView layout = (ScrollView) inflater.inflate(R.layout.all_tags_fragment, null);
        tagLayout = new TagLayout(getContext());
        // tagList is already filtered by onCreate, which runs before this.
        tagLayout.populateTags(tagList);
        tagLayout.setTagClickListener(this);
        layout.addView(tagLayout);
        return layout;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onTagClick(final PackCategory tag, final String packName) {
        // Taps within 400 ms of the last accepted tap are dropped. With taps at 1000 and 1300 the
        // second is ignored, and because the time is stored only for accepted taps, it does not
        // extend the window.
        if (System.currentTimeMillis() - lastTimeClick < 400) {
            return;
        }

        lastTimeClick = System.currentTimeMillis();
        
        final HashMap<String, String> params = new HashMap<>();
        params.put("name", tag.getId());
        StudioLib.logEventMap("Open tag", params);

        Intent intent = new Intent(getContext(), TagPackagesActivity.class); 
        intent.putExtra("TAG", tag.getId());
        intent.putExtra(SHOW_PACK_CONTINUE_ACTIONS, showContinueActions);
        intent.putExtra("FROM_STICKERS", PackType.isTypeFour(contentType));
        intent.putExtra("FROM_SMART_EFFECTS", PackType.isTypeEleven(contentType));
        intent.putExtra("FROM_EFFECTS", PackType.isTypeOne(contentType));
        intent.putExtra("FROM_FRAMES", PackType.isTypeThree(contentType));
        intent.putExtra("FROM_PIP_EFFECTS", PackType.isTypeTwo(contentType));

        if (getActivity() != null) {
            final Intent receivedIntent = getActivity().getIntent();

            // The host extras are added last, so any with the same names replace the flags set
            // above.
            if (receivedIntent.getExtras() != null) {
                intent.putExtras(receivedIntent.getExtras());
            }
        }

        startActivityForResult(intent, 0);
    }
}
