/*
 * Wraps one private SharedPreferences file in typed properties. Each setter writes with apply, so
 * later reads in the process see the new value at once, while the disk write finishes in the
 * background.
 */
package info.welrinix.www.prefs

import android.content.Context

/**
 * The app's stored values, kept across starts: the last "home" and floating JSON from the server
 * ("" when none) and whether the intro tour and the warning strip were dismissed.
 */
class AppPreferences(context: Context) {

    /**
     * All properties share this one file, so any two AppPreferences built on the same app see the
     * same values.
     */
    private val preferences = context.getSharedPreferences("offline_data", Context.MODE_PRIVATE)

    /**
     * The !! holds because "" is passed as the default, so a missing key yields the empty string
     * rather than null; the same holds for both floating lists below.
     */
    var homeData: String
        get() = preferences.getString("home", "")!!
        set(value) = preferences.edit().putString("home", value).apply()

    var floating1Data: String
        get() = preferences.getString("floating1", "")!!
        set(value) = preferences.edit().putString("floating1", value).apply()

    var floating2Data: String
        get() = preferences.getString("floating2", "")!!
        set(value) = preferences.edit().putString("floating2", value).apply()

    var isIntroShowCase: Boolean
        get() = preferences.getBoolean("introShowCase", false)
        set(value) = preferences.edit().putBoolean("introShowCase", value).apply()

    var isTopAlarm: Boolean
        get() = preferences.getBoolean("topAlarm", false)
        set(value) = preferences.edit().putBoolean("topAlarm", value).apply()
}
