// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons

import java.util.concurrent.ExecutorService
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

/** The web view service plug-in. */
interface WebViewService {
    fun setMessageProcessor(messageProcessors: Map<String, MessageProcessor>)
    fun initWebViewService(collector: MessageProcessorCollector, beepConnector: BeepConnector, isDebug: Boolean,
                           threadPool: ExecutorService?)
    fun reset()
}
