/*
 * Lets the user browse sticker packs in an expandable list with an installed section and a
 * not-installed section, open one pack's stickers in a StickersFragment, and either return the
 * picked id to the caller or pass it on to EditorStickersActivity. Download events arrive over
 * EventBus between onStart and onStop and redraw the matching rows. Install, uninstall and
 * native-ad callbacks rebuild both sections, and each rebuild places at most one ad row.
 * PurchaseManager is fetched and attached in onResume and detached in onPause, so the methods that
 * use it expect onResume to have run. selectedPackId and currentPackId carry the user's choice
 * into finish().
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import animator.PacksItemAnimator;

import app.billing.BillingFactory;
import app.billing.BillingProvider;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.ixlevia.posters.R;
import com.ixlevia.photostudio.ads.AbstractAdNetwork;
import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.PackCategory;
import com.ixlevia.photostudio.utils.StickersStore;
import com.ixlevia.photostudio.utils.ThemeHelper;
import com.ixlevia.photostudio.utils.UiUtils;
import com.ixlevia.photostudio.utils.AdsManager;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.visual.adapters.AddOnsSectionsAdapter;
import app.dalrotec.list.SelectableAdapter;
import com.ixlevia.photostudio.visual.adapters.TagAdapter2;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.DefaultPackItem;
import com.ixlevia.photostudio.visual.components.ItemActionListener;
import com.ixlevia.photostudio.visual.components.PackContentDialog;
import app.miniature.PackItem;
import com.ixlevia.photostudio.visual.components.TagLayout;
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener;
import com.ixlevia.photostudio.visual.fragments.StickersFragment;

import decoration.SpacingItemDecoration2;

import app.context.StudioLib;

import events.DownloadEvent;

import handler.MainThreadHandler;

import app.listener.ValueSelectionListener;

import app.packcrypt.PackDownloadNotifier;

import com.ixlevia.photostudio.billing.base.PurchaseManager;

import wrapper.AdapterReleaser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the listener interfaces itself, so the adapters, dialogs, fragment, billing and ad
 * code all call back into this one instance.
 */
