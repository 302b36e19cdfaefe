/*
 * Maps text to a CaseState by the case of its first letters, and cycles through the three states
 * in a fixed loop: ALL_BIG to ALL_SMALL to FIRST_BIG and back to ALL_BIG.
 */
package com.ixlevia.photostudio.utils.extensions

import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.BaseTextComponent.CaseState

fun CharSequence.detectCaseState(): CaseState {
    if (isEmpty()) return BaseTextComponent.CaseState.ALL_BIG

    // Non-letters are skipped, so "1aB" is judged by 'a' and 'B'; text with no letters gives
    // ALL_BIG.
    val firstTwoLetters = filter { it.isLetter() }.take(2)

    return when {
        firstTwoLetters.isEmpty() -> BaseTextComponent.CaseState.ALL_BIG
        // A lone letter counts as ALL_BIG when it equals its own uppercase form, so letters
        // without case also land there.
        firstTwoLetters.length == 1 -> if (firstTwoLetters[0] == firstTwoLetters[0].uppercaseChar())
            BaseTextComponent.CaseState.ALL_BIG else BaseTextComponent.CaseState.ALL_SMALL
        else -> {
            val chars = firstTwoLetters
            when {
                // "Hello" gives 'H','e' and FIRST_BIG, "hello" gives ALL_SMALL, and mixed pairs
                // such as "hEllo" fall through to ALL_BIG.
                chars[0].isUpperCase() && chars[1].isLowerCase() -> BaseTextComponent.CaseState.FIRST_BIG
                chars[0].isLowerCase() && chars[1].isLowerCase() -> BaseTextComponent.CaseState.ALL_SMALL
                else -> BaseTextComponent.CaseState.ALL_BIG
            }
        }
    }
}

fun CaseState.toggleCaseState(): CaseState {
    return when (this) {
        BaseTextComponent.CaseState.ALL_BIG -> BaseTextComponent.CaseState.ALL_SMALL
        BaseTextComponent.CaseState.ALL_SMALL -> BaseTextComponent.CaseState.FIRST_BIG
        BaseTextComponent.CaseState.FIRST_BIG -> BaseTextComponent.CaseState.ALL_BIG
    }
}
