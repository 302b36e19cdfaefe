/*
 * Binds the progress_dialog layout. inflate builds it without attaching it, adds it to the parent
 * when asked, and passes it to bind. bind requires the progress bar, title and message children
 * and wraps them with the ConstraintLayout root. It checks them in the order progress_bar,
 * progress_title, progress_message and throws an exception naming the first absent ID.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class ProgressDialogBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView messageText;

    private ProgressDialogBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ProgressBar progressBar,
            @NonNull TextView titleText,
            @NonNull TextView messageText
    ) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.titleText = titleText;
        this.messageText = messageText;
    }

    @NonNull
    public static ProgressDialogBinding bind(@NonNull View rootView) {
        // Records the ID being looked up; if progress_bar and progress_title exist but
        // progress_message does not, the message names progress_message.
        int id;

        id = R.id.progress_bar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar != null) {
            id = R.id.progress_title;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText != null) {
                id = R.id.progress_message;
                TextView messageText = ViewBindings.findChildViewById(rootView, id);
                if (messageText != null) {
                    // The ConstraintLayout cast runs only after all three children are found, so a
                    // root of another type fails here with ClassCastException.
                    return new ProgressDialogBinding((ConstraintLayout) rootView, progressBar, titleText, messageText);
                }
            }
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static ProgressDialogBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // parent supplies layout parameters without the view being attached; when attachToParent
        // is true it must be non-null because addView is then called on it, and bind runs on the
        // root either way.
        View root = inflater.inflate(R.layout.progress_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
