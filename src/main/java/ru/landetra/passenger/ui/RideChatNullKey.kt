/*
 * A single shared instance that ignores its argument and always returns null.
 */
package ru.landetra.passenger.ui

// Default key selector for list items: no explicit key.
object RideChatNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
