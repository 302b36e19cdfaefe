/*
 * A dialog fragment that lets the user pick a text style template from swipeable tabs and hands
 * the choice to a TextStylesDialogListener. setArguments fills the text, font id and flags first;
 * onCreateView then builds the tab list in setupViewPager, and onViewCreated restores the last
 * used tab from remote config and may show a help overlay. Clicking a template or the forward
 * button passes the chosen TextCookie to the listener and closes the dialog, while back reports
 * only the backToEdit flag. The tab index is saved in remote config as if the optional user styles
 * tab were present, and read back the same way.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.ixlevia.posters.R;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.FontCatalog;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.TextCookieCache;
import com.ixlevia.photostudio.utils.TextTemplateCache;
import app.dalrotec.list.TabBundle;
import app.dalrotec.list.TabsPagerAdapter;
import app.dalrotec.list.TextStyleTabsAdapter;
import app.dalrotec.list.TextTemplateAdapter;
import com.ixlevia.posters.ui.layer.BaseTextComponent;

import java.util.ArrayList;
import java.util.List;

import app.context.StudioLib;
import app.listeners.CustomScrollBarListener;
import intro.IntroListener;

/**
 * Acts as item click listener for the template lists, click listener for the back and forward
 * buttons, and removal listener for the user styles tab.
 */
public class TextStylesDialog extends DialogFragment implements OnRecyclerViewItemClickListener, View.OnClickListener, TextTemplateAdapter.TextTemplateListener, CustomScrollBarListener {
    public static final String TAG = "TextStylesDialog";

	/**
	 * Bundle keys written by newInstance and read back in setArguments.
	 */
	private static final String ARG_TEXT = "ARG_TEXT";
	private static final String ARG_FONT_ID = "ARG_FONT_ID";
	private static final String ARG_BACK_TO_EDIT = "ARG_BACK_TO_EDIT";
    private static final String ARG_USE_BLURRED_BG = "ARG_USE_BLURRED_BG";

    /**
     * Comes from setListener or from the host context in onCreateView, and is cleared in
     * onDestroyView, so callbacks after view teardown are dropped.
     */
    private TextStylesDialogListener listener;

    private ClipartSwipeyTabs swipeyTabs;
    /**
     * Last clicked template; stays null until a template is clicked, and forward then passes null
     * to the listener.
     */
    private TextCookie textCookie;
    private String text;

	private boolean backToEdit;
    /**
     * True when the user styles tab exists at pager index 2; it shifts stored tab positions by
     * one.
     */
    private boolean hasCustomTemplates;
    private boolean useBlurredBg;

    /**
     * Passed only to the metal and glass tab bundles; the other tabs get -1.
     */
    private int fontId;

    /**
     * Rebuilt in setupViewPager; its order fixes the tab indices: metal 0, glass 1, optional user
     * styles 2, then the default tab and the packs.
     */
    private final ArrayList<TabBundle> fragmentArgsList = new ArrayList<>();
    private final Paint paint = new Paint();

    private ViewPager2 viewPager;

    private MaterialIntroView helpView;
    /**
     * While true, button clicks and back only dismiss the help overlay.
     */
    private boolean isHelpActive;
    private TabsPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewPager and swipeyTabs must be found before setupViewPager, which also reads text,
        // fontId and useBlurredBg set by setArguments.
        View v = inflater.inflate(R.layout.text_styles_dialog, container, false);

        if (getContext() instanceof TextStylesDialogListener) {
            listener = (TextStylesDialogListener) getContext();
        }

        viewPager = (ViewPager2) v.findViewById(R.id.view_pager);

        swipeyTabs = (ClipartSwipeyTabs) v.findViewById(R.id.swipey_tabs);

        setupViewPager();

        v.findViewById(R.id.back_btn).setOnClickListener(this);

        v.findViewById(R.id.forward_btn).setOnClickListener(this);

