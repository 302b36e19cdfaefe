/*
 * A tab page that lists the packs of one category, or of a content type when the arguments carry
 * one. setArguments reads the category, the optional content type and the native-ad switch at
 * once. Each resume rebuilds packageList, pushes it into the adapter inherited from the base
 * fragment and requests a native ad. packageList also drives the download menu icon: the flag
 * becomes true when some real pack is neither installed nor loading, and the options menu is
 * invalidated when the flag changes. Native ad callbacks log stats when a remote config flag is on
 * and insert a loaded ad into the adapter after a short delay.
 */
package com.ixlevia.photostudio.visual.fragments;

import android.os.Bundle;
import android.view.View;

import app.packcrypt.PackDownloadNotifier;
import com.ixlevia.photostudio.utils.packs.PackType;

import com.ixlevia.posters.R;
import com.ixlevia.photostudio.ads.BaseAdController;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.AdsManager;
import com.ixlevia.photostudio.utils.StickerCategories;

import app.context.StudioLib;

import java.util.ArrayList;
import java.util.List;

import events.DownloadEvent;

public class AddOnsSwipeyTabsFragment extends BaseAddOnsFragment implements BaseAdController.NativeAdListener {

    public static final String ARG_CATEGORY = "ARG_CATEGORY";
    private static final String ARG_CONTENT_TYPE = "ARG_CONTENT_TYPE";
    private static final String ARG_DISABLE_NATIVE_AD = "ARG_DISABLE_NATIVE_AD";
    private static final String ARG_SHOW_APPS_BANNERS = "ARG_SHOW_APPS_BANNERS";

    private static final String IS_SELECTED = "IS_SELECTED";
    private PackType contentType;

    private int category;
    private final List<Pack> packageList = new ArrayList<>();

    private boolean isSelected;
    private boolean isDownloadMenuIconVisible;
    private boolean isNativeAdDisabled;

    /**
     * Ignores the native ad row and the ids 0, -10 and -11. It returns true at the first pack that
     * is not installed and not loading. An empty list gives false.
     */
    private boolean containsNotInstalledPackages(List<Pack> packs) {
        for (Pack pack : packs) {
            final int id = pack.getId();

            if (id != R.id.native_ad_view && id != 0 && id != -11 && id != -10 &&
                    !pack.isInstalled() && !PackDownloadNotifier.getInstance().isPackLoading(id)) {
                return true;
            }
        }

        return false;
    }

    public static Bundle createBundle(final PackType contentType, final int category, final boolean showAppsBanner, final boolean disableNativeAd) {
        final Bundle args = new Bundle();

        args.putInt(ARG_CATEGORY, category);
        args.putBoolean(ARG_SHOW_APPS_BANNERS, showAppsBanner);

        // The content type is stored only when given; setupContentType then reads -1, contentType
        // stays null and the category path is used.
        if (contentType != null) {
            args.putInt(ARG_CONTENT_TYPE, contentType.code());
        }

        args.putBoolean(ARG_DISABLE_NATIVE_AD, disableNativeAd);

        return args;
    }

    /**
     * Maps the category to a pack type code that is passed along with it; category 400 gives 1,
     * and any category not listed gives 14.
     */
    private List<Pack> getPackages() {
        int packType; 

        switch (category) {
            case 100:
                packType = 4;
                break;
            case 200:
                packType = 3;
                break;
            case 300:
                packType = 5;
                break;
            case 400:
                packType = 1;
                break;
            case 500:
                packType = 8;
                break;
            case 900:
                packType = 12;
                break;
            case 1000:
                packType = 2;
                break;
            case 1200:
                packType = 7;
                break;
            case 1300:
                packType = 11;
                break;
            case 1400:
                packType = 15;
                break;
            case 1500:
                packType = 10;
                break;
            default:
                packType = 14;
        }

        return StickerCategories.getInstance().getStickersForCategory(category, packType);
    }

    private List<Pack> getPackagesContentType() {
        return StickerCategories.getInstance().getStickersForContentType(category, contentType);
    }

    public static AddOnsSwipeyTabsFragment newInstance(final int category, final boolean showAppsBanner) {
        return newInstance(null, category, showAppsBanner, false);
    }

    public static AddOnsSwipeyTabsFragment newInstance(final PackType contentType, final int category, final boolean showAppsBanner, final boolean disableNativeAd) {
        final AddOnsSwipeyTabsFragment fragment = new AddOnsSwipeyTabsFragment();
        fragment.setArguments(createBundle(contentType, category, showAppsBanner, disableNativeAd));
        return fragment;
    }

