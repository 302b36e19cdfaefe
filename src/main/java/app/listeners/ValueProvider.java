package app.listeners;

/**
 * Supplies a value of unspecified type; callers must cast the returned Object.
 */
public interface ValueProvider {

    Object getValue();
}
