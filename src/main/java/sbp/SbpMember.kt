package sbp

/** A bank of the fast payment system: its name and the link scheme of its app. */
data class SbpMember(val bankName: String = "", val schema: String = "")
