/*
 * Keeps the activity behind a non-cancelable dialog while a required update offer is known, and
 * calls ready once nothing blocks it. resume starts a polling loop that passes each successful
 * check to applyPolicy, which validates, stores and persists the offer. render shows or dismisses
 * the dialog from the shared offer, busy and recording state. The update button downloads through
 * startUpdate and hands the file to install.
 */
package com.altetix.translator.bridge

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.altetix.translator.R

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class RequiredUpdateGate(
    private val activity: AppCompatActivity,
    private val recording: () -> Boolean,
    private val ready: () -> Unit,
) {
    private val manager = UpdateManager(activity)
    private val prefs = activity.getSharedPreferences("required_update", Context.MODE_PRIVATE)
    private var dialog: AlertDialog? = null
    private var progress: ProgressBar? = null
    private var poll: Job? = null
    private var download: Job? = null
    private var resumed = false
    private var checked = false
    private var busy = false
    private var awaitPermission = false
    private var pendingFile: File? = null
    /**
     * The offer saved by applyPolicy is reloaded here, so a required update survives a restart.
     * Missing or malformed JSON gives null, and an offer whose versionCode is not above 40 is
     * dropped.
     */
    private var offer = runCatching {
        JSONObject(prefs.getString("offer", "").orEmpty())
    }.getOrNull()?.takeIf { it.optInt("versionCode") > 40 }

    @Volatile
    var blocked = offer != null
        private set

    fun resume() {
        resumed = true
        render()
        // Returning from the install permission settings retries the pending install once
        // permission is granted.
        if (awaitPermission && manager.canInstall()) install()
        poll?.cancel()
        // Checks for an update every minute; while a required update is pending and a
        // recording runs, waits for the recording to end before showing the dialog.
        poll = activity.lifecycleScope.launch {
            while (resumed) {
                val result = withContext(Dispatchers.IO) { manager.check(true) }
                if (result.ok) result.info?.let(::applyPolicy)
                // Set even when the check fails, so render can call ready after the first attempt.
                checked = true
                render()
                if (blocked && recording()) {
                    while (resumed && recording()) {
                        delay(500)
                    }
                    render()
                }
                delay(60000)
            }
        }
    }

    fun pause() {
        resumed = false
        poll?.cancel()
    }

    fun close() {
        pause()
        download?.cancel()
        dialog?.dismiss()
        dialog = null
    }

    fun applyPolicy(info: JSONObject) {
        if (!info.has("versionCode")) return
        val versionCode = info.optInt("versionCode", -1)
        if (versionCode < 0) return
        // For example, versionCode 41 sets blocked, while 40 or lower clears the offer.
        val required = versionCode > 40
        // A required offer needs a 64-character hex sha256 and the fixed package path. Otherwise
        // the whole policy is ignored and the previous offer stays.
        if (required &&
            (!info.optString("sha256").matches(Regex("[0-9a-fA-F]{64}")) ||
                    info.optString("apkUrl") != "/api/update/package")
        ) {
            return
        }
        // A new package hash or a non-required policy drops any running download and cached file,
        // so an outdated package is not installed.
        if (offer?.optString("sha256") != info.optString("sha256") || !required) {
            download?.cancel()
            busy = false
            pendingFile = null
            awaitPermission = false
        }
        offer = if (required) info else null
        blocked = required
        val saved = offer?.toString()
        // Writes only on change. A null value removes the stored offer.
        if (prefs.getString("offer", null) != saved) {
            prefs.edit().putString("offer", saved).apply()
        }
        render()
    }

    private fun render() {
        if (!resumed || activity.isFinishing || activity.isDestroyed) return
        val currentOffer = offer
        if (currentOffer == null || recording()) {
            dialog?.dismiss()
            dialog = null
            // Before the first check, ready is held back unless a recording runs. It may be called
            // on every render.
            if (checked || recording()) ready()
            return
        }
        if (dialog == null) {
            val padding = (24 * activity.resources.displayMetrics.density).toInt()
            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, 0)
                addView(TextView(activity).apply { setText(R.string.required_update_message) })
                val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                addView(bar)
                progress = bar
            }
            dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.required_update_title)
                .setView(ScrollView(activity).apply { addView(container) })
                .setCancelable(false)
                .setNegativeButton("退出App") { _, _ -> activity.finishAndRemoveTask() }
                .setPositiveButton("更新", null)
                .create()
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
            // Attached after show because a builder listener would dismiss the dialog on tap. This
            // way it stays open during the download.
            dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { startUpdate() }
        }
        progress?.visibility = if (busy) View.VISIBLE else View.GONE
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !busy
    }

    private fun startUpdate() {
        val currentOffer = offer ?: return
        if (busy) return
        val cachedFile = pendingFile
        if (cachedFile?.isFile == true) {
            install()
            return
        }
        busy = true
        progress?.progress = 0
        render()
        download = activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    manager.download(currentOffer) { done, _, _ ->
                        activity.runOnUiThread { if (busy) progress?.progress = done }
                    }
                }.getOrNull()
            }
            busy = false
            // If applyPolicy replaced the offer mid-download, the result belongs to an old hash
            // and is discarded.
            if (this@RequiredUpdateGate.offer?.optString("sha256") != currentOffer.optString("sha256")) {
                render()
                return@launch
            }
            // A failed or thrown download leaves pendingFile null, so the next tap downloads
            // again.
            pendingFile = if (result?.ok == true) result.file else null
            render()
            if (resumed && pendingFile != null) install()
        }
    }

    private fun install() {
        val file = pendingFile ?: return
        if (!manager.canInstall()) {
            awaitPermission = true
            manager.openInstallPermissionSettings()
            return
        }
        awaitPermission = false
        // If install throws, the cached file is forgotten and the next tap downloads again.
        runCatching { manager.install(file) }.onFailure { pendingFile = null }
    }
}
