/*
 * A poster text string, tagged as a title or body text.
 */
package com.ixlevia.posters.generation

class Text(val type: Type, val text: String) {
  enum class Type {
    TITLE, TEXT
  }
}
