/*
 * Stand-in for MaterialIntroView (co.mobiwise.materialintro), a help-overlay library that no
 * registry serves. Only what the app calls; see view/MaterialIntroView.java.
 */
package co.mobiwise.materialintro.shape;

/** How much of the target the overlay highlights. */
public enum Focus {
    MINIMUM, NORMAL, ALL
}
