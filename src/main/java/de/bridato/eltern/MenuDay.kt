package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Tagesgericht (ein Tag); wird über MenuDaySerializer (de)serialisiert. */
@Serializable(with = MenuDaySerializer::class)
data class MenuDay(val dish_id: FlexID? = null, val text: String? = null)
