/*
 * Keeps a local Room database of map data in step with the server and exposes it as LiveData. A
 * java.util.Timer calls syncData every five minutes; on the IO pool it runs either a paged full
 * download or the change feed since the stored cursor, and writes the result in one transaction,
 * after which Room LiveData observers push transformed lists to the public fields. The sync
 * status, auth token and timestamps live in SharedPreferences, and a listener turns the stored
 * status index into syncStatus. Public calls go through safeRunAfterErase, and SyncLogsWorker jobs
 * upload search and wayfinding logs.
 */
package io.prinedex.mapbox.data.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.securepreferences.SecurePreferences

import io.prinedex.mapbox.R
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.SearchLog
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.data.model.Style
import io.prinedex.mapbox.data.network.Api
import io.prinedex.mapbox.data.network.Network
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeAction.CREATE
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeAction.DELETE
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeAction.UPDATE
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeEntity.AMENITY
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeEntity.AMENITY_CATEGORY
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeEntity.FEATURE
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeEntity.STYLE
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeEntity.TRANSLATION
import io.prinedex.mapbox.library.SyncStatus
import io.prinedex.mapbox.navigation.testInside

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response

/**
 * 24 hours in milliseconds: a full download is forced once the last successful one is older, and
 * fullSync also uses it in its write check.
 */
private const val DATA_FORCED_UPDATE_INTERVAL = 86400000L
/**
 * Five minutes in milliseconds: the Timer period for syncData and the base that dataSyncDelay
 * counts down from.
 */
private const val DATA_SYNC_INTERVAL = 300000L
/**
 * Response header that the paginated downloads read as the total number of records on the server.
 */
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
 * Shared by the periodic and the one-time log workers: they run only while a network connection is
 * up, and low storage does not hold them back.
 */
private val WORKER_CONSTRAINTS: Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresStorageNotLow(false)
        .build()

/**
 * Every launch runs on Dispatchers.IO (see coroutineContext); LiveData values are set through
 * withContext(Dispatchers.Main) or postValue, because setValue is allowed only on the main thread.
 */
internal class Repository(private val context: Context) : CoroutineScope {
    private var languageBroadcastReceiver: LanguageBroadcastReceiver? = null
    // Tail of the job chain built by safeRunAfterErase and eraseData; each new job there waits for
    // the one stored here.
    private var eraseJob: Job? = null
    // Held in a field because SharedPreferences keeps its change listeners only weakly; it is
    // assigned inside createPreferences while preferences is being initialized.
    private var preferenceSyncStatusListener: SyncStatusPreferenceListener? = null

    private val _style = MutableLiveData<String?>()
    val style: LiveData<String?>
        get() = _style

    // Starts with the bundled translation for the device language, read from a raw resource during
    // construction, so observers get a value before the database holds any translations.
    private val _translation = MutableLiveData<GuidanceTranslation>(getFallbackTranslationData())
    val translation: LiveData<GuidanceTranslation>
        get() = _translation

    // One Timer thread for the object's life; stopDataSync cancels only the task, so startDataSync
    // can schedule on it again.
    private val dataSyncTimer = Timer()
    private var dataSyncTask: TimerTask? = null

    private val _syncStatus = MutableLiveData<SyncStatus>()
    val syncStatus: LiveData<SyncStatus>
        get() = _syncStatus

    // Must stay below _syncStatus and preferenceSyncStatusListener: createPreferences reads the
    // first and writes the second, and an initializer declared later would reset the listener
    // field to null or hand the listener an uninitialized LiveData.
    private val preferences = createPreferences(context)

    // Non-null only between updateAuthToken or startDataObservers and stopDataObservers; syncData
    // and updateMapboxFeatures do nothing while it is null.
    internal var database: ProximiioDatabase? = null

    // Last list from the translation table, cached so updateTranslation can choose again on a
    // locale change without a query.
    private var translationList: List<GuidanceTranslation> = emptyList()

    private val _amenityCategoryList = MutableLiveData<List<AmenityCategory>>(emptyList())
    private val _floorList = MutableLiveData<List<Floor>>(emptyList())

    private val _featureList = MutableLiveData<List<Feature>>(emptyList())
    val featureList: LiveData<List<Feature>>
        get() = _featureList

