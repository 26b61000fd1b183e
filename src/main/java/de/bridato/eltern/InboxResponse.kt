/*
 * Wraps the inbox message list; a missing messages key decodes to null rather than failing.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable data class InboxResponse(val messages: List<InboxMessage>? = null)
