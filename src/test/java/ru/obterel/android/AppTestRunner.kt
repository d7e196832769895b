/*
 * Runner setup for Robolectric. AppTestRunner registers AndroidKeyStoreProvider with the host
 * JVM's Security once. It adds the WebView shadow to every test and sets the default time zone
 * before each test's sandbox starts. The provider's store and key generators share one in-memory
 * alias map, so a key generated under a spec's alias is later returned by the store under that
 * alias.
 */
package ru.obterel.android

import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.TimeZone
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import android.webkit.WebView
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.InitializationError
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric with the host's part the device would have: an "AndroidKeyStore" JCA provider,
 * which AppCache's EncryptedSharedPreferences needs (installed once per JVM), and a WebView whose
 * class loader holds the support-library glue (every run).
 */
class AppTestRunner @Throws(InitializationError::class) constructor(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * The shadow is appended to Robolectric's own extra shadows for every test method, so each
     * test sees WebView through WebViewWithSupportGlue.
     */
    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(method) + WebViewWithSupportGlue::class.java

    /** Each test's application starts in the phone's own zone, not the GMT+5 that the app's activity sets. */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // This is set before super.beforeTest, which prepares the sandbox and the test's
        // application, so the zone is in place when the application starts.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    companion object {
        init {
            // Runs once, when the runner class is initialized. The null check leaves an already
            // registered provider of that name in place.
            if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

/** The device's WebView: its class loader holds the support-library glue (stubs/webview) that androidx.webkit asks for. */
@Implements(WebView::class)
class WebViewWithSupportGlue : ShadowWebView() {
    companion object {
        /**
         * Reports the class loader of this test code as WebView's loader.
         */
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = WebViewWithSupportGlue::class.java.classLoader!!
    }
}

/**
 * Android's key store as a plain JCA provider: secret keys kept in memory by alias, made by the AES
 * and HmacSHA256 key generators from a KeyGenParameterSpec (read by reflection: the spec comes from
 * Robolectric's class loader).
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore for Robolectric") {
    init {
        // JCA creates these classes by name, so Store and the generators must keep public
        // no-argument constructors.
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and keys come straight from the shared map.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys are kept: any other Key fails this cast with a ClassCastException.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * Enumerates a snapshot of the aliases, so later changes to the map don't affect it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Loading and storing do nothing, so the usual KeyStore.load(null) before use succeeds and
         * keys live only in memory.
         */
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    abstract class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
        }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Both getters are looked up by name. A key size of zero or less from the spec leaves
            // the previous size.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).let { if (it > 0) size = it }
        }
        override fun engineGenerateKey(): SecretKey {
            // The key material comes from the host JVM's SunJCE provider at the current size,
            // which is 256 bits unless an init set another.
            val key = KeyGenerator.getInstance(algorithm, "SunJCE").apply { init(size) }.generateKey()
            // The key is stored under an alias only if a spec supplied one. The alias stays set,
            // so later keys from the same generator replace it.
            alias?.let { keys[it] = key }
            return key
        }
    }

    class AesGenerator : Generator("AES")
    class HmacGenerator : Generator("HmacSHA256")

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * This map is shared by every Store and generator instance and is never cleared here, so
         * keys outlive single tests.
         */
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