        // The blurred bitmap is shared through BitmapUtils, so it is skipped if missing or
        // recycled, since drawing a recycled bitmap throws.
        if (useBlurredBg) {
            var blurredBg = BitmapUtils.getBlurredBitmap();
            if (blurredBg != null && !blurredBg.isRecycled()) {
                var background = (ImageView) v.findViewById(R.id.background);
                background.setVisibility(View.VISIBLE);
                background.setImageBitmap(BitmapUtils.getBlurredBitmap());
                background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        return v;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        listener = null;
	}

	@Override
	public boolean onRecyclerViewItemClick(RecyclerView.Adapter parent, View view, int position, long id) {
        if (parent instanceof TextTemplateAdapter) {
            TextTemplateAdapter adapter = (TextTemplateAdapter) parent;

            // Saves the tab as if the user tab existed: without it, pager index 2 (the default
            // tab) is stored as 3, and onViewCreated subtracts the 1 again.
            StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_TEMPLATE_TAB_POSITION", viewPager.getCurrentItem() +(hasCustomTemplates ? 0 : 1));
            StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_TEMPLATE_POSITION", (int) position);

            textCookie = adapter.copyItem(position);
            logTemplate(textCookie.getId());

            if (listener != null) {
                listener.onTextStylesDialogForward(textCookie, false);
            }

            closeDialog(false);
        }

		return false;
	}

	@Override
	public void onClick(View v) {
        // With help active, any button press only dismisses the overlay and the dialog stays open.
        if (isHelpActive) {
            if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
                helpView.dismiss();
            }
            return;
        }

		if (listener != null) {
			int id = v.getId();
            if (id == R.id.back_btn) {
                listener.onTextStylesDialogBack(backToEdit);
                logTemplate(-1);
            } else if (id == R.id.forward_btn) {
                // Forward with nothing chosen logs 0 and still forwards null; an id equal to
                // Integer.MAX_VALUE is forwarded but not logged.
                if (textCookie == null) {
                    logTemplate(0);
                } else if (textCookie.getId() < Integer.MAX_VALUE) {
                    logTemplate(textCookie.getId());
                }
                listener.onTextStylesDialogForward(textCookie, false);
            }
		}
        // Closes even without a listener; false because logging was done above.
        closeDialog(false);
	}

	/**
	 * Public close path: dismisses and logs -1.
	 */
	public void closeDialog() {
		closeDialog(true);
	}

    private void closeDialog(boolean sendLog) {
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.dismiss();
        }

        // Allowing state loss lets the dialog close even after the host has saved its state.
        dismissAllowingStateLoss();

