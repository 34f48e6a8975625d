/*
 * Brings up plug-in services loaded from jars. loadAllService stores the caller's connector,
 * credentials, serial ports and thread pool, and registers the loader's own message processor
 * under "jar_loader". It then either hands the client an intended application version that differs
 * from the installed one, or goes on to checkCoreJar. checkCoreJar loads the stored core jar
 * through a ServiceLoader and registers its first provider, or starts a CoreDownloader request
 * when no usable jar exists. The three ServiceLoader holders in the companion are shared
 * process-wide and are reset and reloaded together by resetServices, while listener and
 * machine-state updates are kept here and forwarded to the loaded payment providers.
 */
package tech.dorronix.beep_loader

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ServiceConfigurationError
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

import tech.dorronix.beep_commons.CoreService
import tech.dorronix.beep_commons.MachineControllerService
import tech.dorronix.beep_commons.MachineState
import tech.dorronix.beep_commons.PaymentService
import tech.dorronix.beep_commons.payment.PaymentResultListener
import tech.dorronix.beep_commons.serial.bean.SerialPort
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.Utils

/**
 * Keeps the configuration passed to loadAllService plus the latest machine state and payment
 * listener.
 */
class BeepLoaderManager {

    /**
     * These lateinit fields are set only by loadAllService; checkCoreJar reads them, so reading
     * them earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var beepConnector: BeepConnector
    internal lateinit var token: String
    internal lateinit var distributor: String
    internal lateinit var uuid: String
    var isDebug: Boolean = false
    internal lateinit var serialPortList: List<SerialPort>
    internal var threadPool: ExecutorService? = null

    /**
     * Processors keyed by tag; sendMessage looks up here, and the map itself is passed to the core
     * provider's setMessageProcessor.
     */
    internal var registeredMessageProcessor = ConcurrentHashMap<String, MessageProcessor>()
    /**
     * Volatile so a processor set by setClientMessageProcessor on one thread is seen by readers on
     * others.
     */
    @Volatile
    internal var clientMessageProcessor: MessageProcessor? = null
    internal var paymentListener: PaymentResultListener? = null
    /**
     * Replaced wholesale by each updateMachineState call.
     */
    internal var stateCodeList = ArrayList<Pair<String, String>>()
    internal var machineState: MachineState? = null
    internal var description: String = ""
    /**
     * Set to the jar path by loadCoreJar and cleared again by checkCoreJar once it has registered
     * the core or fallen back to a download.
     */
    internal var coreFileLocation: String = ""
    internal val collector = BeepLoaderCollector(this)

    private val messageProcessor = BeepLoaderMessageProcessor(this)
    /**
     * Attached only to threads created by the pool this manager builds itself.
     */
    private val factoryExceptionHandler: Thread.UncaughtExceptionHandler = FactoryExceptionHandler(this)

    companion object {
        val TAG: String = BeepLoaderManager::class.java.simpleName
        private const val INTENDED_APP_VER = "intendedAppVer"
        private const val INTENDED_APP_PATH = "intendedAppPath"
        const val BOUNCY_CASTLE = "bouncy castle"

        // Companion-level, so every caller resets and reloads the same loaders; @Volatile makes a
        // newly assigned loader visible across threads.
        @Volatile var paymentService: ServiceLoader<PaymentService>? = null
        @Volatile var machineControllerService: ServiceLoader<MachineControllerService>? = null
        @Volatile var coreService: ServiceLoader<CoreService>? = null

        @Volatile
        private var instanceHolder: BeepLoaderManager? = null

        // Lazily created singleton, double-checked on every access
        val instance: BeepLoaderManager
            get() = instanceHolder ?: synchronized(this) {
                instanceHolder ?: BeepLoaderManager().also {
                    instanceHolder = it
                }
            }
    }

