/*
 * Loads core, payment, machine-controller and web-view providers from jar files through
 * ServiceLoader and ties them to the host app. loadAllService must run first: it fills the
 * lateinit configuration, builds the thread pool and registers this manager's own processor under
 * "jar_loader". It then either tells the client processor that a different application version is
 * waiting or moves on to checkCoreJar. checkCoreJar, on the pool, either starts a CoreDownloader
 * or loads the core jar and registers its providers. Messages meant for JavaScript wait in
 * pendingWebData under dataLock until a WebViewListener is registered to deliver them.
 */
package tech.dorronix.beep_loader

import android.content.Context
import android.content.Intent
import androidx.annotation.GuardedBy
import java.io.File
import java.util.ArrayDeque
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import tech.dorronix.beep_commons.CoreService
import tech.dorronix.beep_commons.MachineControllerService
import tech.dorronix.beep_commons.MachineState
import tech.dorronix.beep_commons.PaymentService
import tech.dorronix.beep_commons.WebViewService
import tech.dorronix.beep_commons.js.BridgeCallback
import tech.dorronix.beep_commons.js.BridgeHandler
import tech.dorronix.beep_commons.payment.PaymentResultListener
import tech.dorronix.beep_commons.serial.bean.SerialPort
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.Utils
import tech.dorronix.beep_commons.util.Utils.Companion.printLog
import tech.dorronix.beep_loader.jsbridge.JSBridgeManager
import tech.dorronix.beep_loader.ui.WebViewActivity

/**
 * Reached through getInstance; the ServiceLoader fields sit in the companion, so they are static.
 */
class BeepLoaderManager {

    companion object {

        val TAG = BeepLoaderManager::class.java.simpleName
        /**
         * Secure-store keys read by loadAllService to tell whether a different application version
         * is waiting to be used.
         */
        private const val INTENDED_APP_VER = "intendedAppVer"
        private const val INTENDED_APP_PATH = "intendedAppPath"

        @Volatile
        private var instance: BeepLoaderManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two racing threads from each building one.
         */
        fun getInstance() =
            instance ?: synchronized(this) { instance ?: BeepLoaderManager().also { instance = it } }

        /**
         * Null until a jar is loaded; every loop over these loaders here is skipped while they are
         * null.
         */
        @Volatile
        var paymentService: ServiceLoader<PaymentService>? = null

        @Volatile
        var machineControllerService: ServiceLoader<MachineControllerService>? = null

        @Volatile
        var coreService: ServiceLoader<CoreService>? = null

        @Volatile
        var webViewService: ServiceLoader<WebViewService>? = null
    }

    /**
     * This and the other lateinit fields are set only by loadAllService; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var beepConnector: BeepConnector
    internal lateinit var token: String
    internal lateinit var distributor: String
    internal lateinit var uuid: String
    var isDebug = false
    internal lateinit var serialPortList: List<SerialPort>
    /**
     * Null until loadAllService runs; checkCoreJar dereferences it with !!, so it needs that call
     * first.
     */
    internal var threadPool: ExecutorService? = null
    /**
     * Routing table from tag to processor for sendMessage; the same map object is handed to every
     * core provider.
     */
    internal var registeredMessageProcessor: ConcurrentHashMap<String, MessageProcessor> = ConcurrentHashMap()
    @Volatile
    internal var clientMessageProcessor: MessageProcessor? = null
    internal var paymentListener: PaymentResultListener? = null
    /**
     * Sub-state pairs from the latest updateMachineState; each update replaces them.
     */
    internal var stateCodeList: ArrayList<Pair<String, String>> = ArrayList()
    internal var machineState: MachineState? = null
    internal var description: String = ""

    /**
     * Guards pendingWebData, so queueing, draining and clearing do not interleave.
     */
    private var dataLock: Any = Any()
    /**
     * While null there is no web page to deliver to, so sendDataToJs only queues.
     */
    private var webActivityListener: WebViewListener? = null
    @GuardedBy("dataLock")
    private var pendingWebData: ArrayDeque<MessageBody> = ArrayDeque()

    /**
     * Set by loadCoreJar to the jar path and cleared once every core provider has registered, so
     * it is non-empty only while a core load is in progress.
     */
    internal var coreFileLocation: String = ""

