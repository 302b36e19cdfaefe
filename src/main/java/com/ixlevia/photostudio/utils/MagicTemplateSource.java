/*
 * Maps a magic-template category number to a fixed block of preset template ids and loads those
 * presets through TextTemplateCache.
 */
package com.ixlevia.photostudio.utils;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class MagicTemplateSource {

    @Nullable
    List<TextEditorMagicTemplate> getTemplatesForCategory(int category) {
        // Each known category has its own id block; for example, category 28 builds the range from
        // 201 to 210 through CommonUtils.createRange.
        switch (category) {
            case 16:
                return TextTemplateCache.loadPresetTemplates(CommonUtils.createRange(101, 112));
            case 28:
                return TextTemplateCache.loadPresetTemplates(CommonUtils.createRange(201, 210));
            case 30:
                return TextTemplateCache.loadPresetTemplates(CommonUtils.createRange(301, 312));
            case 31:
                return TextTemplateCache.loadPresetTemplates(CommonUtils.createRange(401, 408));
            case 35:
                return TextTemplateCache.loadPresetTemplates(CommonUtils.createRange(501, 508));
            case 45:
                return TextTemplateCache.loadPresetTemplates(CommonUtils.createRange(701, 714));
        }
        // Unknown categories get an immutable empty list rather than null, and the raw EMPTY_LIST
        // is returned through an unchecked conversion.
        return Collections.EMPTY_LIST;
    }

}
