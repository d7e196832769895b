/*
 * Hands out a messenger login's app and web links for WhatsApp and Telegram; any of them is null
 * when the answer lacks it.
 */
package authmethods

import response.SocketInfo

/** A messenger's login links: the app link first, the web page as the fallback. */
class MessengerCode(private val info: SocketInfo) {
    fun whatsAppLink(): String? = info.whatsappLink
    fun whatsAppWebLink(): String? = info.whatsappWebLink
    fun telegramLink(): String? = info.telegramLink
    fun telegramWebLink(): String? = info.telegramWebLink
}
