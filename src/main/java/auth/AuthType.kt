/*
 * Lists the channels a login code can take. fromKey matches the backend's name exactly, so an
 * unknown key such as "SMS" gives null.
 */
package auth

/** How the login code reaches the user; [key] is the backend's name of the type. */
enum class AuthType(val key: String) {
    SMS("sms"),
    Call("call"),
    WhatsAppSms("whatsapp_sms"),
    WhatsApp("whatsapp"),
    Telegram("telegram"),
    Sbp("sbp");

    companion object {
        fun fromKey(key: String): AuthType? = values().firstOrNull { it.key == key }
    }
}
