package tech.dorronix.beep_loader

import bolts.Continuation
import bolts.Task

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.Utils

class CoreDownloader {

    /**
     * Fetches the core jar download link and downloads the jar into [path].
     * Retries every 60 seconds on failure.
     */
    fun downloadCore(path: String, messageProcessor: MessageProcessor) {
        if (path.isEmpty()) {
            Utils.printLog("$TAG, Cannot perform download, please set log path first")
            return
        }
        messageProcessor.processMessage(
            MessageBody(Constants.Core.JAR_DOWNLOADING.value, fileName = "initialCore.jar"))
        var url: URL? = null
        var urlConnection: HttpURLConnection? = null
        try {
            Utils.printLog("$TAG, Try to get download Link")
            url = if (BeepLoaderManager.getInstance().isDebug) {
                URL("https://dev.corehost.example/v2/iot/core-jar/1_1_0")
            } else {
                URL("https://api.corehost.example/v2/iot/core-jar/1_1_0")
            }
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection!!.requestMethod = "GET"
            val inputStream = urlConnection!!.inputStream
            val inputStreamReader = InputStreamReader(inputStream)
            val reader = BufferedReader(inputStreamReader)
            val sb = StringBuffer()
            var str: String? = null
            while (reader.readLine().also { str = it } != null) {
                sb.append(str)
            }
            Utils.printLog("$TAG, $sb")
            inputStream.close()

            val parser = JsonParser()
            val myJsonObject = parser.parse(sb.toString()) as JsonObject
            val data = myJsonObject.get("data")
            val parser2 = JsonParser()
            val myUrlObject = parser2.parse(data.toString()) as JsonObject
            val url = myUrlObject.get("url")
            downloadCoreFromUrl(path, url.asString, messageProcessor)
        } catch (e: Exception) {
            Utils.printLog("$TAG, Request Initial Core Download Link Failure: $e Retry After 60 Seconds")
            Task.delay(60000L).continueWith {
                downloadCore(path, messageProcessor)
            }
        } finally {  urlConnection?.disconnect() }
    }

    private fun downloadCoreFromUrl(path: String, url: String, messageProcessor: MessageProcessor) {
        messageProcessor.processMessage(
            MessageBody(
                event = Constants.Core.JAR_DOWNLOADING.value,
                fileName = "initialCore.jar"
            )
        )
        var size = 0
        val Url = URL(url)
        var urlConnection: HttpURLConnection? = null
        // HEAD request, only used to log the file size
        try {
            Utils.printLog("$TAG, Try to Get File Size")
            urlConnection = Url.openConnection() as HttpURLConnection
            urlConnection!!.setRequestMethod("HEAD")
            urlConnection!!.getInputStream().also { inputStreamForHead ->
                size = urlConnection!!.getContentLength() / 1024
                Utils.printLog("$TAG, File Size Is: $size KB")
                inputStreamForHead.close()
            }
            urlConnection!!.disconnect()
        } catch (e: Exception) {
            Utils.printLog("$TAG, Get Size fail Cos: $e")
            urlConnection?.disconnect()
        }

        try {
            val i = url.lastIndexOf('/') + 1
            val len = url.length
            val fileName = url.substring(i, len)
            BufferedInputStream(URL(url).openStream()).use { inputStream ->
                Utils.printLog("$TAG, Reading $fileName...")
                FileOutputStream("$path${File.separator}$fileName").use { fileOS ->
                    val data = ByteArray(1024)
                    var byteContent: Int
                    while (inputStream.read(data, 0, 1024).also { byteContent = it } != -1) {
                        fileOS.write(data, 0, byteContent)
                    }
                    fileOS.flush()
                    fileOS.close()
                    inputStream.close()
                    Utils.printLog("$TAG, Oppa Download Initial Core Finish")
                    messageProcessor.processMessage(
                        MessageBody(
                            event = Constants.Core.CORE_JAR_DOWNLOAD_DONE.value,
                            fileName = fileName
                        )
                    )
                }
            }
        } catch (e: IOException) {
            Utils.printLog("$TAG, $e Retry After 60s")
            Task.delay(60000L).continueWith(Continuation {
                downloadCoreFromUrl(
                    path,
                    url,
                    messageProcessor
                )
            })
        }
    }

    companion object {
        private val TAG = CoreDownloader::class.java.simpleName
    }
}
