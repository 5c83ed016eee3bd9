/*
 * Checks a remote manifest for a newer build and downloads it, exposing each step as Compose state
 * for the update UI. Both check and download go through run, which sets running, does the network
 * work on a new thread and posts every outcome back through the main-looper Handler. download
 * needs available, which only check sets. It fills ready with a file that has passed the size and
 * hash checks, while check clears ready when a different release turns up.
 */
package ma.solutions99.fieldscan

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * Checks UpdatePolicy.MANIFEST for a newer release and downloads it into the cache folder that
 * the FileProvider covers. Network work runs on its own thread; state changes on the main thread.
 */
class AppUpdater(private val app: Application) {
    /**
     * Keeps the automatic switch and the time of the last check across launches.
     */
    private val prefs = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Defaults to on when the user has never chosen.
     */
    var automatic by mutableStateOf(prefs.getBoolean("automatic", true)); private set
    var running by mutableStateOf(false); private set
    var status by mutableStateOf(""); private set
    var available by mutableStateOf<UpdateRelease?>(null); private set
    var showOffer by mutableStateOf(false)
    var ready by mutableStateOf<File?>(null)

    fun chooseAutomatic(value: Boolean) { prefs.edit().putBoolean("automatic", value).apply(); automatic = value }

    /**
     * Without force, checks only when automatic checks are on and the last check is a day old.
     */
    fun check(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // running blocks overlapping jobs. Without force and with automatic checks on, a check 23
        // hours after the last one returns at once, while one after 24 hours goes ahead.
        if (running || (!force && (!automatic || now - prefs.getLong("checked", 0L) < 24L * 60 * 60 * 1000))) return
        // The time is saved before the network call, so even a failed check waits a day before the
        // next automatic one.
        prefs.edit().putLong("checked", now).apply()
        run({ status = "unavailable" }) {
            // Any exception here ends in status "unavailable" through run's failed callback,
            // whether it comes from the connection, the parse or the version lookup.
            val release = UpdatePolicy.parse(open(UpdatePolicy.MANIFEST).inputStream.use { String(it.readBytes()) })
            val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            main.post {
                // ready is dropped only when the release differs from the one already held. A
                // repeat check of the same release therefore keeps a finished download.
                if (release.code > installed) { if (available != release) ready = null; available = release; status = "" }
                else { available = null; status = "current" }
            }
        }
    }

    /**
     * Streams available.url into updates/, counting bytes and hashing as it goes; a file of
     * another size or sha256 is deleted.
     */
    fun download() {
        val release = available ?: return
        if (running) return
        run({ status = "failed" }) {
            val dir = File(app.cacheDir, "updates").apply { mkdirs() }
            // Bytes are written to the .part file and only become the .apk after verification. An
            // .apk in this folder has therefore passed the size and hash checks.
            val part = File(dir, "fieldscan-${release.code}.part"); val apk = File(dir, "fieldscan-${release.code}.apk")
            try {
                val digest = MessageDigest.getInstance("SHA-256"); var bytes = 0L
                open(release.url).inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            bytes += read
                            // The download stops as soon as the stream passes the announced size,
                            // without reading the rest. For example, with 10 000 bytes announced,
                            // the read that brings the total to 10 001 throws.
                            if (bytes > release.bytes) throw IOException("Update is larger than announced")
                            digest.update(buffer, 0, read); output.write(buffer, 0, read)
                        }
                        // Syncing before the rename makes sure the checked bytes have reached
                        // storage first.
                        output.fd.sync()
                    }
                }
                // The digest is compared as lowercase two-digit hex. A download shorter than
                // announced fails here on its size.
                if (bytes != release.bytes || digest.digest().joinToString("") { "%02x".format(it) } != release.hash) throw IOException("Update checksum failed")
                if (!part.renameTo(apk)) throw IOException("Could not keep the update")
            } catch (error: Exception) { part.delete(); throw error }
            main.post { ready = apk; status = "" }
        }
    }

    private fun open(url: String): HttpsURLConnection = (URL(url).openConnection() as HttpsURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 30_000
        // Reading responseCode sends the request, so the timeouts have to be set before it. Any
        // status other than 200 throws.
        if (responseCode != 200) throw IOException("HTTP $responseCode")
    }

    private fun run(failed: () -> Unit, action: () -> Unit) {
        running = true; status = ""
        Thread {
            // Every exception from action goes to the failed callback. running is cleared on the
            // main thread in every case, posted after any failure status.
            try { action() } catch (error: Exception) { main.post(failed) } finally { main.post { running = false } }
        }.start()
    }
}
