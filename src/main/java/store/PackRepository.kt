/*
 * Keeps music packs in a map keyed by packId, loaded from shared preferences on first use and
 * rewritten whole after each save or remove. Every public method is synchronized on the object, so
 * the lazy read and each map change happen under one lock.
 */
package store

import android.content.Context
import app.context.StudioLib
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ixlevia.photostudio.data.MusicPackage

/**
 * The music packs known on this device (id, title, install state), kept across starts in the
 * shared preferences "MUSIC_PACKS" as the packs' own JSON form.
 */
object PackRepository {
    private val gson = GsonBuilder().registerTypeAdapter(MusicPackage::class.java, MusicPackage.DeSerializer()).create()
    private val packs: MutableMap<Int, MusicPackage> by lazy { read() }

    @Synchronized
    fun contains(packId: Int): Boolean = packs.containsKey(packId)

    @Synchronized
    fun get(packId: Int): MusicPackage? = packs[packId]

    @Synchronized
    fun save(list: List<MusicPackage>) {
        // An existing packId is overwritten in place, and the LinkedHashMap keeps its first
        // position in the saved order.
        list.forEach { packs[it.packId] = it }
        write()
    }

    @Synchronized
    fun remove(pack: MusicPackage) {
        packs.remove(pack.packId)
        write()
    }

    private fun prefs() = StudioLib.getAppContext().getSharedPreferences("MUSIC_PACKS", Context.MODE_PRIVATE)

    private fun read(): MutableMap<Int, MusicPackage> {
        // Nothing stored yet gives an empty map.
        val json = prefs().getString("PACKS", null) ?: return LinkedHashMap()
        val list: List<MusicPackage> = gson.fromJson(json, object : TypeToken<List<MusicPackage>>() {}.type)
        return list.associateByTo(LinkedHashMap()) { it.packId }
    }

    private fun write() {
        prefs().edit().putString("PACKS", gson.toJson(packs.values.toList())).apply()
    }
}
