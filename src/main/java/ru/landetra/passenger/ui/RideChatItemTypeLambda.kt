/*
 * Adapts a per-item content-type function to a lookup by index into items.
 */
package ru.landetra.passenger.ui

class RideChatItemTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
