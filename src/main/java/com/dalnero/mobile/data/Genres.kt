/*
 * Holds the fixed catalogue of followable styles and splits it by group: entries that use the
 * default group "genre" form the main list, and those given "rap" as the sixth argument form the
 * rap subgenre list. Key lookups turn a list of keys back into Genre objects, which is the list
 * type GenreMixes.ensure and refresh take.
 */
package com.dalnero.mobile.data

/** The full catalogue of styles the user can follow. */
object Genres {
    /**
     * byKey returns the first entry with a matching key, so a repeated key here would hide every
     * later entry that uses it. The order of this list also sets the order of main and
     * rapSubgenres.
     */
    val all: List<Genre> = listOf(
        Genre("rap",        "Rap",        "Rap",         "راب",          "best rap songs of all time"),
        Genre("trap",       "Trap",       "Trap",        "تراب",         "trap hits"),
        Genre("drill",      "Drill",      "Drill",       "دريل",         "drill hits"),
        Genre("hiphop",     "Hip-Hop",    "Hip-Hop",     "هيب هوب",      "hip hop classics"),
        Genre("rnb",        "R&B",        "R&B",         "آر آند بي",    "rnb hits"),
        Genre("pop",        "Pop",        "Pop",         "بوب",          "pop hits"),
        Genre("rock",       "Rock",       "Rock",        "روك",          "best rock songs of all time"),
        Genre("metal",      "Metal",      "Metal",       "ميتال",        "best metal songs"),
        Genre("jazz",       "Jazz",       "Jazz",        "جاز",          "best jazz songs"),
        Genre("blues",      "Blues",      "Blues",       "بلوز",         "best blues songs"),
        Genre("reggae",     "Reggae",     "Reggae",      "ريغي",         "best reggae songs"),
        Genre("afrobeats",  "Afrobeats",  "Afrobeats",   "أفروبيتس",     "afrobeats hits"),
        Genre("dancehall",  "Dancehall",  "Dancehall",   "دانسهول",      "dancehall hits"),
        Genre("house",      "House",      "House",       "هاوس",         "house music hits"),
        Genre("techno",     "Techno",     "Techno",      "تكنو",         "techno hits"),
        Genre("edm",        "EDM",        "EDM",         "إي دي إم",     "edm hits"),
        Genre("soul",       "Soul",       "Soul",        "سول",          "best soul songs"),
        Genre("classical",  "Classical",  "Classique",   "كلاسيكي",      "classical music masterpieces"),
        Genre("country",    "Country",    "Country",     "كانتري",       "best country songs"),
        Genre("funk",       "Funk",       "Funk",        "فانك",         "best funk songs"),
        Genre("latin",      "Latin",      "Latino",      "لاتيني",       "latin hits"),
        Genre("chaabi",     "Chaabi",     "Chaâbi",      "شعبي",         "chaabi maroc"),
        Genre("rai",        "Raï",        "Raï",         "راي",          "rai music"),
        Genre("amazigh",    "Amazigh",    "Amazigh",     "أمازيغي",      "amazigh music"),
        Genre("gangsta-rap",    "Gangsta Rap",    "Gangsta Rap",     "غانغستا راب",  "gangsta rap classics", "rap"),
        Genre("conscious-rap",  "Conscious Rap",  "Conscious Rap",   "راب واعي",     "conscious rap", "rap"),
        Genre("melodic-rap",    "Melodic Rap",    "Melodic Rap",     "راب ميلودي",   "melodic rap", "rap"),
        Genre("old-school-rap", "Old School Rap", "Old School Rap",  "راب قديم",     "old school rap classics", "rap"),
        Genre("emo-rap",        "Emo Rap",        "Emo Rap",         "إيمو راب",     "emo rap", "rap"),
        Genre("hardcore-rap",   "Hardcore Rap",   "Hardcore Rap",    "هاردكور راب",  "hardcore rap", "rap"),
        Genre("boom-bap",       "Boom Bap",       "Boom Bap",        "بوم باب",      "boom bap classics", "rap"),
        Genre("mumble-rap",     "Mumble Rap",     "Mumble Rap",      "ممبل راب",     "mumble rap hits", "rap"),
    )

    /**
     * This only works because all is declared above it: object properties initialise top to
     * bottom, so moving this line above all would make it filter a null list at startup.
     */
    val main: List<Genre> = all.filter { !it.isRapSubgenre }
    val rapSubgenres: List<Genre> = all.filter { it.isRapSubgenre }

    /**
     * Scans all 32 entries in order and gives null for an unknown key. For example, "rai" returns
     * Raï and "emo" returns null.
     */
    fun byKey(key: String): Genre? = all.firstOrNull { it.key == key }
    /**
     * Unknown keys are dropped without error, and input order and duplicates are kept. For
     * example, ["pop", "x", "pop"] gives [Pop, Pop].
     */
    fun fromKeys(keys: List<String>): List<Genre> = keys.mapNotNull { byKey(it) }
}
