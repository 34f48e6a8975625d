// Stand-in web view service plug-in (see StandInService).
package standin.plugins

import java.util.concurrent.ExecutorService
import tech.dorronix.beep_commons.WebViewService
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

/**
 * Calls are only recorded under webview_service; initWebViewService supplies the connector they go
 * to.
 */
class StandInWebView : StandInService("webview_service"), WebViewService {
    override fun setMessageProcessor(messageProcessors: Map<String, MessageProcessor>) =
        record("processors", messageProcessors)

    override fun initWebViewService(collector: MessageProcessorCollector, beepConnector: BeepConnector,
                                    isDebug: Boolean, threadPool: ExecutorService?) =
        start(collector, beepConnector, listOf(isDebug, threadPool))

    override fun reset() = record("reset", this)
}
