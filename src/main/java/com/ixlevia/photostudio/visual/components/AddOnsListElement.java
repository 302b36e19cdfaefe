/*
 * Shows one add-on pack as a card in a list, with its name, preview icon, lock corner, deal badge,
 * progress bar and a download or delete action button. init inflates the layout hidden and caches
 * the child views. bind then picks bindMusicPack or bindPack by the item's type, fills the views
 * and sets bound. After that, invalidate, setProgress and updateState keep the installed,
 * downloading and locked looks in step with the ContentItem. Clicks on the action button are
 * routed by the button's tag to the AddOnsDirectAction, and every click also dismisses the pack's
 * highlight.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import model.ImageCacheKey;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.MusicPackage;
import com.ixlevia.photostudio.utils.TextFormatter;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudio.utils.glide.ShimmerPlaceholders;
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade;

import app.context.StudioLib;
import com.ixlevia.posters.R;

import highlight.HighlightManager;

import java.util.Locale;

public class AddOnsListElement extends CardView implements PackElement, View.OnClickListener {
    private TextView nameView;
    private ImageView iconView;
    private ImageView musicIconView;
    private ImageView lockView;
    private ImageView actionButton;
    private PackProgressView progressView;
    private View bottomBar;
    private AddOnCornerView cornerView;
    private View dealBadge;
    private TextView dealText;
    private View itemView;
    private View newBadgeView;
    private View moreView;
    private View moreBadgeView;
    private View highlightView;
    /**
     * Tint that the layout gives the action button, captured in init so the not-installed state
     * can restore it.
     */
    private ColorStateList defaultActionTint;


    private ContentItem pack;
    private boolean proVersion;
    private AddOnsDirectAction directAction;
    private RequestManager glideManager;

    /**
     * Cached states that let setInstalled and updateProgress skip restyling when nothing changed;
     * both start false.
     */
    private boolean installed;
    private boolean locked;
    /**
     * Set by setActionButtonVisible and respected by bindPack and setInstalled, but bindMusicPack
     * hides the button regardless.
     */
    private boolean actionButtonVisible = true;
    private boolean showLocalizedName;
    /**
     * Stays false until a bind finishes; invalidate and setProgress read the pack's state only
     * after that.
     */
    private boolean bound = false;
    private boolean downloading = false;
    private int options = 0;
    /**
     * Last value passed to setProgress while bound, returned by getPercent.
     */
    private int percent;
    private View.OnClickListener externalClickListener;

    public AddOnsListElement(Context context) {
        super(context);
        init(context);
    }

    public AddOnsListElement(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * With showLocalizedName on and a non-empty localized name, the result is "Localized -
     * Display" with the display name unformatted. Otherwise the display name goes through
     * TextFormatter, and in debug mode the id is appended, as in "Name(42)".
     */
    private String getPackName() {
        String packName = StudioLib.getPacksStore().getPackDisplayName(pack.getPackId());

        if (showLocalizedName) {
            String localizedPackName = StudioLib.getPacksStore().getLocalizedPackName(getResources(), pack.getSku());
            if (!localizedPackName.isEmpty()) {
                return localizedPackName + " - " + packName;
            }
        }

        if (StudioLib.isDebugMode()) {
            return TextFormatter.format(packName) + "(" + pack.getPackId() + ")";
        }
        return TextFormatter.format(packName);
    }

    private void bindPack() {
        // show deal
        if (pack.getDescription().equals("pro")) {
            int percent = StudioLib.getRemoteConfig().getInt("SHOW_PRO_DEAL2");
            if (percent > 0) {
                dealBadge.setBackgroundResource(R.color.deal_badge_background);
                dealBadge.setVisibility(VISIBLE);
                dealText.setVisibility(VISIBLE);
                // Locale.US keeps the digits ASCII whatever the device locale.
                dealText.setText(String.format(Locale.US, "-%d%%", percent));
            }
        } else {
            dealBadge.setVisibility(GONE);
            dealText.setVisibility(GONE);
        }

        nameView.setText(getPackName());

        setLocked(pack.isLocked());

        int progress = pack.getProgress();
        // A pack that is partly downloaded but not installed is treated as downloading, so the bar
        // shows its saved progress at once.
        if (!pack.isInstalled() && pack.getProgress() > 0)  {
            setDownloadingState(true);
            progressView.setProgress(progress);
        } else  {
            progressView.setVisibility(GONE);
        }

        // A restricted pack is shown as not installed and so offers download instead of delete.
        setInstalled(pack.isInstalled() && !pack.isRestricted());

        actionButton.setVisibility(actionButtonVisible ? VISIBLE : GONE);
        bottomBar.setVisibility(VISIBLE);
        itemView.setVisibility(VISIBLE);
        bound = true;

        iconView.setBackgroundColor(Color.TRANSPARENT);

        // clearIcon cancels any earlier Glide request on this ImageView so an icon from a previous
        // bind cannot land after the new one. The load is skipped when StudioLib reports the
        // context gone.
        if (!StudioLib.isContextGone(getContext())) {
            clearIcon();
            // The cache key pairs the pack id with its URI string.
            glideManager.load(new ImageCacheKey(String.valueOf(pack.getPackId()),
                    StudioLib.getPacksStore().getPackUri(pack.getPackId()).toString()))
                    .apply(RequestOptions.centerCropTransform())
                    .placeholder(ShimmerPlaceholders.createDrawable())
                    .into(iconView);
        }

        musicIconView.setVisibility(GONE);

        // The downloading flag ends as PackDownloadFacade reports, overriding the progress-based
        // guess above; updateState then syncs the views.
        setDownloadingState(PackDownloadFacade.getInstance().isPackDownloaded(pack.getPackId()));
        updateState();
    }

    private void bindMusicPack() {
        dealBadge.setVisibility(GONE);
        dealText.setVisibility(GONE);

        nameView.setText(pack.getName());

        // Music packs are never shown locked.
        setLocked(false);

        int progress = pack.getProgress();
        if (!pack.isInstalled() && pack.getProgress() > 0)  {
            setDownloadingState(true);
            progressView.setProgress(progress);
        } else  {
            progressView.setVisibility(GONE);
        }

        setInstalled(pack.isInstalled());

        actionButton.setVisibility(actionButtonVisible ? VISIBLE : GONE);
        bottomBar.setVisibility(VISIBLE);
        itemView.setVisibility(VISIBLE);
        bound = true;

        // Music packs show a tinted static music icon at 45% scale instead of a loaded preview,
        // and the action button is hidden even when actionButtonVisible is true.
        int id = R.drawable.ic_music;
        actionButton.setVisibility(GONE);
        iconView.setImageDrawable(null);
        musicIconView.setVisibility(VISIBLE);
        musicIconView.setImageResource(id);
        int iconColor = ResourceUtils.getThemeAttributeValue(getContext(), R.attr.music_icon_tint);
        ColorStateList tintList = ColorStateList.valueOf(iconColor);
        ImageViewCompat.setImageTintList(musicIconView, tintList);

        musicIconView.setScaleX(0.45f);
        musicIconView.setScaleY(0.45f);

        setDownloadingState(PackDownloadFacade.getInstance().isPackDownloaded(pack.getPackId()));
        updateState();
    }

    /**
     * Called from setProgress once bound. It refreshes installed and locked only when they differ
     * from the cached flags, and moves the bar only while downloading.
     */
    private void updateProgress(int progress) {
        percent = progress;

        if (installed != pack.isInstalled() && !pack.isRestricted()) {
            setInstalled(pack.isInstalled() && !pack.isRestricted());
        }

        if (locked != pack.isLocked()) {
            setLocked(pack.isLocked());
        }

        if (downloading) {
            progressView.setVisibility(VISIBLE);
            progressView.setProgress(progress);
        }
    }

    private void setInstalled(boolean isInstalled) {
        // The tag is set before the early return, so onClick dispatches by the latest state even
        // when the look is unchanged.
        actionButton.setTag(isInstalled ? "TAG_DELETE" : "TAG_DOWNLOAD");
        // Because installed starts false, a first call with false only sets the tag and leaves the
        // layout's initial styling.
        if (installed == isInstalled) {
            return;
        }
        if (actionButtonVisible) {
            actionButton.setVisibility(VISIBLE);
        }
        installed = isInstalled;
        actionButton.setEnabled(true);
        nameView.setSelected(isInstalled);
        // Layouts with an installed_indicator show that badge; other layouts mark the installed
        // state by recolouring the bottom bar and the action button tint.
        if (isInstalled) {
            if (newBadgeView != null) {
                newBadgeView.setVisibility(VISIBLE);
            } else {
                bottomBar.setBackgroundColor(ResourceUtils.getThemeAttributeValue(getContext(), R.attr.installed_bar_color));
                ImageViewCompat.setImageTintList(actionButton, ContextCompat.getColorStateList(getContext(), R.color.action_button_installed_tint));
            }
            actionButton.setImageResource(R.drawable.ic_delete);
        } else {
            if (newBadgeView != null) {
                newBadgeView.setVisibility(GONE);
            }
            bottomBar.setBackgroundColor(ResourceUtils.getThemeAttributeValue(getContext(), R.attr.element_background_color));
            ImageViewCompat.setImageTintList(actionButton, defaultActionTint);
            actionButton.setImageResource(R.drawable.ic_download);
        }
        // Every change of installed state resets the bar to zero.
        progressView.setProgress(0);
    }

    private void setLocked(boolean isLocked) {
        // proVersion, read from StudioLib.shouldDrawWatermark in init, overrides the item's lock
        // flag.
        locked = !proVersion && isLocked;

        if (locked) {
            cornerView.setVisibility(VISIBLE);
            lockView.setVisibility(VISIBLE);
        } else {
            cornerView.setVisibility(GONE);
            lockView.setVisibility(GONE);
        }
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Progress that arrives before bind is ignored, but the view is still redrawn.
     * super.invalidate skips the updateState pass of this class's own invalidate.
     */
    @Override
    public void setProgress(int progress) {
        if (bound) {
            updateProgress(progress);
        }
        super.invalidate();
    }

    /**
     * The uninstalling state has no visual effect on this card.
     */
    @Override
    public void setUninstallingState(boolean uninstalling) {
    }

    public void setShowLocalizedName(boolean showLocalizedName) {
        this.showLocalizedName = showLocalizedName;
    }

    public View getHighLightView() {
        return highlightView;
    }

    @Override
    public int getOptions() {
        return options;
    }

    @Override
    public ContentItem getPack() {
        return pack;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * The highlight view is hidden only when HighlightManager actually dismissed a highlight for
     * this pack id; a bound pack is required.
     */
    public void hideHighlight() {
        if (HighlightManager.getInstance().dismissByTargetId(pack.getPackId())) {
            highlightView.setVisibility(GONE);
        }
    }

    public void init(Context context) {
        proVersion = StudioLib.shouldDrawWatermark();

        // The layout is inflated into this card and kept invisible, together with the bottom bar,
        // until bind fills it.
        itemView = View.inflate(context, R.layout.add_ons_list_element, this);
        itemView.setVisibility(INVISIBLE);

        nameView = (TextView) findViewById(R.id.pack_name);
        iconView = (ImageView) findViewById(R.id.pack_icon);
        musicIconView = (ImageView) findViewById(R.id.music_icon);
        lockView = (ImageView) findViewById(R.id.lock_icon);
        actionButton = (ImageView) findViewById(R.id.action_button);
        defaultActionTint = ImageViewCompat.getImageTintList(actionButton);
        progressView = (PackProgressView) findViewById(R.id.pack_progress);
        bottomBar = findViewById(R.id.bottom_bar);
        cornerView = (AddOnCornerView) findViewById(R.id.corner_view);
        dealBadge = findViewById(R.id.deal_badge);
        dealText = (TextView) findViewById(R.id.deal_text);
        moreView = findViewById(R.id.more_view);
        moreBadgeView = findViewById(R.id.more_badge);

        bottomBar.setVisibility(INVISIBLE);

        highlightView = findViewById(R.id.highlight_view);
        // installed_indicator exists only in some layouts; when it is present, the name colour
        // also switches to the theme attribute.
        if ((newBadgeView = findViewById(R.id.installed_indicator)) != null) {
            nameView.setTextColor(ResourceUtils.getThemeAttributeValue(getContext(), R.attr.element_name_text_color));
            newBadgeView.setVisibility(GONE);
        }

        int colorWhite = ResourceUtils.getThemeAttributeValue(context, R.attr.element_background_color);

        cornerView.setBackgroundColor(colorWhite);
        // The lock corner's right angle sits top-right (type 1) for left-to-right locales and
        // top-left (type 0) otherwise. It is painted in the card background colour.
        cornerView.setCornerType(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR ? 1 : 0);

        setCardBackgroundColor(colorWhite);
        setCardElevation(getResources().getDimension(R.dimen.element_card_elevation));
        setUseCompatPadding(true);
        setRadius(getResources().getDimensionPixelSize(R.dimen.element_card_radius));

        // Glide requests are tied to this view's lifecycle.
        glideManager = Glide.with(this);

        // Only the action button uses this class as its listener; whole-card clicks go to the
        // listener given to setOnClickListener.
        actionButton.setOnClickListener(this);
    }
    
    /**
     * Once bound, this runs updateState before redrawing, so the call from setDownloadingState
     * refreshes progress visibility and button enablement.
     */
    @Override
    public void invalidate() {
        if (bound) {
            updateState();
        }
        super.invalidate();
    }

    public boolean isMoreVisible() {
        return moreView.getVisibility() == View.VISIBLE && moreBadgeView.getVisibility() == View.VISIBLE;
    }

    /**
     * updateState, updateProgress and hideHighlight read pack without a null check, so bind must
     * run before them.
     */
    public void bind(ContentItem pack) {
        this.pack = pack;

        if (pack instanceof MusicPackage) {
            bindMusicPack();
        } else {
            bindPack();
        }
    }

    public void clearIcon() {
        glideManager.clear(iconView);
    }

    public void setActionButtonVisible(boolean visible) {
        actionButtonVisible = visible;
        actionButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // The action button's tag, set by setInstalled, chooses between download-or-buy and
        // remove; a view with no String tag forwards to the external listener with this card as
        // the source. directAction must be set before the button is clicked.
        if (v.getTag() instanceof String) {
            String tag = (String) v.getTag();
            if ("TAG_DOWNLOAD".equals(tag)) {
                directAction.downloadOrBuyAction(this);
            } else if ("TAG_DELETE".equals(tag)) {
                directAction.removeAction(this);
            }
        } else {
            if (externalClickListener != null) {
                externalClickListener.onClick(this);
            }
        }

        // Every click that reaches here dismisses this pack's highlight.
        hideHighlight();
    }

    /**
     * An installed, unrestricted pack hides the progress bar. Otherwise the bar follows
     * downloading, and the action button is disabled while downloading, so a second download
     * cannot be started from it.
     */
    public void updateState() {
        setInstalled(pack.isInstalled() && !pack.isRestricted());

        if (pack.isInstalled() && !pack.isRestricted()) {
            progressView.setVisibility(GONE);
        } else {
            progressView.setVisibility(downloading ? VISIBLE : GONE);
            actionButton.setEnabled(!downloading);
        }

        setLocked(pack.isLocked());
    }

    public void setBottomBarHeight(int dimenId) {
        // Changes the height in the existing layout params; the change applies at the next layout
        // pass.
        bottomBar.getLayoutParams().height = getResources().getDimensionPixelSize(dimenId);
    }

    public void setDirectAction(AddOnsDirectAction action) {
        directAction = action;
    }

    @Override
    public void setDownloadingState(boolean downloading) {
        // Only a real change triggers invalidate, which runs updateState when bound.
        if (this.downloading != downloading) {
            this.downloading = downloading;
            invalidate();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Also kept locally so onClick can forward clicks from views that have no String tag.
        super.setOnClickListener(listener);
        externalClickListener = listener;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    /**
     * The string resource is used as a ConstraintLayout dimension ratio for the icon, such as
     * "3:4". Nothing happens when preview_container is not a ConstraintLayout.
     */
    public void setPreviewRatio(int labelTextResId) {
        ViewGroup v = itemView.findViewById(R.id.preview_container);
        if (v instanceof androidx.constraintlayout.widget.ConstraintLayout) {
            int id = iconView.getId();
            ConstraintSet constraintSet = new ConstraintSet();
            String anchor = getResources().getString(labelTextResId);
            androidx.constraintlayout.widget.ConstraintLayout constraintLayout = (androidx.constraintlayout.widget.ConstraintLayout) v;
            constraintSet.clone(constraintLayout);
            constraintSet.setDimensionRatio(id, anchor);
            constraintSet.applyTo(constraintLayout);
        }
    }

    /**
     * The more view and its badge share one visibility, and isMoreVisible checks both together.
     */
    public void setStyleMore(boolean isVisible) {
        int visibility = isVisible ? VISIBLE : GONE;
        moreView.setVisibility(visibility);
        moreBadgeView.setVisibility(visibility);
    }
}