    internal val collector = BeepLoaderCollector(this)

    private val messageProcessor = BeepLoaderMessageProcessor(this)

    /**
     * Installed on pool threads built here and restored on the current thread at the end of
     * resetServices.
     */
    private val factoryExceptionHandler: Thread.UncaughtExceptionHandler = FactoryExceptionHandler(this)

    fun loadAllService(context: Context, beepConnector: BeepConnector, token: String, distributor: String, uuid: String,
                       isDebug: Boolean, serialPortLists: List<SerialPort>, threadPool: ExecutorService?,
                       clientMessageProcessor: MessageProcessor?) {

        printLog("$TAG, Try to load all Service")

        // Stores the base path in secure storage before any load starts.
        beepConnector.secureStore("beep_path", Constants.BEEP_PATH)
        this.context = context
        this.beepConnector = beepConnector
        this.token = token
        this.distributor = distributor
        this.uuid = uuid
        this.isDebug = isDebug
        Utils.setDebug(isDebug)
        this.serialPortList = serialPortLists

        this.threadPool = threadPool
        val factory = ThreadFactory { r ->
            val t = Thread(r)
            t.uncaughtExceptionHandler = factoryExceptionHandler
            t
        }
        // A pool supplied by the caller is used as it is, so only threads from the pool built here
        // get factoryExceptionHandler.
        if (this.threadPool == null)
            this.threadPool = Executors.newFixedThreadPool(10, factory)
        registeredMessageProcessor["jar_loader"] = messageProcessor
        this.clientMessageProcessor = clientMessageProcessor

        // The safe cast yields null when the key is missing or not a String, which skips the
        // version check.
        val intendedVersion = beepConnector.secureRetrieve(INTENDED_APP_VER) as? String
        if (intendedVersion != null) {
            val currentVersion = beepConnector.secureRetrieve("application") as? String
            // Example: intended "2.1" and current "2.0" differ, so the client is told and loading
            // stops; a missing current version (null) also counts as a mismatch.
            if (currentVersion != intendedVersion) {
                printLog("$TAG, Current Application Version ($currentVersion) does not " +
                        "match Intended Application Version ($intendedVersion)!")
                // Plain cast: whenever an intended version is stored, a String path must be stored
                // under INTENDED_APP_PATH as well, or the cast fails.
                val filePath = beepConnector.secureRetrieve(INTENDED_APP_PATH) as String
                clientMessageProcessor?.run {
                    printLog("$TAG, Sending Message To Client")
                    // obj3 carries Pair(file path, intended version) for the client to act on.
                    processMessage(MessageBody(what = Constants.Core.APPLICATION_DOWNLOAD_DONE.value,
                            obj3 = Pair(filePath, intendedVersion)))
                }
                // Returning here means checkCoreJar is not run for this call.
                return
            }
        }

        checkCoreJar()
    }

    /**
     * Chooses between downloading and loading; all the work runs on threadPool, never on the
     * caller's thread.
     */
    internal fun checkCoreJar() {
        printLog("$TAG: Checking Core Jar")
        val filePath = beepConnector.secureRetrieve("core_service") as? String
        // A missing or empty stored path and a path whose file is gone both lead to the same
        // download request.
        if (filePath.isNullOrEmpty()) {
            threadPool!!.execute {
                CoreDownloader().getDownloadLink(Constants.BEEP_PATH, messageProcessor)
            }
        } else {
            val file = File(filePath)
            if (!file.exists()) {
                threadPool!!.execute {
                    CoreDownloader().getDownloadLink(Constants.BEEP_PATH, messageProcessor)
                }
            } else
            threadPool!!.execute {

                // Existing providers are reset before reload drops them, so they can release their
                // state before the new jar's instances take over.
                coreService?.run {
                    for (serviceProvider in this) {
                        serviceProvider.reset()
                    }
                }

                // reset all instances in the ServiceLoader object to re-create them later or at next
                //  start for local use.
                coreService?.reload()

                // dynamically load the provider from jar file from above filePath
                coreService = loadCoreJar(context, filePath)

                // ServiceLoader creates providers lazily, so this loop is what builds the new
                // jar's instances; each gets the shared processor map and the stored
                // configuration.
                coreService?.run {
                    for (serviceProvider in this) {
                        serviceProvider.setMessageProcessor(registeredMessageProcessor)
                        serviceProvider.register(uuid, distributor, token, isDebug, beepConnector,
                                serialPortList, threadPool, collector)
                    }
                }

                coreFileLocation = ""

            }
        }
    }

