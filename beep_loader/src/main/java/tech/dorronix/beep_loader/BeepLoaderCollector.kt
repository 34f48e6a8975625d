package tech.dorronix.beep_loader

import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

/**
 * The collector handed to every service: a processor added under a tag is registered on the manager's pool, and
 * every loaded service is then given the updated map.
 */
internal class BeepLoaderCollector(internal val manager: BeepLoaderManager) : MessageProcessorCollector {

    override fun addMessageProcessor(tag: String, messageProcessor: MessageProcessor) {
        manager.threadPool!!.execute(AddMessageProcessorRunnable(this, messageProcessor, tag))
    }
}
