// Stand-in for Yandex AppMetrica: the analytics service is not rebuilt, events go nowhere.
package com.yandex.metrica

import android.app.Application
import android.content.Context

class YandexMetricaConfig private constructor() {
    class Builder {
        fun withCrashReporting(enabled: Boolean) = this
        fun withLocationTracking(enabled: Boolean) = this
        fun build() = YandexMetricaConfig()
    }

    companion object {
        /**
         * The API key is dropped.
         */
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder()
    }
}

object YandexMetrica {
    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {}

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {}
}
