/*
 * Describes an amenity both as a Room row of the amenity table and as the JSON record Gson reads,
 * with each property named once for each format.
 */
package io.prinedex.mapbox.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

/**
 * The localized title and description are maps read from the title_i18n and description_i18n JSON
 * keys but stored in columns named title and description. Every other property uses the same name
 * in both formats.
 */
@Entity(tableName = "amenity")
data class Amenity(
    @PrimaryKey @ColumnInfo(name = "id") @SerializedName("id") var id: String = "",
    @ColumnInfo(name = "category_id") @SerializedName("category_id") var categoryId: String? = null,
    @ColumnInfo(name = "title") @SerializedName("title_i18n") var titleI18n: Map<String, String>? = null,
    @ColumnInfo(name = "description") @SerializedName("description_i18n") var descriptionI18n: Map<String, String>? = null,
    @ColumnInfo(name = "icon") @SerializedName("icon") var icon: String? = null,
    @ColumnInfo(name = "createdAt") @SerializedName("createdAt") var createdAt: String? = null,
    @ColumnInfo(name = "updatedAt") @SerializedName("updatedAt") var updatedAt: String? = null
)
