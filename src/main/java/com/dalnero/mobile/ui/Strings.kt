/*
 * Maps each UI text key to its English, French and Arabic wording, and picks one of the three at
 * call time from the language held in Settings. The private TABLE is built once, when this code is
 * first used, and t is the only function that reads it: t looks the key up, then chooses the
 * column from Settings.language. isArabic reads the same setting, and songCount builds a
 * number-plus-word label through t. Nothing is cached between calls, so a change to
 * Settings.language takes effect on the next call to t, and a screen shows the new wording only
 * once it calls t again.
 */
package com.dalnero.mobile.ui

import com.dalnero.mobile.data.Settings

/**
 * The string table, in English, French and Arabic.
 *
 *   import com.dalnero.mobile.ui.t
 *   Text(t("tab.home"))
 */
private val TABLE = mapOf(
    // ─── Tabs ────────────────────────────────────────────────────────────────
    "tab.home" to Entry("Home", "Accueil", "الرئيسية"),
    "tab.search" to Entry("Search", "Rechercher", "بحث"),
    "tab.library" to Entry("Library", "Bibliothèque", "المكتبة"),
    "tab.settings" to Entry("Settings", "Réglages", "الإعدادات"),

    // ─── Home ────────────────────────────────────────────────────────────────
    "home.mixes" to Entry("Your Mixes", "Tes Mixes", "ميكساتك"),
    "home.dailyMix" to Entry("Daily Mix", "Mix quotidien", "ميكس يومي"),
    "home.play" to Entry("Play", "Lecture", "تشغيل"),
    "home.shuffle" to Entry("Shuffle", "Aléatoire", "عشوائي"),
    "home.empty" to Entry(
        "Play or like something and your mixes show up here.",
        "Lance ou aime un titre et tes mixes apparaissent ici.",
        "شغّل أو أعجب بأغنية وستظهر ميكساتك هنا."
    ),
    "home.subtitle" to Entry(
        "Built from what you already play",
        "Composé à partir de ce que tu écoutes",
        "مبني على ما تشغله بالفعل"
    ),

    // ─── Library ─────────────────────────────────────────────────────────────
    "lib.title" to Entry("Library", "Bibliothèque", "المكتبة"),
    "lib.search" to Entry("Search library", "Rechercher dans la bibliothèque", "ابحث في المكتبة"),
    "lib.all" to Entry("All", "Tout", "الكل"),
    "lib.liked" to Entry("Liked", "Aimés", "أعجبني"),
    "lib.cached" to Entry("Cached", "En cache", "محفوظة"),
    "lib.device" to Entry("On device", "Sur l'appareil", "على الجهاز"),
    "lib.likedSongs" to Entry("Liked Songs", "Titres aimés", "الأغاني المعجبة"),
    "lib.cachedSongs" to Entry("Cached songs", "Titres en cache", "الأغاني المحفوظة"),
    "lib.onDevice" to Entry("On this device", "Sur cet appareil", "على هذا الجهاز"),
    "lib.recent" to Entry("Recently played", "Écoutés récemment", "شُغّلت مؤخراً"),
    "lib.installAll" to Entry("Install all", "Tout installer", "ثبّت الكل"),
    "lib.install" to Entry("Install", "Installer", "تثبيت"),
    "lib.installed" to Entry("Installed", "Installé", "مثبّت"),
    "lib.installing" to Entry("Installing", "Installation", "جاري التثبيت"),
    "lib.offline" to Entry("offline", "hors ligne", "بدون إنترنت"),
    "lib.song" to Entry("song", "titre", "أغنية"),
    "lib.songs" to Entry("songs", "titres", "أغاني"),
    "lib.emptyRecent" to Entry(
        "Like a song, play one, or download it and it lands here.",
        "Aime, écoute ou télécharge un titre pour le voir ici.",
        "أعجب بأغنية أو شغّلها أو حمّلها لتظهر هنا."
    ),
    "lib.emptyLiked" to Entry(
        "No liked songs yet. Tap the heart on any track.",
        "Aucun titre aimé. Touche le cœur sur un titre.",
        "لا أغاني معجبة بعد. اضغط القلب على أي أغنية."
    ),
    "lib.emptyCached" to Entry(
        "Nothing offline yet. Tap the arrow on a row, or install your liked songs.",
        "Rien hors ligne. Touche la flèche d'un titre ou installe tes titres aimés.",
        "لا شيء بدون إنترنت. اضغط السهم أو ثبّت أغانيك المعجبة."
    ),

    // Local files / permission
    "lib.ownFiles" to Entry("Your own music files", "Tes propres fichiers audio", "ملفاتك الصوتية"),
    "lib.ownFilesBody" to Entry(
        "Sonara can list the songs already saved on this phone. Android needs your permission before it hands them over.",
        "Sonara peut lister les sons déjà enregistrés sur ce téléphone. Android demande ton autorisation.",
        "يمكن لـ Sonara عرض الأغاني المحفوظة على هاتفك. أندرويد يطلب إذنك أولاً."
    ),
    "lib.allowAccess" to Entry("Allow access", "Autoriser l'accès", "السماح بالوصول"),
    "lib.noFiles" to Entry("No music files found", "Aucun fichier audio trouvé", "لم يتم العثور على ملفات"),
    "lib.noFilesBody" to Entry(
        "Copy a few albums onto the phone and they show up here.",
        "Copie quelques albums sur le téléphone et ils apparaîtront ici.",
        "انسخ بعض الألبومات إلى الهاتف وستظهر هنا."
    ),
    "lib.refresh" to Entry("Refresh", "Actualiser", "تحديث"),

    // ─── Settings ────────────────────────────────────────────────────────────
    "set.title" to Entry("Settings", "Réglages", "الإعدادات"),
    "set.appearance" to Entry("Appearance", "Apparence", "المظهر"),
    "set.appearanceBody" to Entry(
        "Choose the overall appearance of the app.",
        "Choisis l'apparence générale de l'app.",
        "اختر المظهر العام للتطبيق."
    ),
    "set.language" to Entry("Language", "Langue", "اللغة"),
    "set.languageBody" to Entry(
        "Select the interface language",
        "Choisis la langue de l'interface",
        "اختر لغة الواجهة"
    ),
    "set.theme" to Entry("Theme", "Thème", "السمة"),
    "set.themeBody" to Entry(
        "System follows your phone.",
        "Système suit ton téléphone.",
        "النظام يتبع هاتفك."
    ),
    "set.system" to Entry("System", "Système", "النظام"),
    "set.light" to Entry("Light", "Clair", "فاتح"),
    "set.dark" to Entry("Dark", "Sombre", "داكن"),
    "set.accent" to Entry("Accent color", "Couleur d'accent", "لون التمييز"),
    "set.accentBody" to Entry(
        "Buttons, sliders and highlights.",
        "Boutons, curseurs et surbrillances.",
        "الأزرار والمؤشرات والتمييز."
    ),
    "set.storage" to Entry("Storage", "Stockage", "التخزين"),
    "set.downloads" to Entry("Downloaded songs", "Titres téléchargés", "الأغاني المحمّلة"),
    "set.clear" to Entry("Clear downloads", "Supprimer les téléchargements", "حذف التحميلات"),
    "set.clearBody" to Entry(
        "Delete every downloaded track from this phone.",
        "Supprime tous les titres téléchargés du téléphone.",
        "احذف كل الأغاني المحمّلة من الهاتف."
    ),
    "set.clearConfirm" to Entry(
        "Delete every downloaded track? This cannot be undone.",
        "Supprimer tous les titres téléchargés ? Action définitive.",
        "حذف كل الأغاني المحمّلة؟ لا يمكن التراجع."
    ),
    "set.cancel" to Entry("Cancel", "Annuler", "إلغاء"),
    "set.delete" to Entry("Delete", "Supprimer", "حذف"),
    "set.about" to Entry("About", "À propos", "حول"),
    "set.version" to Entry("Version", "Version", "الإصدار"),
    "set.aboutBody" to Entry(
        "Rebuilt for Android: YouTube Music and SoundCloud streaming, Spotify link import, offline downloads. No ads, no account.",
        "Refait pour Android : streaming YouTube Music et SoundCloud, import de liens Spotify, téléchargements. Sans pub, sans compte.",
        "مبني لأندرويد: بث يوتيوب ميوزيك وساوند كلاود، استيراد روابط سبوتيفاي، تحميل. بدون إعلانات وبدون حساب."
    ),
    "set.sources" to Entry("Sources", "Sources", "المصادر"),
    "set.appearanceHint" to Entry(
        "Language, theme and accent apply instantly.",
        "Langue, thème et accent s'appliquent aussitôt.",
        "اللغة والسمة واللون تُطبّق فوراً."
    ),

    // ─── Taste ───────────────────────────────────────────────────────────────
    "taste.title" to Entry("What do you listen to?",
        "Qu'est-ce que tu écoutes ?", "شنو كتسمع؟"),
    "taste.body" to Entry(
        "Pick the genres you love. Each one becomes its own mix on Home, in the order you tap them.",
        "Choisis les genres que tu aimes. Chacun devient un mix sur l'accueil, dans l'ordre de tes choix.",
        "ختار الأنواع لي كتحب. كل واحد كيولي ميكس فالرئيسية، حسب ترتيب اختيارك."),
    "taste.start" to Entry("Start listening", "Commencer", "ابدا الاستماع"),
    "taste.skip" to Entry("Skip for now", "Plus tard", "من بعد"),
    "taste.genres" to Entry("Genres", "Genres", "الأنواع"),
    "taste.rap" to Entry("Rap subgenres", "Sous-genres du rap", "أنواع فرعية للراب"),
    "taste.limit" to Entry("Up to 8 genres.", "8 genres maximum.", "حتى 8 أنواع."),
    "taste.selected" to Entry("selected", "choisis", "مختار"),
    "taste.edit" to Entry("Music taste", "Goûts musicaux", "ذوقك الموسيقي"),
    "taste.editBody" to Entry(
        "Every genre you pick becomes a mix on Home. Tap to add or remove.",
        "Chaque genre choisi devient un mix sur l'accueil. Touche pour ajouter ou retirer.",
        "كل نوع كتختار كيولي ميكس فالرئيسية. اضغط باش تزيد ولا تحيد."),

    "home.taste" to Entry("For your taste", "Selon tes goûts", "حسب ذوقك"),
    "home.tasteLoading" to Entry("Building your mixes…", "Création des mixes…",
        "جاري بناء الميكسات…"),
    "home.tasteEmpty" to Entry("Pick a genre and the first mix lands here.",
        "Choisis un genre et le premier mix arrive ici.",
        "ختار نوع وأول ميكس غادي يبان هنا."),
    "home.chooseTaste" to Entry("Choose my taste", "Choisir mes goûts", "ختار ذوقي"),

    // Equalizer
    "eq.title" to Entry("Equalizer", "Égaliseur", "معادل الصوت"),
    "eq.body" to Entry("Shape the sound band by band", "Réglez le son bande par bande",
        "ضبط الصوت حزمة بحزمة"),
    "eq.tab.enhance" to Entry("Enhance", "Améliorer", "تحسين"),
    "eq.tab.genres" to Entry("Genres", "Genres", "أنواع"),
    "eq.tab.accents" to Entry("Accents", "Accents", "لمسات"),
    "eq.tab.mine" to Entry("Mine", "Les miennes", "ديالي"),
    "eq.reset" to Entry("Reset bands", "Réinitialiser", "صفّر"),
    "eq.presets" to Entry("Presets", "Préréglages", "إعدادات جاهزة"),
    "eq.custom" to Entry("Custom", "Personnalisé", "مخصص"),
    "eq.needPlay" to Entry(
        "Play something first - the equalizer attaches to the player's audio session.",
        "Lance une piste d'abord : l'égaliseur s'attache à la session audio du lecteur.",
        "شغّل شي حاجة الأول: المعادل كيتعلق بجلسة الصوت ديال المشغل."),

    "home.mostPlayed" to Entry("Most listened of all time", "Les plus écoutés", "الأكثر استماعاً على الإطلاق"),
    "home.mostSaved" to Entry("Most saved", "Les plus sauvegardés", "الأكثر حفظاً"),

    // Spotify
    "spotify.askTitle" to Entry("Add these to Liked Songs?",
        "Ajouter aux titres aimés ?", "نزيدهم فالأغاني المعجبة؟"),
    "spotify.askBody" to Entry(
        "%d tracks from that Spotify album will land in Liked Songs. The audio still plays from YouTube Music.",
        "%d titres de cet album Spotify iront dans tes titres aimés. L'audio reste sur YouTube Music.",
        "%d أغنية من هذا الألبوم غادي تمشي للأغاني المعجبة. الصوت كيبقى من يوتيوب ميوزيك."),
    "spotify.add" to Entry("Add them", "Ajouter", "زيدهم"),
    "spotify.notNow" to Entry("Not now", "Pas maintenant", "دابا لا"),
    "spotify.added" to Entry("%d added to Liked Songs",
        "%d ajoutés aux titres aimés", "%d تزادو للأغاني المعجبة"),

    // Search
    "search.hint" to Entry(
        "Search YouTube Music or SoundCloud",
        "Recherche YouTube Music ou SoundCloud",
        "ابحث في يوتيوب ميوزيك أو ساوند كلاود"
    ),
)

