/*
 * Turns an item-based content type function into an index lookup into items.
 */
package de.bridato.eltern

class FotoalbumItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
                override fun invoke(index: Int): Any? { return contentType(items[index]) }
            }
