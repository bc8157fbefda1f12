/*
 * Holds a mutable width and height as doubles and a landscape flag.
 */
package app.version

class DeviceMetrics(var width: Double, var height: Double, var landscape: Boolean)
