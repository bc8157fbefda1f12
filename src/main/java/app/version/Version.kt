/*
 * Wraps a version string in a data class compared by value.
 */
package app.version

data class Version(val version: String)
