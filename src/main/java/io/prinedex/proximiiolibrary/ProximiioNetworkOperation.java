/*
 * Represents one queued HTTP request and also acts as its own response handler: it sends itself
 * through the shared AsyncHttpClient, then on the response removes itself or schedules a retry.
 * When saveData is set, it stores itself through the manager's database and deletes the stored row
 * once finished. Retries only happen for status 0 when the callback allows them, using a delay
 * that grows by one second per attempt. Once the manager reference is null the operation is
 * detached: it no longer retries, saves or removes itself.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

class ProximiioNetworkOperation extends AsyncHttpResponseHandler {
    private static final String TAG = "ProximiioNetworkOp";
    private static final int RETRY_TIME = 1000;

    private final AsyncHttpClient client;
    private final Context context;
    private final String contentType;
    private final ProximiioNetworkManager.Callback callback;
    private final ProximiioNetworkManager.Operation operation;
    private final String description;
    private final StringEntity data;
    private final boolean auth;
    private final String saveData;

    private final Handler handler;

    private String url;
    private ProximiioNetworkManager proximiioNetworkManager;
    /**
     * Database row ID; null until save succeeds, or set at construction for operations loaded from
     * the database.
     */
    private Long id;

    /**
     * Retry attempts since the last reset. Example: three failures in a row wait 1000, 2000 and
     * then 3000 ms.
     */
    private int count;
    /**
     * Guards send, so a network return, a login and a retry arriving together start only one
     * request.
     */
    private boolean inProgress;

    public ProximiioNetworkOperation(ProximiioNetworkManager proximiioNetworkManager, AsyncHttpClient client, Context context, String url, String description, ProximiioNetworkManager.Callback callback, ProximiioNetworkManager.Operation operation, StringEntity data, final String contentType, boolean auth, String saveData, Long id) {
        this.proximiioNetworkManager = proximiioNetworkManager;
        this.client = client;
        this.context = context;
        this.url = url;
        this.description = description;
        this.callback = callback;
        this.operation = operation;
        this.data = data;
        this.contentType = contentType;
        this.auth = auth;
        this.saveData = saveData;
        this.id = id;

        handler = new Handler(Looper.getMainLooper());

        // Saves only if the database already exists; otherwise databaseAvailable does it later.
        save();
    }

    private void delete() {
        if (proximiioNetworkManager != null) {
            proximiioNetworkManager.remove(this);
            if (saveData != null && id != null && proximiioNetworkManager.getDatabase()!=null) {
                proximiioNetworkManager.getDatabase().deleteOperation(id);
            }
        }
    }

    private void errorMessage(String description, int statusCode, byte[] responseBody) {
        try {
            Log.e(TAG, "Failed to " + description + "! (" + statusCode + ", " + (responseBody != null ? new String(responseBody, "UTF-8") : "empty body") + ")");

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to " + description + " + UnsupportedEncodingException! (" + statusCode + ")", e);
        }
    }

    private void save() {
        // The id check keeps an operation from being stored twice, including ones that were loaded
        // from the database.
        if (saveData != null && id == null && proximiioNetworkManager!=null && proximiioNetworkManager.getDatabase()!=null) {
            id = proximiioNetworkManager.getDatabase().saveOperation(this);
        }
    }

    public void databaseAvailable() {
        // While a request is in flight, saving is left to onFailure, which saves if the request
        // has to be kept.
        if (!inProgress) {
            save();
        }
    }

    /**
     * Cancels any pending retry and detaches from the manager; a request already in flight still
     * completes.
     */
    public void destroy() {
        proximiioNetworkManager = null;
        handler.removeCallbacksAndMessages(null);
    }

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public ProximiioNetworkManager.Operation getOperation() {
        return operation;
    }

    public String getSaveData() {
        return saveData;
    }

    public String getURL() {
        return url;
    }

    public boolean isAuth() {
        return auth;
    }

    public void lostNetworkOrLogin() {
        // Resets the backoff, so the next attempt after reconnecting or logging in starts from the
        // shortest delay.
        handler.removeCallbacksAndMessages(null);
        count = 0;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        ProximiioAPI.cycleUrls(error.toString());
        inProgress = false;
        errorMessage(description, statusCode, responseBody);
        // With no callback every failure is eligible for a retry.
        boolean retry = callback==null||callback.onFailure(statusCode, responseBody);
        if (proximiioNetworkManager != null){
            // Status 0 means no HTTP response was received; any real HTTP error status ends the
            // operation.
            if (statusCode==0&&retry) {
                if (proximiioNetworkManager.shouldSend(this)) {
                    count++;
                    // retry with a delay that grows with each attempt
                    handler.postDelayed(() -> {
                        // Checked again when the delay expires, because network or login may have
                        // changed while waiting.
                        if (proximiioNetworkManager.shouldSend(this)) {
                            send();
                        } else {
                            count = 0;
                        }
                    }, count * RETRY_TIME);
                } else {
                    count = 0;
                }

                // keep the operation stored so it can be sent later
                save();

            } else {
                // Reached for an HTTP error status or when the callback declined the retry.
                delete();
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        inProgress = false;
        // Removal happens before the callback, which may itself queue new operations.
        delete();
        if (callback != null) {
            callback.onSuccess(responseBody);
        }
    }

    public void send() {
        if (!inProgress) {
            inProgress = true;
            try {

                // The host is replaced with the current base URL on every send, so retries follow
                // it when ProximiioAPI.cycleUrls changes it; the rewritten URL is kept in the
                // field, and a URISyntaxException leaves it unchanged.
                this.url = new URIBuilder(URI.create(this.url))
                        .setHost(ProximiioAPI.CURRENT_BASE_URL.replace("https://", ""))
                        .build()
                        .toString();
            } catch (URISyntaxException ignored) {}
            switch (operation) {
                case GET:
                    client.get(context, url, data, contentType, this);
                    break;
                case POST:
                    client.post(context, url, data, contentType, this);
                    break;
                case PUT:
                    client.put(context, url, data, contentType, this);
                    break;
                case DELETE:
                    client.delete(context, url, data, contentType, this);
                    break;
            }
        }
    }
}
