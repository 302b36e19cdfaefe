package app.listeners;

/**
 * A panel that handles the back key itself; true means it took the back press.
 */
public interface CustomScrollBarListener {
    boolean onBackPressed();
}
