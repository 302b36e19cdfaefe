/*
 * Holds one highlight's layout ids, group, sticky and enabled flags, and overlay view id, and
 * records a dismissal in the shared preferences file as false under its own key.
 */
package highlight;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.StudioLib;

public class HighlightState {
    /**
     * Shared by all instances and opened when the class loads, so the app context must already
     * exist.
     */
    public static final SharedPreferences prefs = StudioLib.getAppContext().getSharedPreferences("highlights", Context.MODE_PRIVATE);
    private int containerId;
    private int anchorId;
    private int targetId;
    private String prefKey;
    protected boolean sticky;
    private int viewId;
    private boolean enabled;
    private int group;

    /**
     * Only the first call writes: it clears enabled and stores false under prefKey asynchronously
     * through apply.
     */
    public void dismiss() {
        if (this.enabled) {
            this.enabled = false;
            prefs.edit().putBoolean(this.prefKey, false).apply();
        }
    }

    public int getViewId() {
        return this.viewId;
    }

    public int getGroup() {
        return this.group;
    }

    int getAnchorId() {
        return this.anchorId;
    }

    int getContainerId() {
        return this.containerId;
    }

    /**
     * Compares the container, anchor and target ids plus sticky and enabled, ignoring viewId,
     * group and prefKey; a dismissed state therefore stops equaling an enabled copy.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HighlightState highlightState = (HighlightState) obj;
        if (this.containerId != highlightState.containerId || this.anchorId != highlightState.anchorId || this.targetId != highlightState.targetId || this.sticky != highlightState.sticky || this.enabled != highlightState.enabled) {
            return false;
        }
        return true;
    }

    public int getTargetId() {
        return this.targetId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    boolean isSticky() {
        return this.sticky;
    }

    /**
     * Combines the same five fields as equals with a factor of 31, so the hash also changes on
     * dismiss.
     */
    public int hashCode() {
        return ((((((((this.containerId * 31) + this.anchorId) * 31) + this.targetId) * 31) + (this.sticky ? 1 : 0)) * 31) + (this.enabled ? 1 : 0));
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
