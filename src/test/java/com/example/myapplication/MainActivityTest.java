package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity through its buttons, with the camera served on 127.0.0.1:80 (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private record Reply(int status, String body) {}

    /**
     * Taken in order by the server thread, one per request; once it is empty every request gets
     * 404 with no body.
     */
    private final Queue<Reply> replies = new ConcurrentLinkedQueue<>();
    /**
     * Counted on arrival, before the handler waits on the latch, so a held request already counts
     * as sent.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A count of 0 lets the handler pass at once. It is volatile because a test swaps in a new
     * latch that the server thread must see.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private HttpServer camera;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        camera.createContext("/thermal-data", exchange -> {
            requests.incrementAndGet();
            try {
                // While a test's latch is up, the request stays in flight with no reply.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Reply reply = replies.isEmpty() ? new Reply(404, "") : replies.poll();
            byte[] body = reply.body().getBytes();
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        camera.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on the latch so stopping the server is not left waiting
        // on it.
        release.countDown();
        camera.stop(0);
        // Some tests destroy the activity themselves, and it must not be destroyed twice.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void launchShowsTheViewAndButtonsUnderAnActionBar() {
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thermalView).getVisibility());
        assertEquals("Start", ((Button) activity.findViewById(R.id.startButton)).getText().toString());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.stopButton)).getText().toString());
        assertEquals("Capture", ((Button) activity.findViewById(R.id.captureButton)).getText().toString());
    }

    @Test
    public void streamDrawsGoodFramesAndKeepsThePreviousThroughBadReplies() throws Exception {
        float[] first = ThermalUtils.generateMockThermalData(32, 24);
        float[] second = first.clone();
        // One cell at row 5, column 7 is changed so the two frames render differently.
        second[5 * 32 + 7] = 80f;
        replies.add(new Reply(200, Arrays.toString(first)));
        replies.add(new Reply(200, "[21.5, 22, 23.1]"));
        replies.add(new Reply(500, Arrays.toString(second)));
        replies.add(new Reply(200, "[21.5, 22,"));
        replies.add(new Reply(404, "")); // in flight while the fourth reply's result is checked
        replies.add(new Reply(200, Arrays.toString(second)));
        // Request 1 gets a good frame. Requests 2 to 4 get a too-short array, a 500 and cut-off
        // JSON, and each must leave the first frame on screen. Request 6 brings the second frame.
        click(R.id.startButton);
        // Reaching request 2 means reply 1 has been handled, so the first frame is shown.
        pollUntil(2);
        assertTrue(view().sameAs(rendered(first)));
        pollUntil(5);
        assertTrue(view().sameAs(rendered(first)));
        pollUntil(7);
        assertTrue(view().sameAs(rendered(second)));
    }

    @Test
    public void pollingKeepsOneRequestInFlightEvery100Ms() throws Exception {
        // The latch holds the first request so the following ticks find it still in flight.
        release = new CountDownLatch(1);
        click(R.id.startButton);
        click(R.id.startButton);
        // The second Start adds no request, and in 300 ms of ticks the one held request stays the
        // only one.
        assertRequestsAfter(300, 1);
        long skipped = ShadowLog.getLogsForTag("ThermalApp").stream()
                .filter(log -> log.msg.contains("skipping")).count();
        assertEquals(3, skipped);

        release.countDown();
        // Once released, the next request waits for a 100 ms tick: none after 99 ms, one at 100.
        assertRequestsAfter(99, 1);
        assertRequestsAfter(1, 2);
    }

    @Test
    public void stopAndLeavingEndPollingAndStopKeepsTheLastFrame() throws Exception {
        float[] frame = ThermalUtils.generateMockThermalData(32, 24);
        replies.add(new Reply(200, Arrays.toString(frame)));
        click(R.id.startButton);
        pollUntil(2);
        click(R.id.stopButton);
        // One second of ticks after Stop sends nothing more, and the last good frame stays drawn.
        assertRequestsAfter(1000, 2);
        assertTrue(view().sameAs(rendered(frame)));

        click(R.id.startButton);
        // Start sends a request at once, with no clock advance.
        assertRequestsAfter(0, 3);
        controller.pause().stop().destroy();
        // Destroying the activity also ends polling.
        assertRequestsAfter(1000, 3);
    }

    @Test
    public void captureSavesThePngUnderPicturesWithoutAskingFromAndroid10() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The URI the shadow resolver's first insert is expected to return, so the saved PNG lands
        // in this buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/images/media/1"), png);
        click(R.id.captureButton);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("ThermalImage_\\d+\\.png"));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3));
        assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureBeforeAndroid10AsksForStorageAndSavesOnlyWhenGranted() {
        int sdk = Build.VERSION.SDK_INT;
        // The static SDK level is forced to Android 9 and put back in finally so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            click(R.id.captureButton);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // A denied result must show the storage toast and insert nothing.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(activity.getString(R.string.storage_permission_required), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

            // The permission is granted before the result arrives so any check the activity makes
            // passes, and one insert follows.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
            assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void captureThatCannotWriteShowsSaveFailed() {
        // Opening the stream throws, standing for storage that cannot be written.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                Uri.parse("content://media/external/images/media/1"), () -> {
                    throw new UncheckedIOException(new FileNotFoundException("storage unavailable"));
                });
        click(R.id.captureButton);
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap view() {
        return ((ThermalViewer) activity.findViewById(R.id.thermalView)).getBitmap();
    }

    /** What the activity's viewer shows after drawing just this frame. */
    private Bitmap rendered(float[] frame) {
        View shown = activity.findViewById(R.id.thermalView);
        ThermalViewer viewer = new ThermalViewer(activity);
        viewer.layout(0, 0, shown.getWidth(), shown.getHeight());
        viewer.updateTemperatures(frame);
        return viewer.getBitmap();
    }

    /** Ticks until the camera has had this many requests, so every reply before the last is handled. */
    private void pollUntil(int count) throws InterruptedException {
        for (int i = 0; i < 100 && requests.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(count, requests.get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The clock moves by millis, then 300 ms of real sleep gives the server thread time to count
     * any request the ticks sent.
     */
    private void assertRequestsAfter(int millis, int count) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(300);
        assertEquals(count, requests.get());
    }
}
