// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons

import java.util.concurrent.ExecutorService
import tech.dorronix.beep_commons.serial.bean.SerialPort
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

/** The core service plug-in, registered by the loader with the machine's credentials. */
interface CoreService {
    fun setMessageProcessor(messageProcessors: Map<String, MessageProcessor>)
    fun register(uuid: String, distributor: String, token: String, isDebug: Boolean, beepConnector: BeepConnector,
                 serialPortList: List<SerialPort>, threadPool: ExecutorService?, collector: MessageProcessorCollector)
    fun reset()
}
