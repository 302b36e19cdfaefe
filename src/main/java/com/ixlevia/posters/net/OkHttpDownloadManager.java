/*
 * Downloads content packs over HTTP on a fixed thread pool, installs them into the app data
 * directory, and reports start, progress, finish and error through tracker callbacks and EventBus
 * events. onPackStarted queues a DownloadTask, which builds candidate URLs, tries them in order
 * and hands the body to a writer or unpacker chosen by the pack's class. Each request carries
 * packId and packType headers. The network interceptor reads these headers to wrap the body in
 * ProgressResponseBody, whose reads update the pack's byte count and post progress. The id lists
 * and the active call list are shared between the calling thread, the pool threads and
 * onPackFinished, which marks a pack cancelled and cancels its calls so the task cleans up.
 */
package com.ixlevia.posters.net;

import android.text.TextUtils;

import com.ixlevia.photostudio.utils.packs.PackCallback;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.ixlevia.photostudio.data.MusicPackage;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.net.AddOnInstaller;
import com.ixlevia.photostudio.net.AddOnInstaller.InstallCallback;
import com.ixlevia.photostudio.net.PackInstallTracker;
import com.ixlevia.photostudio.net.ZipPackParser;
import com.ixlevia.photostudio.utils.LogFacade;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FileStreamWriter;
import com.ixlevia.photostudio.utils.FileResult;
import com.ixlevia.photostudio.utils.LoadResult;
import com.ixlevia.photostudio.utils.MusicPackManager;
import com.ixlevia.photostudio.utils.PackageRemovalTask;
import com.ixlevia.posters.core.App;
import com.ixlevia.posters.data.AppPackage;
import com.ixlevia.posters.utils.LocaleHelper;
import com.ixlevia.posters.utils.PosterPackManager;
import com.ixlevia.posters.utils.ZipExtractor;
import com.ixlevia.posters.utils.exception.PackNotFoundException;

import app.context.StudioLib;

import org.greenrobot.eventbus.EventBus;

import logging.Logger;

