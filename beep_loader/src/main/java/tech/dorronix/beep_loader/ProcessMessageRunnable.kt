/*
 * Applies one MessageBody to the shared BeepLoaderManager state, chosen by its what code, then
 * passes the same message on. Jar-download messages for the core, payment, machine-controller and
 * webview services build the jar path from the stored beep_path, delete the previously stored jar
 * if it differs, store the new path and version, reload the old service object and load the new
 * one into the BeepLoaderManager companion fields. The other codes store the intended application,
 * reset and recheck the services, or call the manager's webview methods. After handling, the
 * message goes to the webview service's registered processor when a webview service is loaded and
 * the message did not come from it; otherwise it goes to the client processor, if one is set.
 */
package tech.dorronix.beep_loader

import bolts.Task
import java.io.File
import tech.dorronix.beep_commons.js.BridgeHandler
import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.Utils
import tech.dorronix.beep_loader.BeepLoaderManager.Companion.TAG

/**
 * Holds one message and the manager it acts on; each run works through the manager's beepConnector
 * secure store and the static service fields on BeepLoaderManager, so runs on different threads
 * share that state.
 */
class ProcessMessageRunnable(private val manager: BeepLoaderManager, private val messageBody: MessageBody) : Runnable{

    override fun run() {

            // A what value that matches no branch changes nothing here but still reaches the
            // forwarding step after the when.
            when (messageBody.what) {
                Constants.Core.CORE_JAR_DOWNLOAD_DONE.value -> {
                    // When a webview service is loaded and the message carries service
                    // "webview_service", it is logged as an echo and nothing is swapped; the
                    // forwarding step then sends it to the client processor, not back to the
                    // webview service.
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog("${TAG}, Ignoring as echo from WebService")
                    } else {
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        // The jar path is beep_path, the platform separator, then the file name in
                        // obj1; for example "/data/beep" and "core-2.jar" give
                        // "/data/beep/core-2.jar".
                        val coreFileLocation = "$beepPath${File.separator}${messageBody.obj1 as? String}"
                        val oldjarPath = manager.beepConnector.secureRetrieve("core_service") as? String
                        // The old jar is deleted only when it is a different file, so a download
                        // reusing the same name keeps the file that was just written.
                        if (!oldjarPath.isNullOrEmpty() && oldjarPath != coreFileLocation) {
                            File(oldjarPath).delete()
                        }
                        manager.beepConnector.secureStore("core_service", coreFileLocation)
                        // The jar file name itself is stored as the version; this hard cast throws
                        // if obj1 is not a String, unlike the safe cast used for the path.
                        manager.beepConnector.secureStore("core_version", messageBody.obj1 as String)
                        Utils.printLog("${TAG}, Find CoreService " + coreFileLocation + " and try to load it now")
                        // The current service object gets reload() before the field is replaced
                        // with the newly loaded jar; if loading returns null the field becomes
                        // null.
                        BeepLoaderManager.coreService?.reload()
                        BeepLoaderManager.coreService = manager.loadCoreJar(
                            manager.context,
                            coreFileLocation
                        )
                        if (BeepLoaderManager.coreService != null) {
                            // Only the first CoreService found is registered
                            val iterator = BeepLoaderManager.coreService!!.iterator()
                            if (iterator.hasNext()) {
                                val service = iterator.next()
                                service.setMessageProcessor(manager.registeredMessageProcessor)
                                service.register(
                                    manager.uuid,
                                    manager.distributor,
                                    manager.token,
                                    manager.isDebug,
                                    manager.beepConnector,
                                    manager.serialPortList,
                                    manager.threadPool,
                                    manager.collector
                                )
                            }
                        } else {
                            Utils.printLog("${TAG}, Try To Load Core But Is Null")
                        }
                        // Cleared after each core load attempt, whether or not loading succeeded.
                        manager.coreFileLocation = ""
                    }
                }
                Constants.Core.PAYMENT_JAR_DOWNLOAD_DONE.value -> {
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog("${TAG}, Ignoring as echo from WebService")
                    } else {
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        val paymentJarLocation = "$beepPath${File.separator}${messageBody.obj1 as? String}"
                        // Same swap as the core branch, keyed by payment_service and
                        // payment_version.
                        val oldjarPath = manager.beepConnector.secureRetrieve("payment_service") as? String
                        if (!oldjarPath.isNullOrEmpty() && oldjarPath != paymentJarLocation) {
                            File(oldjarPath).delete()
                        }
                        manager.beepConnector.secureStore("payment_service", paymentJarLocation)
                        manager.beepConnector.secureStore("payment_version", messageBody.obj1 as String)
                        Utils.printLog("${TAG}, Find PaymentService "+paymentJarLocation +" and try to load it now")
                        BeepLoaderManager.paymentService?.reload()
                        BeepLoaderManager.paymentService = manager.loadPaymentJar(manager.context, paymentJarLocation)
                        if(BeepLoaderManager.paymentService != null) {
                            // Unlike the core branch, every loaded payment service is set up, not
                            // just the first.
                            BeepLoaderManager.paymentService!!.forEach {
                                it.addPaymentListener(manager.paymentListener)
                                // The last known machine state is replayed with its description
                                // and state codes spread as varargs, only when the manager has a
                                // state; a fresh service otherwise starts without one.
                                manager.machineState?.let { state -> it.updateMachineState(state, manager.description, *manager.stateCodeList.toTypedArray()) }
                                it.setMessageProcessor(manager.registeredMessageProcessor)
                                it.initPaymentService(manager.collector,manager.beepConnector, manager.isDebug, manager.threadPool)
                            }

                        }

                    }
                }
                Constants.Core.APPLICATION_DOWNLOAD_DONE.value -> {
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog("${TAG}, Ignoring as echo from WebService")
                    } else {
                        Utils.printLog("${TAG}, Got Application Download Done")
                        //Save the intended application path and version
                        val applicationInfo: Pair<String, String> = messageBody.obj1 as Pair<String, String>
                        manager.beepConnector.secureStore("intendedAppPath", applicationInfo.first)
                        manager.beepConnector.secureStore("intendedAppVer", applicationInfo.second)
                        // obj2 optionally names a core jar that is recorded as the current core
                        // (old file deleted if different) but is not loaded in this branch.
                        val newCoreJar = messageBody.obj2 as String?
                        if (newCoreJar == null) {
                            Utils.printLog("${TAG}, No additional Core specified, passing through")
                        } else {
                            Utils.printLog("${TAG}, Additional Core specified (${newCoreJar}). Setting and saving first")
                            //Here we immediately save the new Core as the last used one
                            val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                            val coreFileLocation = "$beepPath${File.separator}${newCoreJar}"
                            val oldjarPath = manager.beepConnector.secureRetrieve("core_service") as? String
                            if (!oldjarPath.isNullOrEmpty() && oldjarPath != coreFileLocation) {
                                File(oldjarPath).delete()
                            }
                            manager.beepConnector.secureStore(
                                "core_service",
                                coreFileLocation
                            )
                            manager.beepConnector.secureStore(
                                "core_version",
                                newCoreJar
                            )
                        }
                    }
                }
                // Progress message: only logged, with the jar name from obj1.
                Constants.Core.JAR_DOWNLOADING.value -> {
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog("${TAG}, Ignoring as echo from WebService")
                    } else {
                        Utils.printLog("${TAG}, Downloading jar: ${messageBody.obj1 as? String}")
                    }
                }
                // The error text in obj1 is only logged; the message is still forwarded
                // afterwards.
                Constants.Core.DEVICE_CONFIGURATION_ERROR.value -> {
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog("${TAG}, Ignoring as echo from WebService")
                    } else {
                        Utils.printLog(TAG + ": " + messageBody.obj1)
                    }
                }
                Constants.Core.MACHINE_CONTROLLER_JAR_DOWNLOAD_DONE.value -> {
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog("${TAG}, Ignoring as echo from WebService")
                    } else {
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        val machineControllerJarLocation = "$beepPath${File.separator}${messageBody.obj1 as? String}"
                        // Same swap as the core branch, keyed by machine_controller_service and
                        // machine_controller_version.
                        val oldjarPath = manager.beepConnector.secureRetrieve("machine_controller_service") as? String
                        if (!oldjarPath.isNullOrEmpty() && oldjarPath != machineControllerJarLocation) {
                            File(oldjarPath).delete()
                        }
                        manager.beepConnector.secureStore(
                            "machine_controller_service",
                            machineControllerJarLocation
                        )
                        manager.beepConnector.secureStore(
                            "machine_controller_version",
                            messageBody.obj1 as String
                        )
                        Utils.printLog("${TAG}, Find MachineController "+machineControllerJarLocation +" and try to load it now")
                        BeepLoaderManager.machineControllerService?.reload()
                        BeepLoaderManager.machineControllerService = manager.loadMachineControllerJar(manager.context, machineControllerJarLocation)
                        if(BeepLoaderManager.machineControllerService != null) {
                            // Each loaded machine-controller service gets the message processor
                            // before it is initialised.
                            BeepLoaderManager.machineControllerService!!.forEach {
                                it.setMessageProcessor(manager.registeredMessageProcessor)
                                it.initMachineControllerService(manager.collector,manager.beepConnector, manager.isDebug,
                                    manager.threadPool)
                            }
                        }
                    }
                }
                Constants.Core.WEBVIEW_JAR_DOWNLOAD_DONE.value -> {
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog(TAG + ", Ignoring as echo from WebService")
                    } else {
                        val beepPath = manager.beepConnector.secureRetrieve("beep_path") as? String
                        val webViewJarLocation = "$beepPath${File.separator}${messageBody.obj1 as? String}"
                        // Same swap as the core branch, keyed by webview_service and
                        // webview_version.
                        val oldjarPath = manager.beepConnector.secureRetrieve("webview_service") as? String
                        if (!oldjarPath.isNullOrEmpty() && oldjarPath != webViewJarLocation) {
                            File(oldjarPath).delete()
                        }
                        manager.beepConnector.secureStore("webview_service", webViewJarLocation)
                        manager.beepConnector.secureStore("webview_version", messageBody.obj1 as String)
                        Utils.printLog("${TAG}, Find WebView "+ webViewJarLocation +" and try to load it now")
                        BeepLoaderManager.webViewService?.reload()
                        // Replacing this field changes the echo checks and the forwarding decision
                        // for later messages and for this one, because the forwarding test below
                        // reads it after the when.
                        BeepLoaderManager.webViewService =
                            manager.loadWebViewServiceJar(manager.context, webViewJarLocation)

                        if(BeepLoaderManager.webViewService != null) {
                            // Each loaded webview service gets the message processor before
                            // initialisation.
                            BeepLoaderManager.webViewService!!.forEach {
                                it.setMessageProcessor(manager.registeredMessageProcessor)
                                it.initWebViewService(manager.collector,manager.beepConnector, manager.isDebug,
                                    manager.threadPool)
                            }
                        }
                    }
                }
                Constants.Core.FORCE_RESTART.value -> {
                    if (BeepLoaderManager.webViewService != null && messageBody.service == "webview_service") {
                        Utils.printLog(TAG + ", Ignoring as echo from WebService")
                    } else {
                        //Destroy the services and recreate them
                        manager.resetServices()
                        // resetServices runs at once; checkCoreJar runs in a Bolts continuation
                        // after the 1000 ms delay, so run returns without waiting for the recheck.
                        Task
                            .delay(1000)
                            .continueWith {
                                manager.checkCoreJar()
                            }
                    }
                }
                // The webview branches have no echo check and run whichever service sent the
                // message.
                Constants.WebView.CLOSE_WEBVIEW_ACTIVITY.value -> {
                    manager.closeActivity()
                }
                Constants.WebView.OPEN_WEBVIEW_ACTIVITY.value -> {
                    // obj1 must be a String here, or the cast throws before the activity is
                    // opened.
                    manager.openActivity(messageBody.obj1 as String)
                }
                Constants.WebView.SEND_DATA_TO_JS.value -> {
                    manager.sendDataToJs(messageBody)
                }
                Constants.WebView.REMOVE_REGISTER_BRIDGE_HANDLER.value -> {
                    manager.unregisterHandler(messageBody.obj1 as String)
                }
                Constants.WebView.REQUEST_REGISTER_BRIDGE_HANDLER.value -> {
                    // obj1 is the handler name and obj2 the BridgeHandler; both casts throw on
                    // other types.
                    manager.registerHandler(messageBody.obj1 as String, messageBody.obj2 as BridgeHandler)
                }

            }
            // A webview service that is loaded gets every message that did not come from it,
            // looked up by the "webview_service" key; if no processor is registered under that
            // key, the message is dropped.
            if(BeepLoaderManager.webViewService != null && messageBody.service != "webview_service") {
                Utils.printLog("${TAG}: Sending Message To Web View Service")
                manager.registeredMessageProcessor.get("webview_service")?.let {
                    it.processMessage(messageBody)
                }
            } else {
                // Reached when no webview service is loaded or the message came from it; nothing
                // is sent if clientMessageProcessor is null.
                manager.clientMessageProcessor?.let {
                    Utils.printLog(TAG + ", Sending Message To Client")
                    it.processMessage(messageBody)
                }
            }
    }


}
