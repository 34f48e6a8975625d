package tech.dorronix.beep_loader

import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor

/**
 * The loader's own processor, registered under "jar_loader": each message is handled by a ProcessMessageRunnable
 * on the manager's pool.
 */
internal class BeepLoaderMessageProcessor(private val manager: BeepLoaderManager) : MessageProcessor {

    override fun processMessage(messageBody: MessageBody) {
        manager.threadPool!!.execute(ProcessMessageRunnable(manager, messageBody))
    }
}
