/*
 * Builds the app's Retrofit ApiService lazily, on first access, over an OkHttp client that forces
 * HTTP/1.1 and follows redirects. An application interceptor sets the JSON Accept and User-Agent
 * headers. On the login path it strips both auth headers; on every other path it adds the session
 * token as X-FA-Token. A network interceptor then writes a text report of each exchange into
 * HttpDiagnostics.lastRequest, overwriting the previous one. The companion helpers format the
 * protocol and redirect parts of that report.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val session: SessionStore) {
    val api: ApiService by lazy {
        val client = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor { chain ->
                val original = chain.request()
                // The check matches on the path suffix. With the default base URL, "auth/login"
                // resolves to ".../fischereiaufsicht/v1/auth/login" and matches; a base URL whose
                // path does not end in "fischereiaufsicht/v1/" would send login with the token.
                val isLogin = original.url.encodedPath.endsWith("/fischereiaufsicht/v1/auth/login")
                val builder = original.newBuilder()
                    .header("Accept", "application/json")
                    .header("User-Agent", "KAV-Fischereiaufsicht-Android/0.3.39")

                // Login never carries auth headers, even if the caller set them on the request.
                if (isLogin) {
                    builder.removeHeader("Authorization")
                    builder.removeHeader("X-FA-Token")
                } else {
                    // Nach Login gehen Requests ohne Authorization mit X-FA-Token.
                    session.token()?.takeIf { it.isNotBlank() }?.let {
                        // header() replaces any existing X-FA-Token. A null or blank token adds
                        // nothing, so the request goes out without credentials.
                        builder.header("X-FA-Token", it)
                    }
                }

                chain.proceed(builder.build())
            }
            // Diagnose: finale Redirect-URL und Request-/Response-Header protokollieren.
            .addNetworkInterceptor { chain ->
                val request = chain.request()
                // Header names are sorted for a stable order, and a missing value becomes ""
                // before sanitizing.
                val requestHeaders = request.headers.names().sorted().joinToString("\n") { name ->
                    "$name: ${HttpDiagnostics.sanitizeHeader(name, request.header(name) ?: "")}"
                }
                // Request headers are captured before proceeding; the response is only available
                // afterwards.
                val response = chain.proceed(request)
                val responseHeaders = response.headers.names().sorted().joinToString("\n") { name ->
                    "$name: ${HttpDiagnostics.sanitizeHeader(name, response.header(name) ?: "")}"
                }
                // Only the most recent exchange is kept, and no body is read, so the response
                // stream stays untouched for Retrofit.
                HttpDiagnostics.lastRequest =
                    "=== REQUEST ===\n" +
                    "${request.method} ${request.url}\n" +
                    "Request-Header:\n$requestHeaders\n" +
                    "Request-Body: nicht protokolliert\n\n" +
                    "=== RESPONSE ===\n" +
                    "HTTP ${response.code}\n" +
                    "Protokoll: ${protocolName(response.protocol)}\n" +
                    "Endgültige URL: ${response.request.url}\n" +
                    "Redirects: ${redirectChain(response)}\n" +
                    "Response-Header:\n$responseHeaders"
                // The response is passed on unchanged; the interceptor only observes.
                response
            }
            .build()

        // The base URL must end in "/" for Retrofit. Relative paths such as "auth/login" resolve
        // under v1/, which the login check above relies on. The system property
        // fischereiaufsicht.baseUrl replaces it, e.g. for the server stand-in on this machine.
        Retrofit.Builder()
            .baseUrl(System.getProperty("fischereiaufsicht.baseUrl") ?: "https://angelverein.example/wp-json/fischereiaufsicht/v1/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    companion object {
        /**
         * Maps the common protocols to slash notation; any other protocol falls back to its
         * toString().
         */
        private fun protocolName(protocol: Protocol): String = when (protocol) {
            Protocol.HTTP_1_0 -> "HTTP/1.0"
            Protocol.HTTP_1_1 -> "HTTP/1.1"
            Protocol.HTTP_2 -> "HTTP/2"
            else -> protocol.toString()
        }

        private fun redirectChain(response: Response): String {
            val entries = mutableListOf<String>()
            var current: Response? = response.priorResponse
            while (current != null) {
                // Walks back through priorResponse and inserts each entry at the front, so the
                // oldest hop comes first, e.g. a 301 then a 302 gives "301 <first url> -> 302
                // <second url>".
                entries.add(0, "${current.code} ${current.request.url}")
                current = current.priorResponse
            }
            // "keine" is returned when the response has no prior responses.
            return if (entries.isEmpty()) "keine" else entries.joinToString(" -> ")
        }
    }
}
