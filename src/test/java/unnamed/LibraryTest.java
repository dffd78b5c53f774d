/*
 * Robolectric tests for support classes of the app's Flutter host: engine groups, a UTF-8 message
 * codec, an IO dispatcher, insets wrappers, a task queue, and two dispatchers that choose their
 * behaviour from an int kind plus the type of their target. Each test builds these objects
 * directly and asserts on the values they hand back. got collects those values, and res is a
 * result that appends success values, "code:message" for errors and "none" when not implemented.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.CancellationSignal;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import io.flutter.plugins.GeneratedPluginRegistrant;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import kotlin.Result;
import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();
    private final PendingResult res = new PendingResult() {
        public void success(Object v) { got.add(v); }
        public void error(String c, String m, Object d) { got.add(c + ":" + m); }
        public void notImplemented() { got.add("none"); }
    };

    /**
     * The first engine of a group runs "main" and receives its route over the navigation channel.
     * A later engine is spawned with its entrypoint and route handed to flutterJNI, so no
     * navigation message is sent for it.
     */
    @Test
    public void engineGroupRunsTheFirstAndSpawnsLaterOnes() {
        // Plugins register before the route is sent: the Dart side listens there.
        GeneratedPluginRegistrant.onRegister = e -> ((EngineMessenger) e.binding.messenger).dartHandlers
                .put("flutter/navigation", (c, r) -> got.add(c.method + " " + c.value));
        var group = new EngineGroup(ctx, null);
        var config = new EngineConfig(ctx);
        config.initialRoute = "/chat";
        var first = group.createEngine(config);
        config.initialRoute = "/room";
        config.dartEntrypoint = new DartEntrypoint("bundle", "side");
        var second = group.createEngine(config);
        // onRegister is static, so it is cleared before other tests create engines.
        GeneratedPluginRegistrant.onRegister = null;
        assertEquals(List.of("setInitialRoute /chat"), got);
        assertEquals("main", first.binding.entrypoint.dartEntrypointFunctionName);
        // A spawned engine has no binding entrypoint. Its "side" function and "/room" route sit on
        // flutterJNI instead.
        assertNull(second.binding.entrypoint);
        assertEquals("side /room", second.flutterJNI.entrypointFunctionName + " " + second.flutterJNI.initialRoute);
        assertEquals(List.of(first, second), group.engines);
        // Destroying an engine removes it from the group's list.
        first.destroy();
        assertEquals(List.of(second), group.engines);
    }

    @Test
    public void codecRoundTripsStringsAndNull() {
        var codec = Utf8MessageCodec.instance;
        String text = "h\u00e9llo \u2713";
        ByteBuffer direct = codec.encode(text);
        // flip moves the position back to zero and the limit to the written length, so decode
        // reads exactly the encoded bytes.
        direct.flip();
        assertEquals(text, codec.decode(direct));
        assertEquals(text, codec.decode(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8))));
        // A buffer read from its middle decodes its remaining bytes.
        assertEquals("llo", codec.decode(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8), 2, 3)));
        // null survives the round trip as null.
        assertNull(codec.decode(codec.encode(null)));
    }

    @Test
    public void ioRunsOnWorkersAndLimitedViewsKeepTheirParallelism() throws Exception {
        // A view limited to two of IO's workers: six tasks each park 30 ms, and most records the
        // highest number running at once.
        var view = IoDispatcher.IO.limitedParallelism(2);
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        var threads = new ConcurrentLinkedQueue<Thread>();
        var done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            view.dispatch(null, () -> {
                threads.add(Thread.currentThread());
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                LockSupport.parkNanos(30_000_000L);
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, SECONDS));
        assertTrue(most.get() <= 2);
        // Every task must run off the test thread.
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test
    public void rootInsetsWrapTheViewsInsetsWithItsCutout() {
        // A view with no root insets gives null rather than a wrapper.
        assertNull(WindowInsetsUtils.getRootInsets(new View(ctx)));
        var cutout = new DisplayCutout(Insets.of(0, 50, 0, 0), null, new Rect(40, 0, 60, 50), null, null);
        var insets = new WindowInsets.Builder().setDisplayCutout(cutout).build();
        View view = new View(ctx) {
            @Override
            public WindowInsets getRootWindowInsets() { return insets; }
        };
        var impl = (DisplayCutoutInsets) WindowInsetsUtils.getRootInsets(view).mImpl;
        assertSame(insets, impl.platformInsets);
        assertEquals(cutout, impl.getDisplayCutout().cutout);
        // Consuming the cutout yields insets whose implementation no longer reports one.
        assertNull(impl.consumeDisplayCutoutInsets().mImpl.getDisplayCutout());
    }

    @Test
    public void taskQueueRunsEachTaskOnceInOrder() throws Exception {
        // Four pool threads could run tasks concurrently, yet the queue must run the 50 tasks one
        // after another in enqueue order.
        var pool = Executors.newFixedThreadPool(4);
        var queue = new ExecutorTaskQueue(pool);
        var ran = new ConcurrentLinkedQueue<Object>();
        var left = new CountDownLatch(50);
        for (int i = 0; i < 50; i++) {
            int n = i;
            queue.enqueue(() -> { ran.add(n); left.countDown(); });
        }
        assertTrue(left.await(5, SECONDS));
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, SECONDS));
        assertEquals(IntStream.range(0, 50).boxed().toList(), List.copyOf(ran));
    }

    @Test
    public void cancelOnClickCancelsItsSignal() {
        var signal = new CancellationSignal();
        // Kind 1 makes a click cancel the listener's signal.
        new CancelOnClickListener(signal, 1).onClick(null, 0);
        assertTrue(signal.isCanceled());
    }

    @Test
    public void taskDispatcherKindsHandPayloadsOn() throws Exception {
        // Kinds 0 to 5 hand a payload on by target type: the event's name, a plain success value,
        // a byte array, a map, a value unwrapped from its holder, and a config sent over a
        // channel.
        new TaskDispatcher((PlayerHandler) got::add, 0, new SoundEvent("completed")).check();
        new TaskDispatcher(new MethodResult(res), 1, "one").check();
        var bytes = new ByteResultHolder(0, null);
        // With no sink set, this first byte array never reaches got. After a sink is set, the same
        // array object is delivered.
        new TaskDispatcher(bytes, 2, new byte[1]).check();
        bytes.sink = (ResultSink) got::add;
        byte[] clip = {7};
        new TaskDispatcher(bytes, 2, clip).check();
        var maps = new MapResultHolder(0, null);
        maps.sink = (ResultSink) got::add;
        new TaskDispatcher(maps, 3, Map.of("k", 1)).check();
        new TaskDispatcher(maps, 4, new ValueHolder(3)).check();
        var messenger = new EngineMessenger();
        messenger.dartHandlers.put("rec", (c, r) -> got.add(c.method + c.value));
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("sampleRate", 8000);
        extra.put("id", 9);
        var helper = new ChannelHelper(new MethodChannel(messenger, "rec"), null, null);
        // The config's own fields overwrite extra's, so sampleRate 8000 becomes 44100 and keeps
        // its first place, and id stays between the two.
        new TaskDispatcher(helper, 5, new AudioConfig(44100, 1, 64000, null, extra)).check();
        assertEquals(List.of("completed", "one", clip, Map.of("k", 1), 3,
                "onConfigChanged{sampleRate=44100, id=9, numChannels=1, bitRate=64000, device=null}"), got);
        got.clear();
        // In the form that takes a function, the return value or the exception is delivered
        // through the result. The results only arrive once the main looper is idled, as null and
        // "record:bad".
        new TaskDispatcher(() -> Unit.INSTANCE, new MethodResult(res), null).check();
        new TaskDispatcher(() -> { throw new IllegalStateException("bad"); }, new MethodResult(res), null).check();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, "record:bad"), got);
        got.clear();
        for (String fault : new String[] {null, "busy"}) {
            var worker = new WorkerThread("rec");
            var thread = (HandlerThread) worker.thread;
            // Kind 7 releases the session on the worker thread, which then ends. The stop reason
            // is STOP whether or not release throws.
            var controller = new RecorderController(new RecorderController.Session((Releasable) () -> {
                got.add("released");
                if (fault != null) throw new IllegalStateException(fault);
            }, null));
            new TaskDispatcher(new ChannelHelper(null, worker, controller), 7, res).check();
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertEquals(RecorderState.STOP, controller.stopReason);
        }
        // A clean release answers success(null), while a fault answers an error with code "record"
        // and the exception's message.
        assertEquals(Arrays.asList("released", null, "released", "record:busy"), got);
    }

    @Test
    public void callbackDispatcherRoutesOutcomesAndFrames() throws Exception {
        Task done = new Task(), failed = new Task();
        done.succeed();
        failed.fail(new Exception("x"));
        // Kind 15 turns a task's outcome into a boolean: true for the succeeded task, false for
        // the failed one.
        var replies = new CallbackDispatcher(15, res);
        replies.onSuccess(done);
        replies.onSuccess(failed);
        for (int kind : new int[] {7, 9, 0}) {
            // A failure with kinds 7 and 9 resumes the continuation with a PluginError, with codes
            // clearAuthorizationToken failed and revokeAccess failed. Kind 0 resumes it with an
            // AuthResultError of type AUTHORIZE_FAILURE.
            new CallbackDispatcher(kind, (PendingContinuation) r -> {
                Object v = ((Result) r).value;
                got.add(v instanceof Result.Failure f ? ((PluginError) f.exception).code + "/" + f.exception.getMessage()
                        : ((AuthResultError) v).type + "/" + ((AuthResultError) v).message);
            }).onFailure(new Exception("gone"));
        }
        new CallbackDispatcher(2, (CredentialSuccessCallback) got::add).dispatch("a");
        new CallbackDispatcher(5, (ReplyForwarder) got::add).dispatch("d");
        new CallbackDispatcher(6, new Callback(6, res)).dispatch("e");
        new CallbackDispatcher(11, (Listener) got::add).dispatch("f");
        // Kind 0 also covers key replies: only "handled": true gives true, while a null reply or
        // one without the field gives false.
        var keys = new CallbackDispatcher(0, new CallbackDispatcher(0, (KeyEventResponder) got::add));
        keys.handleKeyEventReply(new JSONObject().put("handled", true));
        keys.handleKeyEventReply(null);
        keys.handleKeyEventReply(new JSONObject());
        var frame = new VideoFrame(null, 90, 1L);
        // A frame reaches the VideoSource's sink as the same object.
        new CallbackDispatcher(0, new VideoSource(got::add)).onFrame(frame);
        assertEquals(List.of(true, false, "clearAuthorizationToken failed/gone", "revokeAccess failed/gone",
                "AUTHORIZE_FAILURE/gone", "a", "d", "e", "f", true, false, false, frame), got);
    }
}
