/*
 * Wraps an item-based span function so a lazy grid can ask for spans by index, passing its span
 * scope through.
 */
package de.bridato.eltern

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FotoalbumItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
                override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan { return span(scope, items[index]) }
            }
