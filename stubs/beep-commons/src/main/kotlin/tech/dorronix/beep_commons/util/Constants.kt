// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.util

object Constants {
    /** The folder where the service jars are kept, from the system property beep.path. */
    val BEEP_PATH: String = System.getProperty("beep.path", "")

    enum class Core(val value: Int) {
        JAR_DOWNLOADING(1), CORE_JAR_DOWNLOAD_DONE(2), PAYMENT_JAR_DOWNLOAD_DONE(3),
        MACHINE_CONTROLLER_JAR_DOWNLOAD_DONE(4), WEBVIEW_JAR_DOWNLOAD_DONE(5), APPLICATION_DOWNLOAD_DONE(6),
        FORCE_RESTART(7), DEVICE_CONFIGURATION_ERROR(8)
    }

    enum class WebView(val value: Int) {
        OPEN_WEBVIEW_ACTIVITY(101), CLOSE_WEBVIEW_ACTIVITY(102), SEND_DATA_TO_JS(103),
        REQUEST_REGISTER_BRIDGE_HANDLER(104), REMOVE_REGISTER_BRIDGE_HANDLER(105)
    }
}
