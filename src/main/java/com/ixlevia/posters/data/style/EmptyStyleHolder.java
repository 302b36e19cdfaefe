/*
 * Declares a final class with no members, so its instances carry no state.
 */
package com.ixlevia.posters.data.style;

public final class EmptyStyleHolder {
}
