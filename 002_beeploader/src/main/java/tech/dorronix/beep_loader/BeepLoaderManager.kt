/*
 * Acts as a process-wide hub that loads plug-in services from jar files and routes messages
 * between them by tag. loadAllService must run first: it fills the lateinit configuration, ensures
 * a thread pool exists, registers this loader's own processor, then either schedules a core
 * download or loads the stored core jar through ServiceLoader. Message processors live in one
 * concurrent map, which the collector extends on the pool and passes again to every loaded core,
 * machine-controller and payment service. sendMessage looks up that map by tag, while listener and
 * machine-state updates are forwarded only to the payment services.
 */
package tech.dorronix.beep_loader

import android.content.Context
import java.io.File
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
import tech.dorronix.beep_commons.util.MessageProcessorCollector
import tech.dorronix.beep_commons.util.Utils

class BeepLoaderManager {
    companion object {
        val TAG: String = BeepLoaderManager::class.java.simpleName

        @Volatile
        private var instance: BeepLoaderManager? = null

        //Will Contain The Current Instance Of The Service
        @Volatile
        var paymentService: ServiceLoader<PaymentService>? = null
        @Volatile
        var machineControllerService: ServiceLoader<MachineControllerService>? = null
        @Volatile
        var coreService: ServiceLoader<CoreService>? = null

        fun getInstance(): BeepLoaderManager {
            return instance
                    ?: synchronized(this) {
                instance
                        ?: BeepLoaderManager().also { instance = it }
            }
        }

    }

    lateinit var context: Context
    lateinit var beepConnector: BeepConnector
    lateinit var token: String
    lateinit var distributor: String
    lateinit var uuid: String
    private var isDebug: Boolean = false

    lateinit var serialPortList: List<SerialPort>
    var threadPool: ExecutorService? = null

    /**
     * Keyed by tag; a later put with the same tag replaces the earlier processor.
     */
    val registeredMessageProcessor = ConcurrentHashMap<String, MessageProcessor>()

    val collector: MessageProcessorCollector = object: MessageProcessorCollector {
        override fun addMessageProcessor(tag: String, messageProcessor: MessageProcessor) {
            // Needs threadPool to be set, so loadAllService must have run first, otherwise the !!
            // throws. Each addition runs asynchronously, then hands the map to every service
            // already loaded in all three loaders.
            threadPool!!.execute {
                registeredMessageProcessor[tag] = messageProcessor

                coreService?.iterator()?.forEach {
                    it.setMessageProcessor(registeredMessageProcessor)
                }

                machineControllerService?.iterator()?.forEach {
                    it.setMessageProcessor(registeredMessageProcessor)
                }

                paymentService?.iterator()?.forEach {
                    it.setMessageProcessor(registeredMessageProcessor)
                }
            }
        }
    }

    private val messageProcessor = JarLoaderMessageProcessor(this)
    @Volatile
    var clientMessageProcessor: MessageProcessor? = null

    fun isDebug(): Boolean {
        return this.isDebug
    }

