/*
 * Forwards PackInstallTracker's hooks to abstract install operations and logs install lifecycle
 * events. A subclass supplies install, cancelInstall, isNetworkAvailable and isInstalled, and each
 * overridden hook calls exactly one of them. The report methods each build a fresh event map and
 * send it to StudioLib under one shared event name.
 */
package com.ixlevia.photostudio.net;

import com.ixlevia.photostudio.data.ContentItem;

import java.util.HashMap;
import java.util.Map;

import app.context.StudioLib;

/**
 * The pack download manager the PackDownloadFacade drives: the tracker calls go to install,
 * cancelInstall, isNetworkAvailable and isInstalled.
 */
public abstract class AddOnInstaller extends PackInstallTracker {

    /**
     * Static and non-final, so every instance shares one value and any code can reassign it.
     */
    public static String category = "Fonts";

    public abstract void install(ContentItem pack);
    public abstract void cancelInstall(ContentItem addOn);

    /**
     * A started pack goes to install and a finished pack goes to cancelInstall; these hooks do no
     * other work.
     */
    @Override
    public void onPackStarted(ContentItem<?> pack) {
        install(pack);
    }

    @Override
    public void onPackFinished(ContentItem<?> pack) {
        cancelInstall(pack);
    }

    @Override
    public boolean isInstallerActive() {
        return isNetworkAvailable();
    }

    /**
     * The tracker's downloading query is answered by isInstalled for the same pack id.
     */
    @Override
    public boolean isPackDownloading(int packId) {
        return isInstalled(packId);
    }

    public abstract boolean isNetworkAvailable();

    public abstract boolean isInstalled(int packId);

    /**
     * Fixed keys go in first and caller params are merged after, so a params entry named state or
     * packId replaces the fixed value; null params adds nothing.
     */
    protected void reportCancelled(int packId, Map<String, String> params) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("state", "cancelled");
        eventParams.put("packId", String.valueOf(packId));
        if (params != null) {
            eventParams.putAll(params);
        }

        StudioLib.logEventMap("Add-Ons installs_V2", eventParams);
    }

    /**
     * For pack 42 with errorCode 3 and null params, the logged map is state=error, packId=42,
     * reason_v2=3.
     */
    protected void reportError(int packId, int errorCode, Map<String, String> params) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("state", "error");
        eventParams.put("packId", String.valueOf(packId));
        eventParams.put("reason_v2", String.valueOf(errorCode));
        if (params != null) {
            eventParams.putAll(params);
        }

        StudioLib.logEventMap("Add-Ons installs_V2", eventParams);
    }

    protected void reportInstalled(int packId, Map<String, String> params) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("state", "installed");
        eventParams.put("packId", String.valueOf(packId));
        if (params != null) {
            eventParams.putAll(params);
        }

        StudioLib.logEventMap("Add-Ons installs_V2", eventParams);
    }

    protected void reportStarted(int packId, Map<String, String> params) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("state", "started");
        eventParams.put("packId", String.valueOf(packId));
        if (params != null) {
            eventParams.putAll(params);
        }

        StudioLib.logEventMap("Add-Ons installs_V2", eventParams);
    }

    public interface InstallCallback<T> {
        void onResult(int result, int packId, boolean loadedFromNet, T data);
    }
}
