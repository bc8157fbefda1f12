/*
 * Checks for signs of a rooted device through one shared Detector. isRooted runs three checks in
 * order: build tags containing test-keys, an su file at any of a fixed set of paths, and any
 * output from running which su. The first true result skips the remaining checks.
 */
package security

import android.os.Build
import java.io.File
import java.io.IOException

object RootDetection {
    val detector: Detector = Detector()

    class Detector {
        fun isRooted(): Boolean {
            // Any exception from the checks is printed and treated as not rooted, so this never
            // throws.
            return try {
                // Build.TAGS may be null; the safe call then yields null, which is not equal to
                // true.
                Build.TAGS?.contains("test-keys") == true
                        || hasSuBinary()
                        || hasWhichSu()
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        }

        fun hasSuBinary(): Boolean {
            return try {
                val paths = arrayOf(
                    "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                    "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su"
                )
                var result = false
                // Stops at the first path that exists; if none exist the result stays false.
                for (path in paths) {
                    if (File(path).exists()) {
                        result = true
                        break
                    }
                }
                result
            } catch (ex: IOException) {
                ex.printStackTrace()
                false
            }
        }

        // Asks `which` for an su binary; any printed path means su is present.
        fun hasWhichSu(): Boolean {
            var outputs: MutableList<String>
            outputs = ArrayList();
            var process: Process
            try {
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            } catch (ex: Exception) {
                // If the process cannot be started, the check reports false.
                return false
            }
            try {
                // Read failures are only printed; lines read before the failure still count toward
                // the result.
                process.inputStream.bufferedReader().forEachLine { line -> outputs.add(line) }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                process.destroy()
            }
            return outputs.isNotEmpty()
        }
    }
}
