// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.util

/** Takes the messages sent under one tag. */
fun interface MessageProcessor {
    fun processMessage(messageBody: MessageBody)
}
