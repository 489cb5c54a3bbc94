package util

// The arguments of a pigeon message, as the list the Dart side reads them from, in order.
object ArgLists {
    fun of(vararg args: Any?) = args.toList()
}
