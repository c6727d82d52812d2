/*
 * Content type of the chat list row at an index: the content type of that message.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.RideChatMessage

class RideChatItemContentType(
    private val contentType: (RideChatMessage) -> Any?,
    private val items: List<RideChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
