// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.util

/** One message between the loader, the services and the client: a "what" code, three payloads and its sender. */
class MessageBody(val what: Int, val obj1: Any? = null, val obj2: Any? = null, val obj3: Any? = null,
                  val service: String? = null)
