package de.bridato.eltern

import kotlin.jvm.internal.Lambda

class FotoalbumLazyItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
                /**
                 * Turns a position into its item's key; index must be within items' bounds.
                 */
                override fun invoke(index: Int): Any? { return key(items[index]) }
            }
