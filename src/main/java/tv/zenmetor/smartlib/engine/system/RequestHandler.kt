/*
 * Exposes blocking HTTP GET and POST to a QuickJS script and returns each result through a JS
 * callback. createJSObject binds get and post on a JS object through JSHelper. Each call turns the
 * script's header object into a string map, builds an OkHttp Call, runs it synchronously in a task
 * object, converts the RequestResult to a JS object and invokes the callback with it. Clients are
 * cached per timeout and share one connection pool from the companion object, and each client
 * stamps the current userAgent onto every request. Network failures do not throw; they produce a
 * result with status code 0.
 */
package tv.zenmetor.smartlib.engine.system

import android.content.Context
import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.brotli.BrotliInterceptor
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.executor.CoreWorker
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class RequestHandler(context: Context, val jsContext: JSContext) {

    /**
     * Wraps one prepared Call, and execute blocks the calling thread until the response is fully
     * read; OkHttp lets a Call run only once, so a second execute fails inside the try and returns
     * an empty result.
     */
    class GetRequest(private val call: Call) : CoreWorker.WorkerTask {
        fun execute(): RequestResult {
            var body = ""
            var message = ""
            var statusCode = 0
            var responseUrl = ""
            val headers = HashMap<String, String>()

            var response: Response? = null
            var responseBody: ResponseBody? = null
            try {
                response = call.execute()
                for (key in response.headers.names())
                    // Names are lowercased and only the first value is kept, so two Set-Cookie
                    // headers become a single "set-cookie" entry holding the first cookie.
                    headers[key.lowercase(Locale.getDefault())] = response.headers(key)[0]
                statusCode = response.code
                message = response.message
                responseBody = response.body
                body = if (responseBody != null) {
                    // Reads the whole body into memory as one string, decoded with the charset
                    // named in the response's Content-Type.
                    responseBody.string()
                } else {
                    ""
                }
                responseUrl = response.request.url.toString()
            } catch (e: Exception) {
                if (e.message != null)
                    LoggerManager.instance.printErrorLogs("BpkRequestHandler", e.message!!)
                e.printStackTrace()
            }

            if (responseBody != null) {
                try {
                    responseBody.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (response != null) {
                try {
                    response.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // statusCode stays 0 when no response arrived, which lets the script tell a transport
            // failure from an HTTP error status.
            return RequestResult(body, headers, statusCode, message, responseUrl)
        }

        /**
         * May be called from another thread to abort an execute that is blocked; that execute then
         * takes the exception path and returns a status-0 result.
         */
        override fun cancel() {
            try {
                call.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Immutable snapshot of a finished request; toJSObject builds a fresh JS object each time with
     * body, headers, statusCode, message and responseURL.
     */
    class RequestResult(
        private val mBody: String?,
        private val mHeaders: Map<String, String>?,
        private val mStatusCode: Int,
        private val mMessage: String,
        private val mResponseURL: String
    ) : CoreWorker.WorkerResult {
        override fun toJSObject(jsContext: JSContext): JSObject {
            val result = jsContext.createJSObject()
            val headers = jsContext.createJSObject()
            if (mHeaders != null) {
                for ((key, value) in mHeaders) {
                    headers.setProperty(key, jsContext.createJSString(value))
                }
            }
            // The body goes through QuickJSUtils.toJS because it is nullable, while the other
            // strings use createJSString directly.
            result.setProperty("body", QuickJSUtils.toJS(jsContext, mBody))
            result.setProperty("headers", headers)
            result.setProperty("statusCode", jsContext.createJSNumber(mStatusCode))
            result.setProperty("message", jsContext.createJSString(mMessage))
            result.setProperty("responseURL", jsContext.createJSString(mResponseURL))
            return result
        }

        override fun toString(): String {
            return "RequestResult{" +
                    "mBody='" + mBody + '\'' +
                    ", mHeaders=" + mHeaders +
                    ", mStatusCode=" + mStatusCode +
                    ", mMessage='" + mMessage + '\'' +
                    ", mResponseURL='" + mResponseURL + '\'' +
                    '}'
        }
    }

    /**
     * Runs and reads its Call exactly as GetRequest does; the method and body come from how
     * createPostRequest built the Call.
     */
    class PostRequest(private val call: Call) : CoreWorker.WorkerTask {
        fun execute(): RequestResult {
            var body = ""
            var message = ""
            var statusCode = 0
            var responseUrl = ""
            val headers = HashMap<String, String>()

            var response: Response? = null
            var responseBody: ResponseBody? = null
            try {
                response = call.execute()
                for (key in response.headers.names())
                    headers[key.lowercase(Locale.getDefault())] = response.headers(key)[0]
                statusCode = response.code
                message = response.message
                responseBody = response.body
                body = if (responseBody != null) {
                    responseBody.string()
                } else {
                    ""
                }
                responseUrl = response.request.url.toString()
            } catch (e: Exception) {
                if (e.message != null)
                    LoggerManager.instance.printErrorLogs("BpkRequestHandler", e.message!!)
                e.printStackTrace()
            }

            if (responseBody != null) {
                try {
                    responseBody.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (response != null) {
                try {
                    response.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return RequestResult(body, headers, statusCode, message, responseUrl)
        }

        override fun cancel() {
            try {
                call.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var userAgent = ""
    /**
     * Keyed by timeout in milliseconds; each distinct timeout adds one client that is kept for the
     * life of this handler.
     */
    private val clientCache = HashMap<Int, OkHttpClient>()

    /**
     * The URL and header checks in Request.Builder and Headers.Builder throw before any task
     * exists, so a malformed URL or header reaches the caller of get instead of becoming a
     * status-0 result.
     */
    fun createGetRequest(url: String, requestHeaders: Map<String, String>, timeout: Int): GetRequest {
        val requestBuilder = Request.Builder().url(url)
        val headersBuilder = Headers.Builder()
        for ((key, value) in requestHeaders) {
            headersBuilder.add(key, value)
        }
        requestBuilder.headers(headersBuilder.build())
        return GetRequest(getClient(timeout).newCall(requestBuilder.build()))
    }

    fun get(url: String, jsRequestHeaders: JSValue, timeout: Int, callback: JSValue) {
        // Only string values survive, so a header written as {"X-Count": 3} is silently not sent.
        val requestHeadersMap = QuickJSUtils.toMap(jsContext, jsRequestHeaders.cast(JSObject::class.java))
        val requestHeaders = HashMap<String, String>()
        for (key in requestHeadersMap.keys) {
            val value = requestHeadersMap[key]
            if (value is String)
                requestHeaders[key] = value
        }

        val result = createGetRequest(url, requestHeaders, timeout)
            .execute().toJSObject(jsContext)
        // The callback runs on the same thread with a null this, and get returns only after it
        // finishes.
        callback.cast(JSFunction::class.java).invoke(null, result)
    }

    fun createPostRequest(url: String, requestHeaders: Map<String, String>, body: String, timeout: Int): PostRequest {
        val requestBuilder = Request.Builder()
            .url(url)
            .post(body.toRequestBody((requestHeaders["Content-Type"] ?: "text/plain").toMediaTypeOrNull()))

        val headersBuilder = Headers.Builder()
        for ((key, value) in requestHeaders) {
            headersBuilder.add(key, value)
        }
        requestBuilder.headers(headersBuilder.build())
        return PostRequest(getClient(timeout).newCall(requestBuilder.build()))
    }

    fun post(url: String, jsRequestHeaders: JSValue, body: String, timeout: Int, callback: JSValue) {
        val requestHeadersMap = QuickJSUtils.toMap(jsContext, jsRequestHeaders.cast(JSObject::class.java))
        val requestHeaders = HashMap<String, String>()
        for (key in requestHeadersMap.keys) {
            val value = requestHeadersMap[key]
            if (value is String)
                requestHeaders[key] = value
        }

        val result = createPostRequest(url, requestHeaders, body, timeout).execute().toJSObject(jsContext)
        callback.cast(JSFunction::class.java).invoke(null, result)
    }

    /**
     * Each definition's parameter classes must match the Kotlin method's signature in order, with
     * Int given as the primitive type, or binding fails.
     */
    fun createJSObject(): JSObject {
        val requestHandlerJS = jsContext.createJSObject()

        val getDefinition = JSHelper.MethodDefinition(
            name = "get",
            returnType = Void::class.java,
            params = arrayOf(
                String::class.java,
                JSValue::class.java,
                Int::class.javaPrimitiveType!!,
                JSValue::class.java
            )
        )
        val postDefinition = JSHelper.MethodDefinition(
            name = "post",
            returnType = Void::class.java,
            params = arrayOf(
                String::class.java,
                JSValue::class.java,
                String::class.java,
                Int::class.javaPrimitiveType!!,
                JSValue::class.java
            )
        )

        val definitions = listOf(getDefinition, postDefinition)
        for (definition in definitions){
            // Registration stops at the first failure, so if get cannot be bound, post is never
            // added and the returned object is missing methods.
            if (!JSHelper.addMethod(
                    context = jsContext,
                    ktClassInstance = this@RequestHandler,
                    jsObject = requestHandlerJS,
                    name = definition.name,
                    returnType = definition.returnType,
                    params = *definition.params
                )) break //Break if error
        }
        return requestHandlerJS
    }

    /**
     * The interceptor reads this field when each request is sent, so a change also applies to
     * clients already in the cache.
     */
    fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    /**
     * For example, timeout 5000 builds a client with 5-second connect, write and read limits; a
     * later call with 5000 returns that same instance. In OkHttp a zero timeout means no limit.
     */
    fun getClient(timeout: Int): OkHttpClient {
        var client = clientCache[timeout]
        if (client == null) {
            client = OkHttpClient()
                .newBuilder()
                .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .connectionPool(connectionPool)
                .addInterceptor{
                    // header() replaces any User-Agent supplied by the script, so the handler's
                    // value always wins.
                    val original: Request = it.request()
                    val requestBuilder: Request.Builder = original.newBuilder()
                        .header("User-Agent", userAgent)
                    val request: Request = requestBuilder.build()
                    it.proceed(request)
                }.addInterceptor(BrotliInterceptor)
                .build()
            clientCache[timeout] = client
        }
        return client
    }

    companion object {
        /**
         * Held in the companion object, so every handler and every cached client share it; up to
         * 15 idle connections are kept for up to 5 minutes.
         */
        private val connectionPool = ConnectionPool(15, 5, TimeUnit.MINUTES)
    }
}