        if (sendLog) {
            logTemplate(-1);
        }
    }

    public boolean isBackToEdit() {
        return backToEdit;
    }

    @Override
    public boolean onBackPressed() {
        if (isHelpActive) {
            if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
                helpView.dismiss();
            }
            return false;
        }

        closeDialog();

        if (listener != null) {
            listener.onTextStylesDialogBack(isBackToEdit());
            logTemplate(-1);
        }

        return true;
    }

    public void setListener(TextStylesDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Convenience overloads over the bundle-based newInstance; the listener is kept in a field,
     * not in the arguments.
     */
    public static TextStylesDialog newInstance(String text, int fontId, boolean backToEdit, boolean useBlurredBg, TextStylesDialogListener listener) {
        TextStylesDialog dialog = newInstance(text, fontId, backToEdit, useBlurredBg);
        dialog.setListener(listener);
        return dialog;
    }

    public static TextStylesDialog newInstance(String text, int fontId, boolean backToEdit, TextStylesDialogListener listener) {
        return newInstance(text, fontId, backToEdit, false, listener);
    }

	public static TextStylesDialog newInstance(String text, int fontId, boolean backToEdit, boolean useBlurredBg) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TEXT, text);
		bundle.putInt(ARG_FONT_ID, fontId);
		bundle.putBoolean(ARG_BACK_TO_EDIT, backToEdit);
        bundle.putBoolean(ARG_USE_BLURRED_BG, useBlurredBg);

		TextStylesDialog fragment = new TextStylesDialog();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// -1 means no saved tab, so pager index 2 opens. A saved 3 without the user tab becomes 2.
		// Index 0 is already the shown page, so pageSelected is called directly to wire its
		// fragment.
		int customTabPosition = StudioLib.getRemoteConfig().getInt("TEXT_EDITOR_TEMPLATE_TAB_POSITION", -1);
        if (customTabPosition == -1) {
            viewPager.setCurrentItem(2, false);
        } else {
            customTabPosition -= hasCustomTemplates ? 0:1;
            viewPager.setCurrentItem(customTabPosition, false);
            if (customTabPosition == 0) {
                pageSelected(customTabPosition);
            }
        }

		checkCanShowHelp(view);
	}

	@Override
	public void setArguments(@Nullable Bundle args) {
		super.setArguments(args);
		if (args != null) {
			text = args.getString(ARG_TEXT);
			fontId = args.getInt(ARG_FONT_ID);
			backToEdit = args.getBoolean(ARG_BACK_TO_EDIT);
            useBlurredBg = args.getBoolean(ARG_USE_BLURRED_BG);
		}
	}

	private void setupViewPager() {
        // The landscape/portrait count is kept only when text is null; any non-null text, even
        // empty, sets the columns from the measured width of its longest line, using the sample
        // string when empty.
        int columnsCount = StudioLib.isLandscape() ? 3 : 1;
		String text = !TextUtils.isEmpty(this.text) ? this.text : getResources().getString(R.string.sample_text_temlate);
        if (this.text != null) {
            CustomFont font = StudioLib.getProjectConfig().getFontById(FontCatalog.defaultLimit);
            float textWidth = getTextWidth(getLongestString(text), font.getTypeface());
            columnsCount = getColumns(textWidth);
        }

        // Checked on the displayed text, which is the sample string when text is empty.
        boolean isKeyboardCyrillic = PhotoTextComponent.containsCyrillic(text);

        fragmentArgsList.clear();
        // Negative tab ids mark built-in tabs; the same id is the bundle type.
        fragmentArgsList.add(new TabBundle(-1, getResources().getString(R.string.metal_styles), TextStyleFragment.createBundle(-1, 0, fontId, this.text, columnsCount, isKeyboardCyrillic, useBlurredBg)));

        fragmentArgsList.add(new TabBundle(-2, getResources().getString(R.string.glass_styles), TextStyleFragment.createBundle(-2, 0, fontId, this.text, columnsCount, isKeyboardCyrillic, useBlurredBg)));

		// The user styles tab is added only when saved text cookies exist.
		hasCustomTemplates = !TextCookieCache.getInstance().isEmpty();
		if (hasCustomTemplates) {
			fragmentArgsList.add(new TabBundle(-3, getResources().getString(R.string.users_styles), TextStyleFragment.createBundle(-3, 0, -1, this.text, columnsCount, isKeyboardCyrillic, useBlurredBg)));
		}

        if (TextTemplateCache.getInstance().hasTemplateFor(0)) {
            fragmentArgsList.add(new TabBundle(-4, getResources().getString(R.string.default_tab_text), TextStyleFragment.createBundle(-4, 0, -1, this.text, columnsCount, isKeyboardCyrillic, useBlurredBg)));
        }

        // Each pack of type 8 with cached templates gets a tab whose id is the pack id and whose
        // bundle type is -6.
        List<ContentItem> templatePacks = StudioLib.getPacksStore().getPacksOfType(8);
        for (ContentItem pack : templatePacks) {
            if (TextTemplateCache.getInstance().hasTemplateFor(pack.getPackId()))  {
                fragmentArgsList.add(new TabBundle(pack.getPackId(), StudioLib.getPacksStore().getPackDisplayName(pack.getPackId()), TextStyleFragment.createBundle(-6, pack.getPackId(), -1, this.text, columnsCount, isKeyboardCyrillic, useBlurredBg)));
            }
        }

        pagerAdapter = new TextStyleTabsAdapter(this, viewPager, fragmentArgsList);

        // Page events are forwarded to the tab strip and to pageSelected, which wires the fragment
        // listeners.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                pageScrolled(i, v, i2);
            }

            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
        });

        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        swipeyTabs.setAdapter(pagerAdapter);
    }

	@Override
	public void onTextTemplateRemoved(boolean isCurrent, int position) {
		// When the last user template goes, tab 2 is removed, the strip is rebound and the page
		// now at 2 is wired; if the removed one was current, the selection is cleared and the
		// click path runs again, which forwards and closes.
		hasCustomTemplates = !TextCookieCache.getInstance().isEmpty();
		if (TextCookieCache.getInstance().isEmpty()) {
			pagerAdapter.removeTab(2);
			swipeyTabs.setAdapter(pagerAdapter);
            pageSelected(2);
		} else if (isCurrent) {
            TextStyleFragment currentFragment = (TextStyleFragment) pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
            if (currentFragment != null) {
                currentFragment.getDalroTecAdapter().setSelectedPosition(-1);
                onRecyclerViewItemClick(currentFragment.getDalroTecAdapter(), null, position, position);
            }
		}
	}

    private void pageScrolled(int i, float v, int i2) {
        swipeyTabs.onPageScrolled(i, v, i2);
    }

    private void pageSelected(int position) {
        swipeyTabs.onPageSelected(position);
        // Posted so the fragment lookup runs after the current message; if no fragment exists yet,
        // nothing is wired.
        viewPager.post(() -> {
            var fragment = (TextStyleFragment) pagerAdapter.getFragmentAt(position);
            if (fragment != null) {
                fragment.onFragmentSelected();
                // Если это вкладка пользовательских шаблонов, то устанавливаем обратно листенер для адаптера
                if (fragment.isUsersStyle()) {
                    fragment.setTextTemplateListener(this);
                }
                fragment.setOnItemClickListener(this);
            }
        });
    }

	/**
	 * Text size is 19% of a column width (screen width / styles_columns): 1080 px and 2 columns
	 * give 540 px columns and size 102.6, plus padding on both sides.
	 */
	private float getTextWidth(String text, Typeface typeface) {
		int columns = getResources().getInteger(R.integer.styles_columns);
		int colWidth = getResources().getDisplayMetrics().widthPixels / columns;
		paint.setTypeface(typeface);
		paint.setTextSize(colWidth * 0.19f);
		return paint.measureText(text) + 2 * BaseTextComponent.DEFAULT_PADDING;
	}

    /**
     * Ratio of column width to text width; below styles_columns_min the count drops to that
     * minimum. A 540 px column and 600 px text give 0.9, so a minimum of 1 is returned.
     */
    private int getColumns(float textWidth) {
        int columns = getResources().getInteger(R.integer.styles_columns);
        // Integer division happens before the float conversion.
        float columnWidth = getResources().getDisplayMetrics().widthPixels / columns;
        float textWidthVsColumnWidth = columnWidth / textWidth;

        if (textWidthVsColumnWidth < getResources().getInteger(R.integer.styles_columns_min)) {
            columns = getResources().getInteger(R.integer.styles_columns_min);
        }

        return columns;
    }

    /**
     * Splits on newlines; ties keep the first line, and empty text returns an empty string.
     */
    private String getLongestString(String text) {
        String[] stringLines = text.split("\n");
        String longestString = "";

        for (String singleString : stringLines) {
            if (singleString.length() > longestString.length()) {
                longestString = singleString;
            }
        }

        return longestString;
    }

	/**
	 * In this dialog, isAddNew is always false, and the cookie may be null on forward.
	 */
	public interface TextStylesDialogListener {
		void onTextStylesDialogForward(TextCookie textCookie, boolean isAddNew);
		void onTextStylesDialogBack(boolean isBackToEdit);
	}

	private void checkCanShowHelp(View view) {
		// The flag is cleared by writing "0" under the same key when help completes.
		isHelpActive = StudioLib.getRemoteConfig().getBoolean("SHOW_TEXT_STYLES_HELP");
		if (isHelpActive) {
			View helpAnchorView = view.findViewById(R.id.forward_btn);
			// Both a tap on the target and closing the overlay end help.
			helpView = HelpOverlay.show(getActivity(), helpAnchorView, R.string.choose_text_style_help, new IntroListener() {
                @Override
                public void onTargetClick() {
                    onHelpCompleted();
                }

                @Override
                public void onClose() {
                    onHelpCompleted();
                }
            });
		}
	}

	private void onHelpCompleted() {
		isHelpActive = false;
		StudioLib.getRemoteConfig().setString("SHOW_TEXT_STYLES_HELP", "0");
	}

    /**
     * Ids above 1_500_000_000_000 are skipped; others print only in the full version. Callers pass
     * -1 for back or close and 0 for forward without a template.
     */
    private void logTemplate(long templateId) {
        if (templateId > 1_500_000_000_000L) {
            return;
        }

        if (AppConstants.isFullVersion) {
            System.out.println("::::logTemplate: " + templateId);
        }
    }
}