/**
 * Translate a key into the current language. Returns the key itself when it has
 * no entry, and English for any language other than French or Arabic.
 */
fun t(key: String): String {
    // The elvis operator returns the raw key when TABLE has no entry for it, so a mistyped or
    // newly added key shows up on screen as its own text instead of throwing; for example,
    // t("lib.missing") gives "lib.missing". When adding a key, put all three translations in one
    // Entry. mapOf keeps only the last value for a key listed twice, so a repeated key silently
    // replaces the earlier wording with no error. Strings such as "spotify.askBody" and
    // "spotify.added" come back with %d still in them, because nothing here formats them. The
    // caller has to substitute the number after calling t.
    val entry = TABLE[key] ?: return key
    // Settings.language is read fresh on every call and matched against the two constants by
    // equality. Any other value, including one this code does not recognise, falls to the else
    // branch and yields English, so English is the fallback for every language that is not French
    // or Arabic. Adding a language means adding a column to every Entry and a branch here.
    // Otherwise the new language shows English text without any error.
    return when (Settings.language) {
        // French column. For "lib.songs" this is "titres", so songCount(3) reads "3 titres" while
        // French is active. For "lib.song" it is "titre", so songCount(1) reads "1 titre".
        Settings.LANG_FR -> entry.fr
        // Arabic column. This is the same comparison isArabic makes, so the two always agree on
        // when Arabic is active. songCount chooses the singular key only when count is exactly 1,
        // so 0, 2 and 11 all take "lib.songs". In Arabic, songCount(1) gives "1 أغنية" and
        // songCount(2) gives "2 أغاني". No plural forms beyond singular and plural are
        // distinguished, and a negative count also takes the plural word.
        Settings.LANG_AR -> entry.ar
        else -> entry.en
    }
}

/** True when the active language is Arabic. */
val isArabic: Boolean get() = Settings.language == Settings.LANG_AR

/** Format a song count with the right local plural word. */
fun songCount(count: Int): String = "$count ${t(if (count == 1) "lib.song" else "lib.songs")}"