    /**
     * Resets and then reloads all four service loaders.
     */
    internal fun resetServices() {
        printLog("$TAG: Resetting Services")
        // For the length of the reset, failures on the calling thread go to ResetExceptionHandler;
        // at the end the thread gets factoryExceptionHandler, whatever handler it had before.
        Thread.currentThread().uncaughtExceptionHandler = ResetExceptionHandler(this)
        coreService?.run {
            for (serviceProvider in this) {
                serviceProvider.reset()
            }
        } ?: run {
            printLog("$TAG, Try To Reset Core Service But Is Null")
        }

        paymentService?.run {
            for (serviceProvider in this) {
                serviceProvider.reset()
            }
        } ?: run {
            printLog("$TAG, Try To Reset Payment Service But Is Null")
        }

        machineControllerService?.run {
            for (serviceProvider in this) {
                serviceProvider.reset()
            }
        } ?: run {
            printLog("$TAG, Try To Reset Machine Service But Is Null")
        }

        webViewService?.run {
            for (serviceProvider in this) {
                serviceProvider.reset()
            }
        } ?: run {
            printLog("$TAG, Try to Reset Web View service But Is Null")
        }

        // Reload runs only after every loader has been reset, which clears cached providers so the
        // next iteration creates fresh ones.
        coreService?.reload()
        paymentService?.reload()
        machineControllerService?.reload()
        webViewService?.reload()
        Thread.currentThread().uncaughtExceptionHandler = factoryExceptionHandler
    }

    /**
     * Only payment providers already present get the listener now; it is also kept in
     * paymentListener.
     */
    fun addPaymentListener(listener: PaymentResultListener) {
        paymentListener = listener
        paymentService?.run {
            for (serviceProvider in this) {
                serviceProvider.addPaymentListener(listener)
            }
        }
    }

    /**
     * Records the jar path in coreFileLocation as a side effect; the returned loader has not
     * created any provider yet.
     */
    internal fun loadCoreJar(context: Context, filePath: String): ServiceLoader<CoreService> {
        printLog("$TAG: Loading Core Service")
        val loader = JarClassLoader.getClassLoader(filePath, context)
        coreFileLocation = filePath
        return ServiceLoader.load(CoreService::class.java, loader)
    }

    /**
     * Same pattern as loadCoreJar but leaves coreFileLocation untouched.
     */
    internal fun loadPaymentJar(context: Context, filePath: String): ServiceLoader<PaymentService> {
        printLog("$TAG: Loading Payment Service")
        val loader = JarClassLoader.getClassLoader(filePath, context)
        return ServiceLoader.load(PaymentService::class.java, loader)
    }

    internal fun loadMachineControllerJar(context: Context,
                                          filePath: String): ServiceLoader<MachineControllerService> {
        printLog("$TAG: Loading Machine Controller Service")
        val loader = JarClassLoader.getClassLoader(filePath, context)
        return ServiceLoader.load(MachineControllerService::class.java, loader)
    }

    internal fun loadWebViewServiceJar(context: Context, filePath: String): ServiceLoader<WebViewService> {
        printLog("$TAG: Loading Web View Service")
        val loader = JarClassLoader.getClassLoader(filePath, context)
        return ServiceLoader.load(WebViewService::class.java, loader)
    }

    /**
     * Set Client Message Processor
     * @param messageProcessor client message processor
     */
    fun setClientMessageProcessor(messageProcessor: MessageProcessor) {
        printLog("$TAG, Set Client Message Processor")
        clientMessageProcessor = messageProcessor
    }

    /**
     * Send message to the message processor
     */
    fun sendMessage(tag: String, msg: MessageBody) {
        // A tag with no registered processor is logged and the message is dropped.
        printLog("$TAG, Send Message To $tag")
        registeredMessageProcessor[tag]?.run {
            processMessage(msg)
        } ?: run {
            printLog("$TAG, Cannot Find Message Processor For $tag")
        }
    }

