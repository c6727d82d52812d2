/*
 * The access and refresh tokens from a sign-in, with their lifetime, type, session id and the user
 * when the server sends one.
 */
package ru.landetra.passenger.data

data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
    val tokenType: String,
    val sessionId: String,
    val user: CurrentUser?,
)
