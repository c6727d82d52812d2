/*
 * Content-type selector of the chat list rows.
 */
package ru.landetra.passenger.ui

// Default content type for list items: none, so all rows share one type.
object RideChatNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
