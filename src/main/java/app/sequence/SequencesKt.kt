/*
 * Package-level sequence helpers: map wraps the sequence lazily in MappingSequence, while
 * toCollection, toMutableList and toList consume the whole sequence at once.
 */
package app.sequence

fun <T,R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    return MappingSequence(this, transform)
}

fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}

fun <T> Sequence<T>.toList(): List<T> {
    // The filled ArrayList is copied a second time to produce the returned list.
    return this.toMutableList().toList()
}

fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    return this.toCollection(ArrayList<T>())
}
