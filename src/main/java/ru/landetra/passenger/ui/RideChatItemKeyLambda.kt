/*
 * Adapts a per-item key function to a lookup by index into items.
 */
package ru.landetra.passenger.ui

class RideChatItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
