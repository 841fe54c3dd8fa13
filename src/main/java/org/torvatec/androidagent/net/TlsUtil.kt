package org.torvatec.androidagent.net

import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

object TlsUtil {

  /**
   * Hostname verifier for the "trust-all" mode: accepts any hostname. Returns null otherwise,
   * so the caller keeps its default verifier.
   *
   * ONLY for testing against untrusted certs - never enable it in production.
   */
  fun buildHostnameVerifier(trustAll: Boolean): HostnameVerifier? =
    if (trustAll) HostnameVerifier { _, _ -> true } else null

  /**
   * Builds the [SSLSocketFactory] used by [SyslogSender]:
   *
   *  - [trustAll]: accepts any certificate - used for testing against certs whose CA we don't hold.
   *  - [customCaPem] set: trusts this CA in addition to the system's trust chain.
   *  - neither: defaults to the system's trust chain.
   */
  fun buildSocketFactory(customCaPem: String?, trustAll: Boolean): SSLSocketFactory {
    // Only trust managers are set; no client key material is supplied.
    val ctx = SSLContext.getInstance("TLS")
    if (trustAll) {
      ctx.init(null, arrayOf<TrustManager>(InsecureTrustManager()), SecureRandom())
    } else {
      ctx.init(null, buildTrustManagers(customCaPem), SecureRandom())
    }
    return ctx.socketFactory
  }

  private fun buildTrustManagers(customCaPem: String?): Array<TrustManager> {
    val defaultTmf =
      TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }

    // Null or blank PEM means system CAs only, with no combined manager.
    if (customCaPem.isNullOrBlank()) return defaultTmf.trustManagers

    val customKs = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
      // load(null, null) creates an empty in-memory store that will hold just the custom CA.
      load(null, null)
      val cf = CertificateFactory.getInstance("X.509")
      val normalized = normalizePem(customCaPem)
      // Reads only the first certificate; malformed input throws a CertificateException out of
      // this call.
      val cert = cf.generateCertificate(normalized.byteInputStream()) as X509Certificate
      setCertificateEntry("torvatec_custom_ca", cert)
    }
    val customTmf =
      TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(customKs) }

    // Managers of other types are dropped; if both lists end up empty, every server check fails.
    val customX509 = customTmf.trustManagers.filterIsInstance<X509ExtendedTrustManager>()
    val defaultX509 = defaultTmf.trustManagers.filterIsInstance<X509ExtendedTrustManager>()
    return arrayOf<TrustManager>(CombinedTrustManager(customX509, defaultX509))
  }

  /**
   * Re-wraps a PEM certificate (e.g. a single-line one) into canonically formatted PEM
   * (64-char lines) before passing it to [java.security.cert.CertificateFactory].
   * Any non-PEM input is returned unchanged (the factory will then fail with a descriptive error).
   */
  private fun normalizePem(pem: String): String {
    val begin = "-----BEGIN CERTIFICATE-----"
    val end = "-----END CERTIFICATE-----"
    val b = pem.indexOf(begin)
    val e = pem.indexOf(end)
    // Missing markers, or END before BEGIN, leave the text unchanged for the factory to reject.
    if (b == -1 || e == -1 || e < b) return pem
    val body = pem.substring(b + begin.length, e).filterNot(Char::isWhitespace)
    // A 1300-character body becomes 20 lines of 64 characters and one of 20.
    val lines = body.chunked(64).joinToString("\n")
    return "$begin\n$lines\n$end\n"
  }

  /**
   * Combines the trust managers from the custom CA store and the device's default store:
   * a server chain is accepted if **EITHER** the custom `customCaPem` CA **OR** the system CAs
   * verify it. The managers are tried in order and the first that doesn't throw wins.
   */
  private class CombinedTrustManager(
    private val customTrustManagers: List<X509ExtendedTrustManager>,
    private val defaultTrustManagers: List<X509ExtendedTrustManager>
  ) : X509ExtendedTrustManager() {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
      // Every client-trust variant ends here, so client chains are always rejected.
      throw CertificateException("Client cert auth not supported")
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) =
      checkClientTrusted(chain, authType)

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) =
      checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
      checkServerTrusted { it.checkServerTrusted(chain, authType) }

    // The socket or engine carries the endpoint identification that a caller turned on, so each
    // store also checks that the certificate names the host.
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) =
      checkServerTrusted { it.checkServerTrusted(chain, authType, socket) }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) =
      checkServerTrusted { it.checkServerTrusted(chain, authType, engine) }

    private fun checkServerTrusted(check: (X509ExtendedTrustManager) -> Unit) {
      var lastError: CertificateException? = null
      // Custom CA first, then system CAs; if all fail, the error thrown is the last one, from the
      // system store.
      for (tm in customTrustManagers + defaultTrustManagers) {
        try {
          check(tm)
          return // success with this store - done
        } catch (ce: CertificateException) {
          lastError = ce // move to next trust manager
        }
      }
      // The fallback message only appears when both lists are empty.
      throw lastError ?: CertificateException("No trust manager could verify the chain")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
      val all = mutableListOf<X509Certificate>()
      // Issuers are concatenated in the same order; duplicates are kept.
      for (tm in customTrustManagers + defaultTrustManagers) {
        all.addAll(tm.acceptedIssuers.toList())
      }
      return all.toTypedArray()
    }
  }

  // Accepts any certificate -- only for testing with untrusted certs
  private class InsecureTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
  }
}