import events.DownloadEvent;
import events.DownloadFinishedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class OkHttpDownloadManager extends PackInstallTracker {
    private OkHttpClient httpClient;
    private PackCallback listener;
    private ThreadPoolExecutor executor;
    /**
     * Ids with a queued or running DownloadTask. An id is added in onPackStarted and removed only
     * when its task ends, so it blocks duplicate starts.
     */
    private List<Integer> downloadingPackIds;
    /**
     * Ids that onPackFinished asked to stop. Each task checks this list between steps and clears
     * its own id when it ends.
     */
    private List<Integer> cancelledPackIds;
    /**
     * Synchronous calls currently executing, kept so onPackFinished can cancel them. The finally
     * block removes each call whether it succeeded or failed.
     */
    private List<Call> activeCalls;

    /**
     * The ordinal of this enum travels in the packType header and is turned back with values(), so
     * it selects which store, music or general, holds a pack.
     */
    private enum PackageType {
        DEFAULT, MUSIC
    }

    /**
     * Wraps a network response body so that each read of its stream updates the pack's downloaded
     * byte count and reports a percentage to the listener.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final AddOnInstaller.InstallCallback<Object> progressListener;
        private final int packId;
        private BufferedSource bufferedSource;
        private ContentItem<?> pack;

        /**
         * Looks the pack up once at construction, from the music manager or the general store by
         * type, so every read updates the same object.
         */
        ProgressResponseBody(int packId, ResponseBody responseBody, InstallCallback<Object> progressListener, PackageType type) {
            this.packId = packId;
            this.responseBody = responseBody;
            this.progressListener = progressListener;
            if (type == PackageType.MUSIC) {
                pack = MusicPackManager.INSTANCE.getPack(packId);
            } else {
                pack = StudioLib.getPacksStore().getPack(packId);
            }
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public BufferedSource source() {
            // Built lazily and cached, so callers asking for the source more than once share one
            // stream and one running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapWithProgress(responseBody.source()));
            }

            return bufferedSource;
        }

        private Source wrapWithProgress(Source source) {
            return new ForwardingSource(source) {
                // Running count of bytes read across all calls to read on this source.
                long totalRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long readBytes = super.read(sink, byteCount);
                    // End of stream returns -1, which adds nothing to the total.
                    totalRead += (readBytes != -1 ? readBytes : 0);
                    pack.setDownloadedBytes((int) totalRead);
                    // Percentage of the declared length. For example, 512 bytes read of 2048 gives
                    // 0.25 times 100, so 25.
                    int progress = (int) ((totalRead / (double) responseBody.contentLength()) * 100);
                    // The third argument tells the listener that the stream ended.
                    // onProgressCallback drops that call, so end of stream posts no progress
                    // event.
                    progressListener.onResult(packId, progress, readBytes == -1, null);

                    return readBytes;
                }
            };
        }
    }

    /**
     * Downloads and installs one pack, working through the candidate servers in order and stopping
     * on success, an HTTP error reply, a cancel or a non-IO failure.
     */
    private class DownloadTask implements Runnable {
        private final OkHttpClient client;
        private int packId;
        private PackageType packType;

        DownloadTask(OkHttpClient client, int packId, PackageType packType) {
            this.client = client;
            this.packId = packId;
            this.packType = packType;
        }

        @Override
        public void run() {
            ContentItem<?> pack;
            if (packType == PackageType.MUSIC) {
                pack = MusicPackManager.INSTANCE.getPack(packId);
            } else {
                pack = StudioLib.getPacksStore().getPack(packId);
            }
            final String url;

            // App packages use a localized archive path when the category registry lists this pack
            // for the device language. Otherwise the pack's own URL is used.
            if (pack instanceof AppPackage) {
                final String lang = LocaleHelper.INSTANCE.resolveLocale().getLanguage();

                if (App.Companion.getCategoryRegistry().isAvailable(packId, lang)) {
                    url = ((AppPackage) pack).buildZipPath(lang);
                } else {
                    url = pack.getUrl();
                }
            } else {
                url = pack.getUrl();
            }

            // Server base addresses for this pack, used only when the URL is relative.
            final String[] servers = StudioLib.getDownloader().resolveUrls(pack);
            final String[] urls;

            // A URL not starting with http is treated as a path and prefixed with every server.
            // For example, servers A/ and B/ with pack.zip give A/pack.zip and B/pack.zip, tried
            // in that order. An absolute URL gives a single attempt.
            if (!url.startsWith("http")) {
                urls = new String[servers.length];

                for (int i = 0; i < servers.length; i++) {
                    urls[i] = servers[i] + url;
                }
            } else {
                urls = new String[] { url };
            }

            for (int i = 0; i < urls.length; i++) {
                // The cancel flag is checked before each server attempt. The pack type tells
                // postFinished which store holds the pack.
                if (cancelledPackIds.contains(packId)) {
                    postFinished(packId, packType);
                    break;
                }

                String urlToDownload = urls[i];

                Response response = null;
                InputStream is = null;
                ResponseBody body = null;
                Call call = null;
                try {
                    // pack id and type travel in headers so the network interceptor can track progress
                    final Request request = new Request.Builder()
                            .header("packId", String.valueOf(packId))
                            .header("packType", String.valueOf(packType.ordinal()))
                            .url(urlToDownload)
                            .build();

                    // Posts a start event on each server attempt, so moving to the next server
                    // posts start again.
                    postStart(packId, null);

                    call = client.newCall(request);
                    // Registered before execute so that onPackFinished can cancel the call while
                    // it is running.
                    activeCalls.add(call);
                    response = FirebasePerfOkHttpClient.execute(call);
                    // An HTTP error reply is reported with the pack type, then falls through to
                    // postFinished and break, so no other server is tried.
                    if (!response.isSuccessful()) {
                        postError(packId, response.code(), response.message(), packType);
                    } else {
                        // The pack gets its own directory under the app data dir, named by its
                        // folder name.
                        String basePath = FileIOTools.getDataDir(StudioLib.getAppContext());
                        String path = FileIOTools.createDirectoryForPack(basePath, pack.getFolderName());

                        body = response.body();
                        is = body.byteStream();

                        // The pack's class picks the installer. Music is written as one .mp3 file,
                        // app packages are unzipped by ZipExtractor, and other packs go through
                        // ZipPackParser, which also runs onUnpacked and stamps the install time.
                        if (pack instanceof MusicPackage) {
                            pack.setTotalBytes((int) body.contentLength());
                            LoadResult result = new FileStreamWriter(path + pack.getFileName() + ".mp3", is).write();
                            // On failure an exception is thrown only when neither the call nor the
                            // pack was cancelled, so a cancelled write falls through to the
                            // cleanup below.
                            if (result == LoadResult.Loading.INSTANCE) {
                                pack.setPath(path);
                                pack.setInstalled(true);
                                pack.setDownloadedBytes((int) body.contentLength());
                            } else if (!call.isCanceled() && !cancelledPackIds.contains(packId)) {
                                // The message text marks this as a parse error, which the generic
                                // catch maps to code -103.
                                throw new Exception("Parse pack error", ((LoadResult.Failure) result).getThrowable());
                            }
                        } else if (pack instanceof AppPackage) {
                            pack.setTotalBytes((int) body.contentLength());
                            FileResult result = new ZipExtractor(path, is).extract();
                            if (result == FileResult.Success.INSTANCE) {
                                pack.setPath(path);
                                pack.setInstalled(true);
                                pack.setDownloadedBytes((int) body.contentLength());
                            } else if (!call.isCanceled() && !cancelledPackIds.contains(packId)) {
                                throw new Exception("Parse pack error", ((FileResult.Failure) result).getException());
                            }
                        } else {
                            FileResult result = new ZipPackParser(path, is, packId).unpackReplace();
                            if (result == FileResult.Success.INSTANCE) {
                                pack.setPath(path);
                                pack.onUnpacked();
                                pack.setInstalled(true);
                                pack.setDownloadedBytes((int) body.contentLength());
                                pack.setInstallTime(System.currentTimeMillis());
                            } else if (!call.isCanceled() && !cancelledPackIds.contains(packId)) {
                                throw new Exception("Parse pack error", ((FileResult.Failure) result).getException());
                            }
                        }

                        // A cancel can land after the write succeeded, so an installed pack is
                        // removed again and its flags are reset before saving.
                        if (call.isCanceled() || cancelledPackIds.contains(packId)) {
                            if (pack.isInstalled()) {
                                new PackageRemovalTask(pack).start();
                            }
                            pack.setDownloadedBytes(0);
                            pack.setInstalled(false);
                        }

                        // Saved in every outcome that reaches here, so the store holds the final
                        // installed or reset state.
                        if (pack instanceof MusicPackage) {
                            MusicPackManager.INSTANCE.savePack((MusicPackage) pack);
                        } else {
                            StudioLib.getPacksStore().savePack(pack);
                        }
                    }

                    // Reached after success, an HTTP error reply or a cancelled write. Each of
                    // these ends the server loop.
                    postFinished(packId, packType);
                    break;
                } catch (IOException e) {
                    e.toString();
                    // try the next server unless the disk is full or this was the last one
                    int code;
                    String message;
                    // A null response means the failure came before a reply, and a successful one
                    // means it came while reading the body. Both cases classify by exception text
                    // and type: 1006 for a full disk, -100 for an unknown host, -102 otherwise.
                    if ((response == null || response.isSuccessful())) {
                        message = e.toString();
                        if (message.contains("No space left") || message.contains("ENOSPC")) {
                            code = 1006;
                        } else if (e instanceof UnknownHostException) {
                            code = -100;
                        } else {
                            code = -102;
                        }
                    } else {
                        code = response.code();
                        message = response.message();
                    }

                    // For a full disk or the last server the error is posted below. Either way,
                    // the loop goes on to the next index when one remains.
                    if (code != 1006 && i < urls.length - 1) {
                        continue;
                    }

                    // Appends storage details and the server index, for example Index: 1 for the
                    // second server.
                    message +=  FileIOTools.getExtraInfo(StudioLib.getAppContext()) + " Index: " + i;
                    // Failures caused by a cancel are not reported as errors.
                    if (!call.isCanceled() &&  !cancelledPackIds.contains(packId)) {
                        postError(packId, code, message, null);
                    }
                } catch (Exception e) {
                    // Any non-IO failure, including the parse error thrown above, ends the loop.
                    // The cause is appended so the wrapped installer exception shows in the
                    // message.
                    String error = e.toString();
                    if (e.getCause() != null) {
                        error += "(cause: " + e.getCause() + ");";
                    }
                    error += FileIOTools.getExtraInfo(StudioLib.getAppContext());

                    if ((call == null || !call.isCanceled()) && !cancelledPackIds.contains(packId)) {
                        // -103 for an install failure, -101 for anything else.
                        if ("Parse pack error".equals(e.getMessage())) {
                            postError(packId, -103, error, null);
                        } else {
                            postError(packId, -101, error, null);
                        }
                    }

                    break;
                } finally {
                    // Runs for every attempt, so the call leaves activeCalls and the response,
                    // body and stream are closed before the next server or the end.
                    activeCalls.remove(call);

                    if (response != null) {
                        response.close();
                    }

                    if (body != null) {
                        body.close();
                    }

                    FileIOTools.close(is);
                }
            }

            // Cleared after the loop so the pack can be started again and a stale cancel flag does
            // not stop its next download.
            downloadingPackIds.remove(Integer.valueOf(packId));
            cancelledPackIds.remove(Integer.valueOf(packId));
        }
    }

    /**
     * Builds the client with a network interceptor that wraps every response in
     * ProgressResponseBody, and a fixed pool that runs DownloadTasks.
     */
    public OkHttpDownloadManager(PackCallback listener) {
        this.listener = listener;
        // Progress from every response body is routed to onProgressCallback.
        InstallCallback<Object> callback = this::onProgressCallback;
        this.downloadingPackIds = new Vector<>();
        this.cancelledPackIds = new Vector<>();

        this.activeCalls = new Vector<>();

        // Every request sent through this client must carry numeric packId and packType headers,
        // since attachProgress parses them and Integer.parseInt throws on a missing one.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addNetworkInterceptor(chain -> attachProgress(callback, chain))
                .build();

        // Two threads per core plus one, capped at 10. For example, 4 cores give 9 threads, and 8
        // cores give 17, capped to 10.
        int coreThreads = Runtime.getRuntime().availableProcessors() * 2 + 1;
        coreThreads = Math.min(coreThreads, 10);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Core and maximum sizes match and the queue is unbounded, so at most that many packs
        // download at once and the rest wait in order.
        executor = new ThreadPoolExecutor(coreThreads, coreThreads, 20, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * Turns body reads into progress events and ignores the final end-of-stream read.
     */
    private void onProgressCallback(int packId, int progress, boolean done, Object error) {
        if (!done) {
            postProgress(packId, progress, null);
        }
    }

    /**
     * Reads the pack id and type back from the request headers, lets the request proceed, then
     * swaps in a progress-counting body.
     */
    private static Response attachProgress(InstallCallback<Object> callback, Interceptor.Chain chain) throws IOException {
        int packId = Integer.parseInt(chain.request().header("packId"));
        PackageType packType = PackageType.values()[Integer.parseInt(chain.request().header("packType"))];
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(packId, response.body(), callback, packType))
                .build();
    }

    /**
     * Posts the pack's directory as a DownloadFinishedEvent, and posts nothing when the store has
     * no directory for it.
     */
    private void postPackPath(int packId) {
        String file_path;

        if (TextUtils.isEmpty(file_path = StudioLib.getPacksStore().getPackDirectory(packId))) {
            return;
        } else {
            EventBus.getDefault().post(new DownloadFinishedEvent(packId, file_path));
        }
    }

    /**
     * Flags the pack as cancelled and cancels its queued and running calls. Its running calls are
     * then removed from activeCalls.
     */
    @Override
    public void onPackFinished(ContentItem<?> pack) {
        int packId = pack.getPackId();
        // A repeated cancel keeps a single entry.
        if (!cancelledPackIds.contains(packId)) {
            cancelledPackIds.add(packId);
        }

        // Calls still waiting in the client's dispatcher are matched by their packId header.
        for (Call call : httpClient.dispatcher().queuedCalls()) {
            if (Integer.parseInt(call.request().header("packId")) == packId) {
                call.cancel();
            }
        }

        // Iterates a copy because matching calls are removed from activeCalls inside the loop.
        for (Call call : new ArrayList<>(activeCalls)) {
            if (Integer.parseInt(call.request().header("packId")) == packId) {
                call.cancel();
                activeCalls.remove(call);
            }
        }
    }


    @Override
    public void onPackStarted(ContentItem<?> pack) {
        int packId = pack.getPackId();
        PackageType packageType = pack instanceof MusicPackage ? PackageType.MUSIC : PackageType.DEFAULT;
        DownloadTask runnable = new DownloadTask(httpClient, packId, packageType);
        // A pack already queued or running is ignored, so repeated starts create at most one task.
        if (!isPackDownloading(packId)) {
            reportStarted(packId, null);
            downloadingPackIds.add(packId);

            executor.execute(runnable);
        }
    }

    @Override
    public boolean isPackDownloading(int packId) {
        return downloadingPackIds.contains(packId);
    }

    @Override
    public boolean isInstallerActive() {
        // True while a download is queued or running.
        return !downloadingPackIds.isEmpty();
    }

    // download event kinds: 1 start, 2 progress, 3 finished, 4 error
    public void postError(int id, int error, String message, Object tag) {
        // Reports to the tracker first, then resets the pack's byte count, records diagnostics and
        // posts a kind 4 event.
        reportError(id, error, null);
        ContentItem<?> pack;
        // The tag picks the store: MUSIC uses the music manager, and anything else uses the
        // general store.
        if (tag == PackageType.MUSIC) {
            pack = MusicPackManager.INSTANCE.getPack(id);
        } else {
            pack = StudioLib.getPacksStore().getPack(id);
        }

        // A pack not found in the store is logged as its own exception, and the error report
        // continues.
        if (pack == null) {
            LogFacade.setBooleanKey("isStoreInitialized", StudioLib.getPacksStore().isReady());
            LogFacade.setIntKey("packId", id);
            LogFacade.logException(new PackNotFoundException("Pack not found"));
        } else {
            pack.setDownloadedBytes(0);
        }

        LogFacade.setStringKey("extra", message);
        LogFacade.setIntKey("packId", id);
        LogFacade.setIntKey("error", error);
        LogFacade.setIntKey("save_on_sd_card", StudioLib.getRemoteConfig().getInt("SAVE_ON_SDCARD2"));

        try {
            LogFacade.setStringKey("sd_path", FileIOTools.getExternalDataDir(StudioLib.getAppContext()));
        } catch (Exception e) {
            LogFacade.setStringKey("sd_path_error", e.toString());
        }

        LogFacade.logException(new Exception("Download pack error"));

        DownloadEvent event = new DownloadEvent(4, id, error, message);
        // App style ids are posted sticky so that a subscriber registering later still receives
        // the last event.
        if (PosterPackManager.isAppStyleId(id)) {
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    public void postProgress(int id, int progress, Object tag) {
        // Kind 2 event. The tag is not used.
        EventBus.getDefault().post(new DownloadEvent(2, id, progress));
    }

    public void postStart(int id, Object tag) {
        // Kind 1 event with zero progress.
        EventBus.getDefault().post(new DownloadEvent(1, id, 0));
    }

    public void postFinished(int id, Object tag) {
        ContentItem<?> pack;

        // Puts the pack back into its store. The general store keeps the pack's exclusion flag.
        if (tag == PackageType.MUSIC) {
            pack = MusicPackManager.INSTANCE.getPack(id);
            MusicPackManager.INSTANCE.putPack((MusicPackage) pack, false);
        } else {
            pack = StudioLib.getPacksStore().getPack(id);
            StudioLib.getPacksStore().putPack(pack, StudioLib.getPacksStore().isExcluded(id));
        }

        // Installed packs are reported installed, passed to the listener and announced with their
        // path. Uninstalled packs are reported cancelled only when flagged, so other outcomes get
        // no tracker report here.
        if (pack.isInstalled()) {
            reportInstalled(id, null);
            // An AssertionError from the listener is logged so that the path and finish events
            // still post.
            try {
                listener.onValue(id);
            } catch (AssertionError e) {
                Logger.error(e);
            }
            postPackPath(pack.getPackId());
        } else if (cancelledPackIds.contains(id)) {
            reportCancelled(id, null);
        }

        // A kind 3 event is posted in every case, installed or not, and it is sticky for app style
        // ids, as with errors.
        DownloadEvent event = new DownloadEvent(3, id, 0);
        if (PosterPackManager.isAppStyleId(id)) {
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }
}