    private val _mapboxFeatureList = MutableLiveData<List<com.mapbox.geojson.Feature>>(emptyList())
    val mapboxFeatureList: LiveData<List<com.mapbox.geojson.Feature>>
        get() = _mapboxFeatureList

    private val _amenityList = MutableLiveData<List<Amenity>>(emptyList())
    val amenityList: LiveData<List<Amenity>>
        get() = _amenityList

    private val _campusList = MutableLiveData<List<Campus>>(emptyList())
    val campusList: LiveData<List<Campus>>
        get() = _campusList


    val amenityCategoryList: LiveData<List<AmenityCategory>>
        get() = _amenityCategoryList

    val floorList: LiveData<List<Floor>>
        get() = _floorList

    // A different stored token wipes preferences and tables first, while no stored token or the
    // same token skips the erase. Saving and opening the database go through safeRunAfterErase, so
    // they happen after that erase job has finished.
    fun updateAuthToken(authToken: String) {
        val oldToken = getAuthToken()
        if (oldToken != null && oldToken != authToken) {
            Log.d("Database", "Token was changed, will wipe datanase....")

            eraseData()
        }

        safeRunAfterErase {
            saveAuthToken(authToken)

            database = ProximiioDatabase.getInstance(context)
        }
    }

    // The observeForever calls sit inside safeRunAfterErase because LiveData.observeForever must
    // be called on the main thread, which safeRunAfterErase provides.
    fun startDataObservers() {
        safeRunAfterErase {
            val database = ProximiioDatabase.getInstance(context)
            // Mapping to amenity objects moves to IO with launch, and the result comes back
            // through withContext(Dispatchers.Main).
            database.amenityDao().getAllWithCategoryLiveData().observeForever {
                launch {
                    val transformedList = it.map { amenityWithCategory -> amenityWithCategory.getTransformedAmenity() }
                    withContext(Dispatchers.Main) {
                        _amenityList.value = transformedList
                    }
                }
            }

            database.amenityCategoryDao().getAllLiveData().observeForever {
                _amenityCategoryList.postValue(it)
            }

            database.campusDao().getAllLiveData().observeForever {
                _campusList.postValue(it)
            }

            database.featureDao().getAllWithAmenityLiveData().observeForever {
                launch {
                    val transformedList = it.map { featureWithAmenity -> featureWithAmenity.getTransformedFeature() }
                    withContext(Dispatchers.Main) {
                        _featureList.value = transformedList
                        // Passing the fresh list lets updateMapboxFeatures skip its own database
                        // read.
                        updateMapboxFeatures(transformedList)
                    }
                }
            }

            database.styleDao().getStyleAsLiveData().observeForever {
                _style.postValue(it?.style)
            }

            database.floorDao().getAllLiveData().observeForever {
                _floorList.postValue(it)
            }

            database.translationDao().getAllLiveData().observeForever {
                translationList = it
                updateTranslation()
            }

            // Set only after the observers are attached; syncData and updateMapboxFeatures check
            // this field before touching the database.
            this@Repository.database = database

            syncStatus.observeForever {
                Log.d("Repository", "Sync status: $it")
            }

            val languageFilter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
            // A receiver from an earlier call is unregistered first, so calling startDataObservers
            // twice leaves one registered receiver.
            if (languageBroadcastReceiver != null) {
                context.unregisterReceiver(languageBroadcastReceiver)
            }

            languageBroadcastReceiver = LanguageBroadcastReceiver()
            context.registerReceiver(languageBroadcastReceiver, languageFilter)
        }
    }

    // A locale change alters the chosen title_i18n entry and the translation, so both are rebuilt
    // from cached or stored data.
    private inner class LanguageBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateMapboxFeatures()

