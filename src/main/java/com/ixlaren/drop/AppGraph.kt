/*
 * Holds the process-wide services as properties of one object, so any code can reach the same
 * instances without passing them around. Every property except engineBridgeFactory is lateinit,
 * and reading one before it has been assigned throws UninitializedPropertyAccessException, so
 * assignment has to happen before first use. The audio player and overlay are kept as factories
 * that take a Context, so each caller builds its own instance for the Context it supplies.
 */
package com.ixlaren.drop

import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SessionRepositoryImpl
import com.ixlaren.drop.ffi.NativeInit
import android.content.Context
import com.ixlaren.drop.online.ApiKeysRepository
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.overlay.ComposeOverlayController
import com.ixlaren.drop.overlay.DropAudioPlayer

import java.io.File

/** Process-lifetime dependency graph. */
object AppGraph {
    lateinit var profileRepository: ProfileRepositoryImpl
    // Nullable: bootstrapAppGraph tests it to run only once.
    var engineBridgeFactory: NativeInit? = null
    lateinit var modelsDir: File
    /**
     * Calling the factory builds a player for the given Context rather than returning a shared
     * one.
     */
    lateinit var audioPlayerFactory: (Context) -> DropAudioPlayer
    lateinit var ocrModelStore: com.ixlaren.drop.capture.ocr.OcrModelStore
    lateinit var nsfwModelStore: com.ixlaren.drop.capture.nsfw.NsfwModelStore
    lateinit var settingsRepository: com.ixlaren.drop.data.SettingsRepositoryImpl
    lateinit var sessionBridge: com.ixlaren.drop.ffi.FfiSessionBridge
    /**
     * The element type is not fixed, so readers must cast each integration before using it.
     */
    lateinit var outputIntegrations: List<*>
    lateinit var effectLibrary: EffectLibraryImpl
    lateinit var detectionSources: DetectionSources
    lateinit var sessionStore: SessionRepositoryImpl
    lateinit var accountManager: com.ixlaren.drop.online.AccountManager
    lateinit var friendsRepository: FriendsRepository
    lateinit var creatorConsole: com.ixlaren.drop.online.CreatorConsole
    lateinit var dropApi: DropApi
    lateinit var onlineStore: OnlineStore
    lateinit var creatorSync: com.ixlaren.drop.online.CreatorSync
    lateinit var apiKeys: ApiKeysRepository
    lateinit var openShock: com.ixlaren.drop.integrations.OpenShockClient
    lateinit var toys: com.ixlaren.drop.toys.ToyController
    lateinit var chaster: com.ixlaren.drop.integrations.ChasterClient
    lateinit var remoteClient: com.ixlaren.drop.online.RemoteClient
    lateinit var notifications: com.ixlaren.drop.online.NotificationsRepository
    lateinit var pushTokens: com.ixlaren.drop.push.PushTokens
    lateinit var control: com.ixlaren.drop.online.control.ControlTarget
    lateinit var overlayFactory: (Context) -> ComposeOverlayController
}
