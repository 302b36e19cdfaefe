package com.uxcam.datamodel;

/**
 * STAND-IN for the UXCam SDK's session configuration (see com.uxcam.UXCam): the app key only.
 */
public final class UXConfig {
    private final String appKey;

    private UXConfig(String appKey) {
        this.appKey = appKey;
    }

    public static final class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public UXConfig build() {
            return new UXConfig(appKey);
        }
    }
}
