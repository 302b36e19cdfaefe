package app.listeners;

/**
 * Hands out the component that was selected before the current one.
 */
public interface PreviousComponentProvider {
    Object getPreviousSelectedComponent();
}
