/*
 * Forwards every message to the manager's client processor, if one is set, and then handles it on
 * the manager's thread pool, choosing the work from the message's what code. Each download-done
 * message joins the stored beep_path to the file name in obj1 and saves that path and version
 * through the connector. It then unloads the old service set and stores the newly loaded set in
 * BeepLoaderManager's companion fields, wiring each instance to the manager's message processor
 * and shared resources. A force restart resets and unloads all three service sets, then loads only
 * the core jar again after a delay.
 */
package tech.dorronix.beep_loader

import bolts.Task
import java.io.File
import tech.dorronix.beep_commons.util.Constants.Core
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.Utils.Companion.printLog
import tech.dorronix.beep_loader.BeepLoaderManager.Companion.TAG
import tech.dorronix.beep_loader.BeepLoaderManager.Companion.coreService
import tech.dorronix.beep_loader.BeepLoaderManager.Companion.machineControllerService
import tech.dorronix.beep_loader.BeepLoaderManager.Companion.paymentService

class BeepLoaderMessageProcessor(private val manager: BeepLoaderManager) : MessageProcessor {

    /**
     * The client gets the message on the caller's thread before any pool work starts, so it also
     * sees what codes that the when below ignores.
     */
    override fun processMessage(messageBody: MessageBody) {
        manager.clientMessageProcessor?.let {
            printLog("$TAG, Sending Message To Client")
            it.processMessage(messageBody)
        }

        // If threadPool is null, the !! throws on the caller's thread after the client has already
        // received the message.
        manager.threadPool!!.execute(object : Runnable {
            override fun run() {
                when(messageBody.what) {
                    Core.JAR_DOWNLOADING.value -> {
                        // The safe cast logs the text null when obj1 is not a String.
                        printLog("$TAG, Downloading jar: ${messageBody.obj1 as? String}")
                    }
                    Core.PAYMENT_JAR_DOWNLOAD_DONE.value -> {
                        // When beep_path is missing or not a String, beepPath is null and the
                        // template builds "null/pay.jar". With beep_path "/data/beep" and obj1
                        // "pay.jar", jarPath is "/data/beep/pay.jar".
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        val jarPath = "$beepPath${File.separator}${messageBody.obj1 as? String}"

                        manager.beepConnector.secureStore("payment_service", jarPath)
                        // This hard cast throws when obj1 is not a String, and it runs after
                        // payment_service has already been stored.
                        manager.beepConnector.secureStore("payment_version", messageBody.obj1 as String)

                        printLog("$TAG, Find PaymentService $jarPath and try to load it now")

                        // The old set is unloaded through reload before the field is overwritten,
                        // so the previous instances are not left loaded next to the new ones.
                        paymentService?.reload()
                        paymentService = manager.loadPaymentJar(manager.context, jarPath)

                        // Each instance gets the listener first and the machine state only when
                        // the manager has one. initPaymentService runs last, after the processor
                        // is set.
                        paymentService?.let {
                            for (paymentServiceInstance in it) {
                                paymentServiceInstance.addPaymentListener(manager.paymentListener)
                                manager.machineState?.let { machineState ->
                                    paymentServiceInstance.updateMachineState(machineState, manager.description, *(manager.stateCodeList.toTypedArray()))
                                }
                                paymentServiceInstance.setMessageProcessor(manager.registeredMessageProcessor)
                                paymentServiceInstance.initPaymentService(manager.collector, manager.beepConnector, manager.isDebug(), manager.threadPool)
                            }
                        }
                    }
                    Core.CORE_JAR_DOWNLOAD_DONE.value -> {
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        val jarPath = "$beepPath${File.separator}${messageBody.obj1 as? String}"

                        // Remove the previously stored core jar when it is being replaced by a different one
                        val previousCoreService = manager.beepConnector.secureRetrieve("core_service") as? String
                        // Downloading the same path again keeps the file, because deletion needs a
                        // non-empty previous path that differs from jarPath.
                        if (!previousCoreService.isNullOrEmpty() && previousCoreService != jarPath) {
                            val pcs = File(previousCoreService)
                            pcs.delete()
                        }

                        manager.beepConnector.secureStore("core_service", jarPath)
                        manager.beepConnector.secureStore("core_version", messageBody.obj1 as String)

                        printLog("$TAG, Find CoreService $jarPath and try to load it now")

                        coreService?.reload()
                        coreService = manager.loadCoreJar(manager.context, jarPath)

                        coreService?.let {
                            // The break means only the first core instance is registered. If the
                            // jar yields two instances, the second is never given a processor or
                            // registered.
                            for (coreServiceIns in coreService!!) {
                                coreServiceIns.setMessageProcessor(manager.registeredMessageProcessor)
                                coreServiceIns.register(manager.uuid, manager.distributor, manager.token,
                                    manager.isDebug(), manager.beepConnector, manager.serialPortList, manager.threadPool, manager.collector)
                                break
                            }
                        } ?: printLog("$TAG, Try To Load Core But Is Null")
                    }
                    Core.MACHINE_CONTROLLER_JAR_DOWNLOAD_DONE.value -> {
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        val jarPath = "$beepPath${File.separator}${messageBody.obj1 as? String}"

                        manager.beepConnector.secureStore("machine_controller_service", jarPath)
                        manager.beepConnector.secureStore("machine_controller_version", messageBody.obj1 as String)

                        printLog("$TAG, Find MachineController $jarPath and try to load it now")

                        machineControllerService?.reload()
                        machineControllerService = manager.loadMachineControllerJar(manager.context, jarPath)

                        machineControllerService?.let {
                            // Unlike the core branch, every machine controller instance is
                            // initialized, with no break.
                            for (machineControllerIns in machineControllerService!!) {
                                machineControllerIns.setMessageProcessor(manager.registeredMessageProcessor)
                                machineControllerIns.initMachineControllerService(manager.collector, manager.beepConnector, manager.isDebug(), manager.threadPool)
                            }
                        }
                    }
                    Core.FORCE_RESTART.value -> {
                        // Reset and unload all services, then load the core jar again after a short delay
                        val jarPath = manager.beepConnector.secureRetrieve("core_service") as String
                        coreService?.let {
                            for (coreServiceIns in it)
                                coreServiceIns.reset()
                        } ?: printLog("$TAG, Try To Reset Core Service But Is Null")

                        paymentService?.let {
                            for (paymentServiceIns in it)
                                paymentServiceIns.reset()
                        } ?: printLog("$TAG, Try To Reset Payment Service But Is Null")

                        machineControllerService?.let {
                            for (deviceServiceIns in it)
                                deviceServiceIns.reset()
                        } ?: printLog("$TAG, Try To Reset Machine Service Is Null")

                        // All resets finish before any unload, so no service is reset after its
                        // jar has been unloaded.
                        coreService?.reload()
                        paymentService?.reload()
                        machineControllerService?.reload()

                        // Loading waits one second after the unloads and runs on the Bolts task
                        // continuation rather than this pool thread. The core_service path is read
                        // before the resets, so a key missing at that point throws here, before any
                        // service is reset or unloaded, instead of inside the task.
                        Task.delay(1000).continueWith {
                            // The companion coreService field is assigned from the Bolts
                            // continuation thread. The payment and machine controller sets are not
                            // loaded again here, so they stay unloaded until their download-done
                            // messages arrive.
                            coreService = manager.loadCoreJar(manager.context, jarPath)

                            coreService?.let {
                                for (coreServiceIns in it) {
                                    coreServiceIns.setMessageProcessor(manager.registeredMessageProcessor)
                                    coreServiceIns.register(manager.uuid, manager.distributor, manager.token,
                                        manager.isDebug(), manager.beepConnector, manager.serialPortList, manager.threadPool, manager.collector)
                                    // Only the first instance is registered, as in the
                                    // CORE_JAR_DOWNLOAD_DONE branch.
                                    break
                                }
                            } ?: printLog("$TAG, Try To Load Core But Is Null")
                        }
                    }
                    Core.DEVICE_CONFIGURATION_ERROR.value -> {
                        // The hard cast throws on the pool thread if obj1 is null or not a String,
                        // so nothing is logged.
                        val errorMsg = messageBody.obj1 as String
                        printLog("$TAG: $errorMsg")
                    }
                }
            }
        })
    }
}
