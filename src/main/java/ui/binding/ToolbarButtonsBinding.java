/*
 * Wraps an inflated LinearLayout row holding three buttons, an image view and a toolbar. bind
 * looks up each child by ID in a fixed order and throws an exception naming the first one absent.
 * The root is cast and stored only after all five are found.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class ToolbarButtonsBinding implements ViewBinding {
    /**
     * Exposed through getRoot typed as LinearLayout; bind supplies it by casting the view passed
     * in.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button button1;

    @NonNull
    public final Button button2;

    @NonNull
    public final AppCompatImageView imageView;

    @NonNull
    public final Button button3;

    @NonNull
    public final Toolbar toolbar;

    private ToolbarButtonsBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button button1,
            @NonNull Button button2,
            @NonNull AppCompatImageView imageView,
            @NonNull Button button3,
            @NonNull Toolbar toolbar
    ) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.imageView = imageView;
        this.button3 = button3;
        this.toolbar = toolbar;
    }

    @NonNull
    public static ToolbarButtonsBinding bind(@NonNull View rootView) {
        // Tracks the required ID being looked up; if toolbar_button_1 and toolbar_button_2 exist
        // but image_view does not, the exception names image_view and toolbar_button_3 is never
        // looked up.
        int id;

        id = R.id.toolbar_button_1;
        Button button1 = ViewBindings.findChildViewById(rootView, id);
        if (button1 != null) {
            id = R.id.toolbar_button_2;
            Button button2 = ViewBindings.findChildViewById(rootView, id);
            if (button2 != null) {
                // The image view sits between the second and third buttons in lookup order, using
                // the image_view ID.
                id = R.id.image_view;
                AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
                if (imageView != null) {
                    id = R.id.toolbar_button_3;
                    Button button3 = ViewBindings.findChildViewById(rootView, id);
                    if (button3 != null) {
                        id = R.id.toolbar;
                        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                        if (toolbar != null) {
                            // A root that is not a LinearLayout throws ClassCastException here,
                            // after every child lookup has already succeeded.
                            return new ToolbarButtonsBinding(
                                    (LinearLayout) rootView,
                                    button1,
                                    button2,
                                    imageView,
                                    button3,
                                    toolbar
                            );
                        }
                    }
                }
            }
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
