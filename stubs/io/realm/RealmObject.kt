// Stand-in for Realm's RealmObject (io.realm): the base class of the stored models.
package io.realm

/**
 * Empty here, while Realm's RealmObject has methods such as isValid.
 */
abstract class RealmObject
