/*
 * Turns an item-based key function into an index-based one over items.
 */
package de.bridato.eltern

class FotoalbumItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
                override fun invoke(index: Int): Any? { return key(items[index]) }
            }
