/*
 * Checked exception that carries only a message, with no cause or status code.
 */
package ru.landetra.passenger.data

class ApiException(message: String) : Exception(message)
