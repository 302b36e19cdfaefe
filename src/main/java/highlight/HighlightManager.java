/*
 * Shows highlight markers on views, forwards a tap on a marker to the control it covers, and then
 * dismisses that highlight. One shared instance keeps four maps from a string key to highlight
 * states. Key lookups read the global map, the view binders read the per-view map, and activity
 * refreshes read the per-activity map. Inline markers are bound by applyHighlight or
 * applyStickyHighlight, which tag the view with its state and key. Floating overlays are TextViews
 * added to a RelativeLayout container and moved on each global layout pass once attachToActivity
 * has run. Both kinds route taps through onTouch and onClick, which end in removeHighlight so that
 * each map holding an equal entry sees it dismissed.
 */
package highlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ixlevia.posters.R;

/**
 * Serves as the click and touch listener for every marker it binds, so this one instance handles
 * all marker taps.
 */
public class HighlightManager implements View.OnClickListener, View.OnTouchListener {
    /**
     * Created eagerly; every static helper reaches the maps through this instance.
     */
    private static final HighlightManager instance = new HighlightManager();
    /**
     * Keyed by the activity's simple class name, which is the key attachToActivity uses to look it
     * up.
     */
    private final Map<String, ArrayList<HighlightState>> activityHighlights = new HashMap();
    private final Map<String, ArrayList<HighlightState>> viewHighlights = new HashMap();
    /**
     * Holds at most one state per key; the static lookups read only this map.
     */
    private final Map<String, HighlightState> globalHighlights = new HashMap();
    private final Map<String, ArrayList<HighlightState>> pendingHighlights = new HashMap();

    private HighlightManager() {
    }

    /**
     * Gives the state a fresh view id so positionOverlay can find the overlay later, and tags the
     * overlay with its state and key for onClick. The overlay is appended as the last child so it
     * draws above its siblings. The container must be a RelativeLayout.
     */
    private View createOverlay(Context context, View container, HighlightState highlightState, String key) {
        int viewId = View.generateViewId();
        highlightState.setViewId(viewId);
        TextView textView = new TextView(context, null, 0, R.style.highlightOverlayStyle);
        textView.setId(viewId);
        textView.setTag(R.id.highlightStateTag, highlightState);
        textView.setTag(R.id.highlightKeyTag, key);
        textView.setOnClickListener(this);
        RelativeLayout relativeLayout = (RelativeLayout) container;
        relativeLayout.addView(textView, relativeLayout.getChildCount());
        return textView;
    }

    /**
     * Unknown keys and already-dismissed highlights are a no-op.
     */
    public static void dismissHighlight(String key) {
        HighlightState highlight = getHighlight(key);
        if (highlight == null || !highlight.isEnabled()) {
            return;
        }
        highlight.dismiss();
    }

    /**
     * Maps add-on types to keys: 1, 2, 4, 5, 7, 8, 10 and 11 each get their own number, 3 and 19
     * share the key ending in 3, and every other type yields null. For example, 19 gives
     * AddOnHighlight_3.
     */
    @Nullable
    public static String getHighlightKey(int addOnType) {
        if (addOnType == 1 || addOnType == 2) {
            return "AddOnHighlight_" + addOnType;
        } else if (addOnType != 3) {
            if (addOnType != 4 && addOnType != 5 && addOnType != 7 && addOnType != 8 && addOnType != 10 && addOnType != 11) {
                if (addOnType != 19) {
                    return null;
                }
                return "AddOnHighlight_3";
            }
            return "AddOnHighlight_" + addOnType;
        } else {
            return "AddOnHighlight_3";
        }
    }

    /**
     * The first call for a state only creates the overlay and returns. The overlay is positioned
     * on a later layout pass, once findViewById finds it by the state's view id.
     */
    private void positionOverlay(View container, View target, HighlightState highlightState, String key) {
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        int[] containerLocation = new int[2];
        container.getLocationOnScreen(containerLocation);
        View overlay = container.findViewById(highlightState.getViewId());
        if (overlay == null) {
            createOverlay(container.getContext(), container, highlightState, key);
            return;
        }
        // Offsets are relative to the container, and y sits half the target's height above the
        // target's top. For example, a target top of 500, a container top of 100 and a height of
        // 40 give y = 380.
        int x = location[0] - containerLocation[0];
        int y = location[1] - containerLocation[1] - (target.getHeight() / 2);
        // Skips the write when the overlay is already in place, so repeated layout passes change
        // nothing.
        if (overlay.getTranslationX() == x && overlay.getTranslationY() == y) {
            return;
        }
        overlay.setTranslationX(x);
        overlay.setTranslationY(y);
    }

