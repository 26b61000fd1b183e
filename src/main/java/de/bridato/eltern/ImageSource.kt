package de.bridato.eltern

/** Resolve an image source (data URI, absolute URL or server path) to a loadable URL string. */
object ImageSource {
    fun resolve(src: String?): String? {
        if (src.isNullOrEmpty()) return null
        if (src.startsWith("data:") || src.startsWith("http")) return src
        // A missing leading slash is added, so "img/a.png" becomes "/img/a.png".
        val path = if (src.startsWith("/")) src else "/$src"
        return "https://${Api.server}$path"
    }
}
