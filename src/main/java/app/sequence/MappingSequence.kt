/*
 * Applies transformer lazily as elements are pulled; each new iterator restarts the source
 * sequence and calls transformer again.
 */
package app.sequence

class MappingSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {

    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator = sequence.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next(): R = transformer(iterator.next())
    }

}
