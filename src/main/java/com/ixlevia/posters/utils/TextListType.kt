package com.ixlevia.posters.utils

import com.ixlevia.posters.R

/**
 * Kinds of text list a poster can hold. Styles store the ordinal (listType), so new kinds go at the
 * end.
 */
enum class TextListType(val titleRes: Int, val iconRes: Int) {
    DEFAULT(R.string.text_list_default, R.drawable.ic_text_list_default),
    WITH_BULLET(R.string.text_list_bullet, R.drawable.ic_text_list_bullet),
    WITH_NUMBER(R.string.text_list_number, R.drawable.ic_text_list_number),
    WITH_LETTER(R.string.text_list_letter, R.drawable.ic_text_list_letter),
    WITH_HYPHEN(R.string.text_list_hyphen, R.drawable.ic_text_list_hyphen),
    WITH_CHECKBOX(R.string.text_list_checkbox, R.drawable.ic_text_list_checkbox),
    PRICE(R.string.text_list_price, R.drawable.ic_text_list_price),
    SCHEDULE(R.string.text_list_schedule, R.drawable.ic_text_list_schedule)
}
