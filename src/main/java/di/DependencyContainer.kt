/*
 * Builds shared objects from one Context and hands out the same instance on every later call. Each
 * getter reads a lazy field, so nothing is constructed until its getter is first called. The
 * Context passed in is shared by every object built here.
 */
package di

import android.content.Context
import device.AndroidContextApi
import device.AppInfo
import device.Manufacturer
import referrer.InstallReferrerClient
import udid.ElteNixUdidProvider

class DependencyContainer(
    val context: Context
) {

    /**
     * PUBLICATION mode lets concurrent first callers each run the initializer, but only the first
     * finished value is kept and returned to everyone, so the constructors here may run more than
     * once.
     */
    private val application = lazy(LazyThreadSafetyMode.PUBLICATION) {
        AndroidApplication(
            AppInfo(context = context)
        )
    }

    private val dependencies = lazy(LazyThreadSafetyMode.PUBLICATION) {
        AndroidDependencies(
            manufacturer = Manufacturer(),
            androidContextAPI = AndroidContextApi(context = context),
            elteNixUdid = ElteNixUdidProvider()
        )
    }

    private val androidContext = lazy(LazyThreadSafetyMode.PUBLICATION) {
        AndroidContext(context)
    }

    /**
     * Built as the concrete service, but its getter exposes it only through the
     * InstallReferrerSource interface.
     */
    private val referrerSource = lazy(LazyThreadSafetyMode.PUBLICATION) {
        InstallReferrerService(
            referrerClient = InstallReferrerClient(context)
        )
    }

    private val huaweiAdapter = lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiAdapter(context)
    }

    fun getAndroidApplication(): AndroidApplication {
        return application.value
    }

    fun getDependencies(): AndroidDependencies {
        return dependencies.value
    }

    fun getReferrerSource(): InstallReferrerSource {
        return referrerSource.value
    }

    fun getHuaweiAdapter(): HuaweiAdapter {
        return huaweiAdapter.value
    }

}
