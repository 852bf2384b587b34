package app.moreapp

/** Told of a tap on a more-apps tile before its link opens: source, app title and link. */
interface ClickTracker {
    fun track(cat: String?, bid: String?, st: String?)
}
