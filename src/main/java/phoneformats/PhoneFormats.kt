/*
 * Holds phone format masks as compile-time constants.
 */
package phoneformats

object PhoneFormats {
    /** Russian numbers; each "_" takes one digit. */
    const val DEFAULT = "+7 (___) ___-__-__"
}