    fun setDebug(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    var paymentListener: PaymentResultListener? = null

    fun loadAllService(
        context: Context,
        beepConnector: BeepConnector,
        token: String,
        distributor: String,
        uuid: String,
        isDebug: Boolean,
        serialPortLists: List<SerialPort>,
        threadPool: ExecutorService?,
        clientMessageProcessor: MessageProcessor?
    ) {
        Utils.printLog("$TAG, Try to load all Service")

        // Stores the base path under "beep_path" before any service is loaded.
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

        // When the caller supplies no executor, a fixed pool of 10 threads is created; each thread
        // logs any uncaught exception from a task through Utils.printLog.
        if (this.threadPool == null) {
            val factory = ThreadFactory { runnable ->
                val t = Thread(runnable)
                t.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e -> Utils.printLog("$TAG, From Thread Pool: $e") }
                return@ThreadFactory t
            }
            this.threadPool = Executors.newFixedThreadPool(10, factory)
        }
        // Puts this loader's own processor under "jar_loader" so sendMessage("jar_loader", ...)
        // reaches it; each call to loadAllService writes the entry again.
        this.registeredMessageProcessor["jar_loader"] = messageProcessor
        this.clientMessageProcessor = clientMessageProcessor


        // Download the core when no stored core file is available
        val oldCoreService = beepConnector.secureRetrieve("core_service") as? String
        // A missing or empty stored path, or a path whose file no longer exists, leads to a
        // download on the pool, so this method returns before any core is available.
        if (oldCoreService == null || oldCoreService.isEmpty()) {
            this.threadPool!!.execute {
                CoreDownloader().downloadCore(Constants.BEEP_PATH, messageProcessor)
            }
        } else {
            val file = File(oldCoreService)
            if (!file.exists()) {
                this.threadPool!!.execute {
                    CoreDownloader().downloadCore(Constants.BEEP_PATH, messageProcessor)
                }
            } else {
                // Resets the services of any previously loaded core before the loader is replaced.
                coreService?.iterator()?.forEach {
                    it.reset()
                }
                coreService?.reload()
                // Builds a new class loader for the stored jar; ServiceLoader creates providers
                // lazily, so each core service comes into being during this iteration and then
                // gets the map, the configuration and the collector.
                coreService = loadCoreJar(context, oldCoreService)
                coreService?.iterator()?.forEach {
                    it.setMessageProcessor(registeredMessageProcessor)
                    it.register(uuid, distributor, token, isDebug, beepConnector, serialPortList, this.threadPool, collector)
                }
            }
        }
    }

    /**
     * Only payment services loaded at this moment get the listener; the field keeps it for later
     * use.
     */
    fun addPaymentListener(listener: PaymentResultListener) {
        this.paymentListener = listener
        paymentService?.iterator()?.forEach {
            it.addPaymentListener(listener)
        }
    }

    /**
     * Each jar gets its own class loader from JarClassLoader, and providers are looked up through
     * it rather than through the app's loader.
     */
    private fun loadCoreJar(context: Context, filePath: String): ServiceLoader<CoreService> {
        val classLoader = JarClassLoader.getClassLoader(filePath, context)
        return ServiceLoader.load(CoreService::class.java, classLoader)
    }

    fun loadPaymentJar(context: Context, filePath: String): ServiceLoader<PaymentService> {
        Utils.printLog("$TAG: Loading Payment Service")
        val classLoader = JarClassLoader.getClassLoader(filePath, context)
        return ServiceLoader.load(PaymentService::class.java, classLoader)
    }

    fun loadMachineControllerJar(context: Context, filePath: String): ServiceLoader<MachineControllerService> {
        Utils.printLog("$TAG: Loading Machine Controller Service")

        val classLoader = JarClassLoader.getClassLoader(filePath, context)
        return ServiceLoader.load(MachineControllerService::class.java, classLoader)
    }

    fun setClientMessageProcessor(messageProcessor: MessageProcessor) {
        Utils.printLog("${TAG}, Set Client Message Processor")
        this.clientMessageProcessor = messageProcessor
    }

    /**
     * An unknown tag is only logged and the message is dropped.
     */
    fun sendMessage(tag: String, msg: MessageBody) {
        Utils.printLog("${TAG}, Send Message To $tag")
        val processor = registeredMessageProcessor[tag]
        if (processor != null) {
            processor.processMessage(msg)
        } else {
            Utils.printLog("${TAG}, Cannot Find Message Processor For $tag")
        }
    }

    private val stateCodeList = ArrayList<Pair<String, String>>()
    private var machineState: MachineState? = null
    private var description: String = ""

    /**
     * Caches the latest state and replaces the whole code list (an empty vararg clears it), then
     * forwards the same values to each loaded payment service.
     */
    fun updateMachineState(machineState: MachineState, description: String, vararg stateCode: Pair<String, String>) {
        this.machineState = machineState
        this.description = description
        stateCodeList.clear()
        stateCodeList.addAll(stateCode)
        paymentService?.iterator()?.forEach {
            it.updateMachineState(machineState, description, *stateCode)
        }
    }

    /**
     * Passes the path through to Utils.storeLog unchanged.
     */
    fun setLogPath(path: String) {
        Utils.storeLog(path)
    }
}
