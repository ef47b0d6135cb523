/*
 * Stand-in for androidx.lifecycle's lifecycleScope (lifecycle-runtime is not served as a jar here): a
 * scope on the main dispatcher that the activity cancels when it is destroyed.
 */
package androidx.lifecycle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope

val AppCompatActivity.lifecycleScope: CoroutineScope
    get() = lifecycleCoroutineScope
