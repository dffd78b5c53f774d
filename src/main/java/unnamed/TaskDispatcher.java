/*
 * Executes one deferred action chosen by the kind field, treating owner and payload as the two
 * operands that kind expects and casting them to match. Kinds 0 to 5 forward an event, a result or
 * a config map to a player, a result sink or a method channel. Kind 6 runs a wrapped Condition and
 * reports its value or error to a MethodResult, and kind 7 shuts down a recorder and then quits
 * its worker thread. Every other kind gets a cached or newly downloaded update APK, resumes
 * partial downloads, checks size, headers and SHA-256, and only then records it as the pending
 * update.
 */
package unnamed;

import android.content.Context;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;

// Runs one of several deferred actions, selected by kind, on the stored
// owner and payload.

public final class TaskDispatcher implements Condition {
    // Wraps fn so that its result (or error) is reported to result.
    public TaskDispatcher(Condition fn, MethodResult result, ChannelHelper helper) {
        // Kind 6 selects the branch in check that calls fn and replies through result.
        this.kind    = 6;
        this.owner   = fn;
        this.payload = result;
    }

    /**
     * The caller must pair kind with an owner and payload of the types that branch of check casts
     * to; a mismatch shows up as a ClassCastException when check executes, not here.
     */
    public TaskDispatcher(Object obj, int kind, Object extra) {
        this.kind  = kind;
        this.owner  = obj;
        this.payload = extra;
    }

