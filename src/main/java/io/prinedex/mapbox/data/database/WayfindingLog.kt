/*
 * Room entity and Gson model for one wayfinding attempt: its start and destination, whether a path
 * was found, which route options were avoided, whether it was rerouted, and the route points. Each
 * field has both a column name in wayfinding_log and a JSON key, and the two can differ, as with
 * destinationName being stored in destination_feature_name. The id and createdAt are outside the
 * constructor, so callers build a log from route data and the timestamp is filled in when the
 * object is created.
 */
package io.prinedex.mapbox.data.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Coordinates are longitude first. Each route entry is longitude, latitude and level.
 */
@Entity(tableName = "wayfinding_log")
internal class WayfindingLog(
    @ColumnInfo(name = "start_lnglat") @SerializedName("startLngLat") var startLngLat: Array<Double>,
    @ColumnInfo(name = "start_level") @SerializedName("startLevel") var startLevel: Int,
    @ColumnInfo(name = "start_segment_id") @SerializedName("startSegmentId") var startSegmentId: String?,
    @ColumnInfo(name = "start_segment_name") @SerializedName("startSegmentName") var startSegmentName: String?,
    @ColumnInfo(name = "destination_feature_id") @SerializedName("destinationFeatureId") var destinationFeatureId: String?,
    @ColumnInfo(name = "destination_feature_name") @SerializedName("destinationName") var destinationName: String?,
    @ColumnInfo(name = "destination_lnglat") @SerializedName("destinationLngLat") var destinationLngLat: Array<Double>,
    @ColumnInfo(name = "destination_level") @SerializedName("destinationLevel") var destinationLevel: Int,
    @ColumnInfo(name = "path_found") @SerializedName("foundPath") var foundPath: Boolean,
    @ColumnInfo(name = "path_option_avoid_barrier") @SerializedName("optionAvoidBarrier") var optionAvoidBarrier: Boolean,
    @ColumnInfo(name = "path_option_avoid_elevators") @SerializedName("optionAvoidElevators") var optionAvoidElevators: Boolean,
    @ColumnInfo(name = "path_option_avoid_escalators") @SerializedName("optionAvoidEscalators") var optionAvoidEscalators: Boolean,
    @ColumnInfo(name = "path_option_avoid_narrow_paths") @SerializedName("optionAvoidNarrowPaths") var optionAvoidNarrowPaths: Boolean,
    @ColumnInfo(name = "path_option_avoid_ramps") @SerializedName("optionAvoidRamps") var optionAvoidRamps: Boolean,
    @ColumnInfo(name = "path_option_avoid_staircases") @SerializedName("optionAvoidStaircases") var optionAvoidStaircases: Boolean,
    @ColumnInfo(name = "path_option_avoid_ticket_gates") @SerializedName("optionAvoidTicketGates") var optionAvoidTicketGates: Boolean,
    @ColumnInfo(name = "rerouted") @SerializedName("rerouted") var rerouted: Boolean,
    @ColumnInfo(name = "route") @SerializedName("route") var routeLngLatLevelList: List<Array<Number>>
) {
    // With autoGenerate, Room treats 0 as unset on insert and lets SQLite assign the next id, so
    // new logs leave it at 0.
    @PrimaryKey(autoGenerate = true) @SerializedName("id") var id: Int = 0
    // The empty default is replaced at once by the init block below, which runs after this
    // initializer.
    @ColumnInfo(name = "created_at") @SerializedName("createdAt") var createdAt: String = ""

    /**
     * createdAt uses the same UTC pattern as SearchLog.
     */
    init {
        // Locale.UK keeps the digits and layout fixed whatever the device locale is, and each
        // object makes its own formatter.
        val sd = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK)
        // Formatting in UTC instead of the device zone is what makes the appended Z correct.
        sd.timeZone = TimeZone.getTimeZone("UTC")
        // The pattern has no zone field, so the Z is added as text after the three millisecond
        // digits.
        createdAt = "${sd.format(Date())}Z"
    }
}
