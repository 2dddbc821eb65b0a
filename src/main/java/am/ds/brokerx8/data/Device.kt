package am.ds.brokerx8.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

/** This device as the server and the registration see it. */
object Device {
    @SuppressLint("HardwareIds")
    fun id(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    val name: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"
}
