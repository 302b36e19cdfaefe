package app.listeners;

/**
 * The callback a text component holds (BaseTextComponent.setCallback). Nothing in the app calls
 * back through it, so it declares no methods.
 */
public interface TextCallback {
}
