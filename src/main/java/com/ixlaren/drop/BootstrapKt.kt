/*
 * Builds the app's service graph once per process and publishes it through AppGraph. Local pieces
 * come first: the native engine bridge, the stores under filesDir/state, the effect library,
 * settings, the model stores and the toy and shock outputs. The online layer follows. Its parts
 * are built with callbacks and method references into one another, and the links that construction
 * order can't supply are filled in afterwards through settable properties. The background loops on
 * the shared scope start only at the end, after that wiring is done.
 */
package com.ixlaren.drop

import android.content.Context
import com.ixlaren.drop.capture.nsfw.NsfwModelStore
/* Waits for the capture model stores:
import com.ixlaren.drop.capture.ocr.OcrModelStore
*/
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.data.JsonFileStore
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SessionRepositoryImpl
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.ffi.FfiSessionBridge
import com.ixlaren.drop.ffi.NativeInit
import com.ixlaren.drop.integrations.ChasterClient
import com.ixlaren.drop.integrations.NotifyIntegration
import com.ixlaren.drop.integrations.OpenShockClient
import com.ixlaren.drop.integrations.OutputIntegration
import com.ixlaren.drop.integrations.PuppyClicker
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.ApiKeysRepository
import com.ixlaren.drop.online.CreatorConsole
import com.ixlaren.drop.online.CreatorSync
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.NotificationsRepository
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.RemoteClient
import com.ixlaren.drop.online.RemoteResponder
import com.ixlaren.drop.toys.ToyController
import com.ixlaren.drop.online.PuppyClickerLink
import com.ixlaren.drop.online.control.recordCreatorFire
import com.ixlaren.drop.push.PushInit
import com.ixlaren.drop.push.PushTokens
import com.ixlaren.drop.online.control.ControlTarget
import com.ixlaren.drop.online.control.ControlTargetCoroutines
import com.ixlaren.drop.service.ServiceControlHost
import com.ixlaren.drop.toys.ToyReachOnline
import com.ixlaren.drop.overlay.ComposeOverlayController
import com.ixlaren.drop.overlay.DropAudioPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

