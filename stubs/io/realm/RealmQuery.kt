// Stand-in for Realm's RealmQuery (io.realm): filters and sorts the in-memory store's objects by
// the model's field names.
package io.realm

class RealmQuery<E : RealmObject>(private val clazz: Class<E>, private val rows: List<E>) {
    /**
     * An unknown field throws NoSuchFieldException here, where Realm throws
     * IllegalArgumentException.
     */
    private fun value(row: E, fieldName: String): Any? =
        clazz.getDeclaredField(fieldName).apply { isAccessible = true }.get(row)

    fun equalTo(fieldName: String, value: String?) = RealmQuery(clazz, rows.filter { value(it, fieldName) == value })

    fun equalTo(fieldName: String, value: Boolean?) = RealmQuery(clazz, rows.filter { value(it, fieldName) == value })

    @Suppress("UNCHECKED_CAST")
    fun sort(fieldName: String) = RealmQuery(clazz, rows.sortedBy { value(it, fieldName) as Comparable<Any>? })

    fun findAll() = RealmResults(rows)

    fun findFirst(): E? = rows.firstOrNull()
}
