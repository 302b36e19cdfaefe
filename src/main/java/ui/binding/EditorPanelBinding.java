/*
 * Wraps an already-inflated editor panel whose root is a ConstraintLayout, exposing its scroll
 * bar, content and info layouts, eight buttons, two side panels, three dividers, fragment
 * container, image, rounded frame, action button, texts, input field and toolbar as fields. Only
 * bind creates instances: it looks up each child by ID in a fixed order, stops at the first
 * required one that is absent, and throws an exception naming it. The two guidelines are the only
 * children allowed to be missing, and their fields are then null. Every field is final and set
 * once.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.textfield.TextInputEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.layouts.RoundedFrameLayout;

import com.ixlevia.posters.R;

/**
 * Final and implementing ViewBinding, so code holding it as a ViewBinding can still reach the
 * panel root through getRoot; instances come only from the static bind, because the constructor is
 * private.
 */
public final class EditorPanelBinding implements ViewBinding {
    /**
     * Private and exposed only through getRoot; typed as ConstraintLayout because bind casts the
     * passed root to that type.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The first child bind looks up; if it is missing, no other lookup runs and the exception
     * names scroll_bar.
     */
    @NonNull
    public final CustomScrollBar scrollBar;

    /**
     * The content_layout lookup is second and runs only after the scroll bar is found.
     */
    @NonNull
    public final RelativeLayout contentLayout;

    /**
     * button1 through button8 are looked up in numeric order right after contentLayout, from IDs
     * button_1 to button_8, so the exception names the lowest-numbered button that is missing.
     */
    @NonNull
    public final AppCompatButton button1;

    @NonNull
    public final AppCompatButton button2;

    @NonNull
    public final AppCompatButton button3;

    @NonNull
    public final AppCompatButton button4;

    @NonNull
    public final AppCompatButton button5;

    @NonNull
    public final AppCompatButton button6;

    @NonNull
    public final AppCompatButton button7;

    @NonNull
    public final AppCompatButton button8;

    /**
     * panelLeft and panelRight are looked up after button8, from IDs panel_left and panel_right in
     * that order.
     */
    @NonNull
    public final LinearLayout panelLeft;

    @NonNull
    public final LinearLayout panelRight;

    /**
     * divider1 to divider3 follow the side panels in lookup order, using IDs divider_1 to
     * divider_3.
     */
    @NonNull
    public final MaterialDivider divider1;

    @NonNull
    public final MaterialDivider divider2;

    @NonNull
    public final MaterialDivider divider3;

    /**
     * Declared as FragmentContainerView, so a view with the fragment_container ID but of another
     * type throws ClassCastException at the assignment in bind rather than producing null.
     */
    @NonNull
    public final FragmentContainerView fragmentContainer;

    /**
     * A plain ImageView looked up from image_view after the fragment container; like every
     * required field it is never null once bind returns.
     */
    @NonNull
    public final ImageView imageView;

    /**
     * The last required view before the guidelines; the guideline lookups run only once it is
     * found.
     */
    @NonNull
    public final RoundedFrameLayout roundedFrame;

    /**
     * Null when the root holds no guideline_start child; callers must check it before use, unlike
     * the required fields.
     */
    @Nullable
    public final Guideline guidelineStart;

    /**
     * Same rule as guidelineStart, for guideline_end; the two are looked up independently, so
     * either can be present without the other.
     */
    @Nullable
    public final Guideline guidelineEnd;

    /**
     * Typed as a plain Button, unlike the eight AppCompatButton fields, so the view with the
     * action_button ID only needs to be a Button.
     */
    @NonNull
    public final Button actionButton;

    /**
     * titleText, subtitleText and infoText are all TextView fields, filled from title_text,
     * subtitle_text and info_text in that order, with info_layout looked up between the last two.
     */
    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    /**
     * info_layout is looked up before info_text, so when both are missing only info_layout is
     * named in the exception.
     */
    @NonNull
    public final RelativeLayout infoLayout;

    @NonNull
    public final TextView infoText;

    /**
     * input_field must be a TextInputEditText; it is the second-to-last lookup in bind.
     */
    @NonNull
    public final TextInputEditText inputField;

