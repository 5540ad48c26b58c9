package io.selronix.capture.networking

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

//削除の時使用するクラス

data class RemoveStudentPhotoData(
        @SerializedName("session_photo_url")
        val url: String = "", //写真のurl
        @SerializedName("session_photo_filename")
        val filename: String = "",
        @SerializedName("session_photo_attachment")
        val attachment: JsonObject = JsonObject()
)
