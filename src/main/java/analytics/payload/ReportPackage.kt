/*
 * Holds one package's settings and event JSON strings, which PackageJsonMapper turns into a JSON
 * object.
 */
package analytics.payload

internal class ReportPackage(
    var language: String,
    var appVersion: String?,
    var appBuildVersion: String?,
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var bundle: String?,
    var engine: String?,
    var installationSource: String,
    var events: List<String>?
)