fun bootstrapAppGraph(context: Context) {
    // engineBridgeFactory is assigned almost at once below, so any later call finds it set and
    // returns without building a second graph.
    if (AppGraph.engineBridgeFactory != null) {
        return
    }
    // Everything built here lives as long as the process, so it holds the application context
    // rather than whatever context the caller passed.
    val context2 = context.applicationContext
    // The profile store and session.json both live under this directory.
    val file2 = File(context2.filesDir, "state")
    AppGraph.engineBridgeFactory = NativeInit()
    AppGraph.sessionBridge = FfiSessionBridge()
    val ioDispatcher = Dispatchers.IO
    // The preload is neither awaited nor tied to the supervisor scope below, so construction
    // carries on while it runs.
    CoroutineScope(ioDispatcher).launch { NativeInit.preload() }
    AppGraph.dropApi = DropApi()
    AppGraph.profileRepository = ProfileRepositoryImpl(file2, ioDispatcher)
    // The trailing lambda supplies a fresh Session as the store's default value.
    val jsonFileStore = JsonFileStore(
        File(file2, "session.json"),
        Session.serializer(),
        ioDispatcher
    ) { Session() }
    // The session store keeps the file store and its value flow.
    val sessionStore = SessionRepositoryImpl()
    sessionStore.fileStore = jsonFileStore
    sessionStore.values = jsonFileStore.values
    AppGraph.sessionStore = sessionStore
    AppGraph.effectLibrary = EffectLibraryImpl(context2.filesDir, context2.contentResolver, ioDispatcher)
    AppGraph.settingsRepository = SettingsRepositoryImpl(context2)
    // These are factories, so each overlay or audio player is made per call with the argument it
    // is given, not here.
    AppGraph.overlayFactory = { ComposeOverlayController(it) }
    AppGraph.audioPlayerFactory = { DropAudioPlayer(it) }
    // runBlocking holds the calling thread until the setting is read, because the NSFW store and
    // the detection sources both need the same model value at construction.
    val model = runBlocking { AppGraph.settingsRepository.nsfwModel() }
    val modelsDir = File(context2.filesDir, "models")
    AppGraph.modelsDir = modelsDir
    AppGraph.nsfwModelStore = NsfwModelStore(modelsDir, com.ixlaren.drop.capture.nsfw.NsfwModel.fromPref(model))
    // This reads AppGraph.modelsDir, so it depends on the assignment two lines up.
    AppGraph.ocrModelStore = com.ixlaren.drop.capture.ocr.OcrModelStore(AppGraph.modelsDir)
    AppGraph.detectionSources = DetectionSources.create(context2, model)
    val openShockClient = OpenShockClient(AppGraph.settingsRepository)
    val toyController = ToyController(AppGraph.settingsRepository, openShockClient)
    AppGraph.openShock = openShockClient
    AppGraph.toys = toyController
    // Only the local outputs exist at this point. Chaster and the notify integration are appended
    // near the end, once the online layer is built.
    AppGraph.outputIntegrations = listOf<OutputIntegration>(openShockClient, toyController)

    // With a SupervisorJob, a child coroutine that fails does not cancel its siblings, such as the
    // polling loops started below.
    val coroutineContext2 = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val dropApi2 = AppGraph.dropApi
    val onlineStore = OnlineStore(context2)
    val accountManager = AccountManager(coroutineContext2, dropApi2, onlineStore)
    val friendsRepository = FriendsRepository(coroutineContext2, dropApi2, onlineStore)
    // The responder takes method references rather than the objects they belong to. Its control
    // target is assigned later, once ControlTarget exists.
    val responder = RemoteResponder(
        onlineStore::current,
        AppGraph.profileRepository,
        AppGraph.sessionStore,
        accountManager::nudgeHydrate
    )
    val remoteClient = RemoteClient(
        coroutineContext2,
        dropApi2,
        onlineStore,
        responder::respond,
        accountManager::clientRejected,
        accountManager::sessionRejected
    )
    val creatorSync = CreatorSync(
        coroutineContext2,
        onlineStore,
        AppGraph.profileRepository,
        AppGraph.sessionStore,
        remoteClient
    )
    // CreatorSync needs remoteClient in its constructor, so the reverse link from the client's
    // events to creatorSync can only be set here.
    remoteClient.events = creatorSync
    creatorSync.friendsChangedListener = { friendsRepository.refresh() }
    // The lambdas read remoteClient and accountManager each time they are called, not when the
    // link is built.
    val puppyClickerLink = PuppyClickerLink(
        coroutineContext2,
        onlineStore::current,
        AppGraph.profileRepository,
        AppGraph.sessionStore,
        { remoteClient.isOnline },
        remoteClient::setAvailability,
        PuppyClicker.client::setSuppressed,
        { coroutineContext2.launch { accountManager.hydrate() } }
    )
    remoteClient.onPuppyClick = puppyClickerLink::click
    remoteClient.onOnline = puppyClickerLink::socketUp
    PuppyClicker.client.acceptClickId = puppyClickerLink::acceptClickId
    // The lambda receives the unread count and pushes it to the launcher badge.
    val notificationsRepository = NotificationsRepository(coroutineContext2, dropApi2, onlineStore) { count ->
        NotificationBadge.update(context2, count)
    }
    remoteClient.onNotifications = notificationsRepository::setUnread
    val creatorConsole = CreatorConsole(coroutineContext2, dropApi2, onlineStore)
    val pushTokens = PushTokens(coroutineContext2, dropApi2, onlineStore)
    // Push tokens are unregistered before sign-out, while the account's credentials are still
    // usable.
    accountManager.beforeSignOut = pushTokens::unregister

    val chasterClient = ChasterClient(coroutineContext2, dropApi2, onlineStore, AppGraph.settingsRepository)
    val serviceControlHost = ServiceControlHost(coroutineContext2, context2)
    val controlTarget = ControlTarget(
        coroutineContext2,
        serviceControlHost,
        onlineStore::current,
        accountManager.controlMirror,
        AppGraph.profileRepository,
        AppGraph.sessionStore,
        AppGraph.sessionBridge::isLocked,
        accountManager.controlRepository,
        dropApi2.baseUrl,
        // A controller's image, fetched with the API's client; null when it can't be had.
        { url ->
            withContext(Dispatchers.IO) {
                // Network and URL errors become null through runCatching, a non-success status
                // gives null, and use closes the response either way.
                runCatching {
                    dropApi2.http.newCall(Request.Builder().url(url).build()).execute()
                        .use { if (it.isSuccessful) it.body?.bytes() else null }
                }.getOrNull()
            }
        },
        accountManager::nudgeHydrate,
        accountManager::refreshControlMirror,
        AppGraph.toys,
        {},
        // A control session that ends stops the rule fires it owns in the running engine.
        stopOwnedFires = ControlTargetCoroutines::stopOwned,
    )
    // These back-references close the cycle: controlTarget was built from objects that now need to
    // reach it.
    responder.control = controlTarget
    remoteClient.control = controlTarget
    creatorSync.stopAllExtras = controlTarget::clearAll
    val controlNotes = controlTarget.notes
    // The creator's name is who fired, the rule's both what and the key a repeat is matched on.
    creatorSync.onCreatorFire = { creator, rule -> controlNotes.recordCreatorFire(creator, rule, rule) }
    puppyClickerLink.catalog = { controlTarget.listControlBody() }
    /* ControlTarget has no observe loop (declared nowhere):
    // This observer runs on controlTarget's own scope, not on the shared one.
    controlTarget.scope.launch { controlTarget.observe() }
    */
    // The toy controller was handed to controlTarget above. Its online reach can be attached only
    // now that the account mirror and remote client exist.
    AppGraph.toys.reach = ToyReachOnline(
        coroutineContext2,
        onlineStore,
        accountManager.controlMirror,
        remoteClient
    )
    // The count is read each time the lambda is called, as the size of the toy controller's
    // current connected set.
    puppyClickerLink.toys = { AppGraph.toys.state.value.connected.size }
    val viewers = accountManager.controlRepository.viewers
    val appContext = context2.applicationContext
    // The ids of the viewers already told of.
    val viewerNotices = HashSet<String>()
    // The set is made once and passed to every call, so it persists across emissions of the
    // viewers flow.
    coroutineContext2.launch {
        viewers.collect { ViewerNotifications.show(appContext, viewerNotices, it) }
    }
    // The online services are published to AppGraph only after they are wired to each other.
    AppGraph.onlineStore = onlineStore
    AppGraph.accountManager = accountManager
    AppGraph.friendsRepository = friendsRepository
    AppGraph.remoteClient = remoteClient
    AppGraph.creatorSync = creatorSync
    AppGraph.creatorConsole = creatorConsole
    // The API keys holder keeps the scope, the API, the store and its state flow.
    val apiKeys = ApiKeysRepository(onlineStore, dropApi2, coroutineContext2)
    AppGraph.apiKeys = apiKeys
    AppGraph.chaster = chasterClient
    AppGraph.control = controlTarget
    AppGraph.notifications = notificationsRepository
    AppGraph.pushTokens = pushTokens
    // With these two appended, the list holds four outputs.
    AppGraph.outputIntegrations = AppGraph.outputIntegrations + chasterClient +
        NotifyIntegration(coroutineContext2, notificationsRepository)
    // A previous hydrate job, if any, is cancelled first. On the first run the field is null and
    // the safe call does nothing.
    accountManager.rehydrate?.cancel()
    accountManager.rehydrate = coroutineContext2.launch { accountManager.hydrate() }
    // The loops start only after the hooks above are assigned, so early events and responses reach
    // a fully wired graph.
    coroutineContext2.launch { remoteClient.connect() }
    coroutineContext2.launch { creatorSync.sync() }
    coroutineContext2.launch { chasterClient.pollLoop() }
    coroutineContext2.launch { chasterClient.pollEvents() }
    // This observer runs on the link's own scope, not on the shared supervisor scope.
    puppyClickerLink.scope.launch { puppyClickerLink.observe() }
    coroutineContext2.launch { notificationsRepository.poll() }
    // Push registration is skipped entirely when PushInit reports push as disabled.
    if (PushInit.enabled) {
        coroutineContext2.launch { pushTokens.register() }
    }
    // The client starts last, after its acceptClickId hook and the link's catalog and toy
    // callbacks have been set.
    PuppyClicker.client.start()
}
