/*
 * Stand-in for androidx.appcompat's AppCompatActivity (not served as a jar here): a plain platform
 * Activity that also owns the coroutine scope behind androidx.lifecycle.lifecycleScope, cancelled
 * when the activity is destroyed.
 */
package androidx.appcompat.app

import android.app.Activity

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class AppCompatActivity : Activity() {
    internal val lifecycleCoroutineScope = MainScope()

    override fun onDestroy() {
        lifecycleCoroutineScope.cancel()
        super.onDestroy()
    }
}
