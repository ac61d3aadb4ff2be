/*
 * Holds an update-check response as mapped by Gson's SerializedName keys; every field is nullable,
 * so callers must handle absent values.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class AppUpdateData(
    @SerializedName("status")
    val status: String?,
    @SerializedName("versionCode")
    val versionCode: String?,
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean?,
    @SerializedName("nextVersion")
    val nextVersion: NextVersion?,
    @SerializedName("testUrl")
    val testUrl: String? = null,
    @SerializedName("url")
    val url: String? = null
)
