package collect

/** An unmodifiable list, copied so later changes to its source don't show through. */
class FrozenList private constructor(private val items: Array<Any?>) : AbstractList<Any?>() {
    override val size get() = items.size

    override fun get(index: Int) = items[index]

    companion object {
        fun copyOf(items: Collection<*>) = items as? FrozenList ?: FrozenList(items.toTypedArray())
    }
}
