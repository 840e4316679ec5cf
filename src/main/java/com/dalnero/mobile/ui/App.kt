package com.dalnero.mobile.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.GenreMixes
import com.dalnero.mobile.data.Genres
import com.dalnero.mobile.data.LocalAudio
import com.dalnero.mobile.data.Settings
import com.dalnero.mobile.data.SoundCloud
import com.dalnero.mobile.data.Store
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.data.buildSavedAlbums
import com.dalnero.mobile.playback.Playback
import com.dalnero.mobile.ui.theme.Bg
import kotlinx.coroutines.delay

/** Root composable: owns app-wide state (library, playback, onboarding) and routes between tabs + the
 *  full-screen onboarding + the modal player sheet. */
@Composable
fun App() {
    val ctx = LocalContext.current
    // remember keeps this to one call per stay in composition, and it runs before
    // Settings.onboarded is read below.
    remember { Settings.init(ctx) }

    val store = remember { Store(ctx) }
    var tab by remember { mutableIntStateOf(0) }
    var playerExpanded by remember { mutableStateOf(false) }
    var editingTaste by remember { mutableStateOf(false) }

    // Library mirrors (Store is imperative); bumped on mutation. Seeded directly so they're correct on
    // the very first frame and updated below.
    var liked by remember { mutableStateOf(store.liked()) }
    var recent by remember { mutableStateOf(store.recent()) }
    var mostPlayed by remember { mutableStateOf(store.mostPlayed(12)) }
    // The last track counted as played; kept across taste editing and recreation.
    var countedId by rememberSaveable { mutableStateOf<String?>(null) }

    // First-launch onboarding (also reopened to edit taste), laid out right-to-left for Arabic.
    // Returns directly without building the main UI.
    if (!Settings.onboarded || editingTaste) {
        val dir = if (isArabic) LayoutDirection.Rtl else LayoutDirection.Ltr
        CompositionLocalProvider(LocalLayoutDirection provides dir) {
            Box(Modifier.fillMaxSize().background(Bg)) { OnboardingScreen(onDone = { editingTaste = false }) }
        }
        // Nothing below runs while onboarding shows, so the effects that start playback are
        // cancelled and start again, init calls included, once the main UI returns.
        return
    }

    // Assemble per-genre mixes from the chosen taste (auto-refills whenever the taste changes).
    LaunchedEffect(Settings.taste) { GenreMixes.ensure(Genres.fromKeys(Settings.taste)) }

    // One-time async setup + a steady ticker to keep playback state fresh, and initial library load.
    LaunchedEffect(Unit) {
        Downloads.init(ctx); SoundCloud.init(ctx)
        Playback.init(ctx)
        LocalAudio.refresh(ctx)
        // Polls every 400 ms until this effect leaves composition; delay is where cancellation
        // lands.
        while (true) { Playback.refresh(); delay(400) }
    }
    LaunchedEffect(tab) {
        // Index 2 is the Library tab in the when below.
        if (tab == 2) LocalAudio.refresh(ctx)   // pick up songs added since last visit
    }

    // "Most Played": counts a play each time the current track id changes.
    val curId = Playback.current?.id
    // Keyed on the id, so replaying the same track back to back adds no count. A track that is
    // already current when this first composes counts once, and not again when the effect restarts.
    LaunchedEffect(curId) {
        Playback.current?.takeIf { it.id != countedId }?.let { countedId = it.id; store.recordPlay(it); mostPlayed = store.mostPlayed(12) }
    }

    // Shared actions.
    val play: (List<Track>, Int) -> Unit = { list, i ->
        if (list.isNotEmpty()) {
            // Out-of-range indexes are clamped rather than rejected: i = 5 on a 3-track list plays
            // index 2, and i = -1 plays index 0. Empty lists are ignored.
            val t = list[i.coerceIn(0, list.lastIndex)]
            Playback.play(ctx, list, i.coerceIn(0, list.lastIndex))
            store.addRecent(t); recent = store.recent()
        }
    }
    val like: (Track) -> Unit = { t -> store.toggleLike(t); liked = store.liked() }
    val likeAll: (List<Track>) -> Unit = { list -> store.likeAll(list); liked = store.liked() }

    // Saved albums derive from liked + downloads + local songs.
    val albums = remember(liked, Downloads.items.size, LocalAudio.items.size) {
        buildSavedAlbums(liked, Downloads.items.toList(), LocalAudio.items.toList())
    }

    // The UI follows the user's chosen language — force the layout direction to match it, so Arabic
    // screens render right-to-left regardless of the device locale.
    val dir = if (isArabic) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
    Box(Modifier.fillMaxSize().background(Bg)) {
        // Main tab area, with the mini-player and bottom bar below it.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Box(Modifier.weight(1f)) {
                when (tab) {
                    // toList() hands screens a snapshot rather than the live collections.
                    0 -> HomeScreen(liked, recent, Downloads.items.toList(), LocalAudio.items.toList(), Playback.current?.id, GenreMixes.mixes.toList(), GenreMixes.loading, mostPlayed, albums, onRefreshMixes = { editingTaste = true }, onPlay = play, onToggleLike = like)
                    1 -> SearchScreen(onPlay = play, onLikeAll = likeAll)
                    2 -> LibraryScreen(liked, recent, Downloads.items.toList(), LocalAudio.items.toList(), Playback.current?.id, onPlay = play, onToggleLike = like, onRemoveDownload = { Downloads.remove(ctx, it) })
                    else -> SettingsScreen()
                }
            }

            MiniPlayer({ playerExpanded = true })

            BottomBar(tab, onTab = { tab = it })
        }

        // Modal now-playing overlay — sits on top of content and the nav bar.
        AnimatedVisibility(visible = playerExpanded, modifier = Modifier.fillMaxSize(), enter = slideInVertically { it }, exit = slideOutVertically { it }) {
            val cur = Playback.current
            // Liked state is matched by track id, not by object identity.
            NowPlayingScreen(liked = cur != null && liked.any { it.id == cur.id }, onClose = { playerExpanded = false }, onToggleLike = { t -> store.toggleLike(t); liked = store.liked() })
        }
        }
    }
}
