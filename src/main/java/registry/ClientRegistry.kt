package registry

import okhttp3.OkHttpClient

/** The HTTP client that the image loader uses, registered by the activity. */
object ClientRegistry {
    var client: OkHttpClient? = null
        private set

    fun register(client: OkHttpClient) {
        this.client = client
    }
}
