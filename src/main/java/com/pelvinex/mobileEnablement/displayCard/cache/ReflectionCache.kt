package com.pelvinex.mobileEnablement.displayCard.cache

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
object ReflectionCache {
    val methods = HashMap<Int, Any?>()

    fun loadClass(id: Int, tag: Char, size: Int): Any? = throw UnsupportedOperationException("hidden-string helper")
}
