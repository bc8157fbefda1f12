/*
 * Reads the app's own version code and installer package name from the package manager, using the
 * call that the running Android level supports. Both methods look up the context's own package
 * name and catch a not-found lookup, so callers get 0 or an empty string instead of an exception.
 */
package device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class AppInfo(
    val context: Context
) {

    fun getVersionCode(): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode only exists from API 28, so older levels widen the int versionCode
            // to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            0L
        }
    }

    fun getInstallerPackageName(): String {
        return try {
            // A null initiating package from either call becomes "" through orEmpty below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).initiatingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            // No install source recorded for the package counts as an unknown installer.
            null
        }.orEmpty()
    }
}
