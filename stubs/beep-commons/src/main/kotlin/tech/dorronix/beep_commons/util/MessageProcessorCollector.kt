// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.util

/** Lets a service register its own MessageProcessor under a tag. */
interface MessageProcessorCollector {
    fun addMessageProcessor(tag: String, messageProcessor: MessageProcessor)
}
