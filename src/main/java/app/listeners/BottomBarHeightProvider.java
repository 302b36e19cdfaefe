package app.listeners;

/**
 * Reports the height the options panel takes at the bottom of the screen.
 */
public interface BottomBarHeightProvider {
    int getBottomBarHeight();
}