            updateTranslation()
        }
    }

    // Runs on IO; with no list given it reads all features from the database, and with the
    // database closed nothing is published. Each feature is converted and passed through
    // setupMapboxProperties, so titles follow the current locale.
    internal fun updateMapboxFeatures(updatedFeatureList: List<Feature>? = null) {
        launch {
            val dbFeatureList = updatedFeatureList ?: database?.featureDao()?.getAll()

            if (dbFeatureList != null) {
                val transformedFeatureList = dbFeatureList.map {
                    setupMapboxProperties(it.toMapboxFeature())
                }

                withContext(Dispatchers.Main) {
                    _mapboxFeatureList.value = transformedFeatureList
                }
            }
        }
    }

    // The field is cleared before softClose so later sync runs skip the database; the locale
    // receiver is unregistered only if one is registered.
    fun stopDataObservers() {
        safeRunAfterErase {
            database?.let {
                database = null

                ProximiioDatabase.softClose()
            }

            languageBroadcastReceiver?.let {
                context.unregisterReceiver(it)

                languageBroadcastReceiver = null
            }
        }
    }

    // Requires a stored token, so call it after updateAuthToken; both run through the same job
    // chain, so the token save has finished before this check. The sync timer starts with
    // dataSyncDelay, and periodic log work replaces any earlier job.
    fun startSync() {
        safeRunAfterErase {
            if (getAuthToken() == null) {
                throw IllegalStateException("Starting sync without authentication token! This should not occur!")
            }

            val workManager = WorkManager.getInstance(context)

            startDataSync()

            schedulePeriodicLogSync(workManager)
        }
    }

    // Delay 0 makes the timer fire right away and then every five minutes, replacing the current
    // schedule.
    fun startSyncNow() {
        safeRunAfterErase {
            startDataSync(0)
        }
    }

    // Stops the timer task and queues a one-time log upload without a log payload, so the worker
    // reads the remaining logs from its database.
    fun stopSync() {
        safeRunAfterErase {
            val workManager = WorkManager.getInstance(context)

            stopDataSync()

            scheduleLastLogSync(workManager)
        }
    }

    fun eraseData() {
        // Nothing is erased when no token is stored.
        val authToken = getAuthToken() ?: return

        // The keys are cleared at once, before the coroutine runs, so getAuthToken returns null
        // immediately; the token is therefore captured above and passed to scheduleLastLogSync
        // explicitly.
        clearAuthToken()
        clearLastSyncTimestamp()
        clearDataSyncTimestamp()
        clearSyncStatus()

        // This job does not join the previous eraseJob, so it does not wait for earlier queued
        // calls; calls queued afterwards wait for it.
        eraseJob = launch {
            Log.d("Database", "clearing data....")

            val database = ProximiioDatabase.getInstance(context)

            // hand the remaining logs to a worker before the tables are wiped
            val searchLogList = database.searchLogDao().getAll()
            val wayfindingLogList = database.wayfindingLogDao().getAll()

            scheduleLastLogSync(searchLogList = searchLogList, wayfindingLogList = wayfindingLogList, authToken = authToken)

            // hardClose is the last step of this job, and later calls queued through
            // safeRunAfterErase wait for the job before calling getInstance again.
            database.runInTransaction {
                database.clearAllTables()
            }

            ProximiioDatabase.hardClose()
        }
    }

    //This is wrapper around lambda function to be executed when previous erase job ends its job
    //or immediately if no erase job is running
    private fun safeRunAfterErase(runAfterErase: () -> Unit) {
        val lastEraseJob = eraseJob

        // Each call stores its own job as the new tail and waits for the job stored before it,
        // either the previous call or a running erase, so the lambdas run one at a time on the
        // main thread.
        eraseJob = launch {
            lastEraseJob?.join()

            withContext(Dispatchers.Main) {
                runAfterErase()
            }
        }
    }

    // Cancels tagged work first so repeated startSync calls leave one periodic job; it repeats
    // every five minutes with exponential backoff from 10 seconds and carries the current token as
    // auth_key.
    private fun schedulePeriodicLogSync(workManager: WorkManager) {
        workManager.cancelAllWorkByTag("WORKER_LOG_SYNC_TAG")

        val syncWorkRequest = PeriodicWorkRequest.Builder(SyncLogsWorker::class.java, 5L, TimeUnit.MINUTES)
                .addTag("WORKER_LOG_SYNC_TAG")
                .setConstraints(WORKER_CONSTRAINTS)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        10L,
                        TimeUnit.SECONDS
                )
                .setInputData(
                        Data.Builder()
                                .putString("auth_key", getAuthToken())
                                .build()
                )
                .build()

        workManager.enqueue(syncWorkRequest)
    }

    //Scheduling 1-time worker for sending last bits of data in case periodic work will stay unexecuted
    private fun scheduleLastLogSync(workManager: WorkManager = WorkManager.getInstance(context), searchLogList: List<SearchLog>? = null, wayfindingLogList: List<WayfindingLog>? = null, authToken: String? = null) {
        // The token argument wins because eraseData has already removed the stored one; with
        // neither, no work is queued.
        val postAuthToken = authToken ?: getAuthToken() ?: return

        //in case periodic works are running
        workManager.cancelAllWorkByTag("WORKER_LOG_SYNC_TAG")

        // Uses the same tag as the periodic job, so a later startSync or another call here cancels
        // it.
        val syncWorkRequest = OneTimeWorkRequest.Builder(SyncLogsWorker::class.java)
                .addTag("WORKER_LOG_SYNC_TAG")
                .setConstraints(WORKER_CONSTRAINTS)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        10L,
                        TimeUnit.SECONDS
                )
                .setInputData(Data.Builder().apply {
                    putString("auth_key", postAuthToken)

                    // Log lists go into the input only as a pair; with them SyncLogsWorker uploads
                    // these copies, and without them it reads its database.
                    if (searchLogList != null && wayfindingLogList != null) {
                        Gson().run {
                            putString("search_logs", toJson(searchLogList))
                            putString("wayfinding_logs", toJson(wayfindingLogList))
                        }
                    }
                }.build())
                .build()

        workManager.enqueue(syncWorkRequest)
    }

    private fun getAuthToken(): String? {
        return preferences.getString("preference_auth_token", null)
    }

    private fun saveAuthToken(token: String) {
        preferences.edit().putString("preference_auth_token", token).apply()
    }

    private fun clearAuthToken() {
        preferences.edit().remove("preference_auth_token").apply()
    }

    // 0 means no sync cursor yet; fullSync picks the INITIAL_ statuses on 0 and the UPDATE_ ones
    // otherwise.
    internal fun getLastSyncTimestamp(): Long {
        return preferences.getLong("preference_last_sync", 0)
    }

    // Unlike getLastSyncTimestamp, this tells a missing cursor apart from a stored 0 or -1;
    // syncData uses it to decide whether the change feed can be used.
    private fun hasLastSyncTimestamp() = preferences.contains("preference_last_sync")

    private fun setLastSyncTimestamp(timestamp: Long) {
        preferences.edit().putLong("preference_last_sync", timestamp).apply()
    }

    private fun clearLastSyncTimestamp() {
        preferences.edit().remove("preference_last_sync").apply()
    }

    private fun updateSyncStatus(syncStatus: SyncStatus) {
        // Stores the enum's position, not its name; SyncStatusPreferenceListener maps it back by
        // index, so reordering SyncStatus changes the meaning of stored values.
        preferences.edit().putInt("preference_sync_status", SyncStatus.values().indexOf(syncStatus)).apply()
    }

    private fun clearSyncStatus() {
        preferences.edit().remove("preference_sync_status").apply()
    }

    // Wall-clock time of the last successful full sync; syncData and dataSyncDelay read it.
    private fun setLastDataSyncTimestamp(timestamp: Long) {
        preferences.edit().putLong("preference_last_data_sync", timestamp).apply()
    }

    private fun getLastDataSyncTimestamp(): Long {
        return preferences.getLong("preference_last_data_sync", 0)
    }

    private fun clearDataSyncTimestamp() {
        preferences.edit().remove("preference_last_data_sync").apply()
    }

    // SecurePreferences is tried first, and the plain "ProximiioMapboxPreferences" file is used if
    // it throws IllegalStateException; the sync-status listener is attached to whichever one is
    // returned.
    private fun createPreferences(context: Context): SharedPreferences {
        val preferences = try {
            SecurePreferences(context)
        } catch (exc: IllegalStateException) {
            context.getSharedPreferences("ProximiioMapboxPreferences", Context.MODE_PRIVATE)
        }

        preferenceSyncStatusListener = SyncStatusPreferenceListener(preferences, _syncStatus)
        preferences.registerOnSharedPreferenceChangeListener(preferenceSyncStatusListener)

        return preferences
    }

    // Called for every key change, including token and timestamp writes; it rereads the status
    // index and posts only when it differs from the current value. When the key is removed, as in
    // eraseData, the default 0 maps to the first SyncStatus constant.
    private class SyncStatusPreferenceListener(private val preferences: SharedPreferences, private val syncStatus: MutableLiveData<SyncStatus>) : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            val status = SyncStatus.values()[preferences.getInt("preference_sync_status", 0)]

            if (syncStatus.value != status) {
                syncStatus.postValue(status)
            }
        }
    }

    // Every launch in this class starts on the IO pool; the context holds no Job, so launched
    // coroutines are not children of a common parent.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    // Mutates and returns the same feature. Example: with device language fi and title_i18n
    // {"en":"Lobby","fi":"Aula"}, title becomes Aula; with language de it becomes Lobby; with
    // neither key the existing title stays. Each element of a levels array adds a true flag named
    // from its JSON text, so levels [0,1] gives __level_0 and __level_1.
    internal fun setupMapboxProperties(feature: com.mapbox.geojson.Feature): com.mapbox.geojson.Feature {
        if (feature.hasProperty("title_i18n")) {
            val titleI18n = feature.getProperty("title_i18n")
            if (titleI18n is JsonObject) {
                val lang = Locale.getDefault().language
                if (titleI18n.has(lang)) {
                    feature.addStringProperty("title", titleI18n.get(lang).asString)
                } else if (titleI18n.has("en")) {
                    feature.addStringProperty("title", titleI18n.get("en").asString)
                }
            }
        }

        if (feature.hasProperty("levels")) {
            val levels = feature.getProperty("levels")
            if (levels is JsonArray) {
                for (level in levels) {
                    feature.addBooleanProperty("__level_${level}", true)
                }
            }
        }

        return feature
    }

    // A cancelled TimerTask cannot be scheduled again, so each start cancels the old task and
    // creates a new one. With the default delay, the first run waits out what is left of five
    // minutes since the last full sync.
    private fun startDataSync(delay: Long = dataSyncDelay) {
        dataSyncTask?.let {
            it.cancel()
        }

        dataSyncTask = object : TimerTask() {
            override fun run() {
                syncData()
            }
        }
        dataSyncTimer.schedule(dataSyncTask, delay, DATA_SYNC_INTERVAL)
    }

    // Only the task is cancelled; the Timer thread stays alive, and dataSyncTask keeps the
    // cancelled object until startDataSync replaces it.
    private fun stopDataSync() {
        dataSyncTask?.let {
            it.cancel()
        }
    }

    // Called on the Timer thread and moved to IO with launch; it does nothing while database is
    // null, and it builds a new Api from the stored token on each run.
    private fun syncData() {
        launch {
            val authToken = getAuthToken() ?: throw IllegalStateException("Authetication token must be supplied! This should not happen!")
            // Example: a full sync at 09:00 and a timer run at 09:05 are 5 minutes apart, under 24
            // hours, so only changes are fetched; with no cursor stored, or the last full sync a
            // day old, fullSync runs instead.
            database?.let { database ->
                val api = Network(context, authToken).api()

                // The change feed is read while the last full sync is younger than a day.
                if (hasLastSyncTimestamp() && System.currentTimeMillis() - getLastDataSyncTimestamp() < DATA_FORCED_UPDATE_INTERVAL) {
                    updateSync(database, api)
                    return@let
                }

                // fullSync also writes the change-feed cursor, which lets later runs take the
                // updateSync path.
                val fullSyncSuccess = fullSync(database, api)

                if (fullSyncSuccess) {
                    // Stored only on success, so dataSyncDelay after a restart counts from the
                    // last successful full sync.
                    setLastDataSyncTimestamp(System.currentTimeMillis())
                }
            }
        }
    }

    // Returns true only when every download succeeded and nothing threw. The INITIAL_ or UPDATE_
    // status prefix depends on whether the cursor is 0, checked again at each outcome before the
    // cursor is written.
    private fun fullSync(database: ProximiioDatabase, api: Api): Boolean {
        if (getLastSyncTimestamp() == 0L) {
            updateSyncStatus(SyncStatus.INITIAL_RUNNING)
        } else {
            updateSyncStatus(SyncStatus.UPDATE_RUNNING)
        }

        try {
            // Each download pages through its endpoint, and a null list means a page failed;
            // floors and style come in one request each.
            val amenityCategories = paginatedDownload { from, pageSize -> api.getAmenityCategories(from, pageSize).execute() }
            val amenities = paginatedDownload { from, pageSize -> api.getAmenities(from, pageSize).execute() }
            val campuses = paginatedDownload { from, pageSize -> api.getCampuses(from, pageSize).execute() }
            val features = paginatedFeatureDownload(api)
            val floorsResponse = api.getFloors().execute()
            val styleResponse = api.getStyle().execute()

            if (amenityCategories == null || amenities == null || campuses == null || features == null || !floorsResponse.isSuccessful || !styleResponse.isSuccessful) {
                Log.e("Repository", "Data sync failed due to unsuccessful network request!")

                if (getLastSyncTimestamp() == 0L) {
                    updateSyncStatus(SyncStatus.INITIAL_NETWORK_ERROR)
                } else {
                    updateSyncStatus(SyncStatus.UPDATE_NETWORK_ERROR)
                }

                return false
            }

            // Reached only when floorsResponse succeeded; a successful response without a body
            // throws here and lands in the catch below.
            val floors = floorsResponse.body()!!

            // The style JSON is kept as its string form; a missing body gives a Style holding
            // null.
            val styleData = styleResponse.body()?.toString()
            val style = Style(style = styleData)

            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK)
            val timestamps = arrayListOf<String?>()
            timestamps.addAll(amenityCategories.map { it.updatedAt })
            timestamps.addAll(amenities.map { it.updatedAt })
            timestamps.addAll(campuses.map { it.updatedAt })
            timestamps.addAll(features.map { it.updatedAt })
            timestamps.addAll(floors.map { it.updatedAt })

            // Sorting these ISO-8601 strings in descending text order puts the newest first,
            // because strings in one fixed-width format compare the same way as the times they
            // encode.
            val lastTimestamp = timestamps.filterNotNull().sortedWith(Comparator { t1, t2 ->
                t2.compareTo(t1)
            }).firstOrNull()

            // The newest updatedAt becomes the new cursor in epoch milliseconds; no timestamps, or
            // one that does not parse with the pattern above, gives -1.
            val newSyncTimestamp = if (lastTimestamp != null) {
                try {
                    dateFormat.parse(lastTimestamp)!!.time
                } catch (exc: Exception) {
                    -1L
                }
            } else {
                -1L
            }

            // Tables are rewritten when no cursor exists yet or the newest updatedAt differs from
            // the stored cursor; when they match, the server data is taken as unchanged and the
            // tables stay as they are.
            if (getLastSyncTimestamp() == 0L || getLastSyncTimestamp() != newSyncTimestamp || getLastSyncTimestamp() < newSyncTimestamp - DATA_FORCED_UPDATE_INTERVAL) {
                // Each feature without a campusId gets the id of the first campus, in list order,
                // whose polygon passes testInside; campuses without a polygon are skipped.
                campuses.forEach { campus ->
                    val campusPolygon = campus.polygonAsMapboxFeature ?: return@forEach

                    features.forEach {
                        if (it.campusId != null) {
                            return@forEach
                        }

                        if (testInside(campusPolygon, it.toMapboxFeature())) {
                            it.campusId = campus.id
                        }
                    }
                }

                // Deletes and inserts share one transaction, so a failure keeps the old rows.
                // Translations are not touched here; they change only through updateSync.
                database.runInTransaction {
                    database.amenityCategoryDao().deleteAll()
                    database.amenityDao().deleteAll()
                    database.campusDao().deleteAll()
                    database.featureDao().deleteAll()
                    database.floorDao().deleteAll()
                    database.styleDao().delete()

                    database.amenityCategoryDao().insertOrUpdateAll(amenityCategories)
                    database.amenityDao().insertOrUpdateAll(amenities)
                    database.campusDao().insertOrUpdateAll(campuses)
                    database.featureDao().insertOrUpdateAll(features)
                    database.floorDao().insertOrUpdateAll(floors)
                    database.styleDao().updateStyle(style)
                }
            } else {
                Log.d("Repository", "No data updated!")
            }

            Log.d("Repository", "Update finished with last timestamp: $newSyncTimestamp!")
            // The status is chosen before setLastSyncTimestamp, so the run that writes the first
            // cursor still reports INITIAL_FINISHED.
            if (getLastSyncTimestamp() == 0L) {
                updateSyncStatus(SyncStatus.INITIAL_FINISHED)
            } else {
                updateSyncStatus(SyncStatus.UPDATE_FINISHED)
            }

            // A cursor of -1 is not 0, so the next run uses UPDATE_ statuses, and
            // hasLastSyncTimestamp becomes true.
            setLastSyncTimestamp(newSyncTimestamp)

            return true
        } catch (exc: Exception) {
            // Any exception, such as a non-numeric Record-Total header or a null body, ends here
            // as INITIAL_ERROR or UPDATE_ERROR.
            Log.e("Repository", "Data sync failed! Reason: ${exc.message}", exc)
            if (getLastSyncTimestamp() == 0L) {
                updateSyncStatus(SyncStatus.INITIAL_ERROR)
            } else {
                updateSyncStatus(SyncStatus.UPDATE_ERROR)
            }
        }

        return false
    }

    // Fetches change entries after the stored cursor page by page and applies them in one
    // transaction. Only amenity, amenity category, feature, translation and style entries are
    // applied, and for each entity the deletes run before the inserts or updates.
    private fun updateSync(database: ProximiioDatabase, api: Api): Boolean {
        updateSyncStatus(SyncStatus.UPDATE_RUNNING)

        try {
            val changes = paginatedDownload {
                offset, count -> api.getChanges(offset, count, getLastSyncTimestamp()).execute()
            }

            if (changes == null) {
                Log.e("Repository", "Data sync failed due to unsuccessful network request!")
                updateSyncStatus(SyncStatus.UPDATE_ERROR)

                return false
            }

            // An empty feed returns without touching the cursor, so the next run asks again from
            // the same point.
            if (changes.isEmpty()) {
                Log.d("Repository", "Update finished, no changes.")
                updateSyncStatus(SyncStatus.UPDATE_FINISHED)

                return true
            }

            val amenityRemoves = changes.filter { it.entity == AMENITY && it.action == DELETE }.map { it.id }
            // A create or update entry without its data makes !! throw; the catch below turns that
            // into UPDATE_NETWORK_ERROR and leaves the cursor unchanged.
            val amenityUpdates = changes.filter { it.entity == AMENITY && (it.action == CREATE || it.action == UPDATE) }.map { it.dataAsAmenity!! }

            val amenityCategoryRemoves = changes.filter { it.entity == AMENITY_CATEGORY && it.action == DELETE }.map { it.id }
            val amenityCategoryUpdates = changes.filter { it.entity == AMENITY_CATEGORY && (it.action == CREATE || it.action == UPDATE) }.map { it.dataAsAmenityCategory!! }

            val featureRemoves = changes.filter { it.entity == FEATURE && it.action == DELETE }.map { it.id }
            val featureUpdates = changes.filter { it.entity == FEATURE && (it.action == CREATE || it.action == UPDATE) }.map { it.dataAsFeature!! }

            val translationRemoves = changes.filter { it.entity == TRANSLATION && it.action == DELETE }.map { it.id }
            val translationUpdates = changes.filter { it.entity == TRANSLATION && (it.action == CREATE || it.action == UPDATE) }.map { it.dataAsTranslation!! }

            // When several style entries arrive, only the last create or update in the list is
            // stored.
            val styleUpdate = changes.lastOrNull { it.entity == STYLE && (it.action == CREATE || it.action == UPDATE) }?.dataAsStyle

            database.runInTransaction {
                if (amenityRemoves.isNotEmpty()) {
                    database.amenityDao().deleteAll(amenityRemoves)
                }

                if (amenityUpdates.isNotEmpty()) {
                    database.amenityDao().insertOrUpdateAll(amenityUpdates)
                }

                if (amenityCategoryRemoves.isNotEmpty()) {
                    database.amenityCategoryDao().deleteAll(amenityCategoryRemoves)
                }

                if (amenityCategoryUpdates.isNotEmpty()) {
                    database.amenityCategoryDao().insertOrUpdateAll(amenityCategoryUpdates)
                }

                if (featureRemoves.isNotEmpty()) {
                    database.featureDao().deleteAll(featureRemoves)
                }

                if (featureUpdates.isNotEmpty()) {
                    database.featureDao().insertOrUpdateAll(featureUpdates)
                }

                if (translationRemoves.isNotEmpty()) {
                    database.translationDao().deleteAll(translationRemoves)
                }

                if (translationUpdates.isNotEmpty()) {
                    database.translationDao().insertOrUpdateAll(translationUpdates)
                }

                if (styleUpdate != null) {
                    database.styleDao().updateStyle(styleUpdate)
                }
            }

            // The cursor moves to the timestamp of the last entry in list order, so the feed must
            // come ordered; a last entry without a timestamp gives -1.
            val lastChange = changes.lastOrNull()
            val newSyncTimestamp = lastChange?.timestamp ?: -1L

            Log.d("Repository", "Update finished with last timestamp: $newSyncTimestamp!")
            setLastSyncTimestamp(newSyncTimestamp)

            updateSyncStatus(SyncStatus.UPDATE_FINISHED)

            return true
        } catch (exc: Exception) {
            Log.e("Repository", "Data sync failed! Reason: ${exc.message}", exc)
            updateSyncStatus(SyncStatus.UPDATE_NETWORK_ERROR)
        }

        return false
    }

    // Time left of the five-minute period since the last full sync, never negative. Example: a
    // full sync 120000 ms ago gives 300000 - 120000 = 180000 ms; no stored time (0) gives a large
    // delta and a delay of 0.
    private val dataSyncDelay: Long
        get() {
            val timestamp = getLastDataSyncTimestamp()
            val delta = System.currentTimeMillis() - timestamp
            val delay =  DATA_SYNC_INTERVAL - delta // 5 min - X
            return if (delay < 0) {
                0
            } else {
                delay
            }
        }

    // Requests pages of 100 from offset 0 and stops when the collected count reaches Record-Total
    // or a page comes back empty. Example: Record-Total 250 makes requests at offsets 0, 100 and
    // 200 and returns 250 items. Without the header the total is 0, so only the first page is
    // returned. A failed page returns null and drops pages already read.
    private fun <T> paginatedDownload(request: (Int, Int) -> Response<List<T>>): List<T>? {
        val list = arrayListOf<T>()
        var offset = 0

        while (true) {
            val response = request.invoke(offset, 100)
            if (!response.isSuccessful) return null
            val recordTotalString = response.headers()[HEADER_RECORD_TOTAL]
            val recordTotal = recordTotalString?.toInt() ?: 0

            val body = response.body()!!
            list.addAll(body)

            offset += 100

            if (list.size >= recordTotal) {
                return list
            }

            if (body.isEmpty()) {
                return list
            }
        }
    }

    // Same paging as paginatedDownload, but over the features list inside the wrapped body from
    // getFeaturesWrapped.
    private fun paginatedFeatureDownload(api: Api): List<Feature>? {
        val features = arrayListOf<Feature>()
        var offset = 0

        while (true) {
            val response = api.getFeaturesWrapped(offset, 100).execute()
            if (!response.isSuccessful) return null
            val recordTotalString = response.headers()[HEADER_RECORD_TOTAL]
            val recordTotal = recordTotalString?.toInt() ?: 0

            val body = response.body()!!
            features.addAll(body.features)

            offset += 100

            if (features.size >= recordTotal) {
                return features
            }

            if (body.features.isEmpty()) {
                return features
            }
        }
    }

    // Picks the stored translation whose lang equals the device language code, or the bundled one
    // otherwise; postValue lets this run from the locale receiver or the database observer.
    private fun updateTranslation() {
        val lang = Locale.getDefault().language
        val translationData = translationList.firstOrNull { it.lang == lang } ?: getFallbackTranslationData(lang)

        _translation.postValue(translationData)
    }

    // Only ar and fi have their own raw files; any other code, such as de, gets the English one.
    // The file is read and parsed again on every call.
    private fun getFallbackTranslationData(lang: String = Locale.getDefault().language): GuidanceTranslation {
        val id = when (lang) {
            "ar" -> R.raw.guidance_ar
            "fi" -> R.raw.guidance_fi
            else -> R.raw.guidance_en
        }

        val translationJson = context.resources.openRawResource(id).bufferedReader().use {
            it.readText()
        }

        val translation = Gson().fromJson(translationJson, GuidanceTranslation::class.java)

        return translation!!
    }
}