    public static AddOnsSwipeyTabsFragment newInstance(final Bundle args) {
        final AddOnsSwipeyTabsFragment fragment = new AddOnsSwipeyTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setData() {
        packageList.clear();

        if (contentType != null) {
            packageList.addAll(getPackagesContentType());
        } else {
            packageList.addAll(getPackages());
        }

        // When the new list is non-empty and equal to what the adapter holds, only a refresh is
        // done and the adapter data is not replaced.
        if (!packageList.isEmpty() && packageList.equals(addOnsAdapter.getPackages())) {
            refresh();
        } else {
            // The ad row is removed before the packs are set whenever ads are disabled for this
            // page or unavailable.
            if (isNativeAdDisabled || !AdsManager.isAdsAvailable()) {
                addOnsAdapter.removeNativeAd();
            }
            
            // Passes a copy, so the next clear() of packageList does not empty the adapter's data.
            addOnsAdapter.setPackages(new ArrayList<>(packageList));
        }

        checkCanShowDownloadMenuIcon(packageList);
    }

    public void checkCanShowDownloadMenuIcon() {
        checkCanShowDownloadMenuIcon(packageList);
    }

    public int getCategory() {
        return category;
    }

    /**
     * Returns the live list, which each setData clears and refills.
     */
    public List<Pack> getPackageList() {
        return packageList;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void onDownloadStopped(final DownloadEvent event) {
        // For types eleven and four only, once the pack is available the adapter is reloaded
        // straight from the content-type query before the base handling; packageList itself is not
        // updated here.
        if (contentType != null && StudioLib.getPacksStore().isPackAvailable(event.getPackId()) && (PackType.isTypeEleven(contentType) || PackType.isTypeFour(contentType))) {
            addOnsAdapter.setPackages(StickerCategories.getInstance().getStickersForContentType(category, contentType));
        }

        super.onDownloadStopped(event);
    }

    @Override
    public void onNativeAdFailedToLoad() {
        if (StudioLib.getRemoteConfig().getBoolean("NATIVE_ADS_STATS")) {
            StudioLib.logEventPairs("NativeAd", new String[]{"result", "addons_failed"});
        }
    }

    @Override
    public void onNativeAdLoaded(final Object nativeAd) {
        if (StudioLib.getRemoteConfig().getBoolean("NATIVE_ADS_STATS")) {
            StudioLib.logEventPairs("NativeAd", new String[]{"result", "addons_loaded"});
        }

        // The ad is inserted after a 200 ms delay on the list view, and the insert is skipped if
        // the activity is gone by then.
        recyclerView.postDelayed(() -> {
            if (!StudioLib.isActivityGone(getActivity())) {
                addOnsAdapter.setNativeAd(nativeAd);
            }
        }, 200);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data and the ad request are redone on every resume.
        startLoadingIfSelected();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(IS_SELECTED, isSelected);
    }

    @Override
    public void onUninstallFinished(final int packId) {
        // A position of -1 means the pack is not in the adapter; otherwise only that row is
        // redrawn with the refresh payload.
        int position = addOnsAdapter.getPackPosition(packId);
        if (position > -1) {
            addOnsAdapter.notifyItemChanged(position, "PAYLOAD_REFRESH_PACK");
        }
        checkCanShowDownloadMenuIcon();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            isSelected = savedInstanceState.getBoolean(IS_SELECTED);
        }
    }

    public void removeCustomView() {
        // Removes the adapter item with id -101.
        addOnsAdapter.removeItem(-101);
    }

    /**
     * Parses the arguments as soon as they are set, so the fields are ready before any lifecycle
     * callback. Null arguments leave the defaults, category 0 and no content type.
     */
    @Override
    public void setArguments(final Bundle args) {
        super.setArguments(args);

        if (args != null) {
            isNativeAdDisabled = args.getBoolean(ARG_DISABLE_NATIVE_AD);
            setupContentType(args);
            category = args.getInt(ARG_CATEGORY);
        }
    }

    public void setDownloadMenuIconVisible(boolean isDownloadMenuIconVisible) {
        this.isDownloadMenuIconVisible = isDownloadMenuIconVisible;
    }

    /**
     * Only the codes 4, 11, 1, 3 and 2 map to a type; any other code leaves contentType as it was.
     */
    void setupContentType(final Bundle args) {
        final int contentType = args.getInt(ARG_CONTENT_TYPE, -1);

        if (contentType == 4) {
            this.contentType = PackType.typeFour;
        } else if (contentType == 11) {
            this.contentType = PackType.typeEleven;
        } else if (contentType == 1) {
            this.contentType = PackType.typeOne;
        } else if (contentType == 3) {
            this.contentType = PackType.typeThree;
        } else if (contentType == 2) {
            this.contentType = PackType.typeTwo;
        }
    }

    public boolean shouldShowDownloadMenuIcon() {
        return isDownloadMenuIconVisible;
    }

    public void startLoadingIfSelected() {
        setData();
        
        // Runs after setData, so the ad row has already been removed when ads are off. The request
        // passes this fragment as the native ad listener.
        if (!isNativeAdDisabled && AdsManager.isAdsAvailable()) {
            AdsManager.showAdWithCode(getActivity(), 0, this);
        }
    }

    /**
     * The menu is invalidated only when the value actually changes and the fragment is attached.
     * setDownloadMenuIconVisible sets the flag without invalidating the menu.
     */
    private void checkCanShowDownloadMenuIcon(final List<Pack> packs) {
        boolean isDownloadMenuIconVisible = containsNotInstalledPackages(packs);

        if (isDownloadMenuIconVisible != this.isDownloadMenuIconVisible) {
            this.isDownloadMenuIconVisible = isDownloadMenuIconVisible;

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }
}
