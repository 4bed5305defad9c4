/*
 * Queues HTTP requests as ProximiioNetworkOperation objects and collects events, positions,
 * telemetries and input records in memory, flushing them as batched POSTs on two self-rescheduling
 * main-thread timers. A connectivity broadcast receiver and the logged-in flag decide when queued
 * operations are sent and when their retries are stopped. Each batch is mirrored to
 * ProximiioDatabase as it grows, and setDatabase reloads stored batches, input IDs and operations.
 * destroy runs a final flush and, for a graceful destroy, counts the outstanding batch responses
 * in requiredCallbacks so the database closes only after the last one arrives.
 */
package io.prinedex.proximiiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class ProximiioNetworkManager {
    private static final String TAG = "ProximiioNetworkManager";
    private static final String EVENTS = "Events";
    private static final String POSITIONS = "Positions";
    private static final String TELEMETRIES = "Telemetries";

    /**
     * Operations tracked while the manager is alive; connectivity and login changes fan out to
     * every entry, and each operation removes itself through remove once it is finished.
     */
    private final ArrayList<ProximiioNetworkOperation> operations;
    private final AsyncHttpClient client;
    private final Context context;
    private ProximiioNetwork proximiioNetwork;
    private ProximiioDatabase proximiioDatabase;
    private ProximiioApplication application;

    private final Handler handler;
    /**
     * Pending batches; each flush swaps in a fresh array so items added while a POST is in flight
     * go to the next batch.
     */
    private JSONArray events;
    private JSONArray positions;
    private JSONArray telemetries;
    /**
     * Pending input records keyed by ID; a repeated ID replaces the earlier JSON object.
     */
    private HashMap<String, JSONObject> inputs;

    /**
     * Number of batch responses still awaited after a graceful destroy; it is only incremented
     * when gracefulDestroy is true and destroy is false.
     */
    private int requiredCallbacks;
    private boolean networkAvailable;
    private boolean loggedIn;

    public ProximiioNetworkManager(Context context, ProximiioNetwork proximiioNetwork) {
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;

        operations = new ArrayList<>();
        client = new AsyncHttpClient();
        setDefaultHeaders();

        handler = new Handler(Looper.getMainLooper());

        events = new JSONArray();
        positions = new JSONArray();
        telemetries = new JSONArray();
        inputs = new HashMap<>();

        networkIntervalRunnable = new Runnable() {
            @Override
            public void run() {
                // Reschedules itself before flushing, so the timer keeps running even if the flush
                // throws; the delay is 300000 ms (five minutes) when there is no application or
                // its interval is turned off.
                handler.postDelayed(this, application!=null && application.isNetworkInterval()?application.getNetworkInterval():300000L);
                networkInterval(false, false);
            }
        };
        networkExtraIntervalRunnable = new Runnable() {
            @Override
            public void run() {
                // Same pattern for input records, falling back to 3600000 ms (one hour) when no
                // application is set.
                handler.postDelayed(this, application!=null?application.getExtraBLENetworkInterval():3600000L);
                networkExtraInterval(false, false);
            }
        };

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager!=null?connectivityManager.getActiveNetworkInfo():null;
                boolean available = networkInfo!=null&&networkInfo.isConnected();
                // Only transitions act: going offline cancels pending retries, coming online
                // resends; a broadcast that repeats the current state just stores the flag.
                if (networkAvailable && !available) {
                    for (ProximiioNetworkOperation proximiioNetworkOperation:operations) {
                        proximiioNetworkOperation.lostNetworkOrLogin();
                    }
                } else if (!networkAvailable && available) {
                    for (ProximiioNetworkOperation proximiioNetworkOperation:operations) {
                        // once the network is back, resend what is allowed: everything when
                        // logged in, otherwise only authentication requests
                        if (loggedIn||proximiioNetworkOperation.isAuth()) {
                            proximiioNetworkOperation.send();
                        }
                    }
                }
                networkAvailable = available;
            }
        };

        // Registered for the manager's lifetime and unregistered in destroy, which only does so
        // while proximiioNetwork is still set.
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }
    private final Runnable networkIntervalRunnable;
    private final Runnable networkExtraIntervalRunnable;

    private final BroadcastReceiver networkReceiver;

    /**
     * Posts every pending input record in one request and returns true while a graceful destroy
     * still awaits responses.
     */
    private boolean networkExtraInterval(boolean destroy, final boolean gracefulDestroy) {
        if (networkAvailable && !inputs.isEmpty()) {
            if (gracefulDestroy && !destroy) {
                requiredCallbacks++;
            }
            // Snapshot of what is being sent, so the success handler can tell sent entries from
            // ones that were added or replaced while the request was in flight.
            final HashMap<String, JSONObject> sentInputs = new HashMap<>(inputs);
            JSONArray inputsQueue = new JSONArray(inputs.values());

            add(Operation.POST,
                    ProximiioNetwork.METRICS_URL+"inputs",
                    ProximiioNetwork.getStringEntityFromJSON(inputsQueue.toString()),
                    "application/json; charset=utf-8",
                    "post inputs IDs",
                    new Callback() {

                        @Override
                        public boolean onFailure(int statusCode, byte[] responseBody) {
                            requiredResponse(proximiioNetwork!=null, destroy);
                            // Returning false means the failed operation is deleted instead of
                            // retried; the records stay in inputs for the next flush.
                            return false;
                        }

                        @Override
                        public void onSuccess(byte[] responseBody) {
                            if (proximiioDatabase!=null) {
                                // The sent IDs are cleared unless the manager was already torn
                                // down by a non-graceful destroy; IDs added since stay queued.
                                if (proximiioNetwork!=null||!destroy) {
                                    // Removes only entries whose key and value both match the
                                    // snapshot, so an ID whose JSON was replaced mid-flight stays
                                    // queued. Example: sent {a, b}, then b replaced and c added;
                                    // inputs becomes {b', c} and sentInputs shrinks to {a}, the
                                    // only ID cleared from the database.
                                    inputs.entrySet().removeAll(sentInputs.entrySet());
                                    sentInputs.keySet().removeAll(inputs.keySet());
                                    proximiioDatabase.clearInputIDs(sentInputs.keySet());
                                }

                                requiredResponse(proximiioNetwork!=null, destroy);
                            }
                        }
                    });
        }
        return requiredCallbacks != 0;
    }

    /**
     * Posts each non-empty batch as its own request; destroy is the hard-destroy flag and
     * gracefulDestroy asks for responses to be counted.
     */
    private boolean networkInterval(boolean destroy, final boolean gracefulDestroy) {
        if (networkAvailable) {
            // The visitor ID is captured only on a hard destroy, so that after the positions are
            // posted the server-side position for this visitor is deleted.
            final String id = destroy && proximiioNetwork!=null?proximiioNetwork.getID():null;

            if (positions.length()>0) {
                if (gracefulDestroy && !destroy) {
                    requiredCallbacks++;
                }
                final JSONArray backupPositions = positions;

                add(Operation.POST,
                        ProximiioNetwork.URL + "positions/batch",
                        ProximiioNetwork.getStringEntityFromJSON(positions.toString()),
                        "application/json; charset=utf-8",
                        "post positions",
                        new Callback() {
                            @Override
                            public void onSuccess(byte[] responseBody) {
                                // Passes the positions field as it is now, i.e. the queue
                                // collected since the POST, not the batch that was just sent.
                                networkIntervalSuccess(POSITIONS, positions, destroy);
                                if (id != null) {
                                    add(Operation.DELETE,
                                            ProximiioNetwork.URL + "positions/" + id,
                                            "delete position",
                                            null);
                                }
                            }

                            @Override
                            public boolean onFailure(int statusCode, byte[] responseBody) {
                                // Called before the merge; after destroy proximiioNetwork is null,
                                // so the batch is not merged back and only the graceful-destroy
                                // counter is updated.
                                requiredResponse(proximiioNetwork != null, destroy);
                                if (proximiioNetwork != null) {
                                    // merge the unsent positions back with the queue
                                    ProximiioJSONHelper.concatJSONArrays(backupPositions, positions);
                                }
                                return false;
                            }
                        });
                // The posted array stays referenced only by the request body and backupPositions
                // from here on.
                positions = new JSONArray();
            }
            if (events.length()>0) {
                if (gracefulDestroy && !destroy) {
                    requiredCallbacks++;
                }
                final JSONArray backupEvents = events;

                add(Operation.POST,
                        ProximiioNetwork.URL + "events/batch",
                        ProximiioNetwork.getStringEntityFromJSON(events.toString()),
                        "application/json; charset=utf-8",
                        "post events",
                        new Callback() {

                            @Override
                            public boolean onFailure(int statusCode, byte[] responseBody) {
                                requiredResponse(proximiioNetwork != null, destroy);
                                if (proximiioNetwork != null) {
                                    // Returning true makes the operation retry the same request on
                                    // a connection failure; the events are merged back into the
                                    // queue only when the application has network intervals and
                                    // advanced mode enabled.
                                    if (application == null || !application.isNetworkInterval() || !application.isAdvanced()) {
                                        return true;
                                    }
                                    // merge the unsent events back with the queue
                                    ProximiioJSONHelper.concatJSONArrays(backupEvents, events);
                                }
                                return false;
                            }

                            @Override
                            public void onSuccess(byte[] responseBody) {
                                networkIntervalSuccess(EVENTS, events, destroy);
                            }
                        });
                events = new JSONArray();
            }
            if (telemetries.length()>0) {
                if (gracefulDestroy && !destroy) {
                    requiredCallbacks++;
                }
                final JSONArray backupTelemetries = telemetries;

                add(Operation.POST,
                        ProximiioNetwork.URL + "telemetries/batch",
                        ProximiioNetwork.getStringEntityFromJSON(telemetries.toString()),
                        "application/json; charset=utf-8",
                        "post telemetries",
                        new Callback() {

                            @Override
                            public boolean onFailure(int statusCode, byte[] responseBody) {
                                requiredResponse(proximiioNetwork != null, destroy);
                                if (proximiioNetwork != null) {
                                    // merge the unsent telemetries back with the queue
                                    ProximiioJSONHelper.concatJSONArrays(backupTelemetries, telemetries);
                                }
                                return false;
                            }

                            @Override
                            public void onSuccess(byte[] responseBody) {
                                networkIntervalSuccess(TELEMETRIES, telemetries, destroy);
                            }
                        });
                telemetries = new JSONArray();
            }
        }
        return requiredCallbacks != 0;
    }

    /**
     * Persists the given queue under its batch key and counts the response for a pending graceful
     * destroy; both steps are skipped when no database is set.
     */
    private void networkIntervalSuccess(String saveData, JSONArray array, boolean destroy) {
        if (proximiioDatabase != null) {
            // After a hard destroy the database may already be closed, so nothing is written then.
            if (proximiioNetwork != null || !destroy) {
                proximiioDatabase.saveBatch(saveData, array);
            }

            requiredResponse(proximiioNetwork != null, destroy);
        }
    }

    private void requiredResponse(boolean online, boolean destroy) {
        // only counts responses awaited after a graceful destroy; the last one closes the database
        if (online || destroy) {
            return;
        }

        // Example: a graceful destroy that posts positions and events sets the counter to 2; the
        // first response brings it to 1 and the second to 0, which closes the database with
        // destroy(false).
        if (proximiioDatabase != null && --requiredCallbacks == 0) {
            proximiioDatabase.destroy(false);
            proximiioDatabase = null;
        }
    }

    private void setDefaultHeaders() {
        // These default headers are reapplied after every removeAllHeaders, since the client is
        // shared by all operations.
        client.addHeader("Client", "proximiio-android-client 5.1.12");
        client.addHeader("X-PROXIMIIO-SDK-VERSION", "5.1.12");
    }

    /**
     * The index is stored alongside a request so it can be rebuilt with fromInt.
     */
    public enum Operation {
        GET(0), POST(1), PUT(2), DELETE(3);

        private final int index;

        Operation(int index) {
            this.index = index;
        }

        /**
         * Uses the argument as a position in values(); because the indexes follow declaration
         * order, fromInt(x.toInt()) returns x, and a value outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Operation fromInt(int i) {
            Operation[] operations = Operation.values();
            return operations[i];
        }

        public int toInt() {
            return index;
        }
    }

    /**
     * onFailure returns whether the operation may retry; a retry only happens for status 0 while
     * the operation is still attached to a manager.
     */
    public abstract static class Callback {
        public abstract boolean onFailure(int statusCode, byte[] responseBody);
        public void onSuccess(byte[] responseBody) {}
    }

    /**
     * Request with no body and no content type.
     */
    public void add(Operation operation, String url, String description, final Callback callback) {
        add(operation, url, null, null, description, callback, false, null);
    }

    /**
     * Writes the whole queue to the database on every call, so setDatabase must have run before
     * any add method; the same holds for the other batch adders.
     */
    public void addEvent(JSONObject event) {
        events.put(event);
        proximiioDatabase.saveBatch(EVENTS, events);
    }

    /**
     * The record is held in memory, while only the ID and timestamp are written to the database.
     */
    public void addInput(String id, long timestamp, JSONObject jsonObject) {
        inputs.put(id, jsonObject);
        proximiioDatabase.saveInputID(id, timestamp);
    }

    public void addPosition(JSONObject position) {
        positions.put(position);
        proximiioDatabase.saveBatch(POSITIONS, positions);
    }

    public void addTelemetry(JSONObject telemetry) {
        telemetries.put(telemetry);
        proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
    }

    /**
     * Acts once: proximiioNetwork is nulled at the end, so later calls do nothing. With destroy
     * false the final batches are counted and the database stays open until their responses
     * arrive.
     */
    public void destroy(boolean destroy) {
        if (proximiioNetwork != null) {
            for (ProximiioNetworkOperation proximiioNetworkOperation : operations) {
                proximiioNetworkOperation.destroy();
            }
            operations.clear();

            // Drops both interval timers and any operation creation still posted, before the
            // final flush below posts its batches.
            handler.removeCallbacksAndMessages(null);

            // close the database right away unless pending batches still wait for their responses;
            // both flushes run, so the input IDs go out with the batches
            if (proximiioNetwork.isLoggedIn() && !networkInterval(destroy, true) & !networkExtraInterval(destroy, true)) {
                if (proximiioDatabase != null) {
                    proximiioDatabase.destroy(destroy);
                    proximiioDatabase = null;
                }
            }

            context.unregisterReceiver(networkReceiver);
            proximiioNetwork = null;
        }
    }

    /**
     * Operations use this to store and delete themselves; it is null before setDatabase and after
     * the database is closed.
     */
    public ProximiioDatabase getDatabase() {
        return proximiioDatabase;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public void remove(ProximiioNetworkOperation proximiioNetworkOperation) {
        operations.remove(proximiioNetworkOperation);
    }

    public void removeHeaders() {
        client.removeAllHeaders();
        setDefaultHeaders();
    }

    /**
     * Cancels both timers, flushes right away with the new settings, then restarts both timers
     * with the new intervals.
     */
    public void setApplication(ProximiioApplication proximiioApplication) {
        this.application = proximiioApplication;
        handler.removeCallbacks(networkIntervalRunnable);
        handler.removeCallbacks(networkExtraIntervalRunnable);

        networkInterval(false, false);
        networkExtraInterval(false, false);

        handler.postDelayed(networkIntervalRunnable, proximiioApplication!=null&&proximiioApplication.isNetworkInterval()?proximiioApplication.getNetworkInterval():300000L);
        handler.postDelayed(networkExtraIntervalRunnable, proximiioApplication!=null?proximiioApplication.getExtraBLENetworkInterval():3600000L);
    }

    /**
     * Only the first database is taken; later calls are ignored.
     */
    public void setDatabase(ProximiioDatabase proximiioDatabase) {
        if (this.proximiioDatabase == null) {
            this.proximiioDatabase = proximiioDatabase;

            // Operations created before the database existed are told to save themselves now.
            for (ProximiioNetworkOperation proximiioNetworkOperation : operations) {
                proximiioNetworkOperation.databaseAvailable();
            }

            JSONArray events = this.proximiioDatabase.loadBatch(EVENTS);
            // A stored batch replaces the in-memory queue; with nothing stored the current queue
            // is kept.
            if (events!=null) {
                this.events = events;
            }

            JSONArray positions = this.proximiioDatabase.loadBatch(POSITIONS);
            if (positions!=null) {
                this.positions = positions;
            }

            JSONArray telemetries = this.proximiioDatabase.loadBatch(TELEMETRIES);
            if (telemetries!=null) {
                this.telemetries = (telemetries);
            }

            // Stored entries overwrite in-memory ones that share an ID.
            inputs.putAll(this.proximiioDatabase.loadInputIDs());

            // stored operations are queued last, once the database is set
            ArrayList<ProximiioNetworkOperation> operations = this.proximiioDatabase.loadOperations(this, client, context);
            for (ProximiioNetworkOperation proximiioNetworkOperation : operations) {
                add(proximiioNetworkOperation);
            }
        }
    }

    /**
     * Rebuilds the header set so the previous token is dropped before the new one is added.
     */
    public void setHeaders(String token) {
        client.removeAllHeaders();
        setDefaultHeaders();
        client.addHeader("Authorization", "Bearer " + token);
    }

    /**
     * Logging in sends every queued operation if the network is up; logging out cancels their
     * scheduled retries.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if (loggedIn) {
            if (networkAvailable) {
                for (ProximiioNetworkOperation proximiioNetworkOperation:operations) {
                    proximiioNetworkOperation.send();
                }
            }
        } else {
            for (ProximiioNetworkOperation proximiioNetworkOperation:operations) {
                // stop pending retries while logged out
                proximiioNetworkOperation.lostNetworkOrLogin();
            }
        }
    }

    /**
     * Authentication requests may go out before login; all others need both network and login.
     */
    public boolean shouldSend(ProximiioNetworkOperation proximiioNetworkOperation) {
        return networkAvailable&&(loggedIn||proximiioNetworkOperation.isAuth());
    }

    public void add(Operation operation, String url, StringEntity data, final String contentType, String description) {
        add(operation, url, data, contentType, description, null, false, null);
    }

    public void add(Operation operation, String url, StringEntity data, final String contentType, String description, Callback callback) {
        add(operation, url, data, contentType, description, callback, false, null);
    }

    public void add(Operation operation, String url, StringEntity data, final String contentType, String description, Callback callback, boolean auth) {
        add(operation, url, data, contentType, description, callback, auth, null);
    }

    public void add(Operation operation, String url, StringEntity data, final String contentType, String description, String saveData) {
        add(operation, url, data, contentType, description, null, false, saveData);
    }

    private void add(Operation operation, String url, StringEntity data, final String contentType, String description, final Callback callback, boolean auth, String saveData) {
        if (proximiioNetwork != null) {
            // The header is set on the shared client, so it also applies to every later request
            // sent through it.
            client.addHeader("X-PROXIMIIO-VISITOR_ID", proximiioNetwork.getID());
        }

        // operations are created and queued on the main thread
        handler.post(() -> {
            // Evaluated when the post runs: if the manager was destroyed in between, the operation
            // gets no manager and so is not tracked, saved or retried.
            ProximiioNetworkOperation proximiioNetworkOperation =
                    new ProximiioNetworkOperation(proximiioNetwork != null ?
                            ProximiioNetworkManager.this : null,
                            client, context, url, description, callback, operation,
                            data, contentType, auth, saveData, null);
            add(proximiioNetworkOperation);
        });
    }

    private void add(ProximiioNetworkOperation proximiioNetworkOperation) {
        // operations are only tracked while the manager is alive
        if (proximiioNetwork != null) {
            operations.add(proximiioNetworkOperation);
        }

        // An untracked operation is still sent once if the conditions allow it.
        if (shouldSend(proximiioNetworkOperation)) {
            proximiioNetworkOperation.send();
        }
    }
}
