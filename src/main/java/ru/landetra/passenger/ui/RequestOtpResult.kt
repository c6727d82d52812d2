/*
 * Passes an already normalized phone and display name straight to api.requestOtp and returns its
 * result unchanged.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.OtpRequestResult

internal fun requestOtpResult(api: ApiClient, normalized: String, displayName: String): OtpRequestResult {
    return api.requestOtp(normalized, displayName)
}
