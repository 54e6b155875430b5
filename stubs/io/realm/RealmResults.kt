// Stand-in for Realm's RealmResults (io.realm): the objects a query found.
package io.realm

/**
 * A fixed list, while Realm's results update as the store changes.
 */
class RealmResults<E>(rows: List<E>) : List<E> by rows
