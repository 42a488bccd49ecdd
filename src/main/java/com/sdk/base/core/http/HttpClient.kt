/*
 * Sends GET, JSON POST and multipart upload requests through OkHttp and reports each outcome to an
 * ApiCallback on the UI thread. Each request method rewrites its URL through target, adds headers
 * (by default the login token from authHeaders), enqueues the call on a fresh client and hands the
 * reply to one of three callback classes with identical handling. Those callbacks read the body on
 * the OkHttp thread, then post onSuccess for 2xx statuses or onError with the HTTP code and the
 * body's "error" field otherwise. Network failures, unreadable bodies and non-JSON error bodies
 * map to the ApiCallback code constants.
 */
package com.sdk.base.core.http

import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.util.ThreadUtils
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

object HttpClient {

    /**
     * Null when nobody is logged in, so requests then carry no Authorization header.
     */
    val authHeaders: Map<String, String>?
        get() {
            // Read on every access, so the default header arguments below reflect the login state
            // at the moment each request is made.
            return if (AccountManager.isLoggedIn) {
                mapOf<String, String>("Authorization" to "token " + AccountManager.user.token)
            } else {
                null
            }
        }

    fun get(url: String, listener: ApiCallback, headers: Map<String, String>? = this.authHeaders) {
        val client = createClient()

        val requestBuilder = Request.Builder().url(target(url))

        if (headers != null) {
            for ((key, value) in headers) {
                requestBuilder.header(key, value)
            }
        }

        val request: Request
        try {
            request = requestBuilder.build()
            val call = client.newCall(request)
            // enqueue returns at once; the result arrives later through GetCallback on the UI
            // thread.
            call.enqueue(GetCallback(listener))
        } catch (e: Exception) {
            // Failures while building or enqueuing are reported synchronously on the caller's
            // thread with code -1, which is not one of the ApiCallback constants.
            listener.onError(-1, "io exception")
        }

    }

    fun postJson(url: String, listener: ApiCallback, json: String?, headers: Map<String, String>? = this.authHeaders) {
        val client = createClient()

        val requestBuilder = Request.Builder().url(target(url))

        if (headers != null) {
            for ((key, value) in headers) {
                requestBuilder.header(key, value)
            }
        }

        // A null or empty body turns the request into a GET; the headers argument is not passed
        // on, so that GET uses the current authHeaders.
        if (!json.isNullOrEmpty()) {
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            requestBuilder.post(body)
        } else {
            get(url, listener)
            return
        }

        val request = requestBuilder.build()
        val call = client.newCall(request)
        call.enqueue(PostCallback(listener))
    }

    /**
     * Sends each existing file as a part named "file" typed image/png whatever its extension,
     * followed by one text part per field; paths whose file does not exist are skipped.
     */
    fun upload(
        url: String,
        listener: ApiCallback,
        localPaths: List<String>?,
        fields: Map<String, String>?,
        headers: Map<String, String>? = this.authHeaders
    ) {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        if (localPaths != null && localPaths.size > 0) {
            for (localPath in localPaths) {
                val targetFile = File(localPath)
                if (targetFile.exists()) {
                    multipartBuilder.addFormDataPart(
                        "file",
                        targetFile.name,
                        RequestBody.create(MediaType.parse("image/png"), targetFile)
                    )
                }
            }
        }

        if (fields != null) {
            for ((key, value) in fields) {
                multipartBuilder.addFormDataPart(key, value)
            }
        }

        // OkHttp refuses to build a multipart body with no parts, so with no existing files and no
        // fields this throws before any request is made.
        val multipartBody = multipartBuilder.build()

        val requestBuilder = Request.Builder().url(target(url)).post(multipartBody)

        if (headers != null) {
            for ((key, value) in headers) {
                requestBuilder.header(key, value)
            }
        }

        val request = requestBuilder.build()

        val client = createClient()

        val call = client.newCall(request)
        call.enqueue(UploadCallback(listener))
    }

