/*
 * Checks a JSON manifest on the portal for a newer build, streams the announced archive into a
 * cache folder while hashing it, and vets the result before handing it to the system installer.
 * Callers use it in this order: check, then download with the returned UpdateInfo, then
 * verifyArchive on the file, then canInstall (with unknownSourcesIntent when that is false), then
 * installIntent. cleanup clears what download left behind. Archives live only in the updates
 * folder under the cache, which is where installIntent's content URI must point. check and
 * download block on network reads.
 */
package com.solrerio.surf2go

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Self-update work behind [UpdateController]: reads the release manifest from the portal,
 * downloads and checks the archive, and builds the intents that hand it to the installer.
 *
 * Blocking calls ([check], [download]) run on the controller's io thread.
 */
object Updater {
    /**
     * Applied to both connecting and reading, so a stalled server fails a call after 15 s rather
     * than hanging. The read timeout applies to each read call, not to a whole download.
     */
    private const val TIMEOUT_MS = 15_000
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Chooses the flag under which the package manager fills in signer data. API 28 and later fill
     * signingInfo; earlier levels fill the deprecated signatures array, which is what signers
     * reads on those levels.
     */
    @Suppress("DEPRECATION")
    private val SIGNING_FLAGS = if (Build.VERSION.SDK_INT >= 28) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else PackageManager.GET_SIGNATURES

    // The only folder that file_paths.xml shares with the installer.
    private fun updateDir(context: Context) = File(context.cacheDir, "updates")

    /** Deletes archives that an earlier download left behind. */
    fun cleanup(context: Context) {
        // listFiles returns null when the folder doesn't exist yet, so a first run does nothing. A
        // failed delete is ignored.
        updateDir(context).listFiles()?.forEach { it.delete() }
    }

    /** Fetches `update.json` from the portal; any failure becomes [CheckResult.Failed]. */
    fun check(): CheckResult = try {
        // open throws on any final status other than 200, and the outer catch turns that into
        // Failed with a message such as HTTP 500.
        val conn = open(Config.baseUrl + "/update.json")
        val json = try {
            // The required fields use get, so a manifest missing versionCode, versionName, apkUrl
            // or sha256 throws and ends in Failed. The opt fields fall back to defaults, and a
            // sizeBytes of 0 later turns off the size check.
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
        val info = UpdateInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            sha256 = json.getString("sha256"),
            sizeBytes = json.optLong("sizeBytes", 0L),
            notes = json.optString("notes", ""),
            mandatory = json.optBoolean("mandatory", false),
            minVersionCode = json.optInt("minVersionCode", 0),
        )
        // Only a strictly higher versionCode counts; a manifest that announces this same build
        // reports UpToDate.
        if (info.versionCode > BuildConfig.VERSION_CODE) CheckResult.Available(info) else CheckResult.UpToDate
    } catch (e: Exception) {
        // An exception with a null message is reported by its class's simple name.
        CheckResult.Failed(e.message ?: e.javaClass.simpleName)
    }

    /**
     * Streams [UpdateInfo.apkUrl] into the update folder and checks its size and SHA-256. Any
     * failure, a cancel included, deletes the partial file and throws [UpdateException].
     */
    fun download(
        context: Context,
        info: UpdateInfo,
        isCancelled: () -> Boolean,
        onProgress: (Long, Long) -> Unit,
    ): File {
        // mkdirs does nothing when the folder exists. The file name carries the version code, so
        // downloading the same release again overwrites the earlier file.
        val dir = updateDir(context).apply { mkdirs() }
        val file = File(dir, "update-${info.versionCode}.apk")
        try {
            val conn = open(info.apkUrl)
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            try {
                // This is -1 when the server sends no length. It is only passed on to onProgress,
                // so callers must cope with an unknown total.
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is polled before each 64 KiB read, so it takes effect
                            // after at most one read. That read's wait is bounded by the read
                            // timeout.
                            if (isCancelled()) throw UpdateException("cancelled")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // Hashing the bytes as they are written avoids reading the file back,
                            // and the digest covers exactly what reached disk.
                            digest.update(buf, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // The 32-byte digest becomes 64 lowercase hex characters, which are compared with the
            // manifest's value ignoring case.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            // The byte count is checked only when the manifest gave a positive size; the hash is
            // always checked.
            if ((info.sizeBytes > 0 && done != info.sizeBytes) || !sha.equals(info.sha256, ignoreCase = true)) {
                throw UpdateException(context.getString(R.string.update_err_bad_apk))
            }
            return file
        } catch (e: Exception) {
            // Runs for every failure, including the cancel and the mismatch thrown above, so no
            // partial or unverified archive stays on disk. UpdateExceptions pass through
            // unchanged; anything else is wrapped with its message or class name.
            file.delete()
            throw e as? UpdateException ?: UpdateException(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Null when [apk] may replace this app, else the message that says why not. */
    fun verifyArchive(context: Context, apk: File): String? {
        val pm = context.packageManager
        // Returns null when the file isn't a readable package, which is reported as a bad archive.
        val archive = pm.getPackageArchiveInfo(apk.path, SIGNING_FLAGS)
            ?: return context.getString(R.string.update_err_bad_apk)
        if (archive.packageName != context.packageName) {
            return context.getString(R.string.update_err_wrong_package)
        }
        // Reads this app's own installed record with the same flags, so that the two signer sets
        // are comparable.
        val installed = pm.getPackageInfo(context.packageName, SIGNING_FLAGS)
        // Equal version codes are refused too, in line with check's strictly-newer rule.
        if (PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(installed)) {
            return context.getString(R.string.update_err_not_newer)
        }
        // The archive must carry exactly the installed app's set of signers. Order doesn't matter,
        // but any extra or missing signer refuses it.
        if (signers(archive) != signers(installed)) return context.getString(R.string.update_err_signature)
        return null
    }

    /**
     * Reads signers from whichever field SIGNING_FLAGS filled on this API level; a missing field
     * yields an empty set.
     */
    @Suppress("DEPRECATION")
    private fun signers(p: PackageInfo): Set<Signature> =
        (if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners else p.signatures)
            ?.toSet().orEmpty()

    /**
     * Below API 26 there is no per-app install permission, so the answer there is always true.
     */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

    /** The system screen where the user allows this app to install packages. */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))

    /**
     * The authority must match the provider declared as packageName.fileprovider, and the file
     * must sit in the shared updates folder; otherwise getUriForFile throws.
     */
    fun installIntent(context: Context, apk: File): Intent {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk)
        // The read grant lets the installer open the content URI without any storage permission of
        // its own.
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        // Reading responseCode performs the connect and the request, so timeouts and network
        // errors surface here.
        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            // Any final status other than 200 closes the connection and is raised as an
            // IOException carrying the status, for example HTTP 404.
            conn.disconnect()
            throw IOException("HTTP $code")
        }
        return conn
    }
}
