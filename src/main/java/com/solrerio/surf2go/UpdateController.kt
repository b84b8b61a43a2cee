/*
 * Runs the app's self-update from check through install. Either public entry point calls runCheck,
 * which reports on the UI thread and can lead to showOffer, then startDownload, then onDownloaded.
 * onDownloaded either installs at once or parks the file in pendingInstall until a later onResume
 * finds the permission granted. The checking and downloading flags are touched only on the UI
 * thread and keep checks and downloads from overlapping. The volatile cancelled flag is the one
 * value the background download reads while the UI thread writes it.
 */
package com.solrerio.surf2go

import android.content.ActivityNotFoundException
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.util.concurrent.Executors

/**
 * Drives the auto-update flow: background check with a 6-hour throttle,
 * a progress dialog with download progress + cancel, archive verification
 * via [Updater], and the "allow install from this source" permission
 * round-trip.
 *
 * Network work runs on its own single-thread executor, which is shut down
 * on destroy; all UI callbacks hop back to the Activity and are guarded
 * against destroyed/finishing state.
 */
class UpdateController(
    private val activity: AppCompatActivity,
    private val prefs: AppPrefs
) {
    /**
     * A single worker runs cleanup, checks and downloads one at a time in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private var pendingInstall: File? = null
    private var progressDialog: AlertDialog? = null
    /**
     * Written on the UI thread by the cancel button and onDestroy, and read on the worker thread
     * through the download's isCancelled lambda, so it must be volatile.
     */
    @Volatile private var cancelled = false
    /**
     * Both guards are set and cleared only on the UI thread, from runCheck, startDownload and
     * their runOnUiThread callbacks.
     */
    private var checking = false
    private var downloading = false

    init {
        // Cleanup is the first task queued, so it finishes before any check or download queued
        // later.
        io.execute { Updater.cleanup(activity.applicationContext) }
    }

    /** Throttled automatic check (at most once per 6 hours). */
    fun autoCheck() {
        val now = System.currentTimeMillis()
        // A check 5 hours ago gives 18,000,000 ms, which is below 21,600,000 ms, so nothing runs.
        // The timestamp is stored only on Available or UpToDate, so a failed check is retried on
        // the next call.
        if (now - prefs.lastUpdateCheck < AUTO_CHECK_INTERVAL_MS) return
        runCheck(manual = false)
    }

    /** User-initiated check; always reports its outcome. */
    fun checkNow() {
        runCheck(manual = true)
    }

    /**
     * Called from the Activity's onResume: if we sent the user to the
     * system permission screen ([pendingInstall]) and they granted the
     * "install unknown apps" permission, continue straight to the
     * installer.
     */
    fun onResume() {
        val apk = pendingInstall ?: return
        // If the permission is still missing, pendingInstall is kept and every later resume checks
        // again.
        if (Updater.canInstall(activity)) {
            // Cleared before launching so that a further resume cannot start the installer a
            // second time.
            pendingInstall = null
            launchInstall(apk)
        }
    }

    fun onDestroy() {
        cancelled = true
        progressDialog?.dismiss()
        progressDialog = null
        // Shutdown does not interrupt a running task. Setting cancelled lets an in-flight download
        // see the stop, and its UI callbacks then find the activity finishing or destroyed.
        io.shutdown()
    }

    // --- Check ----------------------------------------------------------

    private fun runCheck(manual: Boolean) {
        // Checking both flags keeps a check from starting while a download is still active.
        if (checking || downloading) return
        checking = true
        if (manual) {
            Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
        }
        io.execute {
            val result = Updater.check()
            activity.runOnUiThread {
                // Cleared before the finishing test, so the guard is reset even when the result is
                // dropped.
                checking = false
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                when (result) {
                    is CheckResult.Available -> {
                        prefs.lastUpdateCheck = System.currentTimeMillis()
                        // A skip hides only automatic offers for that exact versionCode. Required
                        // updates ignore it, and manual checks always show the offer.
                        val skipped = result.info.versionCode == prefs.skippedVersion &&
                            !result.info.isRequired()
                        if (manual || !skipped) showOffer(result.info)
                    }
                    CheckResult.UpToDate -> {
                        prefs.lastUpdateCheck = System.currentTimeMillis()
                        if (manual) {
                            showMessage(
                                activity.getString(R.string.update_uptodate_title),
                                activity.getString(
                                    R.string.update_uptodate_msg, BuildConfig.VERSION_NAME))
                        }
                    }
                    // Failures are only reported on manual checks.
                    is CheckResult.Failed -> if (manual) {
                        showMessage(
                            activity.getString(R.string.update_failed_title),
                            activity.getString(
                                R.string.update_check_failed_msg, result.reason))
                    }
                }
            }
        }
    }

    // --- Offer + download -----------------------------------------------

    private fun showOffer(info: UpdateInfo) {
        // For example, 15,728,640 / 1,048,576 gives " · 15.0 MB". String.format uses the default
        // locale, so the decimal mark may be a comma.
        val size = if (info.sizeBytes > 0) {
            String.format(" · %.1f MB", info.sizeBytes / 1_048_576.0)
        } else ""
        val notes = if (info.notes.isNotEmpty()) "\n\n${info.notes}" else ""
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.update_available_title, info.versionName))
            .setMessage(
                activity.getString(
                    R.string.update_available_msg, BuildConfig.VERSION_NAME, info.versionName)
                    + size + notes)
            .setPositiveButton(R.string.update_now) { _, _ -> startDownload(info) }
        // A required update cannot be dismissed. The user can only update or close the activity,
        // and no skip is offered.
        if (info.isRequired()) {
            builder.setCancelable(false)
            builder.setNegativeButton(R.string.menu_exit) { _, _ -> activity.finish() }
        } else {
            builder.setNegativeButton(R.string.update_later, null)
            builder.setNeutralButton(R.string.update_skip) { _, _ ->
                prefs.skippedVersion = info.versionCode
            }
        }
        builder.show()
    }

    private fun startDownload(info: UpdateInfo) {
        if (downloading) return
        downloading = true
        // Resets a cancel left over from an earlier download.
        cancelled = false

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null)
        val status = view.findViewById<TextView>(R.id.updateStatus)
        val bar = view.findViewById<LinearProgressIndicator>(R.id.updateBar)
        // Stays indeterminate until a progress report arrives with a known total.
        bar.isIndeterminate = true

        progressDialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.update_downloading_title, info.versionName))
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.action_cancel) { _, _ -> cancelled = true }
            .create()
        progressDialog?.show()

        io.execute {
            // Lives on the worker thread only. The UI is posted to only when the whole percent
            // changes, so at most 101 updates are posted.
            var lastPct = -1
            try {
                // A total of zero or less means the size is unknown and the bar stays
                // indeterminate. For example, 5,242,880 of 15,728,640 bytes gives 33.
                val apk = Updater.download(
                    context = activity.applicationContext,
                    info = info,
                    isCancelled = { cancelled },
                    onProgress = { downloaded, total ->
                        if (total <= 0L) return@download
                        val pct = (downloaded * 100 / total).toInt().coerceIn(0, 100)
                        if (pct != lastPct) {
                            lastPct = pct
                            activity.runOnUiThread {
                                bar.isIndeterminate = false
                                bar.max = 100
                                bar.setProgressCompat(pct, true)
                                status.text = activity.getString(R.string.update_progress, pct)
                            }
                        }
                    }
                )
                activity.runOnUiThread {
                    // Reset and dismissal happen before the lifecycle check, so state is
                    // consistent even if the activity is closing.
                    downloading = false
                    dismissProgress()
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        onDownloaded(apk, info)
                    }
                }
            } catch (e: UpdateException) {
                activity.runOnUiThread {
                    downloading = false
                    dismissProgress()
                    // Any UpdateException raised once the cancelled flag is set counts as a user
                    // stop, so no error message is shown.
                    if (cancelled) return@runOnUiThread   // user asked to stop
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showMessage(
                            activity.getString(R.string.update_failed_title), e.message ?: "")
                    }
                }
            }
        }
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    // --- Install ---------------------------------------------------------

    private fun onDownloaded(apk: File, info: UpdateInfo) {
        // A null result means the archive passed. Otherwise the text is the reason, and the file
        // is deleted so it can never be installed later.
        val problem = Updater.verifyArchive(activity, apk)
        if (problem != null) {
            apk.delete()
            showMessage(activity.getString(R.string.update_failed_title), problem)
            return
        }
        if (Updater.canInstall(activity)) {
            launchInstall(apk)
        } else {
            // Send the user to the "install unknown apps" settings;
            // onResume continues once they come back.
            pendingInstall = apk
            // pendingInstall is set before the dialog appears. It is cleared on cancel or when no
            // settings screen exists, so onResume then does nothing.
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.update_permission_title)
                .setMessage(activity.getString(R.string.update_permission_msg, info.versionName))
                .setCancelable(false)
                .setPositiveButton(R.string.update_open_settings) { _, _ ->
                    try {
                        activity.startActivity(Updater.unknownSourcesIntent(activity))
                    } catch (e: ActivityNotFoundException) {
                        pendingInstall = null
                        showMessage(
                            activity.getString(R.string.update_failed_title),
                            activity.getString(R.string.toast_no_app))
                    }
                }
                .setNegativeButton(R.string.action_cancel) { _, _ -> pendingInstall = null }
                .show()
        }
    }

    private fun launchInstall(apk: File) {
        try {
            // A missing handler and a refused launch both show the same no-app message.
            activity.startActivity(Updater.installIntent(activity, apk))
        } catch (e: ActivityNotFoundException) {
            showMessage(
                activity.getString(R.string.update_failed_title),
                activity.getString(R.string.toast_no_app))
        } catch (e: SecurityException) {
            showMessage(
                activity.getString(R.string.update_failed_title),
                activity.getString(R.string.toast_no_app))
        }
    }

    private fun showMessage(title: String, message: String) {
        // The OK button has a null listener, so it only closes the dialog.
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.action_ok, null)
            .show()
    }

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    companion object {
        /** At most one automatic update check per 6 hours. */
        private const val AUTO_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000
    }
}