    /**
     * When the system property "cashback.backend" names a base URL, its scheme, host and port
     * replace those of [url]; the path is kept. Unset, [url] is used as written.
     */
    private fun target(url: String): String {
        // A missing property returns url unchanged; a malformed property or url makes HttpUrl.get
        // throw IllegalArgumentException.
        val base = HttpUrl.get(System.getProperty("cashback.backend") ?: return url)
        // Only scheme, host and port are copied: a base of http on port 8080 turns an https
        // request on port 443 into http on 8080 with the same path and query, and any path in the
        // base is ignored.
        return HttpUrl.get(url).newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString()
    }

    /**
     * Each request gets its own client, so no connection pool or configuration is shared between
     * calls.
     */
    fun createClient(): OkHttpClient {
        return OkHttpClient()
    }

    /**
     * Handles upload replies exactly as PostCallback and GetCallback handle theirs.
     */
    private class UploadCallback(private val listener: ApiCallback) : Callback {

        /**
         * Called on an OkHttp thread when the connection fails, so the error is posted to the UI
         * thread as networkError.
         */
        override fun onFailure(call: Call, e: IOException) {
            ThreadUtils.runOnUiThread {
                listener.onError(
                    ApiCallback.networkError,
                    "Please check the network is available"
                )
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // The body is read here on the background thread before posting, because string()
                // does blocking I/O and consumes the body; a null body throws and lands in the
                // outer catch.
                val body = response.body()!!.string()
                if (response.isSuccessful) {
                    ThreadUtils.runOnUiThread { listener.onSuccess(body) }
                } else {
                    ThreadUtils.runOnUiThread {
                        try {
                            // JSON parsing runs inside the posted block, so its failure is caught
                            // there; a JSON body without an "error" key gives an empty message.
                            listener.onError(response.code(), JSONObject(body).optString("error"))
                        } catch (e2: Exception) {
                            listener.onError(
                                ApiCallback.formatError,
                                "Server error data format"
                            )
                        }
                    }
                }
            } catch (e1: Exception) {
                // Reached when reading the body throws, reported as exceptionError.
                ThreadUtils.runOnUiThread {
                    listener.onError(
                        ApiCallback.exceptionError,
                        "Please check the network is available"
                    )
                }
            }

        }
    }

    /**
     * Same handling as UploadCallback, used for JSON posts.
     */
    private class PostCallback(private val listener: ApiCallback) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            ThreadUtils.runOnUiThread {
                listener.onError(
                    ApiCallback.networkError,
                    "Please check the network is available"
                )
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val body = response.body()!!.string()
                if (response.isSuccessful) {
                    ThreadUtils.runOnUiThread { listener.onSuccess(body) }
                } else {
                    ThreadUtils.runOnUiThread {
                        try {
                            listener.onError(response.code(), JSONObject(body).optString("error"))
                        } catch (e2: Exception) {
                            listener.onError(
                                ApiCallback.formatError,
                                "Server error data format"
                            )
                        }
                    }
                }
            } catch (e1: Exception) {
                ThreadUtils.runOnUiThread {
                    listener.onError(
                        ApiCallback.exceptionError,
                        "Please check the network is available"
                    )
                }
            }

        }
    }

    /**
     * Same handling as UploadCallback, used for GET requests.
     */
    private class GetCallback(private val listener: ApiCallback) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            ThreadUtils.runOnUiThread {
                listener.onError(
                    ApiCallback.networkError,
                    "Please check the network is available"
                )
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val body = response.body()!!.string()
                if (response.isSuccessful) {
                    ThreadUtils.runOnUiThread { listener.onSuccess(body) }
                } else {
                    ThreadUtils.runOnUiThread {
                        try {
                            listener.onError(response.code(), JSONObject(body).optString("error"))
                        } catch (e2: Exception) {
                            listener.onError(
                                ApiCallback.formatError,
                                "Server error data format"
                            )
                        }
                    }
                }
            } catch (e1: Exception) {
                ThreadUtils.runOnUiThread {
                    listener.onError(
                        ApiCallback.exceptionError,
                        "Please check the network is available"
                    )
                }
            }

        }
    }
}