    /**
     * Fixed at construction, so every call to check on one dispatcher takes the same branch.
     */
    public final int    kind;
    public final Object owner;
    public final Object payload;
    @Override
    public final Object check() {
        try {
            switch (kind) {
                case 0 -> {
                    // Kind 0: owner is the player and payload the event, and only the event's type
                    // is passed on.
                    PlayerHandler player = (PlayerHandler) owner;

                    SoundEvent event = (SoundEvent) payload;
                    player.handleEvent(event.type);
                    return Unit.INSTANCE;
                }
                // Kind 1 hands the payload unchanged to the result held by the MethodResult owner.
                case 1 -> {
                    ((MethodResult) owner).result.success(payload);
                    return Unit.INSTANCE;
                }
                case 2 -> {
                    ByteResultHolder holder = (ByteResultHolder) owner;
                    byte[] result = (byte[]) payload;
                    ResultSink sink = (ResultSink) holder.sink;
                    // A holder whose sink is null drops the result silently instead of failing.
                    if (sink != null) sink.success(result);
                    return Unit.INSTANCE;
                }
                case 3 -> {
                    MapResultHolder holder = (MapResultHolder) owner;
                    Map result = (Map) payload;
                    ResultSink sink = (ResultSink) holder.sink;
                    if (sink != null) sink.success(result);
                    return Unit.INSTANCE;
                }
                // Uses the same holder type as kind 3, but the payload is unwrapped so the sink
                // receives only its value field.
                case 4 -> {
                    MapResultHolder holder = (MapResultHolder) owner;
                    ValueHolder valueHolder = (ValueHolder) payload;
                    ResultSink sink = (ResultSink) holder.sink;
                    if (sink != null) sink.success(valueHolder.value);
                    return Unit.INSTANCE;
                }
                case 5 -> {
                    // Reports the new audio config, merged over the extra fields
                    ChannelHelper audioHandler = (ChannelHelper) owner;

                    AudioConfig config = (AudioConfig) payload;
                    MethodChannel channel = audioHandler.channel;

                    Map args = MapBuilder.of(
                            new Pair("sampleRate",  config.sampleRate),
                            new Pair("numChannels", config.numChannels),
                            new Pair("bitRate",     config.bitRate),
                            new Pair(
                                "device",
                                config.device != null
                                    ? AudioDeviceMapper.toMap(config.device)
                                    : null
                            )
                    );
                    // Extra fields are copied first and args are put over them, so a sampleRate
                    // key in extra is replaced by the config value; LinkedHashMap keeps the extra
                    // keys' order ahead of any newly added keys.
                    Map out = new LinkedHashMap<>(config.extra);
                    out.putAll(args);

                    channel.invokeMethod("onConfigChanged", out, null);

                    return Unit.INSTANCE;
                }

                case 6 -> {
                    Condition fn = (Condition) owner;
                    MethodResult result = (MethodResult) payload;

                    try {
                        Object r = fn.check();
                        // A Unit return from a Kotlin function becomes null, so the caller
                        // receives no value instead of the Unit object.
                        if (StringUtils.areEqual(r, Unit.INSTANCE)) r = null;
                        result.success(r);
                    } catch (Exception e) {
                        // Errors from fn are reported to the caller instead of escaping, so this
                        // branch only throws if sending the reply throws.
                        ChannelHelper.replyError(result, e);
                    }

                    return Unit.INSTANCE;
                }

                case 7 -> {
                    ChannelHelper handler = (ChannelHelper) owner;
                    // Stops and releases the controller, replies to the caller
                    // and always quits the worker thread afterwards.
                    WorkerThread worker = handler.worker;
                    PendingResult result = (PendingResult) payload;

                    try {
                        RecorderController controller = handler.controller;
                        Releasable releasable = (Releasable) controller.session.releasable;
                        // The inner finally releases the session's resource even when shutdown
                        // throws, and the outer catch then reports that error.
                        try {
                            controller.shutdown(false, RecorderState.STOP);
                        } finally {
                            releasable.release();
                        }
                        // result may be null, and then success and failure are both silent.
                        if (result != null) result.success(null);
                    } catch (Exception e) {
                        if (result != null) ChannelHelper.replyError(result, e);
                    } finally {
                        ((HandlerThread) worker.thread).quitSafely();
                    }

                    return Unit.INSTANCE;
                }
                // Uses the cached update APK if it matches, otherwise downloads it
                // (resuming a partial file with the same hash) and checks its SHA-256.
                default -> {
                    PluginContext ctx    = (PluginContext) owner;
                    // The optional code argument is widened to a Long; a missing code passes null
                    // to updateInfoFor.
                    Number code          = (Number) ((ArgumentMap) payload).argument("code");
                    UpdateInfo update   = PluginContext.updateInfoFor(code != null ? Long.valueOf(code.longValue()) : null);

                    Context context = ctx.context;
                    String sha256 = update.sha256;
                    File apk    = new File(context.getCacheDir(), "soltavex-update.apk");

                    // A cached APK is reused only when both its length and its hash match; the
                    // length test runs first, so a file of the wrong size is never hashed.
                    if (apk.length() == update.size &&
                            UpdateChecker.sha256Of(apk).equals(sha256)) {
                        UpdateChecker.verifyApk(context, apk, update);
                        UpdateChecker.pendingUpdate = update;
                    } else {
                        // Clearing pendingUpdate before touching any files means a failure below
                        // leaves no stale update marked as ready.
                        UpdateChecker.pendingUpdate = null;
                        apk.delete();

                        File partial = new File(context.getCacheDir(), "soltavex-update.partial");
                        File meta    = new File(context.getCacheDir(), "soltavex-update.partial.sha256");
                        // A partial file is only resumed when it was started for the same hash
                        boolean resume = false;
                        if (meta.isFile()) {
                            Charset cs = Charsets.UTF_8;
                            String metaHash;
                            FileInputStream fin = new FileInputStream(meta);
                            try (InputStreamReader reader = new InputStreamReader(fin, cs)) {
                                metaHash = StringUtils.readAll(reader);
                            }
                            // A partial file longer than the expected size cannot be a prefix of
                            // the target, so it is discarded too.
                            resume = metaHash.equals(sha256) && partial.length() <= update.size;
                        }
                        // The meta file is rewritten with the current hash before any bytes
                        // arrive, so a later attempt can tell which download the partial file
                        // belongs to.
                        if (!resume) {
                            partial.delete();
                            Charset cs = Charsets.UTF_8;
                            try (FileOutputStream fOut = new FileOutputStream(meta)) {
                                StringUtils.writeString(fOut, sha256, cs);
                            }
                        }

                        // offset is 0 after a fresh start; if a resumed partial already holds
                        // every byte, the download is skipped and only the hash check runs.
                        long offset = partial.length();
                        long total  = update.size;

                        if (offset < total) {
                            long version = update.versionCode;
                            String abi    = update.abi;
                            HttpsURLConnection conn = UpdateChecker.openUpdateConnection("/app/download?v=" + version + (abi != null ? "&abi=" + abi : ""));

                            try {
                                if (offset > 0L) {
                                    // Asks for the rest of the file with an open-ended range, e.g.
                                    // bytes=4096- when 4096 bytes are already on disk.
                                    conn.setRequestProperty("Range", "bytes=" + offset + '-');
                                }

                                int responseCode = conn.getResponseCode();
                                // A 200 means the server sends the whole file, so its length must
                                // equal total and writing restarts at zero.
                                if (responseCode == 200) {
                                    String cl = conn.getHeaderField("Content-Length");
                                    Long clong = cl == null ? null : StringParser.parseLong(cl);
                                    if (clong == null || clong != total) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    offset = 0L;
                                } else {
                                    if (responseCode != 206) {
                                        throw new IllegalStateException("APK response " + conn.getResponseCode());
                                    }

                                    // A 206 is only valid when a range was requested.
                                    if (offset <= 0L) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    String cr = conn.getHeaderField("Content-Range");
                                    // For offset 4096 and total 10000, the header must read
                                    // exactly bytes 4096-9999/10000.
                                    String expectedRange = "bytes " + offset + '-' + (total - 1L) + '/' + total;
                                    if (!StringUtils.areEqual(cr, expectedRange)) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    String cl = conn.getHeaderField("Content-Length");
                                    Long clong = cl == null ? null : StringParser.parseLong(cl);
                                    // The body must hold exactly the missing bytes, 5904 in that
                                    // example.
                                    if (clong == null || clong != (total - offset)) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                }

                                // The whole transfer must finish within 12 minutes of elapsed
                                // realtime, checked after each read.
                                long deadline = SystemClock.elapsedRealtime() + 12L * 60000L;
                                // Gives the starting percentage, e.g. 4096 of 10000 bytes gives
                                // 40, so progress resumes from the bytes already on disk.
                                int lastPct  = (int) (offset * 100L / total);
                                UpdateChecker.mainHandler.post(new ProgressPost(ctx, lastPct, 2));

                                InputStream inStream = conn.getInputStream();
                                // Appends only when resuming; after a 200 offset is 0 and the
                                // partial file is truncated.
                                boolean append = offset > 0L;

                                try (InputStream in = inStream;
                                     BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(partial, append), 8 * 1024)) {
                                    byte[] buf = new byte[128 * 1024];

                                    while (true) {
                                        int n = in.read(buf);
                                        if (n < 0) {
                                            break;
                                        }

                                        // A read that would pass total means the server sent more
                                        // than it announced; the check comes before the write, so
                                        // the partial file never exceeds total.
                                        if ((long) n > total - offset || SystemClock.elapsedRealtime() >= deadline) {
                                            throw new IllegalStateException("Check failed.");
                                        }

                                        out.write(buf, 0, n);
                                        offset += (long) n;
                                        int pct = (int) (offset * 100L / total);
                                        // Progress is only reported in steps of at least 5%
                                        if (pct - lastPct >= 5) {
                                            // lastPct tracks the last posted value, not multiples
                                            // of 5: from 40, a jump to 47 is posted, and the next
                                            // post needs 52 or more.
                                            lastPct = pct;
                                            UpdateChecker.mainHandler.post(new ProgressPost(ctx, pct, 2));
                                        }
                                    }
                                }

                                // A stream that ends early leaves a shorter partial file, kept
                                // with its meta file so a later call can resume it.
                                if (offset != total) {
                                    throw new IllegalStateException("Check failed.");
                                }
                            } finally {
                                // The connection is closed whether the transfer succeeds or
                                // throws.
                                conn.disconnect();
                            }
                        }

                        // The final hash covers the whole partial file, including bytes kept from
                        // earlier attempts.
                        if (UpdateChecker.sha256Of(partial).equals(sha256)) {
                            if (partial.renameTo(apk)) {
                                // meta is dropped only after the rename, since it describes the
                                // partial file that no longer exists.
                                meta.delete();
                                try {
                                    UpdateChecker.verifyApk(context, apk, update);
                                    UpdateChecker.pendingUpdate = update;
                                    UpdateChecker.mainHandler.post(new ProgressPost(ctx, 100, 2));
                                } finally {
                                    // If verifyApk throws, pendingUpdate still differs from update
                                    // and the renamed APK is deleted, so an unverified file is not
                                    // reused from the cache.
                                    if (!StringUtils.areEqual(UpdateChecker.pendingUpdate, update)) {
                                        apk.delete();
                                    }
                                }
                            } else {
                                Logger.fail("Check failed.");
                            }
                        } else {
                            // A hash mismatch discards both files, so the next attempt downloads
                            // from scratch.
                            partial.delete();
                            meta.delete();
                            Logger.fail("APK integrity check failed");
                        }
                    }

                    // Unlike the other kinds, this branch returns null instead of Unit.
                    return null;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException from file and network calls leave check
            // unwrapped, even though check declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable is thrown as it
        // is; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
