/*
 * Registers a message processor under its tag in the manager's shared map, then hands the whole
 * updated map to each service of every loader that is set: core, machine controller, payment and
 * web view.
 */
package tech.dorronix.beep_loader

import tech.dorronix.beep_commons.util.MessageProcessor

internal class AddMessageProcessorRunnable(private val collector: BeepLoaderCollector, private val messageProcessor: MessageProcessor, private val tag: String) : Runnable {
    override fun run() {
        // Putting under an existing tag replaces the earlier processor, so the last processor
        // added for a tag wins.
        collector.manager.registeredMessageProcessor.put(tag, messageProcessor)
        // A loader that is still null is skipped, and each service receives the full map rather
        // than only the new entry.
        BeepLoaderManager.coreService?.let { loader ->
            for (service in loader) {
                service.setMessageProcessor(collector.manager.registeredMessageProcessor)
            }
        }
        BeepLoaderManager.machineControllerService?.let { loader ->
            for (service in loader) {
                service.setMessageProcessor(collector.manager.registeredMessageProcessor)
            }
        }
        BeepLoaderManager.paymentService?.let { loader ->
            for (service in loader) {
                service.setMessageProcessor(collector.manager.registeredMessageProcessor)
            }
        }
        BeepLoaderManager.webViewService?.let { loader ->
            for (service in loader) {
                service.setMessageProcessor(collector.manager.registeredMessageProcessor)
            }
        }
    }
}