    fun loadAllService(
        beepConnector: BeepConnector,
        token: String,
        distributor: String,
        uuid: String,
        isDebug: Boolean,
        serialPortLists: List<SerialPort>,
        threadPool: ExecutorService?,
        clientMessageProcessor: MessageProcessor?,
    ) {
        Utils.printLog("$TAG, Try to load all Service")
        beepConnector.secureStore("beep_path", Constants.BEEP_PATH)
        this.beepConnector = beepConnector
        this.token = token
        this.distributor = distributor
        this.uuid = uuid
        this.isDebug = isDebug
        Utils.isDebug = isDebug
        this.serialPortList = serialPortLists
        this.threadPool = threadPool
        // Threads from this factory report uncaught exceptions to FactoryExceptionHandler; a
        // caller-supplied pool keeps its own threads and handler.
        val factory = ThreadFactory {
            val thread = Thread(it)
            thread.uncaughtExceptionHandler = factoryExceptionHandler
            thread
        }
        if (this.threadPool == null) {
            // Ten threads, each carrying the uncaught-exception handler from the factory above.
            this.threadPool = Executors.newFixedThreadPool(10, factory)
        }

        // sendMessage("jar_loader", ...) reaches this processor, which is also the one the
        // downloads below report to.
        registeredMessageProcessor["jar_loader"] = messageProcessor
        this.clientMessageProcessor = clientMessageProcessor
        // A missing or non-String value becomes null, which skips straight to checkCoreJar.
        val versionOfAppOnBeep = beepConnector.secureRetrieve(INTENDED_APP_VER) as? String

        if (versionOfAppOnBeep != null) {
            val currentVersion = beepConnector.secureRetrieve("application") as? String
            // An intended application version differs from the installed one: hand it to the client instead of loading the core
            if (currentVersion != versionOfAppOnBeep) {
                Utils.printLog("$TAG, Current Application Version ($currentVersion) does not match Intended Application Version ($versionOfAppOnBeep)!")

                val appPath = beepConnector.secureRetrieve(INTENDED_APP_PATH) as String
                // With no client processor the message is not sent, but the method still returns
                // without loading the core.
                if (clientMessageProcessor != null) {
                    clientMessageProcessor.let { messageProcessor ->
                        Utils.printLog("$TAG, Sending Message To Client")
                        messageProcessor.processMessage(
                            MessageBody(
                                Constants.Core.APPLICATION_DOWNLOAD_DONE.value,
                                null,
                                null,
                                null,
                                Pair(appPath, versionOfAppOnBeep),
                                null,
                                null,
                                null,
                                null,
                            )
                        )
                    }
                }
                return
            }
        }
        checkCoreJar()
    }

    internal fun checkCoreJar() {
        Utils.printLog("$TAG: Checking Core Jar")
        val corePath = beepConnector.secureRetrieve("core_service") as? String
        // A null or empty path means no core is stored. The download request runs on the pool,
        // which is non-null here because loadAllService creates one when none is supplied.
        if (corePath.isNullOrEmpty()) {
            threadPool!!.execute {
                val coreDownloader = CoreDownloader()
                coreDownloader.getDownloadLink(Constants.BEEP_PATH, messageProcessor)
            }
        } else {
            val file = File(corePath)
            if (!file.exists()) {
                threadPool!!.execute {
                    val coreDownloader = CoreDownloader()
                    coreDownloader.getDownloadLink(Constants.BEEP_PATH, messageProcessor)
                }
            } else {
                // The old providers are reset and the old loader's cache cleared before the field
                // is replaced by a loader over the jar at corePath.
                coreService?.forEach {
                    it.reset()
                }
                coreService?.reload()
                coreService = loadCoreJar(corePath)
                Utils.printLog("$TAG: Loaded Core Service")
                try {
                    coreService?.let { loader ->
                        Utils.printLog("$TAG: Starting core service")
                        // ServiceLoader instantiates providers lazily, so a bad provider entry
                        // surfaces here or at next() as ServiceConfigurationError and is caught
                        // below.
                        val iterator = loader.iterator()
                        // Only the first provider is registered; any further providers in the jar
                        // are ignored.
                        if (iterator.hasNext()) {
                            iterator.next().apply {
                                setMessageProcessor(registeredMessageProcessor)
                                register(uuid, distributor, token, isDebug, beepConnector, serialPortList, threadPool, collector)
                            }
                            coreFileLocation = ""
                            return
                        }
                    }

                    // The jar had no provider, so the code falls back to a download, this time on
                    // the calling thread rather than the pool.
                    Utils.printLog("$TAG: Core service not found, loading initial core")
                    val coreDownloader = CoreDownloader()
                    coreDownloader.getDownloadLink(Constants.BEEP_PATH, messageProcessor)
                } catch (e: ServiceConfigurationError) {
                    Utils.printLog("$TAG: Got ServiceConfigurationError, reverting to initial core")
                    val coreDownloader = CoreDownloader()
                    coreDownloader.getDownloadLink(Constants.BEEP_PATH, messageProcessor)
                }
                // Reached only on the fallback paths; the success path clears it before returning.
                coreFileLocation = ""
            }
        }
    }