public class StickerChooserActivity extends AppCompatActivity implements View.OnClickListener,
        ItemActionListener, TagLayout.TagClickListener, ValueSelectionListener, BillingProvider, OnRecyclerViewItemClickListener,
        PurchaseManager.PackActionListener, StickersFragment.StickersFragmentListener, AbstractAdNetwork.NativeAdListener {

    private RecyclerView packsRecycler;
    private RecyclerView tagsRecycler;
    private View favoriteButton;
    private View constructorButton;

    /**
     * True only between onResume and onPause; onInstallFinished opens a freshly installed pack
     * automatically only while this is set.
     */
    private boolean resumed;

    /**
     * Id last passed to showStickerPack, or -1 after a tag screen returns a result; finish()
     * compares it with -100, the id the favorite button opens, to store IS_LAST_CATEGORY_FAVORITE.
     */
    private int currentPackId;
    /**
     * -1 means nothing is picked. finish() sets RESULT_OK only when this differs from -1, and the
     * paths that forward to the editor reset it to -1 so that no result goes back to the caller.
     */
    private int selectedPackId = -1;

    private AddOnsSectionsAdapter stickerPackAdapter;
    private RecyclerViewExpandableItemManager expandableManager;
    /**
     * Wrapper that the expandable manager builds around stickerPackAdapter; this wrapper, not
     * stickerPackAdapter, is set on the recycler, so onDestroy releases it separately.
     */
    private RecyclerView.Adapter wrappedAdapter;

    /**
     * Created together with the activity; its id lists are read once in its initializer, so they
     * reflect the store as it was at construction.
     */
    private PackComparator priorityComparator = new PackComparator();
    private BillingManager billingManager;
    private PackContentDialog packContentDialog;
    /**
     * Used by onUninstallFinished to post the section rebuild to the main thread.
     */
    private MainThreadHandler taskRunner;
    private PurchaseManager packManager;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so AppCompat
        // can load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Shows the constructor button only when the designer activity class can be loaded by name;
     * any exception from the lookup hides it. showStickerPack hides the button, and onBackPressed
     * calls this again to bring it back.
     */
    private void updateConstructorButton() {
        try {
            Class.forName("com.ixlevia.photostudio.visual.EditorDecorDesignActivity");
            constructorButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            constructorButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts an ad pack at index 2 of dataList in place, but only for non-premium users, only
     * when the list has at least two items, and only after onNativeAdLoaded has given the adapter
     * ad data. Example: [A,B,C] becomes [A,B,ad,C], [A,B] becomes [A,B,ad], and [A] is left as it
     * is and false is returned. Callers pass the returned flag to the adapter and use it to skip
     * inserting a second ad into the other section.
     */
    private boolean insertNativeAd(List<Pack> dataList) {
        if (!StudioLib.isPremium() && dataList.size() - 2 >= 0 && stickerPackAdapter.hasAdData()) {
            dataList.add(2, StudioLib.getPacksStore().createNativeAdPack(R.id.native_ad_view, "", ""));
            return true;
        }

        return false;
    }

    /**
     * True only when the extras hold "command" equal to 42. If either this or isEditCommand
     * matches, the choice goes back to the caller through finish(); if neither matches, the choice
     * is forwarded to EditorStickersActivity.
     */
    private boolean isPickCommand() {
        Intent intent = getIntent();
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") &&
                intent.getExtras().getInt("command") == 42;
    }

    /**
     * Same check as isPickCommand, for the value 41.
     */
    private boolean isEditCommand() {
        Intent intent = getIntent();
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") &&
                intent.getExtras().getInt("command") == 41;
    }

    /**
     * Starts the designer by reflection with request code 1112, which onActivityResult handles. If
     * the class can't be loaded, the exception is swallowed and nothing opens.
     */
    private void openDecorDesigner() {
        try{
            Class cls = Class.forName("com.ixlevia.photostudio.visual.EditorDecorDesignActivity");
            startActivityForResult(new Intent(this, cls), 1112);
         }catch (Exception ignored){}
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT hands the result target of this activity to the editor, so any
     * result the editor sets goes to this activity's caller. All incoming extras are copied, so
     * the editor sees the same command and flags. Callers reset selectedPackId to -1 afterwards
     * and then finish.
     */
    private void openStickerEditor() {
        Intent intent = new Intent(StickerChooserActivity.this, EditorStickersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("id", selectedPackId);

        Bundle bundle = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bundle.putAll(extras);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Adds the fragment on top of the list and puts it on the back stack, so back pops it rather
     * than closing the activity. The "StickersFragment" tag is what onInstallFinished and
     * onRecyclerViewItemClick look it up by. commitAllowingStateLoss lets the transaction run even
     * when it comes from a download callback after state has been saved.
     */
    private void showStickerPack(int packId) {
        currentPackId = packId;
        constructorButton.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_layout,
                        StickersFragment.newInstance(packId, false), "StickersFragment").addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * The dialog is kept so that onDownloadFinished can close it when the download ends;
     * dismissing the dialog clears the reference.
     */
    private void showPackContent(PackItem pack) {
        packContentDialog = packManager.showPackDialog(pack, 0,
                new PurchaseManager.PackDialogCallback() {
                    @Override
                    public void onDialogDismissed(PackContentDialog dialog) {
                        packContentDialog = null;
                    }

                    @Override
                    public void onStateChanged(boolean shown) {}

                    @Override
                    public void onDialogShown(PackContentDialog dialog) {}
                });
    }

    /**
     * Builds the expandable list in a fixed order: restore the saved expand state, fill the
     * adapter, wrap it, set the wrapper on the recycler, then attach the manager. A section is
     * appended only when it has packs, the installed section comes first, and neither gets an ad
     * here (false), because ad data arrives later through onNativeAdLoaded.
     */
    private void setupPacksRecycler(Bundle savedInstanceState) {
        // Restore state
        Parcelable eimSavedState =
                savedInstanceState != null ? savedInstanceState.getParcelable("SAVED_STATE_EXPANDABLE_ITEM_MANAGER") : null;

        // Setup manager
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);
        expandableManager.setDefaultGroupsExpandedState(true);

        stickerPackAdapter = new AddOnsSectionsAdapter(this);

        // Sections
        List<Pack> installedStickers = StudioLib.getPacksStore().getInstalledPacks(4);
        if (!installedStickers.isEmpty()) {
            stickerPackAdapter.appendSection(installedStickers, R.string.installed, true, true, false);
        }

        List<Pack> notInstalledStickers = StudioLib.getPacksStore().getNotInstalledPacks(4, priorityComparator);
        if (!notInstalledStickers.isEmpty()) {
            stickerPackAdapter.appendSection(notInstalledStickers, R.string.not_installed, true, true, false);
        }

        wrappedAdapter = expandableManager.createWrappedAdapter(stickerPackAdapter);
        // Turning off change animations means progress payloads sent through notifyItemChanged
        // redraw a row in place instead of cross-fading it.
        SimpleItemAnimator animator = new PacksItemAnimator();
        animator.setSupportsChangeAnimations(false);

        packsRecycler = (RecyclerView) findViewById(R.id.packs_recycler_view);
        packsRecycler.setLayoutManager(new LinearLayoutManager(this));
        packsRecycler.setAdapter(wrappedAdapter);
        packsRecycler.setItemAnimator(animator);

        expandableManager.attachRecyclerView(packsRecycler);
    }

    /**
     * Sets up the horizontal tags row. The tags are filtered and set only after the first layout
     * that gives the recycler a width, and the saved scroll state is restored straight away.
     */
    private void setupTagsRecycler(Bundle savedInstanceState) {
        Parcelable lmSavedState = savedInstanceState != null ? savedInstanceState.getParcelable("SAVED_STATE_TAGS") : null;

        // The decoration receives a quarter and a half of this dimension; for example, 16 px gives
        // 4 and 8.
        final int tagSpacing = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);

        final TagAdapter2 tagAdapter = new TagAdapter2(this, new ArrayList<>());
        tagsRecycler = (RecyclerView) findViewById(R.id.tags_recycler_view);
        tagsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false){
            @Override
            public boolean m() {
                return false;
            }
        });
        tagsRecycler.addItemDecoration(new SpacingItemDecoration2(tagSpacing / 4, tagSpacing / 2, 0));
        // Caches up to 100 tag views off screen, so scrolling back does not rebind them.
        tagsRecycler.setItemViewCacheSize(100);
        tagsRecycler.setAdapter(tagAdapter);

        tagsRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with zero width are skipped and the listener stays registered
                // until a pass reports a real width.
                if (tagsRecycler.getWidth() == 0) {
                    return;
                }

                // Removed before the work starts, so the filtering runs only once.
                tagsRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Keeps only the tags that have at least one installed pack of type 4. Example:
                // with installed ids [8], a tag holding packs 3 and 8 stays with [8], while a tag
                // holding only 3 is removed through the iterator.
                List<PackCategory> allTags = tagAdapter.getRecentTags();

                Iterator<PackCategory> categoryIterator = allTags.iterator();
                while(categoryIterator.hasNext()) {
                    PackCategory tagPackCategory = categoryIterator.next();

                    List<Integer> tagPacks = StudioLib.getPacksStore().toPackIdList(tagPackCategory.getPacks());

                    List<Integer> installedIds = StudioLib.getPacksStore().getInstalledPackIds(4);
                    Iterator<Integer> packsIterator = tagPacks.iterator();

                    while (packsIterator.hasNext()) {
                        Integer id = packsIterator.next();
                        if (!installedIds.contains(id)) {
                            packsIterator.remove();
                        }
                    }

                    if (tagPacks.isEmpty()) {
                        categoryIterator.remove();
                    }
                }

                tagAdapter.setTags(allTags);
            }
        });

        // Restores the tags scroll position saved in onSaveInstanceState; the state is null on a
        // fresh start.
        tagsRecycler.getLayoutManager().onRestoreInstanceState(lmSavedState);
    }

    @Override
    public void downloadOrBuyAction(PackItem pack) {
        packManager.downloadOrBuyAction(pack);
    }

    /**
     * The result and the favorite flag are written only when a pack was selected. Otherwise no
     * result is set before super.finish().
     */
    @Override
    public void finish() {
        if (selectedPackId != -1) {
            StudioLib.getRemoteConfig().putBoolean("IS_LAST_CATEGORY_FAVORITE", currentPackId == -100);

            Intent result = new Intent();
            result.putExtra("id", selectedPackId);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    /**
     * Redraws the row first with the event value, then shows a message: codes 1006, 1008 and -100
     * map to the not-enough-space, generic and connection string resources, and any other code
     * goes to showDownloadError with its number, pack id and details.
     */
    protected void onDownloadError(DownloadEvent event) {
        updateDownloadProgress(event);

        int errorType = event.getValue();
        if (errorType == 1006) {
            packManager.showErrorMessage(R.string.not_enough_space_error);
        } else if (errorType == 1008) {
            packManager.showErrorMessage(R.string.some_download_error);
        } else if (errorType == -100) {
            packManager.showErrorMessage(R.string.connection_error);
        } else {
            packManager.showDownloadError(String.valueOf(errorType), event.getPackId(), errorType, event.getDetails());
        }

        // onError is empty in this class, so this call has no effect here.
        onError(null);
    }

    /**
     * One pack can sit at several adapter positions, so each one is notified. The payload array
     * holds the pair's second value, the pack id and the progress, so that the adapter gets all
     * three with the change instead of a bare change.
     */
    protected void updateDownloadProgress(DownloadEvent event) {
        int packId = event.getPackId();
        int progress = event.getValue();
        List<Pair<Integer, Integer>> positions = stickerPackAdapter.getPackPositions(packId);
        for (Pair<Integer, Integer> p : positions) {
            stickerPackAdapter.notifyItemChanged(p.first, new int[]{p.second, packId, progress});
        }
    }

    protected void onDownloadStarted(DownloadEvent event) {
        updateDownloadProgress(event);
    }

    /**
     * Only packs that are of type 4 and installed open; any other value is ignored.
     */
    @Override
    public void onValueSelected(int value) {
        if (StudioLib.getPacksStore().isPackOfType(value, 4) && StudioLib.getPacksStore().isPackInstalled(value)) {
            showStickerPack(value);
        }
    }

    /**
     * Rebuilds the sections as for a finished install, then closes a pack dialog if one is open,
     * so it doesn't stay on screen over the new content.
     */
    protected void onDownloadFinished(DownloadEvent event) {
        onInstallFinished(new DefaultPackItem(event.getPackId()));
        if (packContentDialog != null) {
            packContentDialog.popBackStack(true);
            packContentDialog = null;
        }
    }

    /**
     * Result 1112 comes from the designer: with neither command set, the new id (0 if missing)
     * opens in the editor; otherwise it is stored so finish() returns it. Result 2002 comes from
     * either tag screen: currentPackId becomes -1 so the favorite flag is stored as false, and a
     * missing id stays -1 so no result is returned. Both branches finish this activity after an OK
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1112 && resultCode == RESULT_OK) {

            if (!isEditCommand() && !isPickCommand()) {
                Intent intent = new Intent(StickerChooserActivity.this, EditorStickersActivity.class);
                intent.putExtra("id", data.getIntExtra("id", 0));
                startActivity(intent);
            } else {
                selectedPackId = data.getIntExtra("id", 0);
            }

            finish();

        } else if (requestCode == 2002 && resultCode == RESULT_OK) {
            if (data != null) {
                currentPackId = -1;
                selectedPackId = data.getIntExtra("id", -1);
                if (!isPickCommand() && !isEditCommand()) {
                    openStickerEditor();
                    selectedPackId = -1;
                }
            }

            finish();
        }
    }

    /**
     * Restores the title and the constructor button that showStickerPack hid, and clears the
     * selection so that a back press closing the activity returns no result. super then pops the
     * fragment or finishes.
     */
    @Override
    public void onBackPressed() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.stickers);
            updateConstructorButton();
        }

        selectedPackId = -1;
        super.onBackPressed();
    }

    /**
     * List rows: an installed pack that is available is marked used and opened; an installed pack
     * that isn't available has its row refreshed and its dialog shown; a pack that isn't installed
     * shows its dialog. Buttons: the default, favorite and my-stickers buttons open the pseudo
     * packs -99, -100 and -101, and "more tags" opens AllTagsActivity with the incoming extras
     * plus FROM_STICKERS, under request 2002.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof AddOnsListElement) {
            AddOnsListElement element = (AddOnsListElement) view;
            Pack pack = element.getPack();

            if (pack.isInstalled()) {
                if (StudioLib.getPacksStore().isPackAvailable(pack.getId())) {
                    StudioLib.getPacksStore().markPackUsed(pack.getId());
                    showStickerPack(pack.getId());

                } else {
                    element.updateState();
                    showPackContent(element);
                }

            } else {
                showPackContent(element);
            }

        } else {
            int id = view.getId();

            if (id == R.id.default_stickers_btn) {
                showStickerPack(-99);

            } else if (id == R.id.favorite_stickers_btn) {
                showStickerPack(-100);

            } else if (id == R.id.my_stickers_btn) {
                showStickerPack(-101);

            } else if (id == R.id.more_tags_button) {

                Bundle bundle = new Bundle();
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    bundle.putAll(extras);
                }

                bundle.putBoolean("FROM_STICKERS", true);
                Intent intent = new Intent(this, AllTagsActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2002);

            } else if (id == R.id.sticker_constructor_btn) {
                openDecorDesigner();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views use it.
        ThemeHelper.applyCurrentTheme(this);

        setContentView(R.layout.activity_sticker_chooser);
        UiUtils.setActivityOrientation(this);
        AdsManager.onActivityPaused(this);

        setupActionBar();
        taskRunner = new MainThreadHandler();

        View defaultButton = findViewById(R.id.default_stickers_btn);
        favoriteButton = findViewById(R.id.favorite_stickers_btn);
        View myStickersBtn = findViewById(R.id.my_stickers_btn);
        constructorButton = findViewById(R.id.sticker_constructor_btn);
        // HIDE_CREATE_BUTTON runs after this, so it overrides the class check.
        updateConstructorButton();

        boolean showCustom = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("HIDE_CREATE_BUTTON")) {
                constructorButton.setVisibility(View.GONE);
            }
            if (extras.getBoolean("SHOW_TAGS")) {
                findViewById(R.id.popular_tag).setVisibility(View.VISIBLE);
                findViewById(R.id.more_tags_button).setVisibility(View.VISIBLE);

                // The tags row is built only when SHOW_TAGS is set; otherwise tagsRecycler stays
                // null and onSaveInstanceState skips it.
                setupTagsRecycler(savedInstanceState);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ((RecyclerView) findViewById(R.id.packs_recycler_view)).getLayoutParams();
                params.j = R.id.tags_recycler_view;
            }

            showCustom = extras.getBoolean("SHOW_MY_STICKERS");
            int packId = extras.getInt("packId", -1);
            // The initial pack from extras opens only on a fresh start, since after a restore the
            // fragment manager brings the fragment back itself. -101 opens only when custom
            // cliparts exist.
            if (savedInstanceState == null && packId != -1) {
                if (packId != -101 || StickersStore.getInstance().getAllCliparts().size() != 0) {
                    showStickerPack(packId);
                }
            }
        }

        setupPacksRecycler(savedInstanceState);

        // Each shortcut button shows only when it has content: custom stickers, a non-empty
        // clipart cache, or at least one default sticker.
        if (showCustom && !StickersStore.getInstance().getAllCliparts().isEmpty()) {
            myStickersBtn.setVisibility(View.VISIBLE);
        }
        if (!ClipartCache.getInstance().isCacheEmpty()) {
            favoriteButton.setVisibility(View.VISIBLE);
        }
        if (StickersStore.getInstance().getStickersCount() == 0) {
            defaultButton.setVisibility(View.GONE);
        }

        // Each shortcut button gets its own grid color, and all three share the ripple color.
        int color1 = getResources().getColor(R.color.grid_1);
        int color2 = getResources().getColor(R.color.ripple);
        int color3 = getResources().getColor(R.color.grid_2);
        defaultButton.setBackgroundDrawable(UiUtils.createRippleBackground(color1, color2));
        favoriteButton.setBackgroundDrawable(UiUtils.createRippleBackground(color3, color2));
        myStickersBtn.setBackgroundDrawable(UiUtils.createRippleBackground(getResources().getColor(R.color.grid_3), color2));

        // This activity is passed in both arguments; as a NativeAdListener it receives
        // onNativeAdLoaded or onNativeAdFailedToLoad.
        AdsManager.showDefaultAd(this, this);
    }

    /**
     * Each reference is released and then nulled; the null checks make the cleanup skip anything
     * that was never created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (packsRecycler != null) {
            packsRecycler.setItemAnimator(null);
            packsRecycler.setAdapter(null);
            packsRecycler = null;
        }

        if (expandableManager != null) {
            expandableManager.j();
            expandableManager = null;
        }

        if (wrappedAdapter != null) {
            AdapterReleaser.release(wrappedAdapter);
            wrappedAdapter = null;
        }
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, and only between onStart and onStop.
     * Event types 3, 2, 4 and 1 are dispatched; any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        switch (event.getEventType()) {
            case 3:
                onDownloadFinished(event);
                break;
            case 2:
                updateDownloadProgress(event);
                break;
            case 4:
                onDownloadError(event);
                break;
            case 1:
                onDownloadStarted(event);
                break;
        }
    }

    /**
     * The ad goes into the installed list first, and into the not-installed list only if the
     * installed list didn't take it. An empty not-installed list removes its section. A missing
     * installed section is inserted at index 0 so that it stays above. Afterwards the new pack
     * opens by itself if the activity is resumed, the download notifier is active, the pack is
     * installed and no StickersFragment is showing.
     */
    @Override
    public void onInstallFinished(PackItem pack) {
        List<Pack> installedStickers = StudioLib.getPacksStore().getInstalledPacks(4);
        boolean added = insertNativeAd(installedStickers);

        List<Pack> notInstalledStickers = StudioLib.getPacksStore().getNotInstalledPacks(4, priorityComparator);
        if (notInstalledStickers.isEmpty()) {
            stickerPackAdapter.removeSection(R.string.not_installed);
        } else {
            boolean notInstalledAdded = !added && insertNativeAd(notInstalledStickers);
            stickerPackAdapter.setSectionItemsAndAd(notInstalledStickers, R.string.not_installed, notInstalledAdded);
        }

        if (!stickerPackAdapter.hasSection(R.string.installed)) {
            stickerPackAdapter.insertSection(0, installedStickers, R.string.installed, true, true, added);
        } else {
            stickerPackAdapter.setSectionItemsAndAd(installedStickers, R.string.installed, added);
            stickerPackAdapter.notifyDataSetChanged();
        }

        if (resumed && PackDownloadNotifier.getInstance().isActive() && pack.getPack().isInstalled()) {
            StickersFragment fragment =
                    (StickersFragment) getSupportFragmentManager().findFragmentByTag("StickersFragment");
            if (fragment == null || !fragment.isAdded()) {
                showStickerPack(pack.getPack().getId());
            }
        }
    }

    /**
     * Logged only when the NATIVE_ADS_STATS remote flag is on.
     */
    @Override
    public void onNativeAdFailedToLoad() {
        if (StudioLib.getRemoteConfig().getBoolean("NATIVE_ADS_STATS")) {
            StudioLib.logEventPairs("NativeAd", new String[]{"result", "stickers_failed"});
        }
    }

    @Override
    public void onNativeAdLoaded(Object nativeAd) {
        if (StudioLib.getRemoteConfig().getBoolean("NATIVE_ADS_STATS")) {
            StudioLib.logEventPairs("NativeAd", new String[]{"result", "stickers_loaded"});
        }
        if (StudioLib.isActivityGone(StickerChooserActivity.this)) {
            return;
        }

        // Must come before insertNativeAd, which inserts nothing until the adapter has ad data.
        stickerPackAdapter.setAdData(nativeAd);

        boolean added = false;

        List<Pack> notInstalledStickers = StudioLib.getPacksStore().getNotInstalledPacks(4, priorityComparator);

        if (stickerPackAdapter.hasSection(R.string.installed)) {
            List<Pack> installedStickers = StudioLib.getPacksStore().getInstalledPacks(4);
            added = insertNativeAd(installedStickers);
            stickerPackAdapter.setSectionItemsAndAd(installedStickers, R.string.installed, added);
            expandableManager.h(notInstalledStickers.isEmpty() ? 0 : 1);
        }

        // The ad goes into the not-installed list only if the installed list didn't take it.
        if (!notInstalledStickers.isEmpty()) {
            boolean notInstalledAdded = !added && insertNativeAd(notInstalledStickers);
            stickerPackAdapter.setSectionItemsAndAd(notInstalledStickers, R.string.not_installed, notInstalledAdded);
            expandableManager.h(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as a back press, so the same title and selection reset applies.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Detached here because onResume fetches and attaches it again.
        packManager.detach(this);
    }

    /**
     * The open fragment handles the click first; if it takes the click, nothing else happens.
     * Otherwise the item id is used as both the pack id and the selected position, the pick is
     * either forwarded to the editor or kept for finish(), and the activity closes.
     */
    @Override
    public boolean onRecyclerViewItemClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        StickersFragment fragment = (StickersFragment) getSupportFragmentManager().findFragmentByTag("StickersFragment");
        if (fragment != null && fragment.onRecyclerViewItemClick(adapter, view, position, id)) {
            return true;
        }

        selectedPackId = (int) id;
        ((SelectableAdapter) adapter).setSelectedPosition((int) id);

        if (!isPickCommand() && !isEditCommand()) {
            openStickerEditor();
            selectedPackId = -1;
        }

        finish();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Fetched on every resume, so packManager is null until the first onResume.
        packManager = PurchaseManager.getInstance(this);
        packManager.attach(this);
    }

    /**
     * The keys match the ones read in setupPacksRecycler and setupTagsRecycler.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (expandableManager != null) {
            outState.putParcelable("SAVED_STATE_EXPANDABLE_ITEM_MANAGER", expandableManager.getSavedState());
        }
        if (tagsRecycler != null) {
            outState.putParcelable("SAVED_STATE_TAGS", tagsRecycler.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, mirroring the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Logs the tag id, then opens TagPackagesActivity with the incoming extras under request 2002,
     * which onActivityResult handles the same way as the AllTagsActivity result.
     */
    @Override
    public void onTagClick(PackCategory tag, String name) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", tag.getId());
        StudioLib.logEventMap("Open tag", params);

        Bundle bundle = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bundle.putAll(extras);
        }

        bundle.putBoolean("FROM_STICKERS", true);
        bundle.putString("TAG", tag.getId());
        Intent intent = new Intent(this, TagPackagesActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 2002);
    }

    @Override
    public void onUninstallFinished(final PackItem pack) {
        // Posted to the main thread because the rebuild touches the adapter and views.
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                boolean added = false;

                // An existing installed section is refilled, with a possible ad, or removed once
                // empty. When there is no installed section, setSectionItems is given the
                // installed list without an ad.
                if (stickerPackAdapter.hasSection(R.string.installed)) {
                    List<Pack> installedStickers = StudioLib.getPacksStore().getInstalledPacks(4);
                    if (!installedStickers.isEmpty()) {
                        added = insertNativeAd(installedStickers);
                        stickerPackAdapter.setSectionItemsAndAd(installedStickers, R.string.installed, added);
                    } else {
                        stickerPackAdapter.removeSection(R.string.installed);
                    }
                } else {
                    stickerPackAdapter.setSectionItems(StudioLib.getPacksStore().getInstalledPacks(4), R.string.installed);
                }

                List<Pack> notInstalled = StudioLib.getPacksStore().getNotInstalledPacks(4, priorityComparator);
                // The ad goes into the not-installed list only if the installed list didn't take
                // it.
                boolean notInstalledAdded = !added && insertNativeAd(notInstalled);

                if (stickerPackAdapter.hasSection(R.string.not_installed)) {
                    stickerPackAdapter.setSectionItemsAndAd(notInstalled, R.string.not_installed, notInstalledAdded);
                } else {
                    stickerPackAdapter.appendSection(notInstalled, R.string.not_installed, true, true, notInstalledAdded);
                }

                stickerPackAdapter.notifyDataSetChanged();

                // The favorite button hides once the clipart cache is empty.
                if (ClipartCache.getInstance().isCacheEmpty()) {
                    favoriteButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing; onDownloadError calls it with null.
     */
    @Override
    public void onError(PackItem pack) {}

    /**
     * Created on first call and reused after that. Its listener redraws every row of each pack
     * whose SKU changed, with progress 0 in the payload, skips SKUs with no matching pack, and
     * does nothing once the activity is gone.
     */
    @Override
    public BillingManager getBillingManager() {
        if (billingManager == null) {
            billingManager = BillingFactory.createBillingManager(this);
            billingManager.addListener(new BillingManager.PurchasesListener() {
                @Override
                public void onPurchasesChanged(List<String> skuList, boolean fromGlobalListener) {
                    if (StudioLib.isActivityGone(StickerChooserActivity.this)) {
                        return;
                    }

                    for (String sku : skuList) {
                        Pack pack = StudioLib.getPacksStore().findPackBySku(sku);
                        if (pack == null) continue;

                        int packId = pack.getId();
                        List<Pair<Integer, Integer>> positions = stickerPackAdapter.getPackPositions(packId);
                        for (Pair<Integer, Integer> p : positions) {
                            stickerPackAdapter.notifyItemChanged(p.first, new int[]{p.second, packId, 0});
                        }
                    }
                }

                @Override
                public void onFailure() {}

                @Override
                public void onReady() {
                    // Defers to the interface's default onReady.
                    BillingManager.PurchasesListener.super.onReady();
                }
            });
        }

        return billingManager;
    }

    @Override
    public void removeAction(PackItem pack) {
        packManager.removeAction(pack);
    }

    /**
     * Installs the toolbar as the action bar with a back arrow, which onOptionsItemSelected treats
     * as back, and the stickers title.
     */
    protected void setupActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.lib_ic_back);
            actionBar.setTitle(R.string.stickers);
        }
    }

    /**
     * Pops the open fragment through onBackPressed, then hides the my-stickers button because
     * nothing is left to show.
     */
    @Override
    public void onAllCustomStickersRemoved() {
        onBackPressed();
        findViewById(R.id.my_stickers_btn).setVisibility(View.GONE);
    }

    /**
     * Orders packs by three id lists checked in turn: highlighted packs, then every pack of type 4
     * in the store, then used custom-sticker categories; packs in none of them go last by
     * descending id.
     */
    private static class PackComparator implements Comparator<Pack> {
        private int[] highlightedIds;
        private List<Integer> myStickerIds;
        private List<Integer> installedIds;

        {
            highlightedIds = StudioLib.getPacksStore().getHighlightedPackIds(13);
            myStickerIds = StickersStore.getInstance().getUsedCategories();
            installedIds = new ArrayList<>();
            for (int packId : StudioLib.getPacksStore().getAllPackIds()) {
                if (StudioLib.getPacksStore().isPackOfType(packId, 4)) {
                    installedIds.add(packId);
                }
            }
        }

        @Override
        public int compare(Pack o1, Pack o2) {
            // Within a list, the id that appears earlier wins. Example: highlightedIds [7,3], o1 =
            // 3, o2 = 7: the first step hits o2 == 7 and returns 1, so pack 7 sorts first.
            for (int packId : highlightedIds) {
                if (o1.getId() == packId) {
                    return -1;
                }
                if (o2.getId() == packId) {
                    return 1;
                }
            }

            for (int packId : installedIds) {
                if (o1.getId() == packId) {
                    return -1;
                }
                if (o2.getId() == packId) {
                    return 1;
                }
            }

            for (int packId : myStickerIds) {
                if (o1.getId() == packId) {
                    return -1;
                }
                if (o2.getId() == packId) {
                    return 1;
                }
            }

            // Sorts by descending id: ids 5 and 9 give 9 - 5 = 4, so pack 9 comes before pack 5.
            return o2.getId() - o1.getId();
        }
    }

}
