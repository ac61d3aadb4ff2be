package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

/**
 * Gson response model of checkUpdate. data is missing when the server has nothing to say.
 */
data class AppUpdateResponse(
    @SerializedName("data")
    val data: AppUpdateData?
)
