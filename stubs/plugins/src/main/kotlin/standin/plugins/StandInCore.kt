// Stand-in core service plug-in (see StandInService).
package standin.plugins

import java.util.concurrent.ExecutorService
import tech.dorronix.beep_commons.CoreService
import tech.dorronix.beep_commons.serial.bean.SerialPort
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

class StandInCore : StandInService("core_service"), CoreService {
    override fun setMessageProcessor(messageProcessors: Map<String, MessageProcessor>) =
        record("processors", messageProcessors)

    override fun register(uuid: String, distributor: String, token: String, isDebug: Boolean, beepConnector: BeepConnector,
                          serialPortList: List<SerialPort>, threadPool: ExecutorService?,
                          collector: MessageProcessorCollector) =
        start(collector, beepConnector, listOf(uuid, distributor, token, isDebug, serialPortList, threadPool))

    override fun reset() = record("reset", this)
}
