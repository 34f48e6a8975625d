// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.serial.bean

/** A serial port of the machine, handed to the core service. */
class SerialPort
