/*
 * Fetches JSON documents over HTTP with Volley, saves each response as a private file in internal
 * storage, and later reads such a file back and parses it. downloadJsonFile goes through one
 * shared, lazily created request queue and, when a response arrives, writes the file with
 * saveJsonFile before it invokes the success callback. loadJsonFile reads and parses on a
 * background worker thread and posts its result to the main thread. The two paths share only the
 * file name, so a load succeeds only once a file of that name holds valid JSON.
 */
package in.mellavo.admon.src.supplemental;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import in.mellavo.common.Analytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerUtil {

    /**
     * A single worker thread, so concurrent loadJsonFile calls run one after another in submission
     * order rather than in parallel.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private static RequestQueue requestQueue;

    /**
     * Synchronized so that two first callers cannot each build a queue; the application context is
     * used so the static queue does not keep a reference to an activity passed in as context.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Package-visible accessor for the handler bound to the main looper; anything posted through
     * it runs on the UI thread.
     */
    static Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public static void downloadJsonFile(Context context, String url, String fileName, DownloadManagerCallbacks downloadManagerCallbacks) {
        try {
            // All downloads share one request queue.
            RequestQueue queue = getRequestQueue(context);

            // A GET with a null request body; Volley parses the reply into a JSONObject, and a
            // reply that is not valid JSON reaches the error listener instead.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
                Log.d("DTC", "mediation log: successfully download file " + fileName);
                // The file is written before the success callback so that a listener can load it
                // right away; write errors are only logged inside saveJsonFile.
                saveJsonFile(context, response, fileName);
                downloadManagerCallbacks.onFileDownloadSuccess();
            }, error -> {
                downloadManagerCallbacks.onFileDownloadFailure();
                Log.d("DTC", "mediation log: failed to download file " + fileName + " " + error.getMessage());
            });
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void loadJsonFile(Context context, String fileName, DownloadManagerCallbacks downloadManagerCallbacks) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream fin = null;
                boolean failed = false;

                try {
                    fin = context.openFileInput(fileName);
                    // a zero-length buffer would never reach end of stream
                    byte[] buffer = new byte[Math.max(fin.available(), 1024)];
                    StringBuilder contentBuilder = new StringBuilder();
                    int bytesRead;
                    // Reads chunk by chunk until -1; an empty file yields an empty string, which
                    // JSONObject rejects, so that case ends in the failure callback.
                    while ((bytesRead = fin.read(buffer)) != -1) {
                        contentBuilder.append(new String(buffer, 0, bytesRead));
                    }

                    JSONObject jsonObject = new JSONObject(contentBuilder.toString());
                    // Success is posted to the main thread, so the callback never runs on the
                    // worker thread.
                    getMainThreadHandler().post(() -> {
                        downloadManagerCallbacks.onFileLoadSuccess(jsonObject);
                    });
                } catch (FileNotFoundException e) {
                    Log.d("DTC", "mediation log: file " + fileName + " not found while reading: " + e.getMessage());
                    failed = true;
                } catch (IOException e) {
                    Log.d("DTC", "mediation log: error in reading file " + fileName + " from local: " + e.getMessage());
                    failed = true;
                } catch (JSONException e) {
                    Log.d("DTC", "mediation log: error in parsing JSON file " + fileName + " " + e.getMessage());
                    failed = true;
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            Log.d("DTC", "mediation log: error closing file " + fileName + " input stream: " + e.getMessage());
                        }
                    }
                }

                // Failure is reported only after the stream has been closed in finally, and it too
                // is delivered on the main thread.
                if (failed) {
                    getMainThreadHandler().post(downloadManagerCallbacks::onFileLoadFailure);
                }
            }
        });
    }

    private static void saveJsonFile(Context context, JSONObject response, String fileName) {
        FileOutputStream fOut = null;
        try {
            // MODE_PRIVATE replaces any existing file of the same name, so each download
            // overwrites the previous copy.
            fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fOut.write(response.toString().getBytes());
            Log.d("DTC", "mediation log: Data saved to file: " + fileName);
        } catch (IOException e) {
            Log.d("DTC", "mediation log: error while saving the data in file " + fileName + " " + e.getMessage());
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    Log.d("DTC", "mediation log: error closing file " + fileName + " output stream: " + e.getMessage());
                }
            }
        }
    }
}
