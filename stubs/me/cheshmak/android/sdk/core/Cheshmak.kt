package me.cheshmak.android.sdk.core

import android.content.Context
import android.provider.Settings

/** Stand-in for the Cheshmak push and analytics service, which no registry serves: no network, and the id is the device's ANDROID_ID. */
object Cheshmak {
    @JvmStatic
    fun getCheshmakID(context: Context): String? =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
