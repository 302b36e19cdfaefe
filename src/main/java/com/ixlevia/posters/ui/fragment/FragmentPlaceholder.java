/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.ixlevia.posters.ui.fragment;

public final class FragmentPlaceholder {}
