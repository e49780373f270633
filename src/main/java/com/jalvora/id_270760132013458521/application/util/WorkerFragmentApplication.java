/*
 * Runs the activities' network and screenshot work on background threads and brings results back
 * to the main thread. Downloads and post requests run on a replaceable executor: each task calls
 * request and then deliver. deliver passes the result to the TaskCallback only if cancelDownload
 * has not replaced that executor in the meantime. The websocket client is created on first use,
 * and its messages are reposted to the WebSocketCallBacks. The screenshot server runs its own
 * accept loop, and for each request it waits while the main thread draws the window. onAttach must
 * have run before the websocket or the screenshot server is used, because both read mContext;
 * onDestroy shuts both down.
 */
package com.jalvora.id_270760132013458521.application.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.jalvora.id_270760132013458521.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A retained fragment without a view that does the network work of the activities: downloads,
 * post requests, the live update websocket and the local screenshot server. Results come back on
 * the main thread through the callbacks.
 */
public class WorkerFragmentApplication extends Fragment {

    /**
     * Log tag for failed requests, websocket errors and the screenshot server.
     */
    private static final String TAG = WorkerFragmentApplication.class.getSimpleName();

    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread,
     * whichever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The activity, kept from onAttach: the activities call onAttach by hand before the fragment
     * transaction runs, and use the worker at once.
     */
    private Context mContext;
    /**
     * Volatile because cancelDownload swaps it on the caller's thread while deliver reads it on
     * worker threads. A cached pool gives each started task a thread without a fixed limit.
     */
    private volatile ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Read only inside runnables that run on the main thread. A null value silently drops the
     * result.
     */
    private TaskCallback mCallback;
    /**
     * When this is null, incoming websocket messages are dropped.
     */
    private WebSocketCallBacks mWebSocketCallBack;
    /**
     * Created by getWebSocketClient and cleared by closeWebsocket, so the next getWebSocketClient
     * call connects a new client.
     */
    private WebSocketClient webSocketClient;
    /**
     * Non-null while the server is bound. startLocalScreenshotServer returns early when it is set,
     * so at most one socket is bound.
     */
    private ServerSocket screenshotServer;
    /**
     * Set by the caller's thread and read by the server thread, which is why it is volatile.
     */
    private volatile boolean screenShotReady = false;

    /**
     * Callbacks of the downloads and post requests.
     */
    public interface TaskCallback {
        /**
         * responses holds one entry per URL, in URL order. kindOfDownload is the type given to
         * startDownload, so one callback can tell several downloads apart.
         */
        void onPostExecute(Response[] responses, int kindOfDownload);

        /**
         * Holds one string per URL, with null wherever the request did not answer 200.
         */
        void onSimpleStringPostExecute(String[] receivedString, String fragmentTag);

        /**
         * The Response carries the status code, and the body only when expectData was set and the
         * code was below 300.
         */
        void onSimplePostRequestPostExecute(Response response, String fragmentTag);
    }

    public interface WebSocketCallBacks {
        void onWebSocketMessageReceived(String message);
    }

    /**
     * Plain factory; it stores no arguments.
     */
    public static WorkerFragmentApplication getInstance() {
        return new WorkerFragmentApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its executor, websocket and server, across configuration
        // changes, so running work is not started again.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaced on every attach, so after a rotation the new activity is the one used for
        // resources and screenshots.
        mContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment gets onDestroy only when its activity goes away for good, so both
        // listeners are stopped here.
        closeWebsocket();
        stopLocalScreenshotServer();
    }

    public void setWorkerCallbacks(TaskCallback callback) {
        // Results delivered after this call go to the new callback, including results of requests
        // started earlier.
        this.mCallback = callback;
    }

    public void setmWebSocketCallBack(WebSocketCallBacks callBack) {
        this.mWebSocketCallBack = callBack;
    }

    //*************************************************** downloads ***************************************************//

