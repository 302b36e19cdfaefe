/*
 * Runs the sticker browser on top of the add-ons tab screen and returns a chosen sticker's id and
 * packId to the caller. A sticker can come from a pack's StickersFragment, from a system file pick
 * that is validated on a background thread, or from the decor designer or generator results. When
 * the caller's "command" extra is not 41 or 42, or OPEN_STICKERS_EDITOR is set, the choice is also
 * handed to EditorStickersActivity. selectedStickerId is shared state: -1 means nothing chosen,
 * and finish() writes a result only when it holds an id. Pack installs are tracked through
 * pendingInstallPackId and pendingDialogPackId, so onInstallFinished can open the matching pack's
 * list.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixlevia.photostudio.data.ListItem;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.CommonUtils;
import com.ixlevia.photostudio.utils.StickerListProvider;
import com.ixlevia.photostudio.utils.StickersStore;
import com.ixlevia.photostudio.utils.activity_result_api.PickCustomStickerHandler;
import com.ixlevia.photostudio.utils.packs.PackType;
import com.ixlevia.photostudio.visual.components.AppToast;
import com.ixlevia.photostudio.visual.components.PackContentDialog;
import com.ixlevia.photostudio.visual.components.PackDownloadRequest;
import com.ixlevia.photostudio.visual.components.PackElement;
import com.ixlevia.photostudio.visual.fragments.StickersFragment;

import app.context.StudioLib;
import app.packs.install.PackInstallManager;
import com.ixlevia.posters.R;

import svg.SvgLoader;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

public class StickersSwipeyTabsActivity extends AddOnsSwipeyTabsActivity implements StickersFragment.CustomStickerDeleteListener {

    /**
     * Dialog opened by downloadIfHasUrl. It is set and cleared by that dialog's callbacks, and
     * also cleared in onInstallFinished.
     */
    private PackContentDialog packContentDialog;
    /**
     * Pack waiting for install after downloadOrBuyAction, or -1 for none. onInstallFinished
     * matches against it.
     */
    private int pendingInstallPackId = -1;
    /**
     * Pack whose content dialog is showing, or -1 for none.
     */
    private int pendingDialogPackId = -1;
    /**
     * -1 means no sticker chosen. Any other value makes finish() return it as RESULT_OK.
     */
    private int selectedStickerId = -1;
    /**
     * Controls the visibility of item_create and is passed to each new StickersFragment.
     */
    private boolean showCreateButton;
    /**
     * When true, the editor opens after a choice even for command 41 or 42.
     */
    private boolean openEditorOnFinish;

    /**
     * Picks go to handleMultiPick; 117 is this picker's request code.
     */
    private final PickCustomStickerHandler stickerPicker = new PickCustomStickerHandler(this, 117, false, true,

            this::handleMultiPick);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets currentPack to the stickers type and registers the stickers store for it before the
        // base class's onCreate runs.
        StickerListProvider.putAdapter(currentPack = PackType.stickers, StickersStore.getInstance());

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The create button shows only when the caller has not hidden it and the decor design
            // activity class can be loaded.
            showCreateButton = !bundle.getBoolean("HIDE_CREATE_BUTTON") && isDecorDesignAvailable();

            openEditorOnFinish = bundle.getBoolean("OPEN_STICKERS_EDITOR", false);

            // packId was read from the intent by readSavedPackId. Commands 41 and 42 open that
            // pack's list straight away if the pack is available.
            if (StudioLib.getPacksStore().isPackAvailable(packId) && (bundle.getInt("command", -1) == 41 ||
                bundle.getInt("command", -1) == 42)) {
                showStickersFragment(packId);
            }
            if (bundle.getBoolean("CHOOSE_CUSTOM_STICKER_FROM_SYSTEM", false)) {
                // The system picker starts 1500 ms later, with a hint toast shown now.
                new Handler().postDelayed(stickerPicker::pickWithoutPermissionCheck, 1500);
                AppToast.showAtBottomFromResource(this, R.string.choose_sticker_from_system_hint, AppToast.Duration.LONG);
            } else if (bundle.getBoolean("OPEN_STICKER_GENERATION", false)) {
                // Skipped on recreation, so a restored activity does not launch the generator a
                // second time.
                if (savedInstanceState == null) {
                    openStickerGenerator();
                }
            }
        } else {
            // Without extras, openEditorOnFinish stays false.
            showCreateButton = isDecorDesignAvailable();
        }

        // A StickersFragment restored with the activity gets its listener at once. Otherwise an
        // attach listener hooks up any StickersFragment added later.
        Fragment current = getSupportFragmentManager()
                .findFragmentById(R.id.main_content);
        if (current == null) {
            getSupportFragmentManager().addFragmentOnAttachListener(this::onFragmentAttached);
        } else {
            if (current instanceof StickersFragment) {
                attachStickerListener((StickersFragment) current);
            }
        }
    }

    /**
     * Handles a tap in the sticker list. The item identifier becomes the result id, the editor may
     * be opened, and finish() then returns id and packId.
     */
    private Boolean onStickerChosen(View v, IAdapter adapter, IItem item1, Integer position1) {
        selectedStickerId = (int) item1.getIdentifier();
        if ((!hasCommand42() && !hasCommand41()) || openEditorOnFinish) {
            openStickersEditor();
        }
        finish();
        return false;

    }

    /**
     * Probes for the class by name, and any exception counts as not available.
     */
    private boolean isDecorDesignAvailable() {
        try {
            Class.forName("com.ixlevia.photostudio.visual.EditorDecorDesignActivity");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses request code 1112, which onActivityResult handles. If the class is missing, nothing
     * happens.
     */
    private void openDecorDesignEditor() {
        try {
            Class<?> c = Class.forName("com.ixlevia.photostudio.visual.EditorDecorDesignActivity");
            Intent intent = new Intent(StickersSwipeyTabsActivity.this, c);
            intent.putExtra("source_screen", "Stickers");
            startActivityForResult(intent, 1112);
        } catch (Exception ignored) {}
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT passes this activity's reply target to the editor, so the
     * editor answers this activity's caller.
     */
    private void openStickersEditor() {
        Intent intent = new Intent(StickersSwipeyTabsActivity.this, EditorStickersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("id", selectedStickerId);
        intent.putExtra("packId", packId);
        intent.putExtra("RETURN_RESULT_WITH_COOKIES", getIntent().getBooleanExtra("RETURN_RESULT_WITH_COOKIES", false));
        Bundle extras = new Bundle();
        Bundle sourceExtras = getIntent().getExtras();
        if (sourceExtras != null) {
            extras.putAll(sourceExtras);
        }
        // Caller extras are added after the puts above; the caller's id and packId are dropped
        // so the selected values stand.
        extras.remove("id");
        extras.remove("packId");
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Adds the list only if none is present. A visible PackContentDialog fragment is removed and
     * one back stack entry is popped first. commitAllowingStateLoss lets the add go through even
     * after state is saved.
     */
    public void showStickersFragment(int packId) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("PackContentDialog");

        if (getSupportFragmentManager()
                .findFragmentByTag("StickersFragment") == null) {
            if (dialog != null) {
                getSupportFragmentManager().beginTransaction().remove(dialog).commit();
                getSupportFragmentManager().popBackStack();
            }

            this.packId = packId;
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_content, StickersFragment.newInstance(packId, showCreateButton), "StickersFragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            // The drawer stays locked closed while the list shows; onBackPressed unlocks it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The dialog captured at entry is dismissed after 150 ms, whether or not a list was added.
        viewPager.postDelayed(() -> {
            if (dialog != null) {
                ((PackContentDialog) dialog).dismiss();
            }
        }, 150);
    }

    /**
     * Options other than 2 go to the description dialog. With option 2, an installed, unrestricted
     * pack goes to the pack manager; otherwise its id is remembered so onInstallFinished can open
     * it.
     */
    @Override
    public void downloadOrBuyAction(PackElement element) {
        if (element.getOptions() != 2) {
            downloadIfHasUrl(element);
        } else {
            if (element.getPack().isInstalled() && !element.getPack().isRestricted()) {
                packManager.downloadOrBuyAction(element);
            } else if (element.getOptions() == 2) {
                pendingInstallPackId = element.getPack().getPackId();
                packManager.isPackInstalled(element);
            } else {
                downloadIfHasUrl(element);
            }
        }
        // Refreshes the download menu icon after every branch.
        updateDownloadMenuIcon();
    }

    @Override
    public void finish() {
        // Persists whether the favorites category was open (packId -100 gives true) and the last
        // tab, then returns id and packId.
        if (selectedStickerId != -1) {
            StudioLib.getRemoteConfig().setBoolean("IS_LAST_CATEGORY_FAVORITE", packId == -100);
            StudioLib.getRemoteConfig().setInt("LAST_STICKERS_TAB", AddOnsSwipeyTabsActivity.alternativeTabId);
            Intent data = new Intent();
            data.putExtra("id", selectedStickerId);
            data.putExtra("packId", packId);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick is recognised by request code 2002, but a "command" extra in the returned data
        // overrides that. For example, request 2002 with command 5 is not a pick.
        boolean isOperationPickSticker = requestCode == 2002;
        if (data != null && data.hasExtra("command")) {
            isOperationPickSticker = data.getIntExtra("command", -1) == 2002;
        }

        // Code 1112 is shared by the decor designer and the sticker generator.
        if (requestCode == 1112 && resultCode == RESULT_OK) {
            if (hasCommand41() || hasCommand42()) {
                // With command 41 or 42, the returned id becomes this activity's result.
                selectedStickerId = data.getIntExtra("id", 0);
            } else {
                Intent editor = new Intent(this, EditorStickersActivity.class);
                editor.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                Bundle extras = new Bundle();
                Bundle sourceExtras = getIntent().getExtras();
                if (sourceExtras != null) {
                    extras.putAll(sourceExtras);
                }
                editor.putExtras(extras);
                // Returned extras are added after the caller's, so their values win on shared
                // keys.
                editor.putExtras(data.getExtras());
                editor.putExtra("RETURN_RESULT_WITH_COOKIES", getIntent().getBooleanExtra("RETURN_RESULT_WITH_COOKIES", false));
                startActivity(editor);
            }
            // In the editor branch selectedStickerId may still be -1, in which case finish() sets
            // no result.
            finish();
        } else if (isOperationPickSticker && resultCode == RESULT_OK) {
            if (data != null) {
                // A picked sticker belongs to no pack, so packId -1 is returned.
                packId = -1;
                selectedStickerId = data.getIntExtra("id", -1);
                if ((!hasCommand42() && !hasCommand41()) || openEditorOnFinish) {
                    openStickersEditor();
                    // Reset so that finish() adds no result of its own after the editor has been
                    // started.
                    selectedStickerId = -1;
                }
            }
            finish();
        } else if (requestCode == 910) {
            if (resultCode == RESULT_OK && data != null) {
                selectedStickerId = data.getIntExtra("id", -1);
                if ((!hasCommand42() && !hasCommand41()) || openEditorOnFinish) {
                    openStickersEditor();
                }
                finish();
            } else {
                refreshTabs();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Checks containsKey because getInt would return 0 for a missing key. True only for an
     * explicit 41; hasCommand42 works the same way for 42.
     */
    private boolean hasCommand41() {
        Intent intent = getIntent();
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") &&
                intent.getExtras().getInt("command") == 41;
    }

    private boolean hasCommand42() {
        Intent intent = getIntent();
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") &&
                intent.getExtras().getInt("command") == 42;
    }

    @Override
    public void onBackPressed() {
        // Checked before the base class handles back, since that may pop the list.
        int isCustomStickersOpened = getSupportFragmentManager().findFragmentByTag("StickersFragment") != null ? 1 : 0;

        super.onBackPressed();

        if (isCustomStickersOpened == 1) {
            // Undoes the drawer lock set in showStickersFragment and rebuilds the toolbar.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            setupToolbar2();
        }

    }

    /**
     * When the custom sticker list has emptied, closes it as a back press would and removes the
     * custom view.
     */
    @Override
    public void onCustomStickersEmpty() {
        onBackPressed();
        removeCustomViewFromCurrent();
    }

    /**
     * Default items open the pack list by item id, the long banner opens the generator, and pack
     * items open when installed and available. Otherwise they go to the download dialog with
     * option 0. Other item types are ignored.
     */
    @Override
    public void onClick(@NonNull ListItem item) {
        if (item instanceof ListItem.DefaultItem) {
            showStickersFragment(item.getId());
            return;
        }
        if (item instanceof ListItem.LongBannerItem) {
            openStickerGenerator();
            return;
        }
        if (item instanceof ListItem.PackItem) {
            ContentItem pack = ((ListItem.PackItem) item).getPack();
            if (pack.isInstalled()) {
                if (StudioLib.getPacksStore().isPackAvailable(pack.getPackId())) {
                    StudioLib.getPacksStore().onSelectionChanged(pack.getPackId());
                    showStickersFragment(pack.getPackId());
                    return;
                }
                downloadIfHasUrl(new PackDownloadRequest(pack, 0));
                return;
            }
            downloadIfHasUrl(new PackDownloadRequest(pack, 0));
        }
    }

    @Override
    public void onInstallFinished(final PackElement element) {
        super.onInstallFinished(element);

        // Reacts only to an installed pack matching the pending install or dialog id. It closes
        // the dialog, clears the pending ids, and opens the list if the pack is available.
        if (element != null) {
            ContentItem contentItem = element.getPack();
            if (contentItem.isInstalled()) {
                int installedPackId = contentItem.getPackId();
                if (installedPackId == pendingInstallPackId || installedPackId == pendingDialogPackId) {
                    if (packContentDialog != null) {
                        packContentDialog.dismiss();
                        packContentDialog = null;
                        // pendingDialogPackId is cleared here only when a dialog is still
                        // referenced.
                        pendingDialogPackId = -1;
                    }

                    pendingInstallPackId = -1;

                    if (StudioLib.getPacksStore().isPackAvailable(installedPackId)) {
                        StudioLib.getPacksStore().onSelectionChanged(installedPackId);
                        showStickersFragment(installedPackId);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The open sticker list gets the first chance to handle the menu item.
        StickersFragment fragment = (StickersFragment) getSupportFragmentManager().findFragmentByTag("StickersFragment");
        if (fragment != null && fragment.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.item_create) {
            openDecorDesignEditor();
            return true;
        } else if (item.getItemId() == R.id.item_browse) {
            stickerPicker.pickWithoutPermissionCheck();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemCreate = menu.findItem(R.id.item_create);
        if (itemCreate != null) {
            itemCreate.setVisible(showCreateButton);
        }

        MenuItem itemBrowse = menu.findItem(R.id.item_browse);
        if (itemBrowse != null) {
            // Browse stays visible in every state; only create depends on showCreateButton.
            itemBrowse.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void attachStickerListener(StickersFragment fragment) {
        fragment.setListener(this::onStickerChosen);
    }

    /**
     * Runs on the executor thread started by loadStickerAsync.
     */
    private void loadStickerFromUri(Uri uri) {
        PhotoPath path = StickersStore.resolvePhotoPath(this, uri);
        saveAndReturnPath(path);
    }

    /**
     * Shares request code 1112 with the decor designer, so both results take the same branch.
     */
    private void openStickerGenerator() {
        try {
            Class<?> c = Class.forName("com.ixlevia.photostudio.visual.GenerateStickerActivity");
            Intent intent = new Intent(this, c);
            startActivityForResult(intent, 1112);
        } catch (Exception ignored) {}
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.stickers_title;
    }

    @Override
    protected Intent createSearchIntent() {
        return new Intent(this, SearchStickersPackagesActivity.class);
    }

    /**
     * Ignores the saved bundle and reads packId from the intent extras. If the key is absent,
     * packId is left unchanged.
     */
    @Override
    protected void readSavedPackId(Bundle mysavedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("packId")) {
            packId = bundle.getInt("packId", -1);
        }
    }

    @Override
    protected void selectTab(int position) {
        super.selectTab(position);

        // The static alternativeTabId is what finish() and saveAndReturnPath save as
        // LAST_STICKERS_TAB.
        alternativeTabId = tabIds.get(position);
    }

    private void onFragmentAttached(FragmentManager fragmentManager, Fragment fragment1) {
        if (fragment1 instanceof StickersFragment) {
            attachStickerListener((StickersFragment) fragment1);
        }
    }

    /**
     * Called off the UI thread, so the error toast is posted back to it. The result carries only
     * id, and super.finish() skips this class's finish(), so packId and the favorite flag are not
     * written.
     */
    private void saveAndReturnPath(PhotoPath path) {
        if (isSupportedImage(path)) {
            StudioLib.getRemoteConfig().setInt(
                    "LAST_STICKERS_TAB",
                    AddOnsSwipeyTabsActivity.alternativeTabId
            );
            // Looks up or creates a clipart entry for the file and takes its id.
            selectedStickerId = StickersStore
                    .getInstance()
                    .getOrCreateClipart(path.getPath(), path.getUri())
                    .getId();
            Intent result = new Intent();
            result.putExtra("id", selectedStickerId);
            setResult(RESULT_OK, result);

            if ((!hasCommand42() && !hasCommand41()) || openEditorOnFinish) {
                openStickersEditor();
            }
            super.finish();
        } else {
            runOnUiThread(this::showLoadErrorToast);
        }
    }

    /**
     * Decides by the lowercase ending of the extension. A png passes only when its decoded width
     * and height are both above 0, and an svg only when the loader returns an object. Anything
     * else, or a null extension, fails.
     */
    private boolean isSupportedImage(PhotoPath path) {
        String ext = CommonUtils.getPhotoExtension(this, path);
        if (ext == null) return false;
        String lower = ext.toLowerCase();
        if (lower.endsWith("png")) {
            int[] size = BitmapUtils.getBitmapSize(path, 0);
            return size[0] > 0 && size[1] > 0;
        }
        if (lower.endsWith("svg")) {
            // An empty uri string is passed to the loader as a null Uri.
            Uri uri = TextUtils.isEmpty(path.getUri())
                    ? null
                    : Uri.parse(path.getUri());
            return SvgLoader.load(
                    this,
                    path.getPath(),
                    uri,
                    0
            ) != null;
        }
        return false;
    }

    private void showLoadErrorToast() {
        AppToast.showAtBottomFromResource(this, R.string.sticker_load_error, AppToast.Duration.LONG);
    }

    private void loadStickerAsync(Uri uri) {
        // Each pick creates a new single-thread executor, shut down once its task ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> loadStickerFromUri(uri));
        executor.shutdown();
    }

    /**
     * Only the first URI is used, and an empty list does nothing. It returns null for Kotlin's
     * Unit.
     */
    private Unit handleMultiPick(List<? extends Uri> uris) {
        if (!uris.isEmpty()) {
            Uri uri = uris.get(0);
            loadStickerAsync(uri);
        }
        return null;
    }


    @Override
    protected void downloadIfHasUrl(PackElement element) {
        ContentItem pack = element.getPack();
        // A pack with an empty description gets no dialog and nothing else happens.
        if (!TextUtils.isEmpty(pack.getDescription())) {
            packManager.createPackDialog(element, 0, false, true,
                showActions, new PackInstallManager.EmptyPackDialogCallback() {
                    // Keeps packContentDialog and pendingDialogPackId in step with the dialog, so
                    // onInstallFinished can close it.
                    @Override
                    public void onDialogShown(PackContentDialog dialog) {
                        packContentDialog = dialog;
                        pendingDialogPackId = pack.getPackId();
                    }

                    @Override
                    public void onDialogDismissed(PackContentDialog dialog) {
                        packContentDialog = null;
                        pendingDialogPackId = -1;
                    }
                });
        }
    }


}