    /**
     * Dismisses the first entry equal to the given state in the view, activity and pending lists,
     * and the global entry under the same key. Because equals includes enabled, a state that is
     * already dismissed matches only itself or other dismissed copies.
     */
    private void removeHighlight(String key, HighlightState highlightState) {
        ArrayList<HighlightState> viewList = this.viewHighlights.get(key);
        if (viewList != null) {
            Iterator<HighlightState> it = viewList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                HighlightState next = it.next();
                if (next.equals(highlightState)) {
                    next.dismiss();
                    break;
                }
            }
        }
        ArrayList<HighlightState> activityList = this.activityHighlights.get(key);
        if (activityList != null) {
            Iterator<HighlightState> activityIt = activityList.iterator();
            while (true) {
                if (!activityIt.hasNext()) {
                    break;
                }
                HighlightState activityNext = activityIt.next();
                if (activityNext.equals(highlightState)) {
                    activityNext.dismiss();
                    break;
                }
            }
        }
        HighlightState globalHighlight = this.globalHighlights.get(key);
        if (globalHighlight != null && globalHighlight.equals(highlightState)) {
            globalHighlight.dismiss();
        }
        ArrayList<HighlightState> pendingList = this.pendingHighlights.get(key);
        if (pendingList != null) {
            Iterator<HighlightState> pendingIt = pendingList.iterator();
            while (true) {
                if (!pendingIt.hasNext()) {
                    break;
                }
                HighlightState pendingNext = pendingIt.next();
                if (pendingNext.equals(highlightState)) {
                    pendingNext.dismiss();
                    // Returning here has the same effect as a break, because the pending list is
                    // checked last.
                    return;
                }
            }
        }
    }

    // Places an overlay beside each visible target, or removes the overlay once its anchor is gone.
    private void refreshHighlights(ArrayList<HighlightState> highlights, Activity activity, String key) {
        for (HighlightState next : highlights) {
            if (!next.isEnabled()) {
                continue;
            }
            // Overlays are handled only inside a RelativeLayout container; with any other
            // container the state is left untouched.
            View container = activity.findViewById(next.getContainerId());
            if (container instanceof RelativeLayout) {
                View anchor = activity.findViewById(next.getAnchorId());
                // A selected target or one not yet laid out (zero width)
                // gets no positioning this pass.
                if (anchor != null && anchor.getVisibility() == View.VISIBLE) {
                    View target = anchor.findViewById(next.getTargetId());
                    if (target != null && !target.isSelected() && target.getWidth() != 0) {
                        positionOverlay(container, target, next, key);
                    }
                    continue;
                }
                // With the anchor missing or hidden, this finds the state's overlay so it can be
                // taken down. A lookup that did not return an ImageView is replaced by a top-down
                // scan of the direct children for the same id, and the lookup result is kept if no
                // child matches.
                View overlay = container.findViewById(next.getViewId());
                if (!(overlay instanceof ImageView)) {
                    RelativeLayout relativeLayout = (RelativeLayout) container;
                    for (int childIndex = relativeLayout.getChildCount() - 1; childIndex >= 0; childIndex--) {
                        View childAt = relativeLayout.getChildAt(childIndex);
                        if (childAt != null && childAt.getId() == next.getViewId()) {
                            overlay = childAt;
                            break;
                        }
                    }
                }
                // Only an overlay tagged with an equal state is removed, so another view that
                // reuses the id is left alone.
                if (overlay == null || !next.equals((HighlightState) overlay.getTag(R.id.highlightStateTag))) {
                    continue;
                }
                // -1 is View.NO_ID, which findViewById never matches, so the next time the anchor
                // is visible positionOverlay creates a new overlay.
                next.setViewId(-1);
                ((RelativeLayout) container).removeView(overlay);
            }
        }
    }

    @Nullable
    public static HighlightState getHighlight(String key) {
        return instance.globalHighlights.get(key);
    }

    public static HighlightManager getInstance() {
        return instance;
    }

    /**
     * True only when the global map holds an enabled state under the type's key; types that
     * getHighlightKey leaves unmapped look up a null key.
     */
    public static boolean isHighlightEnabled(int addOnType) {
        HighlightState highlight = getHighlight(getHighlightKey(addOnType));
        return highlight != null && highlight.isEnabled();
    }

    /**
     * Dismisses the first view-bound state with this target id, in HashMap iteration order, and
     * returns true even if that state was already dismissed. Returns false when no state has the
     * id.
     */
    public boolean dismissByTargetId(int targetId) {
        Iterator<ArrayList<HighlightState>> it = this.viewHighlights.values().iterator();
        while (it.hasNext()) {
            for (HighlightState highlightState : it.next()) {
                if (highlightState.getTargetId() == targetId) {
                    highlightState.dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    public void applyHighlight(View view, String key, int targetId) {
        applyHighlightForGroup(view, key, targetId, 0);
    }

    /**
     * Picks the first enabled, non-sticky state for the target under the key. A group-0 state
     * shows for any group; otherwise the groups must match. For example, a group-2 state shows for
     * group 2 but stays GONE through applyHighlight, which passes 0.
     */
    public void applyHighlightForGroup(View view, String key, int targetId, int group) {
        HighlightState highlightState;
        ArrayList<HighlightState> arrayList = this.viewHighlights.get(key);
        if (arrayList != null) {
            Iterator<HighlightState> it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    highlightState = null;
                    break;
                }
                highlightState = it.next();
                if (highlightState.getTargetId() == targetId && highlightState.isEnabled() && !highlightState.isSticky()) {
                    break;
                }
            }
        } else {
            highlightState = null;
        }
        if (highlightState != null && (highlightState.getGroup() == 0 || highlightState.getGroup() == group)) {
            // Wiring both listeners and both tags lets onTouch and onClick find the state and key
            // when the marker is tapped.
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setOnTouchListener(this);
            view.setTag(R.id.highlightStateTag, highlightState);
            view.setTag(R.id.highlightKeyTag, key);
            return;
        }
        // GONE hides the view when no state applies.
        view.setVisibility(View.GONE);
    }

    /**
     * Binds like applyHighlightForGroup, but matches only sticky states and ignores groups.
     */
    public void applyStickyHighlight(View view, String key, int targetId) {
        HighlightState highlightState;
        ArrayList<HighlightState> arrayList = this.viewHighlights.get(key);
        if (arrayList != null) {
            Iterator<HighlightState> it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    highlightState = null;
                    break;
                }
                highlightState = it.next();
                if (highlightState.getTargetId() == targetId && highlightState.isEnabled() && highlightState.isSticky()) {
                    break;
                }
            }
        } else {
            highlightState = null;
        }
        if (highlightState != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setOnTouchListener(this);
            view.setTag(R.id.highlightStateTag, highlightState);
            view.setTag(R.id.highlightKeyTag, key);
            return;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Activities with no list get no listener. The listener holds the list itself, so states added
     * to it later are also refreshed, on every global layout pass of the content view.
     */
    public void attachToActivity(final Activity activity) {
        final String simpleName = activity.getClass().getSimpleName();
        final ArrayList<HighlightState> arrayList = this.activityHighlights.get(simpleName);
        if (arrayList == null) {
            return;
        }
        activity.findViewById(android.R.id.content).getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> refreshHighlights(arrayList, activity, simpleName));
    }

    @Override
    public void onClick(View view) {
        HighlightState highlightState = (HighlightState) view.getTag(R.id.highlightStateTag);
        if (highlightState == null) {
            return;
        }
        // A nonzero container id marks a floating overlay: it is removed, the target found in the
        // same parent is clicked, and then the highlight is dismissed. An overlay whose parent is
        // not a ViewGroup does nothing.
        ViewParent parent = view.getParent();
        if (highlightState.getContainerId() != 0) {
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(view);
                viewGroup.findViewById(highlightState.getTargetId()).performClick();
                removeHighlight((String) view.getTag(R.id.highlightKeyTag), highlightState);
                return;
            }
            return;
        }
        // Forward the click to the list item that holds the highlight
        for (; parent != null; parent = parent.getParent()) {
            if (parent instanceof AdapterView) {
                AdapterView adapterView = (AdapterView) parent;
                View target = adapterView.findViewById(highlightState.getTargetId());
                if (target != null) {
                    // performItemClick runs only when the adapter reports a position.
                    // notifyDataSetChanged then redraws the list either way, which requires the
                    // adapter to be a BaseAdapter.
                    int positionForView = adapterView.getPositionForView(target);
                    if (positionForView > -1) {
                        adapterView.performItemClick(target, positionForView, target.getId());
                    }
                    ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
                }
                // The highlight is dismissed once an AdapterView ancestor is found, even if the
                // target was not.
                removeHighlight((String) view.getTag(R.id.highlightKeyTag), highlightState);
                return;
            }
            // RecyclerView is checked after AdapterView at each level. If the walk reaches the
            // root without either kind of ancestor, the click does nothing and the highlight stays
            // enabled.
            if (parent instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) parent;
                View itemView = recyclerView.findContainingItemView(view);
                if (itemView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(itemView);
                    boolean clicked = false;
                    if (holder != null) {
                        if (holder.itemView instanceof ViewGroup) {
                            ViewGroup itemGroup = (ViewGroup) holder.itemView;
                            // The sibling just before the marker in the item layout gets the
                            // click. A marker at index 0, or one that is not a direct child, gives
                            // an index below 0; getChildAt then returns null and the whole item is
                            // clicked instead.
                            View childAt = itemGroup.getChildAt(itemGroup.indexOfChild(view) - 1);
                            if (childAt != null) {
                                clicked = childAt.performClick();
                            }
                            view.setVisibility(View.GONE);
                        }
                        if (!clicked) {
                            holder.itemView.performClick();
                        }
                    }
                }
                removeHighlight((String) view.getTag(R.id.highlightKeyTag), highlightState);
                return;
            }
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN: mark the parent selected and consume the event so UP and CANCEL are
        // delivered.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The parent is cast to ViewGroup, so a marker must sit directly inside a ViewGroup.
            ViewGroup viewGroup = (ViewGroup) v.getParent();
            if (viewGroup != null) {
                viewGroup.setSelected(true);
            }
            return true;
        }
        // CANCEL and UP both clear the selection, but only UP clicks, which reaches
        // onClick.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            ViewGroup viewGroup = (ViewGroup) v.getParent();
            if (viewGroup != null) {
                viewGroup.setSelected(false);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        }
        // Other actions, such as moves, are not consumed.
        return false;
    }
}