    internal fun resetServices() {
        Utils.printLog("$TAG: Resetting Services")

        // Each reset and reload sits in its own try, so a failure in one service is logged with
        // its stack trace and the rest still run. All resets happen before any reload.
        try {
            if (coreService != null) {
                coreService?.forEach {
                    it.reset()
                }
            } else
                Utils.printLog("$TAG, Try To Reset Core Service But Is Null")

        } catch (ex: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            ex.printStackTrace(pw)
            Utils.printLog("$TAG: Exception Resetting Core Service\n${sw}")
        }

        try {
            if (paymentService != null) {
                paymentService!!.forEach() {
                    it.reset()
                }
            } else
                Utils.printLog("$TAG, Try To Reset Payment Service But Is Null")
        } catch(ex: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            ex.printStackTrace(pw)
            Utils.printLog("$TAG: Exception Resetting Payment Service\n${sw}")
        }

        try {
            if (machineControllerService != null) {
                machineControllerService!!.forEach() {
                    it.reset()
                }
            } else
                Utils.printLog("$TAG, Try To Reset Machine Service But Is Null")
        } catch(ex: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            ex.printStackTrace(pw)
            Utils.printLog("$TAG: Exception Resetting Machine Service\n${sw}")
        }

        try {
            // reload clears the loader's provider cache, so the next iteration creates fresh
            // instances instead of reusing the ones just reset.
            coreService?.reload()
        } catch(ex: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            ex.printStackTrace(pw)
            Utils.printLog("$TAG: Exception Reloading Core Service\n${sw}")
        }

        try {
            paymentService?.reload()
        } catch(ex: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            ex.printStackTrace(pw)
            Utils.printLog("$TAG: Exception Reloading Payment Service\n${sw}")
        }

        try {
            machineControllerService?.reload()
        } catch(ex: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            ex.printStackTrace(pw)
            Utils.printLog("$TAG: Exception Reloading Machine Controller Service\n${sw}")
        }
    }

    /**
     * The listener is stored and passed to each payment provider the loader yields at call time.
     */
    fun addPaymentListener(listener: PaymentResultListener) {
        this.paymentListener = listener
        paymentService?.forEach {
            it.addPaymentListener(listener)
        }
    }

    /**
     * Builds a new MyClassLoader for the path on every call and returns a ServiceLoader whose
     * providers are created only when the caller iterates it.
     */
    internal fun loadCoreJar(filePath: String): ServiceLoader<CoreService> {
        Utils.printLog("$TAG: Loading Core Service")
        val classLoader = MyClassLoader(filePath)
        Utils.printLog("$TAG: Loaded Core Jar")
        coreFileLocation = filePath
        return ServiceLoader.load(CoreService::class.java, classLoader)
    }

    /**
     * Follows the same pattern as loadCoreJar but does not record the path, and the result is not
     * assigned to paymentService here.
     */
    internal fun loadPaymentJar(filePath: String): ServiceLoader<PaymentService> {
        Utils.printLog("$TAG: Loading Payment Service")
        val classLoader = MyClassLoader(filePath)
        return ServiceLoader.load(PaymentService::class.java, classLoader)
    }

    internal fun loadMachineControllerJar(filePath: String): ServiceLoader<MachineControllerService> {
        Utils.printLog("$TAG: Loading Machine Controller Service")
        val classLoader = MyClassLoader(filePath)
        return ServiceLoader.load(MachineControllerService::class.java, classLoader)
    }

    fun setClientMessageProcessor(messageProcessor: MessageProcessor) {
        Utils.printLog("$TAG, Set Client Message Processor")
        clientMessageProcessor = messageProcessor
    }

    fun sendMessage(tag: String, msg: MessageBody) {
        Utils.printLog("$TAG, Send Message To $tag")
        // The lookup uses the exact tag; for an unregistered tag the message is only logged and
        // dropped.
        registeredMessageProcessor[tag].let {
            if (it != null)
                it.processMessage(msg)
            else
                Utils.printLog("$TAG, Cannot Find Message Processor For $tag")
        }
    }

    /**
     * For example, updateMachineState(s, "idle", "A" to "1", "B" to "2") replaces stateCodeList
     * with those two pairs and passes the same values to each loaded payment provider. With no
     * state codes the list ends up empty.
     */
    fun updateMachineState(machineState: MachineState, description: String, vararg stateCode: Pair<String, String>) {
        this.machineState = machineState
        this.description = description
        stateCodeList.clear()
        stateCodeList.addAll(stateCode)
        paymentService?.forEach {
            it.updateMachineState(machineState, description, *stateCode)
        }
    }

    fun setLogPath(path: String) {
        // Delegates directly to Utils and does not depend on loadAllService having run.
        Utils.storeLog(path)
    }
}
