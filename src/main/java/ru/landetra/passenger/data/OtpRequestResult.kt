package ru.landetra.passenger.data

data class OtpRequestResult(
    val isNewUser: Boolean,
    val code: String? = null,
    val expiresIn: Long,
    val resendAfter: Long,
    val hint: String
)
