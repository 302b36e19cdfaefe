/*
 * Shows a grid of text styles for one category and pack or, when a pack has no styles yet, a grid
 * of preview images with a download button and a progress view. setArguments copies the values
 * from createBundle into fields. setup fills the dalroTec vector and picks which grid to build,
 * but it runs only once the fragment is marked selected, and it is tried again on each onResume.
 * EventBus download events, received between onResume and onPause, move the progress bar and
 * rebuild the data when this fragment's pack becomes available. A toolbar search field filters the
 * style adapter, and back presses close that search before leaving. Item clicks and template
 * removals go to host listeners, which may be set before or after the adapter exists.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher;
import com.ixlevia.photostudio.utils.TextCookieRegistry;
import com.ixlevia.photostudio.utils.TextTemplateCache;
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade;
import com.ixlevia.photostudio.visual.fragments.SimpleDialog;

import app.dalrotec.list.ImageListAdapter;
import app.dalrotec.list.TextTemplateAdapter;
import app.ui.decor2.SpacingItemDecoration;
import com.ixlevia.posters.R;
import app.context.StudioLib;

import events.DownloadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The class represents a fragment for choosing a text style.
 */
public class TextStyleFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "TextStyleFragment";
    private static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    private static final String ARG_PACK_ID = "ARG_PACK_ID";
    private static final String ARG_FONT_ID = "ARG_FONT_ID";
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_COLUMNS = "ARG_COLUMNS";
    private static final String ARG_USED_BLURRED_BG = "ARG_USED_BLURRED_BG";
    private static final String ARG_HAS_RU_SYMBOLS = "ARG_HAS_RU_SYMBOLS";

    /**
     * Key for the saved isSelected flag, which onViewCreated reads back so a recreated fragment
     * keeps loading without a new onFragmentSelected call.
     */
    private static final String IS_SELECTED = "IS_SELECTED";

    /**
     * Styles passed to TextTemplateAdapter in createStyleAdapter. setup fills it from
     * TextCookieRegistry only while it is empty, and updateData clears it and refills it from
     * TextTemplateCache.
     */
    private final Vector<TextCookie> dalroTec = new Vector<>();

    private AppCompatButton downloadBtn;

    private TextView textView;
    private PackProgressView packProgressView;

    private RecyclerView recyclerView;

    private int columns;
    private int categoryId;
    private int packId;
    /**
     * Last position asked for through scrollToPosition. setupStylesView applies it after the
     * adapter is created, so a request made before the grid exists is not lost.
     */
    private int position;
    private int fontId;
    private String text;
    /**
     * Gate for setup. It is set by onFragmentSelected or restored from saved state, and
     * startLoadingIfSelected does nothing while it is false.
     */
    private boolean isSelected;
    private boolean isUsersStyle;
    private boolean hasRuSymbols;

    private ConstraintLayout root;

    private TextTemplateAdapter.TextTemplateListener textTemplateListener;
    private OnRecyclerViewItemClickListener itemClickListener;
    private TextTemplateAdapter dalroTecAdapter;
    private OnBackClickListener onBackClickListener;
    private SoftKeyboardWatcher softKeyboardStateWatcher;

    private AppCompatTextView noSearchResult;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private MenuItem searchMenuItem;
    private ConstraintLayout searchViewLayout;
    private AppCompatImageButton searchViewClearButton;
    private EditText searchTextView;

    /**
     * setArguments is overridden, so the bundle values are already in the fields when this
     * returns.
     */
    public static TextStyleFragment newInstance(Bundle bundle) {
        TextStyleFragment fragment = new TextStyleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as the full overload with usedBlurredBg false, so style items get
     * R.drawable.itemBackground as their background.
     */
    public static Bundle createBundle(int categoryId, int packId, int fontId, @Nullable String text, int columns,
                                      boolean hasRuSymbols) {
        return createBundle(categoryId, packId, fontId, text, columns, hasRuSymbols, false);
    }

    /**
     * text may be null, and createStyleAdapter passes text == null to the adapter as its own flag.
     */
    public static Bundle createBundle(int categoryId, int packId, int fontId, @Nullable String text, int columns,
                                      boolean hasRuSymbols, boolean usedBlurredBg) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CATEGORY_ID, categoryId);
        bundle.putInt(ARG_PACK_ID, packId);
        bundle.putInt(ARG_FONT_ID, fontId);
        bundle.putString(ARG_TEXT, text);
        bundle.putInt(ARG_COLUMNS, columns);
        bundle.putBoolean(ARG_HAS_RU_SYMBOLS, hasRuSymbols);
        bundle.putBoolean(ARG_USED_BLURRED_BG, usedBlurredBg);
        return bundle;
    }

    /**
     * Treats the keyboard as shown when the root view is shorter than the display by more than 200
     * dp. For example, with density 2.75 the threshold is 550 px, and a 2400 px display with a
     * 1700 px view gives a 700 px gap, so the result is true.
     */
    private boolean checkIsKeyboardShown(View rootView) {
        int contentViewHeight = rootView.getHeight();
        DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();
        float heightDiff = displayMetrics.heightPixels - contentViewHeight;
        float pxVisibilityThreshold = 200 * displayMetrics.density;
        return heightDiff > pxVisibilityThreshold;
    }

    /**
     * Builds eight preview URLs, from 1.jpg to 8.jpg, under the API base URL plus the pack's SKU
     * and a slash. Each column is a quarter of the screen width, or in landscape a quarter of the
     * share beyond the guideline's current percent. For example, with 2000 px and guidePercent 0.4
     * that gives 2000 * 0.6 / 4 = 300 px. root must already be set and the pack must be in the
     * store. Touch is disabled on the adapter.
     */
    private ImageListAdapter<String> createPreviewAdapter() {
        ContentItem packContentItem = StudioLib.getPacksStore().getPack(packId);
        List<String> filesNames = new ArrayList<>();
        String baseUrl = StudioLib.getApiClient().getBaseUrl() + packContentItem.getSku() + "/";

        for (int i = 1; i <= 8; i++) {
            filesNames.add(baseUrl + i + ".jpg");
        }

        int columnWidth;
        if (StudioLib.isLandscape()) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ((Guideline) root.findViewById(R.id.guideline)).getLayoutParams();
            float widthPercentage = 1f - layoutParams.guidePercent;
            columnWidth = (int) (getResources().getDisplayMetrics().widthPixels * widthPercentage) / 4;
        } else {
            columnWidth = getResources().getDisplayMetrics().widthPixels / 4;
        }

        ImageListAdapter<String> adapter =  new ImageListAdapter<>(getContext(), columnWidth);
        adapter.setGroupId(packId);
        adapter.disableTouch();
        adapter.setItems(filesNames);

        return adapter;
    }

    /**
     * Column width is root width / columns minus spacing * columns. For example, 1080 px, 2
     * columns and 8 px spacing give 540 - 16 = 524 px. It relies on root being measured, which is
     * why setupStylesView waits for a layout pass. The adapter gets font id -1 when a pack is set
     * and fontId otherwise, and no background drawable when ARG_USED_BLURRED_BG is true.
     */
    private TextTemplateAdapter createStyleAdapter() {
        int spacing = (int) getResources().getDimension(R.dimen.itemSpacing);
        int padding = spacing * columns;
        int columnWidth = root.getWidth() / columns - padding;
        TextTemplateAdapter adapter = new TextTemplateAdapter(requireContext(), dalroTec, text,
                packId > 0 ? -1 : fontId, columnWidth, text == null, isUsersStyle);
        adapter.setBackgroundResId(!requireArguments().getBoolean(ARG_USED_BLURRED_BG) ? R.drawable.itemBackground : 0);
        setTextTemplateListenerOnAdapter(adapter);
        setItemClickListenerOnAdapter(adapter);
        return adapter;
    }

    /**
     * Reads whatever adapter is attached to the recycler view now, not the dalroTec adapter field,
     * so it is null before any adapter is set.
     */
    public TextTemplateAdapter getDalroTecAdapter() {
        return (TextTemplateAdapter) recyclerView.getAdapter();
    }

    public boolean isUsersStyle() {
        return isUsersStyle;
    }

    /**
     * Runs onHidden once the keyboard is gone. If there is no search field or no input method
     * manager, or the keyboard is not detected as shown, the callback runs at once. Otherwise a
     * one-shot watcher listener runs it when the keyboard closes. Soft input mode is set to adjust
     * resize first, so the height check in checkIsKeyboardShown can see the keyboard.
     */
    private void hideKeyboard(@Nullable Runnable onHidden) {
        if (searchTextView != null) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                if (checkIsKeyboardShown(requireView())) {
                    // The listener is registered before the hide request so the close event cannot
                    // arrive before anyone is listening. It removes itself so it fires only once.
                    softKeyboardStateWatcher.addListener(new SoftKeyboardWatcher.KeyboardListener() {
                        @Override
                        public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                        }

                        @Override
                        public void onSoftKeyboardClosed() {
                            softKeyboardStateWatcher.removeListener(this);
                            if (onHidden != null) {
                                onHidden.run();
                            }
                        }
                    });

                    searchTextView.setTextIsSelectable(false);
                    searchTextView.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
                } else {
                    if (onHidden != null) {
                        onHidden.run();
                    }
                }
                return;
            }
        }
        if (onHidden != null) {
            onHidden.run();
        }
    }

    /**
     * The first back press with search open only closes the search. Later presses go to
     * onBackClickListener or, if none is set, pop the parent back stack.
     */
    private void onBackClicked() {
        if (searchViewLayout.getVisibility() == View.VISIBLE) {
            hideKeyboard(null);

            // Clearing the text fires the TextWatcher, which filters by an empty query before
            // setAllItemsVisible(true) makes every item visible again.
            searchTextView.getText().clear();
            searchViewLayout.setVisibility(View.GONE);
            if (dalroTecAdapter != null) {
                dalroTecAdapter.setAllItemsVisible(true);
            }
            noSearchResult.setVisibility(View.GONE);

            updateToolbar();
        } else {
            if (onBackClickListener != null) {
                onBackClickListener.onBackClick();
            } else {
                getParentFragmentManager().popBackStack();
            }
        }
    }

    /**
     * The query arrives lowercased from the TextWatcher. The no-result label shows only for a
     * non-empty query that leaves zero items, so an empty list with an empty query shows nothing.
     */
    private void onQueryTextChange(String query) {
        if (dalroTecAdapter == null) {
            return;
        }

        searchViewClearButton.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        dalroTecAdapter.filterByText(query);
        noSearchResult.setVisibility(dalroTecAdapter.getItemCount() == 0 && !query.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * While search is open, the click is deferred until the keyboard is hidden and false is
     * returned at once, so the host's return value is dropped for that click. itemClickListener is
     * read at click time, so it can be replaced later.
     */
    private void setItemClickListenerOnAdapter(TextTemplateAdapter adapter) {
        adapter.setListener((itemAdapter, view, position, id) -> {
            if (searchViewLayout.getVisibility() == View.VISIBLE) {
                hideKeyboard(() -> itemClickListener.onRecyclerViewItemClick(itemAdapter, view, position, id));
                return false;
            } else {
                return itemClickListener.onRecyclerViewItemClick(itemAdapter, view, position, id);
            }
        });
    }

    /**
     * The callback is bound to the view lifecycle owner, so it goes away with the view. Being
     * enabled, it takes every back press while the view exists.
     */
    private void setOnBackListener() {
        // handle back
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackClicked();
            }
        });
    }

    /**
     * After a template is removed, the no-result label is checked again with the same rule as
     * onQueryTextChange, then the removal goes to the host listener.
     */
    private void setTextTemplateListenerOnAdapter(TextTemplateAdapter adapter) {
        adapter.setTextTemplateListener((cookie, res) -> {
            noSearchResult.setVisibility(adapter.getItemCount() == 0 && searchViewLayout.getVisibility() == View.VISIBLE && !searchTextView.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

            textTemplateListener.onTextTemplateRemoved(cookie, res);
        });
    }

    /**
     * Loads from the registry only when the vector is empty, so cookies put there by updateData
     * are kept. Previews are built only when there are no styles and packId is positive; otherwise
     * nothing is built.
     */
    private void setup() {
        if (dalroTec.isEmpty()) {
            dalroTec.addAll(TextCookieRegistry.getInstance().getCookiesByType(categoryId, packId, hasRuSymbols));
        }

        if (!dalroTec.isEmpty()) {
            // just set styles
            setupStylesView();
        } else if (packId > 0) {
            // set previews only if available packages
            setupPreviewsView();
        }
    }

    /**
     * Returns early until the view exists, and also when previews are already attached, so
     * repeated setup calls from onResume do not rebuild them.
     */
    private void setupPreviewsView() {
        // if setup called before the view is created
        if (recyclerView == null || recyclerView.getAdapter() instanceof ImageListAdapter) {
            return;
        }

        int spacing = (int) getResources().getDimension(R.dimen.itemSpacing);
        // Four columns, matching the quarter-width columns computed in createPreviewAdapter.
        RecyclerLayoutUtils.setupGridWithSpacing(recyclerView, 4, spacing);
        recyclerView.setAdapter(createPreviewAdapter());

        downloadBtn.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);

        // Landscape moves the guideline to 0.4. Portrait resets the recycler's constraints and
        // places it below the download button with a top margin.
        if (StudioLib.isLandscape()) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(root);
            constraintSet.setGuidelinePercent(R.id.guideline, 0.4f);
            constraintSet.applyTo(root);
        } else {
            ConstraintLayout.LayoutParams constraintLayout = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
            constraintLayout.reset();
            constraintLayout.topToBottom = R.id.downloadButton;
            constraintLayout.topMargin = getResources().getDimensionPixelSize(R.dimen.previewTopMargin);
        }
    }

    private void setupSearchView() {
        // The clear button stays hidden until text is typed; onQueryTextChange toggles it from
        // then on.
        searchViewClearButton.setVisibility(View.GONE);

        searchViewClearButton.setOnClickListener(view -> searchTextView.getText().clear());

        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextStyleFragment.this.onQueryTextChange(charSequence.toString().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Returns early before the view exists or once a style adapter is attached. When a preview
     * adapter is attached, it goes on and replaces it, which is what happens after a download
     * finishes. The span count is fixed at 2 here, while columns only feeds the width calculation
     * in createStyleAdapter.
     */
    private void setupStylesView() {
        // if setup called before the view is created
        if (recyclerView == null || recyclerView.getAdapter() instanceof TextTemplateAdapter) {
            return;
        }

        downloadBtn.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);

        int spaceX = getResources().getDimensionPixelSize(R.dimen.styleItemSpacing);

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacingItemDecoration(spaceX, spaceX, spaceX));
        // createStyleAdapter needs a measured width, so adapter creation waits for the first
        // layout pass with a non-zero width. The listener then removes itself so the adapter is
        // built only once.
        if (recyclerView.getMeasuredWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (recyclerView.getMeasuredWidth() == 0) {
                        return;
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    recyclerView.setAdapter(dalroTecAdapter = createStyleAdapter());
                    recyclerView.scrollToPosition(position);
                }
            });
        } else {
            recyclerView.setAdapter(dalroTecAdapter = createStyleAdapter());
            recyclerView.scrollToPosition(position);
        }

        // Sits the list under the app bar when the toolbar is visible and at the parent top
        // otherwise, and clears the bottom constraint and top margin left over from the preview
        // layout.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
        lp.topMargin = 0;
        if (toolbar.getVisibility() == View.VISIBLE) {
            lp.topToBottom = appBarLayout.getId();
        } else {
            lp.topToTop = ConstraintSet.PARENT_ID;
        }
        lp.bottomToBottom = ConstraintSet.UNSET;
        recyclerView.setLayoutParams(lp);

        // landscape mode
        if (StudioLib.isLandscape()) {
            // A guideline at 0 gives the style grid the full width, undoing the 0.4 used for
            // previews.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(root);
            constraintSet.setGuidelinePercent(R.id.guideline, 0f);
            constraintSet.applyTo(root);
        }
    }

    /**
     * The search action opens the search layout and calls setAllItemsVisible(false) until a query
     * filters the items. It then asks for the keyboard and hides the action through updateToolbar.
     */
    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.navigationBackIcon);
        toolbar.setNavigationOnClickListener(view -> onBackClicked());

        searchMenuItem = toolbar.getMenu().findItem(R.id.searchAction);
        searchMenuItem.setOnMenuItemClickListener(item -> {
            searchViewLayout.setVisibility(View.VISIBLE);
            if (dalroTecAdapter != null) {
                dalroTecAdapter.setAllItemsVisible(false);
            }

            tryShowKeyboardForSearchView();
            updateToolbar();

            return false;
        });

        setupSearchView();
    }

    private void startLoadingIfSelected() {
        if (isSelected) {
            setup();
        }
    }

    /**
     * showSoftInput is called only when the field actually takes focus.
     */
    private void tryShowKeyboardForSearchView() {
        if (searchTextView.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchTextView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The search action is visible only while the search layout is GONE.
     */
    private void updateToolbar() {
        searchMenuItem.setVisible(searchViewLayout.getVisibility() == View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created on attach because it needs the activity, and hideKeyboard depends on it from the
        // first time it is called.
        softKeyboardStateWatcher = new SoftKeyboardWatcher(requireActivity());
    }

    /**
     * implement View.OnClickListener
     */
    @Override
    public void onClick(View v) {
        // Only the download button of a fragment with a positive packId acts. Offline, it shows a
        // connection dialog unless one is already showing. Online, it starts a download unless the
        // pack is already downloaded, and progress then arrives through onDownloadEvent.
        if (v.getId() == R.id.downloadButton && packId > 0) {
            if (!ResourceUtils.isInternetAvailable(requireActivity())) {
                if (!SimpleDialog.isShowing()) {
                    SimpleDialog.newBuilder().setTitle(R.string.connectionErrorTitle).setMessage(R.string.connectionErrorMessage).setPositiveButton(R.string.dialogPositiveButton).build().show(getActivity());
                }
            } else {
                if (!PackDownloadFacade.getInstance().isPackDownloaded(packId)) {
                    PackDownloadFacade.getInstance().download(StudioLib.getPacksStore().getPack(packId));
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout root must be a ConstraintLayout, because onViewCreated casts it to one.
        return inflater.inflate(R.layout.fragmentTextStyle, container, false);
    }

    /**
     * Detaches the adapter and drops every listener. A host that keeps this fragment must set its
     * listeners again for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        recyclerView.setAdapter(null);

        if (dalroTecAdapter != null) {
            dalroTecAdapter.setListener(null);
            dalroTecAdapter.setTextTemplateListener(null);
        }

        itemClickListener = null;
        textTemplateListener = null;
        onBackClickListener = null;
    }

    /**
     * Delivered on the main thread. End events reset the progress view whatever their pack is.
     * Only this fragment's pack refreshes the data, and only if the store reports it as available.
     * Other events update progress only when they belong to this pack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        final int downloadPackId = event.getPackId();
        final int eventType = event.getEventType();
        final int progress = event.getProgress();

        // event types 4 and 3 end the progress display
        if (eventType == 4 || eventType == 3) {
            packProgressView.setProgress(0);
            if (packId == downloadPackId) {
                if (StudioLib.getPacksStore().isPackAvailable(packId)) {
                    // updateData fills the vector first, so setup skips the registry and
                    // setupStylesView swaps out the preview adapter. If the cache returns nothing,
                    // setup falls back to the registry.
                    updateData();
                    setup();
                }
            }
        } else if (packId == downloadPackId) {
            packProgressView.setProgress(progress);
        }
    }

    /**
     * Called by the host when this page becomes selected. Loading then starts at once, or waits
     * until the view exists.
     */
    public void onFragmentSelected() {
        isSelected = true;
        startLoadingIfSelected();
    }

    @Override
    public void onPause() {
        // Hides any keyboard and stops events before the fragment leaves the resumed state.
        hideKeyboard(null);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are only received while resumed. The following call retries setup, which covers a
        // view created after onFragmentSelected.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        startLoadingIfSelected();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(IS_SELECTED, isSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps a selection made before the view existed, and otherwise restores the one from
        // saved state.
        isSelected = isSelected || (savedInstanceState != null && savedInstanceState.getBoolean(IS_SELECTED));
        root = (ConstraintLayout) view;

        recyclerView = view.findViewById(R.id.recyclerView);
        // Item animations are turned off for this list.
        recyclerView.setItemAnimator(null);

        downloadBtn = view.findViewById(R.id.downloadButton);
        downloadBtn.setOnClickListener(this);

        textView = view.findViewById(R.id.infoText);
        textView.setTextColor(BitmapUtils.getTextColor());

        packProgressView = view.findViewById(R.id.packProgress);

        appBarLayout = view.findViewById(R.id.appBarLayout);
        toolbar = view.findViewById(R.id.toolbar);

        noSearchResult = view.findViewById(R.id.noSearchResult);

        searchViewClearButton = view.findViewById(R.id.searchClearButton);
        searchTextView = view.findViewById(R.id.searchTextView);
        searchViewLayout = view.findViewById(R.id.searchLayout);

        // The app bar is made visible only for category -5; for other categories it keeps the
        // visibility set in the layout.
        if (categoryId == -5) {
            appBarLayout.setVisibility(View.VISIBLE);
        }

        // Both calls use the search views found above, so they must come after the lookups.
        setOnBackListener();
        setupToolbar();
    }

    /**
     * The position is stored even when negative, but the list scrolls at once only for a
     * non-negative position on an existing view.
     */
    public void scrollToPosition(int pos) {
        position = pos;
        if (recyclerView != null && pos >= 0) {
            recyclerView.scrollToPosition(pos);
        }
    }

    /**
     * Parsing here keeps the fields in step with every arguments bundle. Missing keys read as 0,
     * false or null.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            categoryId = args.getInt(ARG_CATEGORY_ID);
            packId = args.getInt(ARG_PACK_ID);
            fontId = args.getInt(ARG_FONT_ID);
            text = args.getString(ARG_TEXT);
            columns = args.getInt(ARG_COLUMNS);
            // categories -3 and -5 hold the user's own styles
            isUsersStyle = categoryId == -3 || categoryId == -5;
            hasRuSymbols = args.getBoolean(ARG_HAS_RU_SYMBOLS);
        }
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        onBackClickListener = listener;
    }

    /**
     * Can be called before the adapter exists. If it already exists, the click wrapper is attached
     * again.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        itemClickListener = listener;
        if (dalroTecAdapter != null) {
            setItemClickListenerOnAdapter(dalroTecAdapter);
        }
    }

    /**
     * Can be called before the adapter exists. If it already exists, the removal wrapper is
     * attached again.
     */
    public void setTextTemplateListener(TextTemplateAdapter.TextTemplateListener listener) {
        textTemplateListener = listener;
        if (dalroTecAdapter != null) {
            setTextTemplateListenerOnAdapter(dalroTecAdapter);
        }
    }

    /**
     * Rebuilds the vector from TextTemplateCache, using TextComponent.containsCyrillic(text)
     * rather than the hasRuSymbols argument. A null or empty result leaves the vector empty.
     */
    public void updateData() {
        dalroTec.clear();
        List<TextCookie> data = TextTemplateCache.getInstance().buildCookies(packId, TextComponent.containsCyrillic(text));
        if (data != null && !data.isEmpty()){
            dalroTec.addAll(data);
        }
    }

    /**
     * Host hook that takes the place of popping the back stack when back is pressed with search
     * closed.
     */
    public interface OnBackClickListener {
        void onBackClick();
    }
}
