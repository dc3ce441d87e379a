/*
 * Polls a thermal camera over HTTP while streaming is on, turns each JSON number array it returns
 * into a float frame, and passes that frame to ThermalViewer on the main thread. A main-thread
 * Handler runs frameRunnable every FRAME_INTERVAL_MS. Each tick hands at most one fetch to a
 * single-thread executor, and the atomic isRequestInProgress flag, which both threads share, makes
 * ticks skip while a fetch is outstanding. The capture button renders the viewer and saves it as a
 * PNG in MediaStore, asking for storage permission first below API 29. onCreate must build the
 * executor and the runnable before any button can fire, and onDestroy stops the ticks before it
 * shuts the executor down.
 */
package com.example.myapplication;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    /**
     * Ties the result of the storage permission dialog back to the capture action in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1002;
    /**
     * With no Looper argument the Handler binds to the thread that constructs the activity, which
     * is the main thread, so all ticks and all reads of streaming happen there.
     */
    private final Handler handler = new Handler();
    private final String serverIp = "thermal-cam.example";
    private final int serverPort = 80;
    private boolean streaming = false;
    private ThermalViewer thermalViewer;
    private Button startButton, stopButton, captureButton;
    /**
     * At 100 ms there are at most ten fetches a second, and fewer when slow responses make ticks
     * skip.
     */
    private final int FRAME_INTERVAL_MS = 100;
    /**
     * Atomic because the main thread sets it and the worker clears it; at most one fetch is queued
     * or running at any time.
     */
    private AtomicBoolean isRequestInProgress = new AtomicBoolean(false);
    private ExecutorService requestExecutor;
    private Runnable frameRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 单线程 + 队列，天然保证顺序和不并发
        requestExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

        thermalViewer = findViewById(R.id.thermalView);
        startButton = findViewById(R.id.startButton);
        stopButton = findViewById(R.id.stopButton);
        captureButton = findViewById(R.id.captureButton);

        // Each tick either skips because a fetch is outstanding, or submits one, and then
        // reschedules itself, so it never waits on the network; with 5 s timeouts a stalled server
        // costs up to about fifty skipped ticks per fetch.
        frameRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends a tick that runs after streaming was switched off.
                if (!streaming) return;

                if (isRequestInProgress.get()) {
                    Log.d("ThermalApp", "Previous request still in progress, skipping...");
                    // 仍然按 UI 节奏调度，而不是立刻再来
                    handler.postDelayed(this, FRAME_INTERVAL_MS);
                    return;
                }

                // Set here before execute, not inside the task, so the next tick cannot submit a
                // second fetch while this one still waits in the executor queue.
                isRequestInProgress.set(true);

                // 把真正的网络请求丢给单线程池
                requestExecutor.execute(() -> {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL("http://" + serverIp + ":" + serverPort + "/thermal-data");
                        connection = (HttpURLConnection) url.openConnection();

                        connection.setRequestProperty("Connection", "keep-alive");
                        // Connect and read each give up after 5 s, and the exception lands in the
                        // catch below.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestMethod("GET");

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = connection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder responseBuilder = new StringBuilder();
                            String line;
                            // readLine drops line breaks; joining the lines without separators
                            // does no harm to a JSON number array, where breaks can only fall
                            // between tokens.
                            while ((line = reader.readLine()) != null) {
                                responseBuilder.append(line);
                            }
                            reader.close();
                            inputStream.close();

                            // Malformed JSON throws JSONException, which the catch below handles,
                            // dropping only this frame; updateTemperatures ignores an array of the
                            // wrong length.
                            float[] temperatures = parseJsonArray(responseBuilder.toString());

                            // 回到主线程刷 UI
                            runOnUiThread(() -> thermalViewer.updateTemperatures(temperatures));
                        } else {
                            Log.e("ThermalApp", "HTTP Error: " + responseCode);
                        }

                    } catch (Exception e) {
                        // Failures are only logged; streaming goes on and the next tick tries
                        // again.
                        Log.e("ThermalApp", "Request failed: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        // Clearing the flag in finally frees it on success, HTTP error and
                        // exception alike; otherwise one failed fetch would make every later tick
                        // skip.
                        isRequestInProgress.set(false);
                    }
                });

                // 按固定节奏再次调度下一帧（请求异步进行，不阻塞这里）
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        };

        startButton.setOnClickListener(v -> startStreaming());
        stopButton.setOnClickListener(v -> stopStreaming());
        captureButton.setOnClickListener(v -> takeScreenshot());
    }

    /**
     * Below API 29, without the grant, it only asks, and the save resumes in
     * onRequestPermissionsResult once granted; otherwise it saves at once.
     */
    private void takeScreenshot() {
        // From Android 10 (API 29) adding to MediaStore needs no permission, and later versions
        // never grant this one.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            saveBitmapToGallery();
        }
    }

    /**
     * The millisecond timestamp in the name keeps captures taken at different moments from sharing
     * a display name.
     */
    private void saveBitmapToGallery() {
        Bitmap bitmap = thermalViewer.getBitmap();
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.capture_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        long timestamp = System.currentTimeMillis();
        String filename = "ThermalImage_" + timestamp + ".png";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH exists only from API 29; below that MediaStore places the image in its
        // default location.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream fos = getContentResolver().openOutputStream(imageUri)) {
            // PNG is lossless, so the quality value is ignored; try-with-resources closes the
            // stream from the content resolver.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Toast.makeText(this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults means the request was cancelled, and this treats it like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveBitmapToGallery();
            } else {
                Toast.makeText(this, getString(R.string.storage_permission_required), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startStreaming() {
        // Without this guard a second start would post frameRunnable again and run two
        // self-rescheduling chains, doubling the fetch rate.
        if (streaming) return;
        streaming = true;
        handler.post(frameRunnable);
        Log.d("ThermalApp", "Start streaming");
    }

    private void stopStreaming() {
        if (!streaming) return;
        streaming = false;
        // Drops the pending tick; a fetch already in the executor still finishes and can push one
        // more frame to the viewer.
        handler.removeCallbacks(frameRunnable);
        Log.d("ThermalApp", "Stop streaming");
    }

    /**
     * Turns "[20.5, 21]" into {20.5f, 21.0f}; getDouble also takes numeric strings and throws
     * JSONException for anything else.
     */
    private float[] parseJsonArray(String jsonStr) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonStr);
        float[] values = new float[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            values[i] = (float) jsonArray.getDouble(i);
        }
        return values;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping first ends the tick chain, so nothing calls execute after shutdown, where the
        // executor would reject it.
        stopStreaming();
        if (requestExecutor != null && !requestExecutor.isShutdown()) {
            // shutdown lets a running or queued fetch finish and does not interrupt it.
            requestExecutor.shutdown();
        }

    }
}
