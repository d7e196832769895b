/*
 * Registers a Glide module that replaces Glide's default loader for GlideUrl streams. The new
 * loader is backed by an OkHttp client that uses the socket factory and trust manager from
 * SslSettings, so every URL image load goes through that TLS setup.
 */
package ru.obterel.android

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import okhttp3.OkHttpClient
import ssl.SslSettings

/**
 *
 * Glide config
 *
 **/

@GlideModule
class OkHttpLibraryModule : AppGlideModule() {

    /**
     * SslSettings is created only on first access.
     */
    private val factory: Lazy<SslSettings> = lazy { SslSettings() }
    private val sslConfig: SslSettings
        get() = factory.value

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = OkHttpClient.Builder()
            .sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager)
            .build()

        val factory = OkHttpUrlLoader.Factory(client)
        registry.replace(GlideUrl::class.java, InputStream::class.java, factory)
    }
}
