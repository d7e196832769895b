package responses

import sbp.SbpMember

/** The fast payment system's directory of banks (proxyapp/c2bmembers.json). */
data class SbpMembersResponse(val dictionary: List<SbpMember> = emptyList())
