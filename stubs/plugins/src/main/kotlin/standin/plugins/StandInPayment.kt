// Stand-in payment service plug-in (see StandInService).
package standin.plugins

import java.util.concurrent.ExecutorService
import tech.dorronix.beep_commons.MachineState
import tech.dorronix.beep_commons.PaymentService
import tech.dorronix.beep_commons.payment.PaymentResultListener
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

/**
 * Each call is only recorded under payment_service; initPaymentService also sets the connector,
 * flushes earlier calls and registers a processor.
 */
class StandInPayment : StandInService("payment_service"), PaymentService {
    override fun addPaymentListener(listener: PaymentResultListener?) = record("listener", listener)

    override fun updateMachineState(machineState: MachineState, description: String,
                                    vararg stateCode: Pair<String, String>) =
        record("state", listOf(machineState, description, stateCode.toList()))

    override fun setMessageProcessor(messageProcessors: Map<String, MessageProcessor>) =
        record("processors", messageProcessors)

    override fun initPaymentService(collector: MessageProcessorCollector, beepConnector: BeepConnector, isDebug: Boolean,
                                    threadPool: ExecutorService?) =
        start(collector, beepConnector, listOf(isDebug, threadPool))

    override fun reset() = record("reset", this)
}
