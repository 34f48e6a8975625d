/*
 * Converts byte arrays to uppercase hexadecimal text, two characters per byte.
 */
package tech.dorronix.beep_loader

class LoaderUtils {
    companion object {
        private val hexArray = "0123456789ABCDEF".toCharArray()
        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = StringBuffer()
            val length = bytes.size
            for (j in 0 until length) {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes 255 and
                // prints "FF".
                val v = bytes[j].toInt() and 0xFF
                hexChars.append(hexArray[v ushr 4])
                hexChars.append(hexArray[v and 0x0F])
            }
            return hexChars.toString()
        }
    }
}
