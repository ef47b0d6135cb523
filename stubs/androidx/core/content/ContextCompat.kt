/* Stand-in for androidx.core's ContextCompat (not served as a jar here): the one call the app makes. */
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
