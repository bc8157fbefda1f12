package di

import device.AndroidContextApi
import device.Manufacturer
import udid.DevToDevUdidProvider

/**
 * Groups device helpers that DependencyContainer creates together on first access.
 */
class AndroidDependencies(
    val androidConstants: Manufacturer,
    val androidContextAPI: AndroidContextApi,
    val elteNixUdid: DevToDevUdidProvider
)
