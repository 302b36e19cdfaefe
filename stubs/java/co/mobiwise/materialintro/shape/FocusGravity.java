/*
 * Stand-in for MaterialIntroView (co.mobiwise.materialintro), a help-overlay library that no
 * registry serves. Only what the app calls; see view/MaterialIntroView.java.
 */
package co.mobiwise.materialintro.shape;

/** Where on the target the highlight sits. */
public enum FocusGravity {
    LEFT, CENTER, RIGHT
}
