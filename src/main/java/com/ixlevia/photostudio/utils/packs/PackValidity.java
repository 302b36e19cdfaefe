/*
 * A single validity check; PackEncryptionTask encrypts packs whose content reports false.
 */
package com.ixlevia.photostudio.utils.packs;

public interface PackValidity {
    boolean isValid();
}
