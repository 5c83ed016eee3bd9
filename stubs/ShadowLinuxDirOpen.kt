// Stand-in for the device: Os.open of a directory, which Robolectric cannot open (see below).
package stubs

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Stand-in for the device's Os.open of a directory (syncDir): Robolectric's ShadowLinux opens
 * through RandomAccessFile, which fails on a directory with EIO. A directory gets a placeholder
 * descriptor, on which Os.fsync and Os.close do nothing; every other path is ShadowLinux's.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxDirOpen : ShadowLinux() {
    /**
     * Flags are ignored for directories, so write flags succeed here, where Linux open fails with
     * EISDIR.
     */
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
