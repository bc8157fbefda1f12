/*
 * Reads the application, device, screen and vendor facts for IPlatform, mostly from the di
 * DependencyContainer built with this object. Each property is computed on its first read and kept
 * for the life of this Platform. deviceConstants reuses androidId, so the id is read once.
 * advertisingId and generateUuid are plain functions and do the work again on every call, and
 * getReferrer answers later through its callback.
 */
package com.eltenix.analytics.internal.platform

import android.content.Context
import android.os.Build
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.utils.BuildConfigData
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import di.DependencyContainer
import identifiers.OdinProvider
import referrer.InstallReferrerListener
import referrer.InstallReferrerResult
import security.RootDetection

/**
 * Reads the device and application facts through the di container; each is read once, on first
 * use.
 */
class Platform(private val context: Context) : IPlatform {

    private val container = DependencyContainer(context)

    override val applicationData: ApplicationData by lazy {
        val appInfo = container.getAndroidApplication().androidApplication
        // Any exception from the package manager gives null, which becomes an empty appVersion
        // below.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        // sdkVersionCode keeps only the digits, so "2.10.0" gives 2100, and a version with no
        // digits gives 0.
        ApplicationData(
            appVersion = versionName.orEmpty(),
            bundleId = context.packageName,
            codeVersion = appInfo.getVersionCode(),
            installSource = appInfo.getInstallerPackageName(),
            sdkVersionName = Logger.sdkVersion.trim(),
            // "2.3.2" -> 232
            sdkVersionCode = Logger.sdkVersion.filter { it.isDigit() }.toLongOrNull() ?: 0L,
            platformEngine = BuildConfigData.Native
        )
    }

    override val androidId: String? by lazy {
        container.getDependencies().androidContextAPI.androidId()
    }

    /**
     * odin is computed only when androidId is not null, so both are null together.
     */
    override val deviceConstants: DeviceConstants by lazy {
        val dependencies = container.getDependencies()
        val api = dependencies.androidContextAPI
        DeviceConstants(
            deviceVersionKey = Build.VERSION.RELEASE.orEmpty(),
            osKey = "Android",
            manufacturer = dependencies.manufacturer.checkManufacturer(),
            model = Build.MODEL.orEmpty(),
            timezoneOffset = api.timezoneOffset(),
            isRooted = RootDetection.detector.isRooted(),
            userAgent = api.userAgent(),
            androidId = androidId,
            odin = androidId?.let { OdinProvider.getOdin(context) },
            language = api.language(),
            apiLevel = Build.VERSION.SDK_INT
        )
    }

    override val deviceResolution: DeviceResolution by lazy {
        val api = container.getDependencies().androidContextAPI
        val resolution = api.screenResolution()
        // The resolution text is x then y exactly as screenResolution returns them; nothing is
        // reordered here.
        DeviceResolution(api.screenDpi(), "${resolution.x}x${resolution.y}", api.screenInches())
    }

    /**
     * Not cached: each call asks elteNixUdid to generate again.
     */
    override fun generateUuid(): String = container.getDependencies().elteNixUdid.generateUdid()

    /**
     * The vendor's services win; else Google when its advertising-id client is linked.
     */
    override val platformOwner: DTDPlatformOwner by lazy {
        // Order matters: when the Huawei adapter reports available, the result is Huawei even if
        // the Google client class is linked.
        when {
            container.getHuaweiAdapter().huawei.isAvailable() -> DTDPlatformOwner.Huawei
            hasGoogleAdvertisingClient() -> DTDPlatformOwner.Google
            else -> DTDPlatformOwner.Other
        }
    }

    /**
     * Not cached and blocking. A missing client class gives ExceptionData without trying the call.
     */
    override fun advertisingId(): AdvertisingIdResult {
        if (!hasGoogleAdvertisingClient()) {
            return AdvertisingIdResult.ExceptionData("AdvertisingIdClient class not found")
        }
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            AdvertisingIdResult.AdvertisingId(info.id, info.isLimitAdTrackingEnabled)
        } catch (e: Throwable) {
            AdvertisingIdResult.ExceptionData(e.message ?: e.toString())
        }
    }

    override fun getReferrer(callback: (String) -> Unit) {
        container.getReferrerSource().startConnection(object : InstallReferrerListener {
            override fun onResult(result: InstallReferrerResult) {
                // Only ReferrerDetails reaches the callback. Other results and a dead service are
                // only logged, so the callback may never run.
                if (result is InstallReferrerResult.ReferrerDetails) {
                    callback(result.installReferrer)
                } else {
                    Logger.debug("Install referrer is not available: ${result::class.simpleName}")
                }
            }

            override fun onServiceDead() {
                Logger.debug("Install referrer service is dead")
            }
        })
    }

    /**
     * Only ClassNotFoundException is caught; any other failure to load the class goes to the
     * caller.
     */
    private fun hasGoogleAdvertisingClient(): Boolean = try {
        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
