/*
 * Key of the chat list row at an index: the key of that message.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.RideChatMessage

class RideChatItemKey(
    private val key: (RideChatMessage) -> Any,
    private val items: List<RideChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
