/*
 * Two small helpers. The overlay check tests the version first, so Settings.canDrawOverlays (added
 * in API 23) is never reached on older systems; the other helper shows a short toast.
 */
package info.welrinix.www.services

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.widget.Toast

/** The system's overlay permission, which every app has below API 23. */
fun canDrawOverlays(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
