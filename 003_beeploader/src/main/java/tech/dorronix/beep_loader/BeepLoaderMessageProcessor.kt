/*
 * Routes internal component messages by their what code, with all handling done on the manager's
 * thread pool. For each downloaded jar kind (payment, core, machine controller), it builds the jar
 * path under the stored beep_path and deletes the previously stored jar if that path differs. It
 * then stores the new path and file name as the service path and version, loads the jar and wires
 * each service found to the manager's shared listener, message processor, collector, connector and
 * pool. If a core load fails or finds no services, a fresh core download is scheduled after a
 * delay. Each handled message is then forwarded to the client processor if one is set.
 */
package tech.dorronix.beep_loader

import bolts.Task

import java.io.File
import java.util.ServiceConfigurationError

import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.Utils

/*
    Message Processor bridge for internal components
 */
class BeepLoaderMessageProcessor(private val manager: BeepLoaderManager): MessageProcessor {
    override fun processMessage(messageBody: MessageBody) {
        // Handling is moved onto the manager's pool so the caller never blocks on file, load or
        // store work; the pool must already exist, because the !! throws otherwise.
        manager.threadPool!!.execute {
            when (messageBody.what) {
                Constants.Core.JAR_DOWNLOADING.value -> {
                    Utils.printLog("${BeepLoaderManager.TAG}, Downloading jar: ${messageBody.obj1 as? String}")
                }
                Constants.Core.APPLICATION_DOWNLOAD_DONE.value -> {
                    Utils.printLog("${BeepLoaderManager.TAG}, Got Application Download Done")
                    /*
                    set the path of the downloaded application
                     */
                    val applicationInfo = messageBody.obj1 as Pair<*, *>
                    manager.beepConnector.secureStore("intendedAppPath", applicationInfo.first as String)
                    /*
                    also set the application version
                     */
                    manager.beepConnector.secureStore("intendedAppVer", applicationInfo.second as String)
                    // obj2 is optional; when present, it is the core jar file name, and that same
                    // name is also stored below as core_version.
                    val coreJar = messageBody.obj2 as String?
                    if(coreJar == null) {
                        Utils.printLog("${BeepLoaderManager.TAG}, No additional Core specified, passing through")
                    } else {
                        Utils.printLog("${BeepLoaderManager.TAG}, Additional Core specified (${messageBody.obj2 as? String}). Setting and saving first")
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        // The stored base directory and the file name are joined, e.g. beep_path
                        // "/data/beep" and name "core-2.jar" give "/data/beep/core-2.jar".
                        val jarPath = "$beepPath" + File.separator + "${messageBody.obj2 as? String}"
                        val currentJarPath = manager.beepConnector.secureRetrieve("core_service") as? String
                        // The old jar is deleted only if one was stored and its path differs, so
                        // re-downloading a file with the same name does not delete the file just
                        // written.
                        if (!currentJarPath.isNullOrEmpty() && currentJarPath != jarPath) {
                            File(currentJarPath).delete()
                        }
                        manager.beepConnector.secureStore("core_service", jarPath)
                        /*
                        set the version
                         */
                        manager.beepConnector.secureStore("core_version", messageBody.obj2 as String)
                    }
                }
                Constants.Core.PAYMENT_JAR_DOWNLOAD_DONE.value -> {
                    val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                    val jarPath = "$beepPath" + File.separator + "${messageBody.obj1 as? String}"
                    val currentJarPath = manager.beepConnector.secureRetrieve("payment_service") as? String
                    if (!currentJarPath.isNullOrEmpty() && currentJarPath != jarPath) {
                        File(currentJarPath).delete()
                    }
                    manager.beepConnector.secureStore("payment_service", jarPath)
                    /*
                    also set the payment version
                     */
                    manager.beepConnector.secureStore("payment_version", messageBody.obj1 as String)
                    Utils.printLog("${BeepLoaderManager.TAG}, Find PaymentService $jarPath and try to load it now")
                    // The old service set gets reload() before the field is replaced by the newly
                    // loaded set.
                    BeepLoaderManager.paymentService?.reload()
                    BeepLoaderManager.paymentService = manager.loadPaymentJar(jarPath)
                    if (BeepLoaderManager.paymentService != null) {
                        // For each service, the listener, current machine state and processor are
                        // set before initPaymentService runs; the machine state is pushed only
                        // when the manager has one.
                        for (service in BeepLoaderManager.paymentService!!) {
                            service.addPaymentListener(manager.paymentListener)
                            manager.machineState?.apply {
                                service.updateMachineState(this, manager.description, *manager.stateCodeList.toTypedArray())
                            }
                            service.setMessageProcessor(manager.registeredMessageProcessor)
                            service.initPaymentService(manager.collector, manager.beepConnector, manager.isDebug(), manager.threadPool)
                        }
                    }
                }
                Constants.Core.CORE_JAR_DOWNLOAD_DONE.value -> {
                    val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                    val jarPath = "$beepPath" + File.separator + "${messageBody.obj1 as? String}"
                    val currentJarPath = manager.beepConnector.secureRetrieve("core_service") as? String
                    if (!currentJarPath.isNullOrEmpty() && currentJarPath != jarPath) {
                        File(currentJarPath).delete()
                    }
                    manager.beepConnector.secureStore("core_service", jarPath)
                    /*
                    also set the core version
                     */
                    manager.beepConnector.secureStore("core_version", messageBody.obj1 as String)
                    Utils.printLog("${BeepLoaderManager.TAG}, Find CoreService $jarPath and try to load it now")
                    BeepLoaderManager.coreService?.reload()
                    BeepLoaderManager.coreService = manager.loadCoreJar(jarPath)
                    Utils.printLog("${BeepLoaderManager.TAG}: Loaded Core Service")

                    /*
                    wrapping this in a try block with a
                    fallback mechanism
                     */
                    try {
                        /*
                        flag to determine whether a fallback
                        to the initial core is needed
                         */
                        var coreServicesFound = false

                        // The flag stays false when loading returned null or an empty set, and
                        // both cases lead to the delayed fallback.
                        if (BeepLoaderManager.coreService != null) {
                            for (service in BeepLoaderManager.coreService!!) {
                                service.setMessageProcessor(manager.registeredMessageProcessor)
                                service.register(manager.uuid, manager.distributor, manager.token, manager.isDebug(), manager.beepConnector, manager.serialPortList, manager.threadPool, manager.collector)
                                coreServicesFound = true
                            }
                        }

                        if (!coreServicesFound) {
                            Utils.printLog("${BeepLoaderManager.TAG}: Core service not found, loading initial core")
                            // Waits 60000 ms, then starts a new core download, passing this
                            // processor so later messages can come back here.
                            Task.delay(60000).continueWith {
                                val coreDownloader = CoreDownloader()
                                coreDownloader.getDownloadLink(Constants.BEEP_PATH, this)
                            }
                        }
                    } catch (e: ServiceConfigurationError) {
                        Utils.printLog("${BeepLoaderManager.TAG}: Got ServiceConfigurationError, reverting to initial core")
                        /*
                        allow for time then download the initial core again
                         */
                        Task.delay(60000).continueWith {
                            val coreDownloader = CoreDownloader()
                            coreDownloader.getDownloadLink(Constants.BEEP_PATH, this)
                        }
                    }

                    // Clearing this tells FactoryExceptionHandler that no core load is pending, so
                    // a later ServiceConfigurationError is recorded as a crash rather than
                    // retried.
                    manager.coreFileLocation = ""
                }
                Constants.Core.MACHINE_CONTROLLER_JAR_DOWNLOAD_DONE.value -> {
                    val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                    val jarPath = "$beepPath" + File.separator + "${messageBody.obj1 as? String}"
                    val currentJarPath = manager.beepConnector.secureRetrieve("machine_controller_service") as? String
                    if (!currentJarPath.isNullOrEmpty() && currentJarPath != jarPath) {
                        File(currentJarPath).delete()
                    }
                    manager.beepConnector.secureStore("machine_controller_service", jarPath)
                    /*
                    also set the machine controller version
                     */
                    manager.beepConnector.secureStore("machine_controller_version", messageBody.obj1 as String)
                    Utils.printLog("${BeepLoaderManager.TAG}, Find MachineController $jarPath and try to load it now")
                    BeepLoaderManager.machineControllerService?.reload()
                    BeepLoaderManager.machineControllerService = manager.loadMachineControllerJar(jarPath)
                    if (BeepLoaderManager.machineControllerService != null) {
                        for (service in BeepLoaderManager.machineControllerService!!) {
                            service.setMessageProcessor(manager.registeredMessageProcessor)
                            service.initMachineControllerService(manager.collector, manager.beepConnector, manager.isDebug(), manager.threadPool)
                        }
                    }
                }
                // The client receives this message here, before the reset, because the early
                // return below skips the shared forwarding at the end.
                Constants.Core.FORCE_RESTART.value -> {
                    if (manager.clientMessageProcessor != null) {
                        Utils.printLog("${BeepLoaderManager.TAG}, Sending Message To Client")
                        manager.clientMessageProcessor!!.processMessage(messageBody)
                    }
                    manager.resetServices()
                    // checkCoreJar runs 1000 ms after resetServices, restarting the load sequence.
                    Task.delay(1000).continueWith {
                        /*
                        start again with the core jar check
                         */
                        manager.checkCoreJar()
                    }
                    return@execute
                }
                Constants.Core.DEVICE_CONFIGURATION_ERROR.value -> {
                    // obj1 must be a String here; any other type throws ClassCastException.
                    val errorMsg = messageBody.obj1 as String
                    Utils.printLog("${BeepLoaderManager.TAG}: $errorMsg")
                }
            }
            // Every code except FORCE_RESTART reaches here, including codes with no case above, so
            // the client sees all messages.
            if (manager.clientMessageProcessor != null) {
                Utils.printLog("${BeepLoaderManager.TAG}, Sending Message To Client")
                manager.clientMessageProcessor!!.processMessage(messageBody)
            }
        }
    }
}
