// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons

import java.util.concurrent.ExecutorService
import tech.dorronix.beep_commons.payment.PaymentResultListener
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

/** The payment service plug-in. */
interface PaymentService {
    fun addPaymentListener(listener: PaymentResultListener?)
    fun updateMachineState(machineState: MachineState, description: String, vararg stateCode: Pair<String, String>)
    fun setMessageProcessor(messageProcessors: Map<String, MessageProcessor>)
    fun initPaymentService(collector: MessageProcessorCollector, beepConnector: BeepConnector, isDebug: Boolean,
                           threadPool: ExecutorService?)
    fun reset()
}
