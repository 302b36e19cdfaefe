/*
 * Holds four layout id integers, each assigned exactly once in a static initializer when the class
 * loads.
 */
package app.resources;

// Integer resource ids, kept as raw resource values.
public final class IntegerIds {
  public static final int layoutDisponible;
  public static final int layoutHorarios;
  public static final int layoutTransparente;
  public static final int layoutTransparente2;

  static {
    // Being set here rather than at declaration, these fields are not compile-time constants, so
    // callers read them at runtime.
    layoutDisponible = 2131427330;
    layoutHorarios = 2131427345;
    layoutTransparente = 2131427415;
    layoutTransparente2 = 2131427418;
  }
}
