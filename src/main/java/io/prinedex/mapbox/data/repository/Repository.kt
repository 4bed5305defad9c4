package io.prinedex.mapbox.data.repository

import androidx.work.Constraints
import androidx.work.NetworkType

/**
 * 86,400,000 ms is 24 hours.
 */
private const val DATA_FORCED_UPDATE_INTERVAL = 86400000L
/**
 * 300,000 ms is 5 minutes.
 */
private const val DATA_SYNC_INTERVAL = 300000L
private const val HEADER_RECORD_TOTAL = "Record-Total"
private const val PREFERENCE_AUTH_TOKEN = "preference_auth_token"
private const val PREFERENCE_LAST_DATA_SYNC = "preference_last_data_sync"
private const val PREFERENCE_LAST_SYNC_TIMESTAMP = "preference_last_sync"
private const val PREFERENCE_SYNC_STATUS = "preference_sync_status"
private const val TAG = "Repository"
private const val WORKER_LOGS_BACKOFF_PERIOD = 10L
private const val WORKER_LOGS_REPEAT_INTERVAL = 5L
private const val WORKER_LOG_SYNC_TAG = "WORKER_LOG_SYNC_TAG"

/**
 * Work needs a connected network. A low-storage state does not hold it back.
 */
private val WORKER_CONSTRAINTS: Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresStorageNotLow(false)
        .build()
