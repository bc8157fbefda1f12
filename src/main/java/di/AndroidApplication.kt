/*
 * Holds one AppInfo instance, which the dependency container builds from its Context on first
 * request.
 */
package di

import device.AppInfo

class AndroidApplication(val androidApplication: AppInfo)
