package collect

/** Gathers items, then freezes them into a [FrozenList]. */
class ListBuilder {
    private val items = ArrayList<Any?>()

    fun add(item: Any?) = apply { items.add(item) }

    fun build() = FrozenList.copyOf(items)
}
