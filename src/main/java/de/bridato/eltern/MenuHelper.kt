package de.bridato.eltern

import java.util.Calendar

object MenuHelper {
    private val keyByWeekday = mapOf(Calendar.MONDAY to "mo", Calendar.TUESDAY to "di",
        Calendar.WEDNESDAY to "mi", Calendar.THURSDAY to "do", Calendar.FRIDAY to "fr")

    /**
     * Saturday and Sunday have no key and give null, as does any day outside the map.
     */
    fun todayKey(): String? = keyByWeekday[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]

    /**
     * Plain-text display for a day: " · "-joined resolved dish name (if any) and
     * free-text.
     */
    fun dayText(day: MenuDay?, dishes: Map<String, Dish>?): String {
        if (day == null) return ""
        val parts = mutableListOf<String>()
        // The dish name comes before the free text, e.g. "Spätzle · mit Salat". An unknown dish_id
        // or a null map adds nothing.
        day.dish_id?.value?.let { did -> dishes?.get(did)?.name?.let { parts.add(it) } }
        day.text?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        return parts.joinToString(" \u00b7 ")
    }

    /** Resolved dish for a day, if it references one. */
    fun dayDish(day: MenuDay?, dishes: Map<String, Dish>?): Dish? {
        val did = day?.dish_id?.value ?: return null
        return dishes?.get(did)
    }
}
