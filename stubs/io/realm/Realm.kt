// Stand-in for Realm (io.realm): the real library's native part cannot load here, so this is a
// small in-memory store. Every getDefaultInstance() gives the same store; objects are kept by
// their @PrimaryKey field and queries return the stored objects themselves.
package io.realm

import io.realm.annotations.PrimaryKey

class Realm private constructor() {
    private val tables = HashMap<Class<*>, LinkedHashMap<Any?, Any>>()

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> =
        RealmQuery(clazz, tables[clazz].orEmpty().values.map { clazz.cast(it) })

    /**
     * Just runs the block: there is no write lock or rollback, and objects can be changed outside
     * it, which Realm rejects.
     */
    fun executeTransaction(transaction: Transaction) = transaction.execute(this)

    /** The store is in memory and kept for the process, so there is nothing to release. */
    fun close() {}

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        val key = obj.javaClass.declaredFields.first { it.isAnnotationPresent(PrimaryKey::class.java) }
            .apply { isAccessible = true }.get(obj)
        tables.getOrPut(obj.javaClass) { LinkedHashMap() }[key] = obj
        return obj
    }

    companion object {
        private val defaultInstance = Realm()

        @JvmStatic
        fun getDefaultInstance(): Realm = defaultInstance
    }
}
