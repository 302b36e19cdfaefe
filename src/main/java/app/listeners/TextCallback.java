package app.listeners;

/**
 * The owner a text component is handed through setCallback; the component only keeps it.
 */
public interface TextCallback {
}
