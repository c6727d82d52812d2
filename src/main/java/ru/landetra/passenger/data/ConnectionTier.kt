/*
 * Lists four kinds of network connection, including no connection at all.
 */
package ru.landetra.passenger.data

/**
 * Осознание приложением состояния сети: не только «есть/нет», но и «какая».
 */
enum class ConnectionTier {
    WIFI,
    FAST,
    SLOW,
    OFFLINE,
}
