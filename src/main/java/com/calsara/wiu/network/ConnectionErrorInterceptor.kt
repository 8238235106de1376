/*
 * Watches each HTTP call going through OkHttp and reports problems to the app logger and Firebase
 * Crashlytics without changing the response. Non-2xx responses are reported with their code and
 * URL after the request body is logged. Successful responses are scanned for a "status" value
 * other than 200. Socket timeouts are reported and then rethrown.
 */
package com.calsara.wiu.network

import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.Logger
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets

class ConnectionErrorInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        try {
            val response: Response = chain.proceed(request)
            if (!response.isSuccessful) {
                val requestBody: RequestBody? = request.body
                // The request body is written into a scratch buffer and decoded with its
                // content-type charset, defaulting to UTF-8.
                if (requestBody != null) {
                    val buffer = Buffer()
                    requestBody.writeTo(buffer)
                    val contentType: MediaType? = requestBody.contentType()
                    val charset = contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
                    Logger.log(buffer.readString(charset))
                }
                val exception = HttpConnectionException("${response.code} on ${response.request.url}")
                reportException(exception)
            } else {
                val body: String? = readBody(response.body)
                if (body != null) {
                    // A plain text split, not JSON parsing: it acts only when "\"status\": "
                    // appears exactly once, then reads the next three characters. For example,
                    // "{\"status\": 404}" gives "404", which is reported, while "20}" fails
                    // toIntOrNull and is ignored.
                    val values: List<String> = body.split("\"status\": ")
                    if (values.size == 2) {
                        val numberStr: String = values[1].take(3)
                        val status = numberStr.toIntOrNull()
                        if (status != null && status != 200) {
                            reportException(ServerStatusException("$status on ${response.request.url}"))
                        }
                    }
                }
            }
            return response
        } catch (e: Exception) {
            if (e is SocketTimeoutException) {
                reportException(SocketTimeoutException("call: " + request.url))
            }
            // Every exception is rethrown unchanged; only timeouts are also reported, as a new
            // exception that carries the request URL.
            throw e
        }
    }

    private fun reportException(exception: Exception) {
        Logger.logException(exception)
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    class ServerStatusException(message: String) : Exception(message)
    class HttpConnectionException(message: String) : Exception(message)
    companion object BodyParser {
        @Throws(IOException::class)
        fun readBody(body: ResponseBody?): String? {
            body ?: return null
            val contentLength = body.contentLength()
            val source = body.source()
            // Buffering the whole source and reading a clone leaves the original bytes in place,
            // so callers can still read the body. An unknown length (-1) is still read; only a
            // declared length of 0 returns null.
            source.request(Long.MAX_VALUE) // Buffer the entire body.
            val buffer = source.buffer
            val contentType = body.contentType()
            val charset = contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
            if (contentLength != 0L) {
                return buffer.clone().readString(charset)
            }
            return null
        }
    }
}
