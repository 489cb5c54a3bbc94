package instances

import java.util.IdentityHashMap

// The objects that the Dart side knows by identifier; only those can be named in a message to it.
class InstanceManager {
    private val ids = IdentityHashMap<Any, Long>()

    // An object made on this side gets the next identifier; adding it again keeps the first.
    fun addHostCreatedInstance(instance: Any): Long = ids.getOrPut(instance) { ids.size.toLong() }

    fun containsInstance(instance: Any) = instance in ids
}
