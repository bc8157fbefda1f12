/*
 * Holds a replaceable map of named parameters, empty until assigned.
 */
package app.version

internal class ConfigHolder {

    var parameters = mapOf<String, Any>()
}
