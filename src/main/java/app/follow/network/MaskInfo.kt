package app.follow.network

import android.content.Context
import app.consent.PrefStore
import network.ItemParser

/** Keeps the items a parser read, so the next start can use them without the network. */
object MaskInfo {
    fun saveItems(context: Context, parser: ItemParser) {
        val items = parser.items ?: return
        PrefStore(context).putString(PrefStore.KEY_INTRO_DATA, items.toString())
    }
}
