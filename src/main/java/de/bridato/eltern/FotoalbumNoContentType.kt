/*
 * A content type function that ignores the item and always returns null.
 */
package de.bridato.eltern

object FotoalbumNoContentType : (Any?) -> Any? {
                override fun invoke(item: Any?): Any? { return null }
            }
