/*
 * Runs the self-update flow end to end under Robolectric against a local HTTP server. The server
 * serves the manifest and an archive taken from the target folder, and the http proxy properties
 * route requests to it. Each test first sets the device record so the installed app appears signed
 * with release, serves a version, then drives the activity's menu, timers and dialogs while the
 * controller's io thread works. await and settle alternate main-looper steps with real sleeps
 * because that thread answers on its own schedule. Rewriting archive after a check changes the
 * bytes a later download receives.
 */
package com.solrerio.surf2go

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.solrerio.surf2go.MainActivityTest.Companion.idle
import com.solrerio.surf2go.MainActivityTest.Companion.launch
import com.solrerio.surf2go.MainActivityTest.Companion.pageLoaded
import com.solrerio.surf2go.MainActivityTest.Companion.pick
import com.solrerio.surf2go.MainActivityTest.Companion.showMenu
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.UpdateServer
import java.io.File

/** The update flow against the stand-in update server (stubs/UpdateServer.java). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder Updater writes to; tests check that it ends up empty.
     */
    private val updates = File(app.cacheDir, "updates")
    /**
     * Temporary file handed to the server and deleted when the JVM exits.
     */
    private val archive = File.createTempFile("served", ".apk").apply { deleteOnExit() }
    private var server: UpdateServer? = null
    /** The key that signs the installed app and its releases. */
    private val release = Signature("5a5a")

    /** Serves [file] as release [versionCode] and points the app's portal requests at it. */
    private fun serve(file: String = "update-5.apk", versionCode: Int = 5, mandatory: Boolean = false) {
        // Only one server runs at a time; serving a new version replaces the last one.
        server?.stop()
        File("target", file).copyTo(archive, overwrite = true)
        // The version name is derived from the code: 5 gives 1.0.4 and 4 gives 1.0.3, which the
        // dialog texts below expect.
        val s = UpdateServer(archive.toPath(), versionCode, "1.0.${versionCode - 1}", "Faster pages", mandatory, 0)
        // HttpURLConnection honors these system properties for plain http URLs, so portal requests
        // reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", s.start(0).toString())
        server = s
    }

    @Before
    fun prepareDevice() {
        // FileProvider keeps its roots across tests, but each test has a cache folder of its own.
        // The installed app is signed with the release key.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(release)
    }

    @After
    fun stopServer() {
        server?.stop()
        // Clearing the proxy keeps later tests from sending http requests to a stopped server.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    @Test
    fun manualCheckReportsEachOutcome() {
        serve()
        val a = settledActivity().get()
        // Menu entry 1 is Check for updates. The toast appears at once; the offer appears when the
        // io thread answers.
        val offer = awaitDialog { pick(showMenu(a), 1) }
        assertEquals(a.getString(R.string.update_checking), ShadowToast.getTextOfLatestToast())
        assertEquals("Update 1.0.4 available", title(offer))
        // The offer names the installed and new versions, then the size and the release notes.
        assertTrue(message(offer).startsWith("Installed: 1.0.3. New: 1.0.4. · 0.0 MB\n\nFaster pages"))

        // Version 4 is not newer than the installed 1.0.3, so the up-to-date message appears.
        serve("update-4.apk", versionCode = 4)
        assertEquals("Version 1.0.3 is the newest.", message(awaitDialog { pick(showMenu(a), 1) }))

        // With the served file gone the server answers 500, which check reports as Failed.
        archive.delete()
        val failed = awaitDialog { pick(showMenu(a), 1) }
        assertEquals(a.getString(R.string.update_failed_title), title(failed))
        assertEquals("Could not check for updates: HTTP 500", message(failed))
    }

    @Test
    fun automaticCheckRunsAfterTheSplashAtMostEverySixHours() {
        serve()
        val a = launch().get()
        pageLoaded(a)
        // After 5.5 s and then 3 s more the splash is gone but no check has shown yet; the next
        // second brings the offer.
        idle(5_500)
        idle(3_000)
        assertTrue(shown().isEmpty())
        val offer = awaitDialog { idle(1_000) }
        assertEquals("Update 1.0.4 available", title(offer))
        // Dismisses the offer with its negative button.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        // Reload ends in another splash and another automatic check, within 6 h of the last.
        assertQuietAfterReload(a)
    }

    @Test
    fun automaticCheckSkipsASkippedVersionUnlessItIsRequired() {
        serve()
        val a = launch().get()
        pageLoaded(a)
        // The neutral button skips this version, which is stored as 5.
        awaitDialog { idle(10_000) }.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val prefs = AppPrefs(a)
        assertEquals(5, prefs.skippedVersion)

        // Resetting lastUpdateCheck lifts the six-hour limit, so only the skip keeps the reload
        // quiet.
        prefs.lastUpdateCheck = 0
        assertQuietAfterReload(a)

        // Marked mandatory, the same version is offered despite the skip: not cancelable, with no
        // neutral button, and with Exit, which finishes the activity.
        serve(mandatory = true)
        prefs.lastUpdateCheck = 0
        val required = awaitDialog { reloadAndSettle(a) }
        assertFalse(shadowOf(required).isCancelable)
        assertEquals(a.getString(R.string.menu_exit), required.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals(View.GONE, required.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        required.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun downloadVerifiesTheArchiveAndHandsItToTheInstaller() {
        serve()
        val a = offerUpdate().get()
        // With the install permission granted, the download goes straight on to verification and
        // the install intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val progress = startDownload(a)
        // The install activity starts once the io thread has downloaded and verified the archive;
        // the progress dialog then reads 100%.
        val install = await("install") { shadowOf(a).nextStartedActivity }
        assertEquals("100%", progress.findViewById<TextView>(R.id.updateStatus)!!.text.toString())
        assertInstall(install)
    }

    @Test
    fun downloadAsksForTheInstallPermissionFirst() {
        serve()
        val controller = offerUpdate()
        val a = controller.get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val progress = startDownload(a)
        // Waits for a dialog shown after the progress dialog, here the permission prompt.
        val ask = awaitDialog(shown().indexOf(progress) + 1)
        assertEquals(a.getString(R.string.update_permission_title), title(ask))
        // The positive button opens this package's unknown-sources settings.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.solrerio.surf2go", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming the activity leads to the archive being sent to the installer now
        // that permission is granted.
        controller.pause().resume()
        assertInstall(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun downloadWithAWrongChecksumFailsAndLeavesNoFile() {
        serve()
        val a = offerUpdate().get()
        // The archive changes after the manifest was read; its size stays.
        archive.writeBytes(archive.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })
        val progress = startDownload(a)
        val failed = awaitDialog(shown().indexOf(progress) + 1)
        assertEquals(a.getString(R.string.update_err_bad_apk), message(failed))
        // download deleted its file, so nothing remains in updates.
        assertTrue(updates.listFiles().isNullOrEmpty())
    }

    @Test
    fun cancelStopsTheDownloadQuietly() {
        serve()
        // Large enough that the download is still running when Cancel is pressed.
        archive.writeBytes(ByteArray(32 shl 20))
        val a = offerUpdate().get()
        val progress = startDownload(a)
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        // No error dialog follows the cancel: the progress dialog is still the last one shown, and
        // it is now dismissed.
        assertSame(progress, shown().last())
        assertFalse(progress.isShowing)
        assertTrue(updates.listFiles().isNullOrEmpty())
    }

    @Test
    fun verifyArchiveRefusesWhatMayNotReplaceTheApp() {
        // Registers what the package manager reads for the named archive, with the given signer,
        // then verifies it.
        fun verify(name: String, signer: Signature = release): String? {
            val apk = File("target", name)
            deviceReads(apk, name, signer)
            return Updater.verifyArchive(app, apk)
        }
        // A class file is not a package archive, so parsing it fails.
        assertEquals(app.getString(R.string.update_err_bad_apk),
            Updater.verifyArchive(app, File("target/classes/com/solrerio/surf2go/R.class")))
        // The refusals follow verifyArchive's order of checks: another package, then version 4 not
        // being newer, then a foreign signer. A release-signed version 5 passes.
        assertEquals(app.getString(R.string.update_err_wrong_package), verify("other-5.apk"))
        assertEquals(app.getString(R.string.update_err_not_newer), verify("update-4.apk"))
        assertEquals(app.getString(R.string.update_err_signature), verify("update-5.apk", Signature("cafe")))
        assertNull(verify("update-5.apk"))
    }

    @Test
    fun cleanupRemovesLeftoverArchives() {
        updates.mkdirs()
        val old = File(updates, "update-3.apk").apply { writeText("old") }
        launch()
        // Polls until the leftover archive is gone after launch.
        await("cleanup") { if (old.exists()) null else true }
    }

    // --- helpers ---------------------------------------------------------

    /** An activity past its splash, with automatic checks held off. */
    private fun settledActivity(): ActivityController<MainActivity> {
        // A current lastUpdateCheck keeps the automatic check from firing after the splash.
        AppPrefs(app).lastUpdateCheck = System.currentTimeMillis()
        val controller = launch()
        pageLoaded(controller.get())
        idle(6_000)
        return controller
    }

    /** The offer dialog of a manual check. */
    private fun offerUpdate(): ActivityController<MainActivity> {
        val controller = settledActivity()
        awaitDialog { pick(showMenu(controller.get()), 1) }
        return controller
    }

    /** "Update now" on the offer; returns the progress dialog. */
    private fun startDownload(a: MainActivity): AlertDialog {
        // This is the path download will write to; the package manager is primed to read it as a
        // release-signed version 5.
        deviceReads(File(updates, "update-5.apk"))
        (shown().last() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val downloading = a.getString(R.string.update_downloading_title, "1.0.4")
        // Picks the dialog whose title names 1.0.4 as downloading; single fails if there are none
        // or several.
        return shown().map { it as AlertDialog }.single { title(it) == downloading }
    }

    /** Menu → Reload, through the splash and past the time of the automatic check. */
    private fun reloadAndSettle(a: MainActivity) {
        pick(showMenu(a), 0)
        pageLoaded(a)
        // 10 s covers the splash and the delay before the automatic check seen in the timing test.
        idle(10_000)
    }

    private fun assertQuietAfterReload(a: MainActivity) {
        val seen = shown().size
        reloadAndSettle(a)
        settle()
        // Only dialogs shown after the reload are checked, and none of them may still be on
        // screen.
        assertTrue(shown().drop(seen).none { it.isShowing })
    }

    private fun assertInstall(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The URI path follows the provider's updates root and the file name that download chose.
        assertEquals("content://com.solrerio.surf2go.fileprovider/updates/update-5.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * A SigningInfo with a single signer, set through the shadow.
     */
    private fun signedBy(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    /**
     * What the device's package manager reads from [apk]. Robolectric parses the archive but can't
     * read signatures, so the signer is added here.
     */
    private fun deviceReads(apk: File, from: String = "update-5.apk", signer: Signature = release) {
        val pm = app.packageManager
        // Parsed with flags 0 from the real archive in target; only the signing info is replaced.
        val info = pm.getPackageArchiveInfo(File("target", from).path, 0)!!
        info.signingInfo = signedBy(signer)
        // From now on, getPackageArchiveInfo for apk's path returns this info.
        shadowOf(pm).setPackageArchiveInfo(apk.path, info)
    }

    /**
     * Runs [action], then waits for the io thread's answer: a dialog on screen that came after the
     * first [seen] ones.
     */
    private fun awaitDialog(seen: Int = shown().size, action: () -> Unit = {}): AlertDialog {
        action()
        // The newest dialog still showing among those after the first seen ones; dismissed dialogs
        // don't count.
        return await("dialog") { shown().drop(seen).lastOrNull { it.isShowing } as AlertDialog? }
    }

    private fun shown() = ShadowDialog.getShownDialogs()

    /** Runs the main looper until [found] gives what the io thread brought about, for 5 s at most. */
    private fun <T : Any> await(what: String, found: () -> T?): T {
        // 250 rounds of one 16 ms frame plus a 20 ms sleep give the io thread about 5 s of wall
        // time.
        repeat(250) {
            idle()
            found()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    /** Gives the io thread half a second to answer, where no answer is expected. */
    private fun settle() = repeat(25) { idle(); Thread.sleep(20) }

    /**
     * The title view comes from appcompat's layout, since these dialogs are appcompat
     * AlertDialogs.
     */
    private fun title(d: AlertDialog) =
        d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
}
