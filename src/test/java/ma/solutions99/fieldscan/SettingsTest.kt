/*
 * Drives the settings screen through Compose nodes found by their text: switching language, and
 * the update flow of checking, reading the notes, downloading, verifying and installing a release.
 * release() writes an update.json and a 4096-byte APK into a cache folder that UpdateServer serves
 * over HTTPS. It takes the checksum from a function, so a test can make the checksum wrong.
 * checkAndDownload() needs start() and an open server first, because it waits on
 * model.updates.running after each network step.
 */
package ma.solutions99.fieldscan

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.LayoutDirection
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.UpdateServer

/** Language and app updates, against the update server stand-in. */
class SettingsTest : AppTest() {
    @Test fun frenchThenArabicChangeTheTextsAndArabicIsRightToLeft() {
        start()
        tapText("Settings"); tapText("Français")
        rule.onNodeWithText("Réglages").assertExists()
        tapText("العربية")
        // The direction is read from the node found by its Arabic text, so a missing translation
        // fails here before the direction is compared.
        assertEquals(LayoutDirection.Rtl, rule.onNodeWithText("الإعدادات").fetchSemanticsNode().layoutInfo.layoutDirection)
    }

    /** A folder that the server stand-in serves: a release of version 5 whose sha256 is given. */
    private fun release(sha256: (File) -> String = ::sha): File {
        val folder = File(app.cacheDir, "server").apply { File(this, "releases").mkdirs() }
        // Byte i is i.toByte(), so the values run 0..127, wrap to -128..-1, and repeat; the bytes
        // field in update.json is this length, 4096.
        val apk = File(folder, "releases/fieldscan-5.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // versionCode 5 is above the 4 that the install test registers as installed. The sha256 is
        // computed from the bytes just written, so it can mismatch only through a caller-supplied
        // function.
        File(folder, "update.json").writeText(JSONObject().put("schema", 1).put("applicationId", "ma.solutions99.fieldscan.beta").put("versionCode", 5)
            .put("versionName", "0.3.0").put("apkUrl", "https://vendor.example/fieldscan/releases/fieldscan-5.apk").put("sha256", sha256(apk))
            .put("bytes", apk.length()).put("notes", "Sharper scans").toString())
        return folder
    }

    private fun checkAndDownload() {
        // Each tap that starts work is followed by waitFor on model.updates.running, so the next
        // tap sees the finished check or download.
        tapText("Settings"); tapText("Check for updates"); waitFor { !model.updates.running }
        tapText("View update"); rule.onNodeWithText("Sharper scans").assertExists()
        tapText("Download update"); waitFor { !model.updates.running }
    }

    @Test fun aNewerReleaseIsOfferedDownloadedAndInstalled() {
        UpdateServer(release()).use {
            start()
            checkAndDownload()
            val apk = model.updates.ready!!
            val pm = app.packageManager
            // The installed package, with its providers, and a candidate, both signed by one publisher.
            fun signed(code: Long) = (if (code == 4L) pm.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA) else PackageInfo()).apply {
                packageName = app.packageName; longVersionCode = code
                // Both packages carry the same 16-byte signature, so installed version 4 and
                // downloaded version 5 share one signer.
                signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(16) { b -> b.toByte() }))) }
            }
            tapText("Install update")
            // Before setCanRequestPackageInstalls(true), the first install tap opens the
            // unknown-sources settings screen instead of an installer.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
            shadowOf(pm).setCanRequestPackageInstalls(true)
            tapText("Install update")
            // Permission is granted now, but no installed package or archive info is registered
            // yet, and this attempt ends with the installer error.
            rule.onNodeWithText("Could not start Android’s installer. Your scans are unchanged.").assertExists()
            tapText("Download update"); waitFor { !model.updates.running }
            // The installed package reports 4 and the archive at the downloaded path reports 5, so
            // the third attempt reaches the installer.
            shadowOf(pm).installPackage(signed(4)); shadowOf(pm).setPackageArchiveInfo(apk.path, signed(5))
            tapText("Install update")
            val installer = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("content://ma.solutions99.fieldscan.beta.files/updates/${apk.name}", installer.data.toString())
        }
    }

    @Test fun noServerIsUnavailableAndAWrongChecksumFails() {
        start()
        tapText("Settings"); tapText("Check for updates"); waitFor { !model.updates.running }
        rule.onNodeWithText("Could not reach the update service. Try again later.").assertExists()
        // A 64-character checksum, the length of a hex SHA-256, that does not match the served
        // bytes, so the download fails verification.
        UpdateServer(release { "ab".repeat(32) }).use { checkAndDownload() }
        rule.onNodeWithText("Download or verification failed. Retry safely.").assertExists()
        assertEquals(null, model.updates.ready)
    }

    @Test fun withAutomaticChecksOffResumeMakesNoRequest() {
        app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putBoolean("automatic", false).commit()
        UpdateServer(release()).use { server ->
            start()
            // The half-second sleep gives an automatic check time to reach the server; zero
            // requests afterwards shows that none was made.
            Thread.sleep(500)
            assertEquals(0, server.requests.get())
            assertTrue(model.updates.available == null)
        }
    }
}
