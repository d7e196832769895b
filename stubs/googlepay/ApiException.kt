// Stand-in for Play services' ApiException (play-services-base's common.api), thrown by Google Pay calls.
package com.google.android.gms.common.api

/**
 * Takes a bare status code and keeps it only in the message, while the library's takes a Status
 * and exposes getStatusCode.
 */
class ApiException(statusCode: Int) : Exception("API error $statusCode")
