package com.pelvinex.mobileFoundation.dataProvider

/**
 * HTTP headers as the SDK hands them around: each name with its values, in the order they were added.
 */
class Headers private constructor(private val values: Map<String, List<String>>) {
    fun toMultimap(): Map<String, List<String>> = values

    fun newBuilder() = Builder(values)

    class Builder internal constructor(values: Map<String, List<String>>) {
        private val values = LinkedHashMap(values.mapValues { it.value.toMutableList() })

        constructor() : this(emptyMap())

        fun add(name: String, value: String) = apply { values.getOrPut(name) { mutableListOf() }.add(value) }

        fun build() = Headers(values)
    }
}