    /**
     * The final lookup; the constructor is reached only when the toolbar is found as well.
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * Stores the views that bind found; because it is private, each field holds whatever bind
     * passed, and only the two guidelines can be null.
     */
    private EditorPanelBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull CustomScrollBar scrollBar,
            @NonNull RelativeLayout contentLayout,
            @NonNull AppCompatButton button1,
            @NonNull AppCompatButton button2,
            @NonNull AppCompatButton button3,
            @NonNull AppCompatButton button4,
            @NonNull AppCompatButton button5,
            @NonNull AppCompatButton button6,
            @NonNull AppCompatButton button7,
            @NonNull AppCompatButton button8,
            @NonNull LinearLayout panelLeft,
            @NonNull LinearLayout panelRight,
            @NonNull MaterialDivider divider1,
            @NonNull MaterialDivider divider2,
            @NonNull MaterialDivider divider3,
            @NonNull FragmentContainerView fragmentContainer,
            @NonNull ImageView imageView,
            @NonNull RoundedFrameLayout roundedFrame,
            @Nullable Guideline guidelineStart,
            @Nullable Guideline guidelineEnd,
            @NonNull Button actionButton,
            @NonNull TextView titleText,
            @NonNull TextView subtitleText,
            @NonNull RelativeLayout infoLayout,
            @NonNull TextView infoText,
            @NonNull TextInputEditText inputField,
            @NonNull Toolbar toolbar
    ) {
        this.rootView = rootView;
        this.scrollBar = scrollBar;
        this.contentLayout = contentLayout;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.button8 = button8;
        this.panelLeft = panelLeft;
        this.panelRight = panelRight;
        this.divider1 = divider1;
        this.divider2 = divider2;
        this.divider3 = divider3;
        this.fragmentContainer = fragmentContainer;
        this.imageView = imageView;
        this.roundedFrame = roundedFrame;
        this.guidelineStart = guidelineStart;
        this.guidelineEnd = guidelineEnd;
        this.actionButton = actionButton;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.infoLayout = infoLayout;
        this.infoText = infoText;
        this.inputField = inputField;
        this.toolbar = toolbar;
    }

    /**
     * Walks the required IDs in a fixed order, each lookup nested under the previous success, so
     * the first absent ID ends the search. Example: if scroll_bar, content_layout and button_1
     * exist but button_2 does not, id ends as the button_2 ID, the remaining lookups never run,
     * and the exception message names button_2. findChildViewById returns null for an ID it does
     * not find, and each null check tests for that.
     */
    @NonNull
    public static EditorPanelBinding bind(@NonNull View rootView) {
        // Updated before each required lookup and read only by the throw at the end, which turns
        // it into a resource name for the message.
        int id;

        id = R.id.scroll_bar;
        // Because findChildViewById is generic, its result is cast to the declared local type; the
        // null check then decides whether the next lookup runs.
        CustomScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
        if (scrollBar != null) {
            id = R.id.content_layout;
            RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout != null) {
                id = R.id.button_1;
                AppCompatButton button1 = ViewBindings.findChildViewById(rootView, id);
                if (button1 != null) {
                    id = R.id.button_2;
                    AppCompatButton button2 = ViewBindings.findChildViewById(rootView, id);
                    if (button2 != null) {
                        id = R.id.button_3;
                        AppCompatButton button3 = ViewBindings.findChildViewById(rootView, id);
                        if (button3 != null) {
                            id = R.id.button_4;
                            AppCompatButton button4 = ViewBindings.findChildViewById(rootView, id);
                            if (button4 != null) {
                                id = R.id.button_5;
                                AppCompatButton button5 = ViewBindings.findChildViewById(rootView, id);
                                if (button5 != null) {
                                    id = R.id.button_6;
                                    AppCompatButton button6 = ViewBindings.findChildViewById(rootView, id);
                                    if (button6 != null) {
                                        id = R.id.button_7;
                                        AppCompatButton button7 = ViewBindings.findChildViewById(rootView, id);
                                        if (button7 != null) {
                                            id = R.id.button_8;
                                            AppCompatButton button8 = ViewBindings.findChildViewById(rootView, id);
                                            if (button8 != null) {
                                                id = R.id.panel_left;
                                                LinearLayout panelLeft = ViewBindings.findChildViewById(rootView, id);
                                                if (panelLeft != null) {
                                                    id = R.id.panel_right;
                                                    LinearLayout panelRight = ViewBindings.findChildViewById(rootView, id);
                                                    if (panelRight != null) {
                                                        id = R.id.divider_1;
                                                        MaterialDivider divider1 = ViewBindings.findChildViewById(rootView, id);
                                                        if (divider1 != null) {
                                                            id = R.id.divider_2;
                                                            MaterialDivider divider2 = ViewBindings.findChildViewById(rootView, id);
                                                            if (divider2 != null) {
                                                                id = R.id.divider_3;
                                                                MaterialDivider divider3 = ViewBindings.findChildViewById(rootView, id);
                                                                if (divider3 != null) {
                                                                    id = R.id.fragment_container;
                                                                    FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
                                                                    if (fragmentContainer != null) {
                                                                        id = R.id.image_view;
                                                                        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                                                                        if (imageView != null) {
                                                                            id = R.id.rounded_frame;
                                                                            RoundedFrameLayout roundedFrame = ViewBindings.findChildViewById(rootView, id);
                                                                            if (roundedFrame != null) {
                                                                                // Guidelines are optional and may be absent in some layout variants
                                                                                Guideline guidelineStart = ViewBindings.findChildViewById(rootView, R.id.guideline_start);
                                                                                // Both guideline IDs are passed directly instead of
                                                                                // through id, so a missing guideline never reaches
                                                                                // the throw and never changes the ID it would
                                                                                // report; id is set again on the next line.
                                                                                Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, R.id.guideline_end);
                                                                                id = R.id.action_button;
                                                                                Button actionButton = ViewBindings.findChildViewById(rootView, id);
                                                                                if (actionButton != null) {
                                                                                    id = R.id.title_text;
                                                                                    TextView titleText = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (titleText != null) {
                                                                                        id = R.id.subtitle_text;
                                                                                        TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (subtitleText != null) {
                                                                                            id = R.id.info_layout;
                                                                                            RelativeLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (infoLayout != null) {
                                                                                                id = R.id.info_text;
                                                                                                TextView infoText = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (infoText != null) {
                                                                                                    id = R.id.input_field;
                                                                                                    TextInputEditText inputField = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (inputField != null) {
                                                                                                        id = R.id.toolbar;
                                                                                                        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (toolbar != null) {
                                                                                                            // The root is cast to ConstraintLayout only here,
                                                                                                            // after all required lookups succeed; a root of
                                                                                                            // another type throws ClassCastException instead of
                                                                                                            // the missing-view exception.
                                                                                                            return new EditorPanelBinding(
                                                                                                                    (ConstraintLayout) rootView,
                                                                                                                    scrollBar,
                                                                                                                    contentLayout,
                                                                                                                    button1,
                                                                                                                    button2,
                                                                                                                    button3,
                                                                                                                    button4,
                                                                                                                    button5,
                                                                                                                    button6,
                                                                                                                    button7,
                                                                                                                    button8,
                                                                                                                    panelLeft,
                                                                                                                    panelRight,
                                                                                                                    divider1,
                                                                                                                    divider2,
                                                                                                                    divider3,
                                                                                                                    fragmentContainer,
                                                                                                                    imageView,
                                                                                                                    roundedFrame,
                                                                                                                    guidelineStart,
                                                                                                                    guidelineEnd,
                                                                                                                    actionButton,
                                                                                                                    titleText,
                                                                                                                    subtitleText,
                                                                                                                    infoLayout,
                                                                                                                    infoText,
                                                                                                                    inputField,
                                                                                                                    toolbar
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
                        }
                    }
                }
            }
        }

        // Reached only when a required lookup returns null; getResourceName turns the stored ID
        // into its full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same root instance bind was given, typed as ConstraintLayout through the
        // covariant override of ViewBinding.getRoot.
        return rootView;
    }
}
