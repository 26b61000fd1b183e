package de.bridato.eltern

import kotlinx.serialization.Serializable

/** ID, die als String oder Zahl kommen kann. */
@Serializable(with = FlexIDSerializer::class)
data class FlexID(val value: String) {
    /**
     * String templates yield the bare ID, not "FlexID(value=…)".
     */
    override fun toString() = value
}
