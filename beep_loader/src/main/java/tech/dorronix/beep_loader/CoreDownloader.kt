/*
 * Downloads two jar files into a directory in a fixed chain. getDownloadLink fetches a JSON
 * descriptor and stores the two URLs and MD5 checksums in the mutable fields, then
 * downloadBcFromURL fetches the "bc" jar and, on success, calls downloadCoreFromUrl for the "java"
 * jar. Each stage reports progress through the MessageProcessor, and only the final stage sends
 * CORE_JAR_DOWNLOAD_DONE. A stage that fails with an IO error or a checksum mismatch schedules
 * itself again after 60 seconds with bolts Task.delay and returns, so retries run asynchronously
 * and repeat without limit.
 */
package tech.dorronix.beep_loader

import bolts.Task.delay
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import tech.dorronix.beep_commons.util.Constants.Core
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.Utils.Companion.printLog

class CoreDownloader {

    /**
     * Set by getDownloadLink from the "java" and "bc" fields of the response; these stay empty
     * until that call succeeds.
     */
    var coreURL = ""
    var bcURL = ""

    /**
     * Expected MD5 digests as hex; an empty value makes the matching download skip verification,
     * which is the case when a download method runs before getDownloadLink has filled them.
     */
    var coreChecksum = ""
    var bcChecksum = ""

    /**
     * Streams the jar at url into path, naming the file after the last URL segment, and hashes it
     * while writing; it sends CORE_JAR_DOWNLOAD_DONE with that file name once the checksum
     * matches, or when coreChecksum is empty.
     */
    internal fun downloadCoreFromUrl(
        path: String,
        url: String,
        messageProcessor: MessageProcessor
    ) {
        messageProcessor.processMessage(
            MessageBody(
                Core.JAR_DOWNLOADING.value,
                obj1 = "initialCore.jar"
            )
        )

        val jarUrl = URL(url)
        var urlConnection: HttpURLConnection? = null
        try {
            printLog("$TAG, Try to Get File Size")
            urlConnection = jarUrl.openConnection() as HttpURLConnection
            // The HEAD request only logs the size: contentLength is -1 when unknown, which logs as
            // 0 KB, and a failure here is logged and ignored before the real download.
            urlConnection.requestMethod = "HEAD"
            val inputStream: InputStream = urlConnection.inputStream
            printLog("$TAG, File Size Is: ${urlConnection.contentLength / 1024} KB")
            inputStream.close()
            urlConnection.disconnect()

        } catch (e: Exception) {
            printLog("$TAG, Get Size fail Cos: $e")
            urlConnection?.disconnect()
        }

        try {
            // A url ending in /files/core.jar gives core.jar; with no slash, lastIndexOf returns
            // -1 and the whole string is used.
            val fileName = url.substring(url.lastIndexOf('/') + 1)
            BufferedInputStream(URL(url).openStream()).use { inputStream ->
                printLog("$TAG, Reading $fileName...")
                FileOutputStream(path + File.separator + fileName).use { fileOS ->

                    val data = ByteArray(1024)
                    var count: Int
                    val digest = MessageDigest.getInstance("MD5")

                    count = inputStream.read(data, 0, 1024)
                    while (count != -1) {
                        fileOS.write(data, 0, count)
                        // Only the first count bytes are hashed, because the buffer can still hold
                        // bytes from an earlier, longer read.
                        digest.update(data.copyOfRange(0, count))
                        count = inputStream.read(data, 0, 1024)
                    }
                    fileOS.flush()
                    fileOS.close()
                    inputStream.close()
                    printLog("$TAG, Download Initial Core Finish")

                    if (!coreChecksum.isNullOrEmpty()) {
                        val s = LoaderUtils.bytesToHex(digest.digest())
                        printLog("$TAG, checksum expected = $coreChecksum, actual = $s")

                        // bytesToHex yields uppercase hex, so the comparison ignores case to
                        // accept a lowercase expected value.
                        if (!coreChecksum.equals(s, ignoreCase = true)) {
                            printLog("$TAG, Wrong checksum, Retry After 60s")
                            val downloadedFile = File(path + File.separator + fileName)
                            // The mismatched file is removed before the retry writes it again.
                            downloadedFile.delete()
                            // continueWith runs the retry in a later task, so this call returns
                            // now and the caller is not told of the failure.
                            delay(60000).continueWith {
                                downloadCoreFromUrl(path, url, messageProcessor)
                            }
                            // Because use is inline, this returns from downloadCoreFromUrl itself
                            // and skips the done message.
                            return
                        }
                    }

                    messageProcessor.processMessage(
                        MessageBody(
                            Core.CORE_JAR_DOWNLOAD_DONE.value,
                            obj1 = fileName
                        )
                    )
                }
            }

        } catch (e: IOException) {
            // Network or file errors, including a failed open of the output file, land here; other
            // exception types propagate to the caller.
            printLog("$TAG, $e Retry After 60s")
            delay(60000).continueWith {
                downloadCoreFromUrl(path, url, messageProcessor)
            }
        }
    }

