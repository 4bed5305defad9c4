/*
 * Uploads search and wayfinding logs to the server as a WorkManager job. The logs come as JSON in
 * the input data when eraseData hands over copies before wiping tables, and from the database
 * otherwise; rows are deleted only in the second case, and only after a successful upload. The job
 * returns success when both uploads succeed or have nothing to send, and retry after a failed
 * request or a caught exception.
 */
package io.prinedex.mapbox.data.repository

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.SearchLog
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.network.Network

class SyncLogsWorker(
        private val context: Context,
        workerParams: WorkerParameters
) : Worker(context, workerParams) {
    /**
     * Set only when logs are read from the database; its null check decides whether uploaded rows
     * are deleted and whether onStopped closes the database.
     */
    private var database: ProximiioDatabase? = null

    override fun doWork(): Result {
        var result = Result.retry()
        // Without a token the exception leaves doWork before any database access or request.
        val token = inputData.getString("auth_key")
                ?: throw IllegalStateException("Authetication token must be supplied! This should not happen!")
        val searchLogs: List<SearchLog>
        val wayfindingLogs: List<WayfindingLog>
        if (inputData.hasKeyWithValueOfType("search_logs", String::class.java)
                && inputData.hasKeyWithValueOfType("wayfinding_logs", String::class.java)) {
            // Resolve from input data
            val gson = Gson()
            searchLogs = gson.fromJson(inputData.getString("search_logs"), object : TypeToken<List<SearchLog?>?>() {}.type)
            wayfindingLogs = gson.fromJson(inputData.getString("wayfinding_logs"), object : TypeToken<List<WayfindingLog?>?>() {}.type)
        } else {
            // Resolve from database
            database = ProximiioDatabase.getInstance(context.applicationContext)
            searchLogs = database!!.searchLogDao().getAll()
            wayfindingLogs = database!!.wayfindingLogDao().getAll()
        }
        val api = Network(context, token).api()
        try {
            var searchSuccessful = true
            var wayfindingSuccessful = true
            if (searchLogs.isNotEmpty()) {
                val response = api.sendSearchLogs(searchLogs).execute()
                if (response.isSuccessful) {
                    // Deletes only the IDs that were sent, so rows added during the upload remain
                    // for a later run; with input-data logs there are no rows to delete.
                    database?.apply {
                        searchLogDao().deleteByIdList(searchLogs.map { it.id })
                    }
                } else {
                    searchSuccessful = false
                }
            }
            if (wayfindingLogs.isNotEmpty()) {
                val response = api.sendWayfindingLogs(wayfindingLogs).execute()
                if (response.isSuccessful) {
                    database?.apply {
                        wayfindingLogDao().deleteByIdList(wayfindingLogs.map { it.id })
                    }
                } else {
                    wayfindingSuccessful = false
                }
            }
            // A failed upload keeps the result at retry; in the database case, rows of a
            // successful upload are already gone, so the rerun sends only what is left.
            if (searchSuccessful && wayfindingSuccessful) {
                Log.d("SyncLogsWorker", "Logs synced successfully (${searchLogs.size}, ${wayfindingLogs.size})")
                result = Result.success()
            }
        } catch (exception: Exception) {
            Log.e("SyncLogsWorker", "Error uploading log data! Reason: " + exception.message, exception)
        }

        // softClose runs after every completed doWork, whether the logs came from the database or
        // from the input.
        database = null
        ProximiioDatabase.softClose()

        return result
    }

    /**
     * Closes only if this run opened the database and doWork has not already cleared the field.
     */
    override fun onStopped() {
        if (database != null) {
            ProximiioDatabase.softClose()
        }
    }
}
