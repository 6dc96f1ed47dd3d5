/*
 * Wraps a mutable list in a delegating view that reports element additions and removals through
 * the two callbacks. All reads and writes go straight to the original list, and each overridden
 * method calls the original list before firing its callback, so a callback sees the list already
 * changed.
 */
package cn.tallenia.spark_core.util

/**
 * 将列表转化为可被观察的，它提供了一个入口用于让外部监听列表的改变（返回的列表直接读写原列表，只有通过它的 add、addAll、remove、removeAt、clear 进行的增减会触发回调）
 */
fun <T> MutableList<T>.toObservable(
    onAdd: (T) -> Unit = {},
    onRemove: (T) -> Unit = {}
): List<T> {
    // 局部类，委托原列表实现 MutableList 并重写其增减方法
    class ObservableList<T>(
        private val receiver: MutableList<T>,
        private val onAdd: (T) -> Unit,
        private val onRemove: (T) -> Unit
    ) : MutableList<T> by receiver {

        override fun add(element: T): Boolean {
            val success = receiver.add(element)
            if (success) onAdd(element)
            return success
        }

        override fun add(index: Int, element: T) {
            receiver.add(index, element)
            onAdd(element)
        }

        override fun addAll(elements: Collection<T>): Boolean {
            val success = receiver.addAll(elements)
            // Callbacks run only after the whole batch is in the list, once per element of the
            // argument, in its iteration order.
            if (success) elements.forEach { onAdd(it) }
            return success
        }

        override fun remove(element: T): Boolean {
            val success = receiver.remove(element)
            if (success) onRemove(element)
            return success
        }

        override fun removeAt(index: Int): T {
            val item = receiver.removeAt(index)
            onRemove(item)
            return item
        }

        override fun clear() {
            // The snapshot is taken first because the list is empty after clear, and onRemove must
            // still receive each removed element in its former order.
            val items = receiver.toList()
            receiver.clear()
            items.forEach { onRemove(it) }
        }
    }

    return ObservableList(this, onAdd, onRemove)
}
