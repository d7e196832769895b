/*
 * Shows a payment page in a full-screen WebView and hands the outcome back to the caller as an
 * activity result. onCreate configures the WebView and picks a client by API level. It then loads
 * the payment URL extra and any http or https intent data, and passes any QR URL extra to another
 * app. Both clients send every navigation through handleRedirect: non-web schemes go to other
 * apps, and a URL containing "result?success=" sets the result and finishes. Below API 24 the
 * client decides untrusted-certificate errors against a keystore built from certificates in raw
 * resources.
 */
package ru.obterel.android.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

class PaymentActivity : AppCompatActivity() {

    private lateinit var webView: WebView


    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        setContentView(webView)

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.domStorageEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up only redirects are routed; SSL errors fall through to the base
            // WebViewClient handling.
            webView.webViewClient = RedirectWebViewClient(this::handleRedirect)
        } else {
            // The factory is built eagerly here, and nothing catches a failure while reading or
            // parsing the certificates, so such a failure propagates out of onCreate.
            webView.webViewClient = TrustingWebViewClient(
                createTrustManagerFactory(),
                this::handleRedirect
            )
        }

        // Both this extra and the intent data can load; when both are present, the later loadUrl
        // replaces the first page.
        intent.getStringExtra("pro.arora.mobile.sushishef.extra.PAYMENT_URL")
            ?.let { webView.loadUrl(it) }

        // Data URIs with any scheme other than http or https are ignored.
        intent.data?.takeIf { isWebUri(it) }?.let { data ->
            webView.loadUrl(data.toString())
            println(data.toString())
        }

        // The QR URL opens in another app over this activity; if no app can take it, openQrUrl
        // finishes with result code 66.
        intent.getStringExtra("pro.arora.mobile.sushishef.extra.QR_URL")
            ?.let(this::openQrUrl)
    }

    private fun isWebUri(uri: Uri): Boolean {
        // The scheme is lowercased, so "HTTPS" also passes; a URI with no scheme returns false.
        val scheme = uri.scheme?.lowercase() ?: return false
        return scheme == "http" || scheme == "https"
    }

    private fun handleRedirect(url: String): Boolean {
        return if (!url.startsWith("http") && !url.startsWith("https")) {
            openExternalUrl(url)
        } else {
            handleResultUrl(url)
        }
    }

    /**
     * Returns true even when no app resolves the URL, so the WebView never tries to load a non-web
     * scheme; any failure is swallowed.
     */
    private fun openExternalUrl(url: String): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ex: Exception) {
            // do nothing.
        }

        return true
    }

    private fun handleResultUrl(url: String): Boolean {
        if (url.contains("result?success=")) {
            println(url)
            val markerIndex = url.indexOf('?')
            val params = url.substring(markerIndex, url.length)
            if (params.contains("success=1")) {
                setResult(Activity.RESULT_OK)
            } else if (params.contains("success=0")) {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
        }

        return false
    }

    private fun openQrUrl(url: String?) {
        if (url == null) return

        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // A result code of 66 reports that no app could open the QR URL.
            setResult(66)
            finish()
        }
    }

    // tricky method for Android < 24.
    private fun createTrustManagerFactory(): TrustManagerFactory {
        // Each name in certNames becomes one keystore entry under that name as its alias. The
        // resulting factory trusts only these bundled certificates, not the system store.
        val cf = CertificateFactory.getInstance("X.509")

        val cis = certNames
            .map(this::loadCertificateStream)

        val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null initialises an empty in-memory keystore; setCertificateEntry throws on
        // a keystore that has not been loaded.
        keystore.load(null, null)
        cis.forEachIndexed { i, stream ->
            val certificate = stream.use { cf.generateCertificate(it) }
            keystore.setCertificateEntry(certNames[i], certificate)
        }

        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
        tmf.init(keystore)

        return tmf
    }

    private fun loadCertificateStream(name: String): InputStream {
        // The PEM text is read from a raw resource, its armor is stripped, and the Base64 body is
        // decoded into a DER byte stream.
        return openPemCertificate(readRawCertificate(name).trimIndent())
    }

    private fun openPemCertificate(pem: String) = openBase64Certificate(stripPemArmor(pem))

    private fun stripPemArmor(pem: String) = pem
        .replace("\\s+", "")
        .replace("\n", "")
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("-----BEGIN CERTIFICATE-----", "")
        .replace("-----END CERTIFICATE-----", "")

    private fun readRawCertificate(name: String): String {
        // getIdentifier finds the raw resource by name. ISO_8859_1 maps each byte to one char, so
        // the ASCII PEM text survives unchanged.
        return String(
            resources.openRawResource(resources.getIdentifier(name, "raw", packageName)).readBytes(),
            StandardCharsets.ISO_8859_1
        )
    }

    private fun openBase64Certificate(base64: String): InputStream {
        return ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP))
    }

    override fun onBackPressed() {
        // CAN_CLOSE defaults to true. start sets it to false when a QR URL is given, and back
        // presses are then ignored.
        if (!intent.getBooleanExtra("pro.arora.mobile.sushishef.extra.CAN_CLOSE", true)) {
            return
        }

        super.onBackPressed()
    }

    /**
     * Open so that TrustingWebViewClient can reuse the redirect routing.
     */
    public open class RedirectWebViewClient(
        private val redirectCallback: (String) -> Boolean
    ) : WebViewClient() {
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // The error type is only logged; the base implementation then cancels the load.
            when (error!!.primaryError) {
                SslError.SSL_NOTYETVALID -> Log.v("WEB_VIEW_EXAMPLE", "The certificate is not yet valid.")
                SslError.SSL_EXPIRED -> Log.v("WEB_VIEW_EXAMPLE", "The certificate has expired.")
                SslError.SSL_IDMISMATCH -> Log.v("WEB_VIEW_EXAMPLE", "The certificate Hostname mismatch.")
                SslError.SSL_UNTRUSTED -> Log.v("WEB_VIEW_EXAMPLE", "Untrusted")
            }
            super.onReceivedSslError(view, handler, error)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return redirectCallback(request.url.toString())
        }

        // Below API 24 the WebView calls only this overload.
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return redirectCallback(url)
        }
    }

    /**
     * Used below API 24. It proceeds only on an SSL_UNTRUSTED error whose certificate chains to
     * the bundled keystore and matches the page's host.
     */
    private class TrustingWebViewClient(
        private val trustManagerFactory: TrustManagerFactory,
        redirectCallback: (String) -> Boolean,
    ) : RedirectWebViewClient(redirectCallback) {
        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Stays false unless both the trust check and the host check pass.
            var verification = false
            Log.d("WEB_VIEW_EXAMPLE", "onReceivedSslError")
            if (error != null && error.primaryError == SslError.SSL_UNTRUSTED) {
                val certInHandshake = error.certificate

                Log.d("WEB_VIEW_EXAMPLE", "subjectDN: " + certInHandshake.issuedTo.dName)

                try {
                    // The X509Certificate is read from a private field by reflection; if the field
                    // is absent, the outer catch leaves verification false.
                    val sslCertClassField = certInHandshake.javaClass.getDeclaredField("mX509Certificate")
                    sslCertClassField.isAccessible = true
                    val x509Cert: X509Certificate = sslCertClassField.get(certInHandshake) as X509Certificate

                    val x509Certs: Array<X509Certificate> = arrayOf(x509Cert)

                    var trustManager: X509TrustManager? = null

                    // Trust managers are tried in order, and the first one that accepts stops the
                    // loop; one that throws is logged and the next is tried.
                    for (trustManagerTmp in trustManagerFactory.trustManagers) {
                        if (trustManagerTmp is X509TrustManager) {
                            trustManager = trustManagerTmp
                            try {
                                trustManager.checkServerTrusted(x509Certs, "generic")
                                // The chain alone is not enough: the certificate must also be issued for the page's host.
                                verification = OkHostnameVerifier.INSTANCE.verify(Uri.parse(error.url).host.orEmpty(), x509Cert)
                                break
                            } catch (e: Exception) {
                                Log.e("WEB_VIEW_EXAMPLE", "verify trustManager failed", e)
                            }
                        }
                    }

                    Log.d("WEB_VIEW_EXAMPLE", "passVerify: $verification")
                } catch (e: Exception) {
                    Log.e("WEB_VIEW_EXAMPLE", "verify cert fail", e)
                }

                if (verification) {
                    // accept, verify is ok
                    handler?.proceed()
                    return
                }
            }

            // Reached for a null error, any other error type, or a failed check.
            handler?.cancel()
        }
    }

    public companion object {
        /**
         * The keystore aliases and the raw resource names.
         */
        private val certNames = listOf(
            "root",
            "sub"
        )

        public fun start(fragment: Fragment, paymentUrl: String?, qrUrl: String?, bankInvoiceId: String?) {
            val intent = Intent(fragment.activity, PaymentActivity::class.java)
            intent.putExtra("pro.arora.mobile.sushishef.extra.PAYMENT_URL", paymentUrl)
            intent.putExtra("pro.arora.mobile.sushishef.extra.QR_URL", qrUrl)
            // The page can be closed with back only when no QR URL is given.
            intent.putExtra("pro.arora.mobile.sushishef.extra.CAN_CLOSE", qrUrl.isNullOrEmpty())
            intent.putExtra("pro.arora.mobile.sushishef.extra.BANK_INVOICE_ID", bankInvoiceId)
            // The result comes back to the fragment's onActivityResult with requestCode 888.
            fragment.startActivityForResult(intent, requestCode)
        }

        public val requestCode: Int
            get() = 888
    }
}