    /**
     * Fetches every URL and hands all responses, in the order of the URLs, to onPostExecute. A URL
     * with a date in updatedAts is asked with If-Modified-Since, so an unchanged resource answers
     * 304 with no result. isViewer tells which build asks; both fetch the same way.
     */
    public void startDownload(final String[] urls, final HashMap<String, Date> updatedAts, final int type, boolean isViewer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Indexed like urls, so responses[i] always belongs to urls[i], whether it
                // succeeded or failed.
                final Response[] responses = new Response[urls.length];
                for (int i = 0; i < urls.length; i++) {
                    // Looked up by the exact URL string. A URL that is not in the map, or a null
                    // map, gets an unconditional GET.
                    Date since = updatedAts != null ? updatedAts.get(urls[i]) : null;
                    // Requests run one after another on this one thread, so the total time is the
                    // sum of all the requests.
                    responses[i] = request(urls[i], "GET", since, null, null, true);
                }
                // Runs only after the whole loop has finished; no partial results are ever handed
                // over.
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onPostExecute(responses, type);
                        }
                    }
                });
            }
        });
    }

    public void startSimpleAsynctaskDownload(String url, String fragmentTag, boolean isViewer) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        startSimpleAsynctaskDownload(urls, fragmentTag, isViewer);
    }

    /**
     * Fetches the URLs and hands their bodies to onSimpleStringPostExecute; a failed one is null.
     */
    public void startSimpleAsynctaskDownload(final ArrayList<String> urls, final String fragmentTag, boolean isViewer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String[] results = new String[urls.size()];
                for (int i = 0; i < urls.size(); i++) {
                    Response response = request(urls.get(i), "GET", null, null, null, true);
                    // Only code 200 keeps a body. A 304, an error code or a failed request (code
                    // 0) all become null.
                    results[i] = response.getResponseCode() == HttpURLConnection.HTTP_OK ? response.getResult() : null;
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSimpleStringPostExecute(results, fragmentTag);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the JSON body with the headers; the answer's body is read only when expectData is set.
     */
    public void startSimplePostRequest(final String url, final ContentValues headers, final String fragmentTag, final JSONObject body, final boolean expectData) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // headers may be null. When expectData is false, the result stays null even on
                // success.
                final Response response = request(url, "POST", null, headers, body, expectData);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSimplePostRequestPostExecute(response, fragmentTag);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops what runs; the results of requests already started are dropped.
     */
    public void cancelDownload() {
        // shutdownNow interrupts the tasks, but a connection blocked in I/O may still finish. That
        // is why deliver compares executors.
        executor.shutdownNow();
        // A new pool lets later starts run. A task from the old pool that still finishes posts its
        // result, but it is dropped there.
        executor = Executors.newCachedThreadPool();
    }

    private void deliver(final Runnable result) {
        // Captured on the worker thread before posting, so the check below compares it with
        // whatever executor is current when the runnable runs.
        final ExecutorService current = executor;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // For example, a download starts on pool A, and cancelDownload swaps in pool B
                // before it ends. current is A while executor is B, so the result is skipped.
                if (current == executor) {
                    result.run();
                }
            }
        });
    }

    /**
     * One HTTP request. A request that fails before an answer gives response code 0.
     */
    private Response request(String url, String method, Date ifModifiedSince, ContentValues headers, JSONObject body, boolean readBody) {
        // Starts with code 0 and no result, and stays that way if an IOException is thrown before
        // getResponseCode.
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (ifModifiedSince != null) {
                // The date is sent as milliseconds, and the server decides whether to answer 304.
                connection.setIfModifiedSince(ifModifiedSince.getTime());
            }
            if (headers != null) {
                for (Map.Entry<String, Object> header : headers.valueSet()) {
                    // ContentValues holds objects, and String.valueOf turns each one into a header
                    // string; a null value becomes "null".
                    connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it overrides any Content-Type among them.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits for the status line. Error codes such as
            // 404 are stored normally, without an exception.
            response.setResponseCode(connection.getResponseCode());
            // For 304 and for error codes the body is not read; getInputStream would throw for 4xx
            // and 5xx.
            if (readBody && response.getResponseCode() < 300) {
                response.setResult(readAll(connection.getInputStream()));
            }
        } catch (IOException e) {
            Log.e(TAG, "request failed: " + url + " " + e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so the connection is released even when
                // reading fails.
                connection.disconnect();
            }
        }
        return response;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return bytes.toString("UTF-8");
    }

    //*************************************************** websocket ***************************************************//

    /**
     * Connects the live update websocket (R.string.api_websocket_url) once and returns it. Each
     * text message is handed to onWebSocketMessageReceived on the main thread.
     */
    public WebSocketClient getWebSocketClient() {
        if (webSocketClient == null) {
            // Reads mContext, so onAttach must have run before this.
            webSocketClient = new WebSocketClient(URI.create(mContext.getString(R.string.api_websocket_url))) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(final String message) {
                    // The library calls onMessage on its own thread, so the message is reposted to
                    // the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebSocketCallBack != null) {
                                mWebSocketCallBack.onWebSocketMessageReceived(message);
                            }
                        }
                    });
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "websocket: " + ex.getMessage());
                }
            };
            // Returns before the handshake completes; the socket opens later on the client's
            // thread.
            webSocketClient.connect();
        }
        return webSocketClient;
    }

    /**
     * Sends once the socket is open; a message sent before that is dropped.
     */
    public void sendWebSocketMessage(String message) {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            webSocketClient.send(message);
        }
    }

    public void closeWebsocket() {
        if (webSocketClient != null) {
            webSocketClient.close();
            // Cleared so that getWebSocketClient builds a new connection on its next call.
            webSocketClient = null;
        }
    }

    //*************************************************** screenshots ***************************************************//

    /**
     * The shown module calls this once it has drawn its content.
     */
    public void setScreenShotReady() {
        screenShotReady = true;
    }

    /**
     * Serves the current screen as a PNG over HTTP on this machine (R.integer.screenshot_port).
     * Until the shown module is ready it answers 503 "not ready".
     */
    public void startLocalScreenshotServer() {
        // A second call while the server runs does nothing.
        if (screenshotServer != null) {
            return;
        }
        try {
            // Binding can fail, for example when the port is taken. The field then stays null, so
            // a later call can try again.
            screenshotServer = new ServerSocket(mContext.getResources().getInteger(R.integer.screenshot_port));
        } catch (IOException e) {
            Log.e(TAG, "screenshot server: " + e.getMessage());
            return;
        }
        // A local copy, so the loop keeps the socket it started with after stop has cleared the
        // field.
        final ServerSocket server = screenshotServer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing the socket in stopLocalScreenshotServer makes accept throw. The catch
                // logs it, and isClosed then ends the loop.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        // Requests are answered one at a time on this thread.
                        answerScreenshotRequest(socket);
                    } catch (IOException e) {
                        Log.d(TAG, "screenshot server stopped");
                    }
                }
            }
        }).start();
    }

    private void stopLocalScreenshotServer() {
        if (screenshotServer != null) {
            try {
                screenshotServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that startLocalScreenshotServer can bind again.
            screenshotServer = null;
        }
    }

    private void answerScreenshotRequest(Socket socket) throws IOException {
        // the request itself does not matter: every request gets the current screen
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        // A single read takes in the start of the request; its content is ignored.
        in.read(buffer);
        OutputStream out = socket.getOutputStream();
        // takeScreenshot blocks this server thread until the main thread has drawn the window.
        byte[] png = screenShotReady ? takeScreenshot() : null;
        // A null PNG covers several cases: not ready, a context that is not an Activity, a
        // zero-size window, or an interrupted wait.
        if (png == null) {
            byte[] text = "not ready".getBytes("UTF-8");
            // Content-Length counts the encoded bytes, so "not ready" gives 9.
            out.write(("HTTP/1.1 503 Service Unavailable\r\nContent-Type: text/plain\r\nContent-Length: " + text.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(text);
        } else {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(png);
        }
        out.flush();
        socket.close();
    }

    /**
     * Draws the activity's window on the main thread and compresses it to PNG.
     */
    private byte[] takeScreenshot() {
        // Only an Activity has a window to draw.
        if (!(mContext instanceof Activity)) {
            return null;
        }
        final Activity activity = (Activity) mContext;
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A count of one: the server thread waits until the runnable on the main thread has
        // finished.
        final CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View view = activity.getWindow().getDecorView();
                // Before layout the decor view is 0 by 0 and createBitmap would throw. Skipping it
                // leaves png empty.
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                }
                // Counted down on every path, so the await below always returns.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupted wait yields null, which the caller answers with 503.
            return null;
        }
        // Empty output means nothing was drawn, and that is reported as null.
        return png.size() > 0 ? png.toByteArray() : null;
    }
}
