/*
 * Low-level storage helpers that create ids, flush a directory to disk, hash files and copy
 * streams, blocking the calling thread and sharing no state.
 */
package ma.solutions99.fieldscan

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID

// Normalized x/y pairs of the four corners covering the whole page
val fullCorners = listOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)

fun uid(): String = UUID.randomUUID().toString()

/**
 * Opening the directory read-only and fsyncing it makes changes to its entries durable, and
 * finally closes the descriptor even if fsync throws.
 */
fun syncDir(dir: File) {
    val fd = Os.open(dir.path, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(fd)
    } finally {
        Os.close(fd)
    }
}

fun sha(f: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(f).use { stream ->
        val buf = ByteArray(65536)
        while (true) {
            val read = stream.read(buf)
            if (read < 0) break
            digest.update(buf, 0, read)
        }
    }
    // Each digest byte becomes two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

// Copies until end of input, giving up when the current thread is interrupted
@Throws(IOException::class)
fun copyChecked(input: InputStream, out: OutputStream) {
    val buf = ByteArray(65536)
    // The interrupt flag is checked only before each read, so a blocked read is not cut short, and
    // the flag is left set.
    while (!Thread.currentThread().isInterrupted) {
        val read = input.read(buf)
        if (read < 0) return
        out.write(buf, 0, read)
    }
    throw InterruptedIOException("Stopped")
}
