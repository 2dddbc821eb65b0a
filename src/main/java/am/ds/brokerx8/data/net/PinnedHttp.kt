package am.ds.brokerx8.data.net

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * HTTPS clients that trust a server by its pin alone: base64(SHA-256(SubjectPublicKeyInfo)) of
 * the leaf certificate, written "sha256/...". The addresses may be IPs or names, so the pin, not
 * the host name, is the server's identity.
 */
object PinnedHttp {

    fun client(pin: String, connectSec: Int = 15, readSec: Int = 60): OkHttpClient {
        val want = pin.removePrefix("sha256/")
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                throw CertificateException("Client certificates are not trusted")

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                if (chain.isEmpty() || pinOf(chain[0]) != want) throw CertificateException("Certificate pin mismatch")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return OkHttpClient.Builder()
            .sslSocketFactory(ssl.socketFactory, trust)
            .hostnameVerifier { _, session ->
                (session.peerCertificates.firstOrNull() as? X509Certificate)?.let { pinOf(it) == want } == true
            }
            .connectTimeout(connectSec.toLong(), TimeUnit.SECONDS)
            .readTimeout(readSec.toLong(), TimeUnit.SECONDS)
            .build()
    }

    private fun pinOf(cert: X509Certificate): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded))
}
