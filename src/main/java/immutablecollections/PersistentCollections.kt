/*
 * Top-level factories that take no elements. The map and set come from their companions' empty
 * members, and the list comes from j_2.b().
 */
package immutablecollections

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableList.j_2
import persistentmap.PersistentMapCompanion
import persistentset.PersistentSetCompanion

fun <K, V> persistentMapOf(): PersistentMap<K, V> = PersistentMapCompanion.empty.emptyMap()

fun <E> persistentListOf(): PersistentList<E> = j_2.b()

fun <E> persistentSetOf(): PersistentSet<E> = PersistentSetCompanion.empty.emptySet()
