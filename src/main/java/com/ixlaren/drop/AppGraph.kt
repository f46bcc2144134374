package com.ixlaren.drop

import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SessionRepositoryImpl
import com.ixlaren.drop.ffi.NativeInit
import com.ixlaren.drop.integrations.OpenShockClient
import com.ixlaren.drop.online.CreatorConsole
import com.ixlaren.drop.online.CreatorSync
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.control.ControlTarget
import com.ixlaren.drop.toys.ToyController

import java.io.File

import okhttp3.Request

/** Process-lifetime dependency graph. */
object AppGraph {
    /**
     * Each property must be assigned once at startup before any read; reading one unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profileRepository: ProfileRepositoryImpl
    lateinit var engineBridgeFactory: NativeInit
    lateinit var modelsDir: File
    lateinit var audioPlayerFactory: BootstrapFactory
    lateinit var ocrModelStore: com.ixlaren.drop.capture.ocr.OcrModelStore
    lateinit var nsfwModelStore: com.ixlaren.drop.capture.nsfw.NsfwModelStore
    lateinit var settingsRepository: com.ixlaren.drop.data.SettingsRepositoryImpl
    lateinit var sessionBridge: com.ixlaren.drop.ffi.FfiSessionBridge
    /**
     * Element types are not checked, so readers must cast each entry.
     */
    lateinit var outputIntegrations: List<*>
    lateinit var effectLibrary: EffectLibraryImpl
    lateinit var detectionSources: DetectionSources
    lateinit var sessionStore: SessionRepositoryImpl
    lateinit var accountManager: com.ixlaren.drop.online.AccountManager
    lateinit var friendsRepository: FriendsRepository
    lateinit var creatorConsole: CreatorConsole
    lateinit var dropApi: DropApi
    lateinit var onlineStore: OnlineStore
    lateinit var creatorSync: CreatorSync
    lateinit var apiKeys: Request.Builder
    lateinit var openShock: OpenShockClient
    lateinit var chaster: com.ixlaren.drop.integrations.ChasterClient
    lateinit var toys: ToyController
    lateinit var remoteClient: com.ixlaren.drop.online.RemoteClient
    lateinit var notifications: com.ixlaren.drop.online.NotificationsRepository
    lateinit var pushTokens: com.ixlaren.drop.push.PushTokens
    lateinit var control: ControlTarget
    /**
     * Shares its type with audioPlayerFactory; the two are told apart only by the property used.
     */
    lateinit var overlayFactory: BootstrapFactory
}
