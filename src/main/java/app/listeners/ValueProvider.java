package app.listeners;

/**
 * Supplies the selected component, of unspecified type; callers must cast the returned Object.
 */
public interface ValueProvider {

    Object getSelectedComponent();
}
