/*
 * Nested nextVersion object of AppUpdateData; version and downloadLink may be null.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class NextVersion(
    @SerializedName("version")
    val version: String?,
    @SerializedName("downloadLink")
    val downloadLink: String?
)
