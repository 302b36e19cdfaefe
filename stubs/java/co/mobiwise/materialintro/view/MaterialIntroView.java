/*
 * Stand-in for MaterialIntroView (co.mobiwise.materialintro), a help-overlay library that no
 * registry serves. It keeps the library's builder API that the app calls and does the plain job:
 * a dimmed overlay over the activity with the help text, shown after an optional delay and
 * dismissed by a tap, which tells the listener (and clicks the target when asked to).
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

public class MaterialIntroView extends FrameLayout {
    private final Activity activity;
    private final TextView infoView;
    private View target;
    private String usageId = "";
    private int delayMillis;
    private boolean dismissOnTouch;
    private boolean performClick;
    private MaterialIntroListener listener;

    private MaterialIntroView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xB0000000);
        infoView = new TextView(activity);
        infoView.setTextColor(Color.WHITE);
        infoView.setPadding(48, 48, 48, 48);
        addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            if (dismissOnTouch) dismiss();
            if (performClick && target != null) target.performClick();
            if (listener != null) listener.onUserClicked(usageId);
        });
    }

    /**
     * The stub only dims the whole window and cuts no highlighted hole around the target, as the
     * library does.
     */
    private void show() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing() || getParent() != null) return;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }, delayMillis);
    }

    /** Hides the overlay and removes it from the screen. */
    public void dismiss() {
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            view = new MaterialIntroView(activity);
        }

        /**
         * The gravity is ignored in this stub, unlike the library, which places the highlight on
         * the target by it.
         */
        public Builder setFocusGravity(FocusGravity focusGravity) {
            return this;
        }

        /**
         * The focus type is ignored here; the library sizes the highlighted circle by it.
         */
        public Builder setFocusType(Focus focus) {
            return this;
        }

        /**
         * The stub ignores this and shows no dot, where the library animates a dot on the target.
         */
        public Builder enableDotAnimation(boolean enable) {
            return this;
        }

        /**
         * Ignored: the overlay appears at once, without the library's fade.
         */
        public Builder enableFadeAnimation(boolean enable) {
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            view.delayMillis = delayMillis;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.infoView.setText(text);
            return this;
        }

        public Builder setTextColor(int color) {
            view.infoView.setTextColor(color);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** Several targets: the overlay points at the first. */
        public Builder setTarget(View... targets) {
            view.target = targets.length > 0 ? targets[0] : null;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialIntroView show() {
            view.show();
            return view;
        }
    }
}
