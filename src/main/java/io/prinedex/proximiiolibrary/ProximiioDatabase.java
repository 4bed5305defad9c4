/*
 * SQLite storage behind the network queue. Operations are inserted with saveOperation, read back
 * in insertion order by loadOperations and removed one by one with deleteOperation, while batches
 * and input IDs are replaced by key and read back whole. All three tables come from onCreate when
 * the file is first opened. Every method reaches the database through SQLiteOpenHelper, and
 * destroy closes it and can delete the file.
 */
package io.prinedex.proximiiolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps what the network queue has not sent yet: the stored operations (with their body as
 * saveData), the batches by name and the input IDs with their timestamps.
 */
class ProximiioDatabase extends SQLiteOpenHelper {
    /**
     * The file name, used both to open the database and by destroy to delete it.
     */
    private static final String NAME = "proximiio_network.db";
    /**
     * SQLiteOpenHelper runs onUpgrade only when this number exceeds the one stored in the file.
     */
    private static final int VERSION = 1;

    private final Context context;

    ProximiioDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, so ordering by id gives the order of insertion;
        // operation holds toInt of the enum and auth holds 0 or 1.
        db.execSQL("CREATE TABLE operation (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, description TEXT, operation INTEGER NOT NULL, content_type TEXT, auth INTEGER NOT NULL, save_data TEXT)");
        // The name key is what lets saveBatch's CONFLICT_REPLACE keep one batch per name.
        db.execSQL("CREATE TABLE batch (name TEXT PRIMARY KEY, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE input_id (id TEXT PRIMARY KEY, timestamp INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public Long saveOperation(ProximiioNetworkOperation operation) {
        ContentValues values = new ContentValues();
        values.put("url", operation.getURL());
        values.put("description", operation.getDescription());
        values.put("operation", operation.getOperation().toInt());
        values.put("content_type", operation.getContentType());
        values.put("auth", operation.isAuth() ? 1 : 0);
        values.put("save_data", operation.getSaveData());
        return getWritableDatabase().insert("operation", null, values);
    }

    public void deleteOperation(Long id) {
        getWritableDatabase().delete("operation", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Rebuilds the stored operations in the order they were stored, their body made again from
     * saveData. They keep their row ID, so they are not stored a second time.
     */
    public ArrayList<ProximiioNetworkOperation> loadOperations(ProximiioNetworkManager proximiioNetworkManager, AsyncHttpClient client, Context context) {
        ArrayList<ProximiioNetworkOperation> operations = new ArrayList<>();
        // The projection fixes the indexes used below: 0 is id, 3 operation, 4 content_type, 5
        // auth and 6 save_data; the last argument orders rows by id.
        try (Cursor cursor = getReadableDatabase().query("operation", new String[]{"id", "url", "description", "operation", "content_type", "auth", "save_data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                String saveData = cursor.getString(6);
                // A row without save_data gets no body; getInt(5) != 0 turns the stored 0 or 1
                // back into the auth flag.
                operations.add(new ProximiioNetworkOperation(proximiioNetworkManager, client, context,
                        cursor.getString(1), cursor.getString(2), null,
                        ProximiioNetworkManager.Operation.fromInt(cursor.getInt(3)),
                        saveData != null ? ProximiioNetwork.getStringEntityFromJSON(saveData) : null,
                        cursor.getString(4), cursor.getInt(5) != 0, saveData, cursor.getLong(0)));
            }
        }
        return operations;
    }

    /**
     * Replaces the stored batch of that name with the given array.
     */
    public void saveBatch(String name, JSONArray array) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("data", array.toString());
        // CONFLICT_REPLACE deletes the row with the same name and inserts the new one.
        getWritableDatabase().insertWithOnConflict("batch", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored batch of that name, or null when none is stored.
     */
    public JSONArray loadBatch(String name) {
        try (Cursor cursor = getReadableDatabase().query("batch", new String[]{"data"}, "name = ?", new String[]{name}, null, null, null)) {
            // No row gives null, and the catch also turns stored text that no longer parses into
            // null.
            return cursor.moveToFirst() ? new JSONArray(cursor.getString(0)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveInputID(String id, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("timestamp", timestamp);
        // An ID saved again keeps only its latest timestamp.
        getWritableDatabase().insertWithOnConflict("input_id", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored input IDs by ID, each as {"id": .., "timestamp": ..}.
     */
    public Map<String, JSONObject> loadInputIDs() {
        HashMap<String, JSONObject> inputs = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().query("input_id", new String[]{"id", "timestamp"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                JSONObject input = new JSONObject();
                input.put("id", cursor.getString(0));
                input.put("timestamp", cursor.getLong(1));
                inputs.put(cursor.getString(0), input);
            }
        } catch (JSONException ignored) {}
        return inputs;
    }

    public void clearInputIDs(Collection<String> ids) {
        for (String id : ids) {
            // Each ID is deleted in its own statement, outside a transaction, so an exception part
            // way through leaves the earlier IDs removed.
            getWritableDatabase().delete("input_id", "id = ?", new String[]{id});
        }
    }

    /**
     * Closes the database; with destroy set its file is deleted too, so nothing is loaded again.
     */
    public void destroy(boolean destroy) {
        // Closing first lets the file be deleted. A later call to any method reopens the database
        // through SQLiteOpenHelper, which creates empty tables again when the file is gone.
        close();
        if (destroy) {
            context.deleteDatabase(NAME);
        }
    }
}
