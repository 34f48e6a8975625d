// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons

/** The state the dispenser reports for the machine. */
enum class MachineState { IDLE, BUSY, OUT_OF_SERVICE }
