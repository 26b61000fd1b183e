package de.bridato.eltern

import kotlin.jvm.internal.Lambda

class FotoalbumLazyItemsDefault4(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
                /**
                 * Takes the content type from the item at index, which must be within items.
                 */
                override fun invoke(index: Int): Any? { return contentType(items[index]) }
            }
