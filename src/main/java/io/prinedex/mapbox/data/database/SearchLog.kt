/*
 * Room row in search_log for one search: its query type, input map and result count (-1 by
 * default). An id of 0 lets Room generate the key, and each new instance stamps its creation time.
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

@Entity(tableName = "search_log")
internal data class SearchLog (
    @ColumnInfo(name = "query_type") @SerializedName("queryType") var queryType: String = "",
    @ColumnInfo(name = "inputs") @SerializedName("inputs") var inputs: HashMap<String, String> = HashMap(),
    @ColumnInfo(name = "result_found") @SerializedName("resultsFound") var resultsFound: Int = -1
) {
    @PrimaryKey(autoGenerate = true) @SerializedName("id") var id: Int = 0
    @ColumnInfo(name = "created_at") @SerializedName("createdAt") var createdAt: String = ""

    init {
        // The formatter runs in UTC, so the literal Z appended below correctly marks the time as
        // UTC, giving an ISO-8601 string with milliseconds; Locale.UK keeps the digits ASCII.
        val sd = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK)
        sd.timeZone = TimeZone.getTimeZone("UTC")
        createdAt = "${sd.format(Date())}Z"
    }
}
