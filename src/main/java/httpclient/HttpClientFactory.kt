/*
 * Derives a caching client and leaves the given client unchanged. 10 × 1024 × 1024 is 10 485 760
 * bytes, stored under cacheDir/http.
 */
package httpclient

import android.content.Context
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

object HttpClientFactory {
    /** The given client with a 10 MB disk cache in the app's cache folder. */
    fun create(context: Context, client: OkHttpClient): OkHttpClient =
        client.newBuilder().cache(Cache(File(context.cacheDir, "http"), 10L * 1024 * 1024)).build()
}
