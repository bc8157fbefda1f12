package com.eltenix.analytics.internal.managers

import app.event.query.EventValue
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.ToolsKeys
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId

/**
 * Keeps the device identifiers of each project and hands on the platform's device facts.
 * With [coppaCompliant] neither the advertising id nor the android id is read or stored: the
 * device is known by its install UUID only.
 */
class DeviceManager(
    private val platform: IPlatform,
    private val identifiersStorage: IRepository,
    private val elteNixUuidStorage: IRepository,
    private val toolsStorage: IRepository,
    private val coppaCompliant: Boolean
) {

    val deviceConstants: DeviceConstants
        get() = if (coppaCompliant) platform.deviceConstants.copy(androidId = null, odin = null)
        else platform.deviceConstants

    val deviceResolution: DeviceResolution
        get() = platform.deviceResolution

    /**
     * Read once, on first use (a blocking call).
     */
    val advertisingId: AdvertisingIdResult by lazy {
        if (coppaCompliant) AdvertisingIdResult.ExceptionData("COPPA compliant: advertising id is not used")
        else platform.advertisingId()
    }

    val deviseOwner: DTDPlatformOwner
        get() = platform.platformOwner

    fun getAppVersion(): ApplicationData = platform.applicationData

    fun getReferrer(callback: (String) -> Unit) = platform.getReferrer(callback)

    /**
     * Compares the running SDK version with the stored one and stores the running one.
     * Null on the first start (nothing stored yet).
     */
    fun sdkVersionIsChanged(): Boolean? {
        val current = platform.applicationData.sdkVersionName
        val tools = toolsStorage.getAll(SdkTools.columnsTypes).firstOrNull() as SdkTools?
        if (tools == null) {
            // updateMetadataByKey never adds a key, so the row starts with every key present.
            toolsStorage.insert(SdkTools(metadata = "[{\"${ToolsKeys.SdkVersion.value}\":\"$current\"}]"))
            return null
        }
        if (tools.getMetadataByKey(ToolsKeys.SdkVersion) == current) return false
        tools.updateMetadataByKey(ToolsKeys.SdkVersion, current)
        toolsStorage.update(listOf(EventParam("_id", EventValue.LongValue(tools.idKey))), tools)
        return true
    }

    /**
     * The project's stored identifiers; on the first start of a project they are created once:
     * the device id is the advertising id, else the android id, else the install UUID. The install
     * UUID is shared by all projects on the device.
     */
    fun initializeDeviceId(project: Project): DeviceIdentifiers {
        val all = identifiersStorage.getAll(DeviceIdentifiers.columnsTypes).map { it as DeviceIdentifiers }
        all.firstOrNull { it.projectId == project.idKey }?.let { return it }

        val uuid = all.firstOrNull()?.uuid ?: platform.generateUuid()
        val adId = (advertisingId as? AdvertisingIdResult.AdvertisingId)?.token
            ?.takeIf { it.isNotEmpty() && !it.isInvalidAdvertisingId() }
        val androidId = if (coppaCompliant) null else platform.androidId?.takeIf { it.isNotEmpty() }
        val identifiers = DeviceIdentifiers(
            projectId = project.idKey,
            deviceIdentifier = adId ?: androidId ?: uuid,
            uuid = uuid
        )
        identifiersStorage.insert(identifiers)
        return identifiers
    }

    /**
     * A custom UUID (kept by the migration from the older SDK) replaces the device id; the old one
     * becomes the previous device id, and the change is stored.
     */
    fun checkUnityCustomUUID(identifiers: DeviceIdentifiers): DeviceIdentifiers {
        val custom = elteNixUuidStorage.getAll(ElteNixUuid.columnsTypes).firstOrNull() as ElteNixUuid?
            ?: return identifiers
        if (custom.elteNixUUID.isEmpty() || custom.elteNixUUID == identifiers.deviceIdentifier) return identifiers
        identifiers.previousDeviceIdentifier = identifiers.deviceIdentifier
        identifiers.deviceIdentifier = custom.elteNixUUID
        identifiersStorage.update(listOf(EventParam("_id", EventValue.LongValue(identifiers.idKey))), identifiers)
        return identifiers
    }

    fun updateIdentifiersRepository(identifiers: DeviceIdentifiers, project: Project) {
        identifiersStorage.update(
            listOf(EventParam("projectId", EventValue.LongValue(project.idKey))),
            identifiers
        )
    }
}