    /**
     * Same download, hash and retry steps as downloadCoreFromUrl, but checked against bcChecksum.
     * On success it sends no done message of its own and instead starts the core download from
     * coreURL, so it depends on getDownloadLink having set that field first.
     */
    private fun downloadBcFromURL(
        path: String,
        url: String,
        messageProcessor: MessageProcessor
    ) {
        messageProcessor.processMessage(
            MessageBody(
                Core.JAR_DOWNLOADING.value,
                obj1 = "bouncy castle"
            )
        )

        val jarUrl = URL(url)
        var urlConnection: HttpURLConnection? = null
        try {
            printLog("$TAG, Try to Get File Size")
            urlConnection = jarUrl.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "HEAD"
            val inputStream: InputStream = urlConnection.inputStream
            printLog("$TAG, File Size Is: ${urlConnection.contentLength / 1024} KB")
            inputStream.close()
            urlConnection.disconnect()

        } catch (e: Exception) {
            printLog("$TAG, Get Size fail Cos: $e")
            urlConnection?.disconnect()
        }

        try {
            val fileName = url.substring(url.lastIndexOf('/') + 1)
            BufferedInputStream(URL(url).openStream()).use { inputStream ->
                printLog("$TAG, Reading $fileName...")
                FileOutputStream(path + File.separator + fileName).use { fileOS ->

                    val data = ByteArray(1024)
                    var count: Int
                    val digest = MessageDigest.getInstance("MD5")

                    count = inputStream.read(data, 0, 1024)
                    while (count != -1) {
                        fileOS.write(data, 0, count)
                        digest.update(data.copyOfRange(0, count))
                        count = inputStream.read(data, 0, 1024)
                    }
                    fileOS.flush()
                    fileOS.close()
                    inputStream.close()
                    printLog("$TAG, Download $fileName Done")

                    if (!bcChecksum.isNullOrEmpty()) {
                        val s = LoaderUtils.bytesToHex(digest.digest())
                        printLog("$TAG, checksum expected = $bcChecksum, actual = $s")

                        if (!bcChecksum.equals(s, ignoreCase = true)) {
                            printLog("$TAG, Wrong checksum, Retry After 60s")
                            val downloadedFile = File(path + File.separator + fileName)
                            downloadedFile.delete()
                            // Only this stage is retried; the core download has not started yet.
                            delay(60000).continueWith {
                                downloadBcFromURL(path, url, messageProcessor)
                            }
                            return
                        }
                    }

                    // Download jar
                    downloadCoreFromUrl(path, coreURL,  messageProcessor)
                }
            }

        } catch (e: IOException) {
            // Retries only the bc stage; the descriptor is not fetched again.
            printLog("$TAG, $e Retry After 60s")
            delay(60000).continueWith {
                downloadBcFromURL(path, url, messageProcessor)
            }
        }

    }

    /**
     * Entry point of the chain; an empty path logs a message and returns without scheduling any
     * retry.
     */
    fun getDownloadLink(path: String, messageProcessor: MessageProcessor) {
        if (path.isEmpty()) {
            printLog("$TAG, Cannot perform download, please set log path first")
            return
        }

        var urlConnection: HttpURLConnection? = null
        try {
            //Connect
            printLog("$TAG, Try to get download Link")
            // BeepLoaderManager's isDebug flag picks between the two service hosts; both use the
            // same request path.
            val url =
                if (BeepLoaderManager.getInstance().isDebug) {
                    URL("https://dev.loader-service.example/v2/iot/core-jar/1_1_0")
                } else {
                    URL("https://api.loader-service.example/v2/iot/core-jar/1_1_0")
                }
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            val inputStream = urlConnection.inputStream

            //Read
            val reader = BufferedReader(InputStreamReader(inputStream))
            // The body is joined line by line with the line breaks dropped, which JSON parsing
            // tolerates.
            val sb = StringBuffer()
            var tmp: String? = reader.readLine()
            while (tmp != null) {
                sb.append(tmp)
                tmp = reader.readLine()
            }

            printLog("$TAG, $sb")

            inputStream.close()

            //Parse
            val parser = JsonParser()
            val myJsonObject = parser.parse(sb.toString()) as JsonObject
            val data = myJsonObject.get("data")

            // The "data" element is turned back into text and parsed again to get a JsonObject; a
            // missing "data" or a missing field throws and lands in the catch below.
            val my2ndJsonObject = parser.parse(data.toString()) as JsonObject
            coreURL = my2ndJsonObject.get("java").asString
            coreChecksum = my2ndJsonObject.get("java_checksum").asString
            bcURL = my2ndJsonObject.get("bc").asString
            bcChecksum = my2ndJsonObject.get("bc_checksum").asString

            // Download BC
            downloadBcFromURL(path, bcURL, messageProcessor)

        } catch (e: Exception) {
            // Any exception, including a parse failure or an unchecked error escaping the download
            // stages, restarts the whole chain from the descriptor request after 60 seconds.
            printLog("$TAG, Request Initial Core Download Link Failure: $e Retry After 60 Seconds")
            delay(60000).continueWith {
                getDownloadLink(path, messageProcessor)
            }

        } finally {
            // Runs after the download chain started in the try has returned or thrown.
            urlConnection?.disconnect()
        }
    }

    companion object {
        private val TAG = CoreDownloader::class.java.simpleName
    }
}
