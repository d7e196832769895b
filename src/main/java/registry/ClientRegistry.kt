/*
 * Gives the activity one place to hand over its HTTP client.
 */
package registry

import okhttp3.OkHttpClient

/** Where the activity registers its HTTP client; the image loader builds its own, so none is kept. */
object ClientRegistry {
    fun register(client: OkHttpClient) {}
}
