package de.bridato.eltern

import kotlin.jvm.internal.Lambda

object FotoalbumLazyItemsDefault1 : Lambda<Any?>(1), (Any?) -> Any? {
                /**
                 * Ignores the item and always returns null, for any input including null.
                 */
                override fun invoke(item: Any?): Any? { return null }
            }
