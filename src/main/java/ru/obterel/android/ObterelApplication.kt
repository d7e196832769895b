/*
 * Boots the app process. It builds the dependency graph and injects this application's fields,
 * then starts Firebase and caches the push token. Unless the app has been disabled for missing
 * splits, it then sets up analytics, maps, colors and the default notification channel. It also
 * supplies WorkManager's configuration so workers are built through the injected factory, and
 * exposes a notification permission check.
 */
package ru.obterel.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory
import colors.ColorModule
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.yandex.mapkit.MapKitFactory
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import di.AppComponent
import di.DaggerAppComponent
import module.AppModule
import theme.ColorPalette
import ru.obterel.android.data.cache.AppCache
import ui.UiComponent
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.firebase.FirebaseApp
import io.reactivex.plugins.RxJavaPlugins
import javax.inject.Inject
import worker.AppWorkerFactory

class ObterelApplication: androidx.multidex.MultiDexApplication(), Configuration.Provider {
    @Inject lateinit var appCache: AppCache
    @Inject lateinit var goulashWorkerFactory: AppWorkerFactory
    @Inject lateinit var colorPalette: ColorPalette

    var component: AppComponent? = null
        private set

    override fun onCreate() {
        // Must run first, because initFirebase's token listener and the later steps use the
        // lateinit fields that this injection fills.
        initComponent()
        initFirebase()

        // Below Android 11, a build missing required splits disables itself here. onCreate then
        // returns before super.onCreate and the rest of setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            return
        }

        super.onCreate()

        // The empty handler drops errors that RxJava can't deliver to any subscriber, instead of
        // passing them to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler { }

        initYandexMetrica()
        initMapKit()
        configureColors()
        createDefaultChannel(applicationContext)

        // Clears the cached user on every process start.
        appCache.setUser(null)
    }

    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(true)

        // Asynchronous: the token reaches appCache whenever the task succeeds, which can be after
        // onCreate has finished.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            appCache.setPushToken(token)
        }
    }

    /**
     * Built on each read. It uses the injected factory, so it must not be read before
     * initComponent has run. Workers the injected factory doesn't build fall back to WorkManager's
     * default construction.
     */
    override val workManagerConfiguration: Configuration get() {
        val factory = DelegatingWorkerFactory()
        factory.addFactory(goulashWorkerFactory)
        return Configuration.Builder()
            .setWorkerFactory(factory)
            .build()
    }

    fun initComponent() {
        val component = DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .build()
        this.component = component
        component.inject(this)
    }

    fun hasNotificationPermission(): Boolean {
        val notificationManager = NotificationManagerCompat.from(this)
        // Returns false when notifications are off for the whole app or, on Android 8 and later,
        // when any single channel is blocked.
        if (!notificationManager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = notificationManager.notificationChannels
            if (channels.firstOrNull { it.importance == NotificationManager.IMPORTANCE_NONE } != null) {
                return false
            }
        }
        return true
    }

    fun configureColors() {
        UiComponent.init(
            UiComponent.builder()
                .colorModule(ColorModule(colorPalette))
                .build()
        )
    }

    fun initYandexMetrica() {
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .withCrashReporting(true)
            .withLocationTracking(true)
            .build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    fun initMapKit() {
        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
    }

    private fun createDefaultChannel(context: Context) {
        // Notification channels only exist from Android 8 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channelId = context.getString(R.string.default_notification_channel_id)
        val title = context.getString(R.string.notifications)
        val channel = NotificationChannel(
            channelId,
            title,
            NotificationManager.IMPORTANCE_HIGH
        )
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists doesn't reset the importance the user chose,
        // so repeating this on every start keeps the user's settings.
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        init {
            // Runs once when the class is loaded, before any activity inflates vector drawables.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

}