    /**
     * Let the dispenser update the machine state then send it to payment service
     * @param machineState the state of the current machine
     * @param description describe state
     * @param stateCode the more specific log of the state
     */
    fun updateMachineState(machineState: MachineState, description: String, vararg stateCode: Pair<String, String>) {
        printLog("$TAG, Updating Machine State to ${machineState.name} for Description: $description and subStates:")
        for (state in stateCode) {
            printLog("Sub State Code: " + state.first + " and Reason " + state.second)
        }

        this.machineState = machineState
        this.description = description
        // Clear followed by addAll replaces the list; an empty vararg leaves it empty.
        this.stateCodeList.clear()
        this.stateCodeList.addAll(stateCode)

        // send to payment service
        paymentService?.run {
            // The stored state is sent again to each payment provider, with the same sub-states
            // spread back into varargs.
            for (payment in this) {
                payment.updateMachineState(machineState, description, *stateCode)
            }
        }
    }

    /**
     * Set Log Path to Log File
     */
    fun setLogPath(path: String) {
        // Handed straight to Utils.storeLog.
        Utils.storeLog(path)
    }

    internal fun registerHandler(handlerName: String, handler: BridgeHandler) {
        printLog("$TAG: Registering Web Handler $handlerName")
        // Delegates to the shared JSBridgeManager instance, which keeps the handler map.
        JSBridgeManager.INSTANCE.registerHandler(handlerName, handler)
    }

    internal fun unregisterHandler(handlerName: String) {
        printLog("$TAG: Unregistering Web Handler $handlerName")
        JSBridgeManager.INSTANCE.unRegisterHandler(handlerName)
    }

    /**
     * Queues the message and drains the queue in arrival order if a listener exists; otherwise it
     * waits for registerWebListener. obj1 must be the handler name, obj2 a String payload and obj3
     * a BridgeCallback, or the casts fail.
     */
    internal fun sendDataToJs(messageBody: MessageBody) {
        printLog("$TAG: Requested to Send Data To JS")
        synchronized(dataLock) {
            pendingWebData.add(messageBody)
            webActivityListener?.run {
                while (pendingWebData.isNotEmpty()) {
                    val data = pendingWebData.removeFirst()
                    val handlerName = data.obj1 as String
                    val callback = data.obj3 as BridgeCallback

                    printLog("$TAG: Sending Data To Handler: $handlerName")
                    callHandler(handlerName, data.obj2 as String, callback)
                }
            }
        }
    }

    /**
     * The application context is not an Activity, which is why FLAG_ACTIVITY_NEW_TASK is set.
     */
    internal fun openActivity(url: String) {
        printLog("$TAG: Opening WebView Activity with url: $url")
        synchronized(dataLock) {
            val intent = Intent(context.applicationContext, WebViewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("webViewURL", url)
            context.applicationContext.startActivity(intent)
            // Clearing under the lock discards anything still queued for the previous page, so the
            // new page only gets data sent after this call.
            pendingWebData.clear()
        }
    }

    internal fun closeActivity() {
        printLog("$TAG: Closing Web View Activity")
        // Without a registered listener there is no activity to close, so nothing happens.
        if (webActivityListener == null)
            return

        webActivityListener?.closeActivity()
    }

    /**
     * Passing null only stores null; a non-null listener at once gets every message queued while
     * none was registered, oldest first.
     */
    internal fun registerWebListener(webViewListener: WebViewListener?) {
        printLog("$TAG: Registering Web Listener")
        this.webActivityListener = webViewListener
        synchronized(dataLock) {
            webActivityListener?.run {
                while (pendingWebData.isNotEmpty()) {
                    val data = pendingWebData.removeFirst()
                    val handlerName = data.obj1 as String
                    val callback = data.obj3 as BridgeCallback

                    printLog("$TAG: Sending Data To Handler: $handlerName")
                    callHandler(handlerName, data.obj2 as String, callback)
                }
            }
        }
    }

    /**
     * Implemented by the web page side: callHandler delivers one queued message to a named
     * JavaScript handler, and closeActivity ends the page.
     */
    interface WebViewListener {

        fun callHandler(handlerName: String, data: String, callback: BridgeCallback)
        fun closeActivity()

    }

}
