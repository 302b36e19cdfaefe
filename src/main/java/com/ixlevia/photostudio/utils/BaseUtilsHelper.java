/*
 * Adds no members of its own, so every behavior comes from DeepLinkHandler.
 */
package com.ixlevia.photostudio.utils;

public class BaseUtilsHelper extends DeepLinkHandler {
}
