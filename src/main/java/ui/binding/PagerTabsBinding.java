/*
 * Wraps an inflated pager-and-tabs view tree with a plain View root. It exposes a container, five
 * image views, and separator, highlight, recycler and empty views, plus three children that may be
 * absent: the tab layout, the view pager and the footer. bind checks the ten required children in
 * a fixed order and throws an exception naming the first one missing. The optional children are
 * fetched without that check and may be null. No cast is applied to the root, so a root of any
 * View type is accepted.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.ixlevia.photostudio.visual.components.HighlightView;

import com.ixlevia.posters.R;

public final class PagerTabsBinding implements ViewBinding {
    /**
     * Typed as View instead of a layout class, matching bind, which applies no cast; getRoot
     * returns it unchanged.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final LinearLayout containerLayout;

    @NonNull
    public final AppCompatImageView imageView1;

    /**
     * Filled from the pager_separator ID, third in lookup order after container_layout and
     * image_view_1.
     */
    @NonNull
    public final View separatorView;

    @NonNull
    public final AppCompatImageView imageView2;

    @NonNull
    public final AppCompatImageView imageView3;

    @NonNull
    public final AppCompatImageView imageView4;

    /**
     * Must be a HighlightView; a view with the highlight_view ID but of another type throws
     * ClassCastException at the assignment in bind.
     */
    @NonNull
    public final HighlightView highlightView;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final AppCompatImageView imageView5;

    /**
     * Always the same object as rootView, so changes made through overlayView affect the root
     * itself.
     */
    @NonNull
    public final View overlayView;

    /**
     * Null when the tree has no tab_layout child; tabLayout, viewPager and footerLayout are the
     * nullable fields and must be checked before use.
     */
    @Nullable
    public final TabLayout tabLayout;

    /**
     * The only required view looked up after an optional one; it is checked once tabLayout has
     * been fetched, whatever that lookup returned.
     */
    @NonNull
    public final View emptyView;

    @Nullable
    public final ViewPager2 viewPager;

    @Nullable
    public final LinearLayout footerLayout;

    private PagerTabsBinding(
            @NonNull View rootView,
            @NonNull LinearLayout containerLayout,
            @NonNull AppCompatImageView imageView1,
            @NonNull View separatorView,
            @NonNull AppCompatImageView imageView2,
            @NonNull AppCompatImageView imageView3,
            @NonNull AppCompatImageView imageView4,
            @NonNull HighlightView highlightView,
            @NonNull RecyclerView recyclerView,
            @NonNull AppCompatImageView imageView5,
            @NonNull View overlayView,
            @Nullable TabLayout tabLayout,
            @NonNull View emptyView,
            @Nullable ViewPager2 viewPager,
            @Nullable LinearLayout footerLayout
    ) {
        this.rootView = rootView;
        this.containerLayout = containerLayout;
        this.imageView1 = imageView1;
        this.separatorView = separatorView;
        this.imageView2 = imageView2;
        this.imageView3 = imageView3;
        this.imageView4 = imageView4;
        this.highlightView = highlightView;
        this.recyclerView = recyclerView;
        this.imageView5 = imageView5;
        this.overlayView = overlayView;
        this.tabLayout = tabLayout;
        this.emptyView = emptyView;
        this.viewPager = viewPager;
        this.footerLayout = footerLayout;
    }

    @NonNull
    public static PagerTabsBinding bind(@NonNull View rootView) {
        // Holds the ID of the current required lookup; the optional lookups pass their IDs
        // directly, so the message never names tab_layout, view_pager or footer_layout.
        int id;

        // Example: if container_layout and image_view_1 exist but pager_separator does not, id
        // holds the pager_separator ID when the nested checks fall through, and the exception
        // reports it.
        id = R.id.container_layout;
        LinearLayout containerLayout = ViewBindings.findChildViewById(rootView, id);
        if (containerLayout != null) {
            id = R.id.image_view_1;
            AppCompatImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
            if (imageView1 != null) {
                id = R.id.pager_separator;
                View separatorView = ViewBindings.findChildViewById(rootView, id);
                if (separatorView != null) {
                    id = R.id.image_view_2;
                    AppCompatImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
                    if (imageView2 != null) {
                        id = R.id.image_view_3;
                        AppCompatImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
                        if (imageView3 != null) {
                            id = R.id.image_view_4;
                            AppCompatImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
                            if (imageView4 != null) {
                                id = R.id.highlight_view;
                                HighlightView highlightView = ViewBindings.findChildViewById(rootView, id);
                                if (highlightView != null) {
                                    id = R.id.recycler_view;
                                    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
                                    if (recyclerView != null) {
                                        id = R.id.image_view_5;
                                        AppCompatImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
                                        if (imageView5 != null) {
                                            // Fetched once image_view_5 is found; its result is
                                            // not tested, so a null tabLayout still lets the
                                            // empty_view lookup run.
                                            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.tab_layout);

                                            id = R.id.empty_view;
                                            View emptyView = ViewBindings.findChildViewById(rootView, id);
                                            if (emptyView != null) {
                                                // viewPager and footerLayout are fetched after
                                                // emptyView passes its check, and both are passed on
                                                // as found, null included.
                                                ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, R.id.view_pager);

                                                LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, R.id.footer_layout);

                                                // The root view itself also serves as the overlay view
                                                return new PagerTabsBinding(
                                                        rootView,
                                                        containerLayout,
                                                        imageView1,
                                                        separatorView,
                                                        imageView2,
                                                        imageView3,
                                                        imageView4,
                                                        highlightView,
                                                        recyclerView,
                                                        imageView5,
                                                        rootView,
                                                        tabLayout,
                                                        emptyView,
                                                        viewPager,
                                                        footerLayout
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when one of the ten required lookups returns null; getResourceName resolves
        // the stored ID for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
