// Stand-in for the web services the app calls (YouTube Music, SoundCloud, Spotify link pages,
// lrclib.net, their CDNs and image hosts): one HTTPS server on 127.0.0.1:443, routed by Host,
// answering from stubs/web/catalogue.json. The hosts file and trust store point the app here.
package com.dalnero.mobile.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object WebStandIn {
    /** Starts the server once per JVM (each Robolectric sandbox has its own copy of this object). */
    fun start() = synchronized(System.getProperties()) {
        if (System.getProperty("web.standin.started") != null) return@synchronized
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("web.keystore")).use { load(it, pass) }
        }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }.keyManagers, null, null)
        // Another JVM's stand-in may hold the port (parallel runs on one machine): wait up to 10 minutes for it.
        val until = System.currentTimeMillis() + 600_000
        var server: HttpsServer? = null
        while (server == null) server = try { HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64) } catch (e: java.net.BindException) {
            if (System.currentTimeMillis() > until) throw e
            Thread.sleep(250); null
        }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "web-stand-in").apply { isDaemon = true } }
        val routes = Routes(Catalogue(JSONObject(File(System.getProperty("web.catalogue")).readText())))
        server.createContext("/") { ex -> routes.handle(ex) }
        server.start()
        System.setProperty("web.standin.started", "true")
    }

    /** Every request so far as `host + path + "?" + query`, kept JVM-wide (across Robolectric sandboxes). */
    @Suppress("UNCHECKED_CAST")
    internal val log = System.getProperties().getOrPut("web.standin.log") {
        java.util.Collections.synchronizedList(ArrayList<String>())
    } as MutableList<String>

    /** Test hook: how many requests so far contain [part] in `host + path + "?" + query`. */
    fun hits(part: String): Int = synchronized(log) { log.count { part in it } }

    /** Test hook: SoundCloud's web client id changes; the old one is refused from now on. Returns the new id. */
    fun rotateClientId(): String =
        URL("https://soundcloud.com/_standin/rotate").openStream().use { it.readBytes().decodeToString() }
}

internal class Song(o: JSONObject) {
    val yt: String? = o.optString("yt").ifEmpty { null }
    val sc: Long = o.optLong("sc", 0)
    val spotify: String? = o.optString("spotify").ifEmpty { null }
    val title: String = o.getString("title")
    val artist: String = o.getString("artist")
    val album: String = o.optString("album")
    val genre: String = o.optString("genre")
    val duration: Int = o.getInt("duration")
    val lyrics: String? = o.optString("lyrics").ifEmpty { null }
    val raw = o
    val words = tokens("$title $artist $album $genre")
    val transcodings: List<String> = o.optJSONArray("transcodings")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        ?: listOf("hls/mp3_0_1", "progressive/mp3_1_0", "hls/aac_160k", "hls/abr_sq")
}

internal fun tokens(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

internal class Catalogue(root: JSONObject) {
    val songs = root.getJSONArray("tracks").let { a -> (0 until a.length()).map { Song(a.getJSONObject(it)) } }
    val spotify = root.getJSONArray("spotify").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Songs sharing any word with the query, most shared words first, then catalogue order. */
    fun search(query: String, where: (Song) -> Boolean): List<Song> {
        val q = tokens(query)
        return songs.filter(where).map { it to q.count { w -> w in it.words } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    }

    /** Audio bytes of a stream, generated from its key: 150–250 KB, the same on every call. */
    private val audioCache = HashMap<String, ByteArray>()
    fun audio(key: String): ByteArray = synchronized(audioCache) {
        audioCache.getOrPut(key) {
            val r = java.util.Random(key.hashCode().toLong())
            // Each stream body is seeded random noise, identical for a given key on every call,
            // not decodable MP3, AAC or WebM audio as the real media CDNs serve, so only its
            // length and byte ranges mean anything here.
            ByteArray(150_000 + r.nextInt(100_000)).also { r.nextBytes(it) }
        }
    }
}

internal class Routes(private val cat: Catalogue) {
    @Volatile private var clientGen = 1
    @Volatile private var clientId = newId()
    private val png: ByteArray by lazy {
        val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = java.awt.Color(0x3A, 0x4A, 0x5C); g.fillRect(0, 0, 64, 64); g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun newId(): String {
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val r = java.security.SecureRandom()
        return (1..32).map { abc[r.nextInt(abc.length)] }.joinToString("")
    }

    private class Reply(val code: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())
    private fun json(o: Any, code: Int = 200) = Reply(code, "application/json; charset=utf-8", o.toString().toByteArray())
    private fun text(s: String, type: String, code: Int = 200) = Reply(code, type, s.toByteArray())
    private val notFound get() = text("not found", "text/plain", 404)

    fun handle(ex: HttpExchange) {
        val reply = try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = ex.requestURI.rawPath
            val q = params(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes().decodeToString()
            if (!path.startsWith("/_standin/")) WebStandIn.log.add("$host$path?${ex.requestURI.rawQuery.orEmpty()}")
            when {
                host == "soundcloud.com" -> soundcloudPage(path)
                host == "a-v2.sndcdn.com" -> asset(path)
                host == "api-v2.soundcloud.com" -> if (q["client_id"] != clientId) text("{\"error\":\"unauthorized\"}", "application/json", 401) else api(path, q)
                host == "cf-hls-media.sndcdn.com" -> hls(path)
                host == "cf-media.sndcdn.com" -> path.split('/').getOrNull(1)?.toLongOrNull()
                    ?.let { id -> bytes(ex, cat.audio("sc:$id"), "audio/mpeg") } ?: notFound
                // Every artwork, avatar and cover URL gets the same flat 64×64 PNG, whatever size
                // suffix or .jpg name the URL carries, where the real image hosts return the
                // actual picture at the requested size.
                host == "i1.sndcdn.com" || host == "lh3.googleusercontent.com" -> Reply(200, "image/png", png)
                host == "music.youtube.com" -> youtubei(path, JSONObject(body.ifEmpty { "{}" }))
                host.endsWith(".googlevideo.com") -> cat.songs.firstOrNull { it.yt != null && it.yt == q["id"] && q["clen"] != null }
                    ?.let { bytes(ex, cat.audio(it.yt!!), q["mime"] ?: "audio/mp4") } ?: text("", "text/plain", 403)
                host == "open.spotify.com" -> spotify(path)
                host == "lrclib.net" && path == "/api/get" -> lrclib(q)
                else -> notFound
            }
        } catch (e: Exception) {
            text("stand-in error: $e", "text/plain", 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** A byte range of [data], honouring the request's Range header (206 + Content-Range). */
    private fun bytes(ex: HttpExchange, data: ByteArray, type: String): Reply {
        val range = ex.requestHeaders.getFirst("Range") ?: return Reply(200, type, data, mapOf("Accept-Ranges" to "bytes"))
        val m = Regex("""bytes=(\d*)-(\d*)""").find(range) ?: return Reply(200, type, data)
        val (a, b) = m.destructured
        val from = if (a.isEmpty()) data.size - b.toInt() else a.toInt()
        val to = if (a.isEmpty() || b.isEmpty()) data.size - 1 else minOf(b.toInt(), data.size - 1)
        if (from < 0 || from >= data.size || to < from)
            return Reply(416, "text/plain", ByteArray(0), mapOf("Content-Range" to "bytes */${data.size}"))
        return Reply(206, type, data.copyOfRange(from, to + 1), mapOf("Content-Range" to "bytes $from-$to/${data.size}", "Accept-Ranges" to "bytes"))
    }

    // ── SoundCloud ────────────────────────────────────────────────────────────
    private fun soundcloudPage(path: String): Reply {
        if (path == "/_standin/rotate") { synchronized(this) { clientGen++; clientId = newId() }; return text(clientId, "text/plain") }
        if (path != "/") return notFound
        val scripts = listOf("0-a1b2c3", "8-d4e5f6", "49-${clientGen}f0e9d8").joinToString("\n") {
            "<script crossorigin src=\"https://a-v2.sndcdn.com/assets/$it.js\"></script>"
        }
        return text("<!DOCTYPE html><html><head><title>SoundCloud</title></head><body>\n$scripts\n</body></html>", "text/html; charset=utf-8")
    }

    private fun asset(path: String): Reply {
        val name = Regex("""/assets/([\w.-]+)\.js""").matchEntire(path)?.groupValues?.get(1) ?: return notFound
        val js = if (name.startsWith("49-"))
            "(self.webpackChunk=self.webpackChunk||[]).push([[49],{a:function(e,t,n){var r={env:\"production\",client_id:\"$clientId\",api:\"https://api-v2.soundcloud.com\"};e.exports=r}}]);"
        else "(self.webpackChunk=self.webpackChunk||[]).push([[${name.substringBefore('-')}],{}]);"
        return text(js, "application/javascript")
    }

    private fun scSong(id: Long) = cat.songs.firstOrNull { it.sc == id && id > 0 }

    private fun api(path: String, q: Map<String, String>): Reply {
        if (path == "/search/tracks") {
            val limit = q["limit"]?.toIntOrNull() ?: 20
            val found = cat.search(q["q"].orEmpty()) { it.sc > 0 }
            val arr = JSONArray().apply { found.take(limit).forEach { put(scTrack(it)) } }
            return json(JSONObject().put("collection", arr).put("total_results", found.size))
        }
        Regex("""/tracks/(\d+)""").matchEntire(path)?.let { m ->
            return scSong(m.groupValues[1].toLong())?.let { json(scTrack(it)) } ?: notFound
        }
        // Transcoding relay: /media/soundcloud:tracks:<id>/<preset>/stream/<protocol> (…/preview/… when snipped).
        val m = Regex("""/media/soundcloud:tracks:(\d+)/(\w+)/(stream|preview)/(hls|progressive)""").matchEntire(path)
            ?: return notFound
        val s = scSong(m.groupValues[1].toLong()) ?: return notFound
        if (q["track_authorization"] != auth(s)) return text("{}", "application/json", 403)
        val preset = m.groupValues[2]
        val url = when {
            m.groupValues[4] == "progressive" -> "https://cf-media.sndcdn.com/${s.sc}/$preset.mp3?Policy=stand-in"
            preset == "abr_sq" -> "https://cf-hls-media.sndcdn.com/master/${s.sc}/$preset.m3u8?Policy=stand-in"
            else -> "https://cf-hls-media.sndcdn.com/playlist/${s.sc}/$preset.m3u8?Policy=stand-in"
        }
        return json(JSONObject().put("url", url))
    }

    private fun auth(s: Song) = "auth-${s.sc}-${s.title.length}"

    private fun scTrack(s: Song): JSONObject {
        val art = "https://i1.sndcdn.com/artworks-${s.sc}-large.jpg"
        val transcodings = JSONArray()
        for (t in s.transcodings) {
            val (protocol, preset) = t.split('/')
            val snipped = t.endsWith("/snipped")
            transcodings.put(JSONObject()
                .put("url", "https://api-v2.soundcloud.com/media/soundcloud:tracks:${s.sc}/$preset/${if (snipped) "preview" else "stream"}/$protocol")
                .put("preset", preset).put("duration", if (snipped) 30_000 else s.duration * 1000).put("snipped", snipped)
                .put("format", JSONObject().put("protocol", protocol)
                    .put("mime_type", if (preset.startsWith("mp3")) "audio/mpeg" else "audio/mp4; codecs=\"mp4a.40.2\"")))
        }
        return JSONObject().put("kind", "track").put("id", s.sc).put("title", s.title)
            .put("duration", s.duration * 1000).put("full_duration", s.duration * 1000 + 999)
            .put("genre", s.genre).put("artwork_url", if (s.raw.optBoolean("noArt")) JSONObject.NULL else art)
            .put("streamable", s.raw.optBoolean("streamable", true))
            .put("policy", s.raw.optString("policy", "ALLOW")).put("state", s.raw.optString("state", "finished"))
            .put("user", JSONObject().put("username", s.artist).put("avatar_url", "https://i1.sndcdn.com/avatars-${s.artist.length}-large.jpg"))
            .put("publisher_metadata", JSONObject().put("album_title", s.album).put("artist", s.artist))
            .put("media", JSONObject().put("transcodings", transcodings))
            .put("track_authorization", auth(s))
    }

    /** Byte ranges of a stream's audio: with [init], a 1 KB init section first, then four segments. */
    private fun parts(size: Int, init: Boolean): List<IntRange> {
        val start = if (init) 1024 else 0
        val step = (size - start + 3) / 4
        return (if (init) listOf(0 until 1024) else emptyList()) +
            (0 until 4).map { (start + it * step) until minOf(size, start + (it + 1) * step) }
    }

    private fun hls(path: String): Reply {
        val seg = path.trim('/').split('/')
        val s = seg.getOrNull(1)?.toLongOrNull()?.let { scSong(it) } ?: return notFound
        val data = cat.audio("sc:${s.sc}")
        val mpegurl = "application/vnd.apple.mpegurl"
        val preset = (if (seg[0] == "master" && seg.size > 3) seg[3] else seg.getOrNull(2)?.substringBefore('.')) ?: return notFound
        val spec = s.transcodings.firstOrNull { it.split('/')[1] == preset } ?: return notFound
        return when {
            // Master playlist whose variant is relative to it.
            seg[0] == "master" && seg.size == 3 -> text("#EXTM3U\n#EXT-X-INDEPENDENT-SEGMENTS\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=160000,CODECS=\"mp4a.40.2\"\nvariant/$preset/index.m3u8\n", mpegurl)
            // fMP4 media playlist: #EXT-X-MAP init section, then relative segments.
            seg[0] == "master" && seg.getOrNull(4) == "index.m3u8" -> text(mediaPlaylist(s, data.size, true, spec) { i ->
                if (i < 0) "init.mp4" else "seg-$i.m4s" }, mpegurl)
            seg[0] == "master" -> {
                val file = seg.last()
                val i = if (file == "init.mp4") 0 else (Regex("""seg-(\d)\.m4s""").matchEntire(file)?.groupValues?.get(1)?.toInt() ?: return notFound) + 1
                Reply(200, "video/mp4", data.copyOfRange(parts(data.size, true)[i].first, parts(data.size, true)[i].last + 1))
            }
            seg[0] == "playlist" -> text(mediaPlaylist(s, data.size, false, spec) { i ->
                "https://cf-hls-media.sndcdn.com/media/${s.sc}/$preset/$i.${if (preset.startsWith("mp3")) "mp3" else "m4s"}" }, mpegurl)
            seg[0] == "media" -> {
                val i = seg.getOrNull(3)?.substringBefore('.')?.toIntOrNull() ?: return notFound
                val r = parts(data.size, false).getOrNull(i) ?: return notFound
                Reply(200, "audio/mpeg", data.copyOfRange(r.first, r.last + 1))
            }
            else -> notFound
        }
    }

    private fun mediaPlaylist(s: Song, size: Int, init: Boolean, spec: String, uri: (Int) -> String) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:${if (init) 7 else 3}\n#EXT-X-TARGETDURATION:${s.duration / 4 + 1}\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        if (init) append("#EXT-X-MAP:URI=\"${uri(-1)}\"\n")
        if (spec.endsWith("/encrypted")) append("#EXT-X-KEY:METHOD=AES-128,URI=\"https://cf-hls-media.sndcdn.com/key/${s.sc}\"\n")
        for (i in 0 until parts(size, init).size - (if (init) 1 else 0)) append("#EXTINF:${"%.3f".format(java.util.Locale.ROOT, s.duration / 4.0)},\n${uri(i)}\n")
        append("#EXT-X-ENDLIST\n")
    }

    // ── YouTube Music (youtubei/v1) ───────────────────────────────────────────
    private fun runs(vararg r: JSONObject) = JSONObject().put("runs", JSONArray(r.toList()))
    private fun run(text: String, browseId: String? = null, pageType: String? = null) = JSONObject().put("text", text).apply {
        if (browseId != null) put("navigationEndpoint", JSONObject().put("browseEndpoint", JSONObject().put("browseId", browseId)
            .put("browseEndpointContextSupportedConfigs", JSONObject().put("browseEndpointContextMusicConfig", JSONObject().put("pageType", pageType)))))
    }
    private fun column(text: JSONObject) = JSONObject().put("musicResponsiveListItemFlexColumnRenderer", JSONObject().put("text", text))

    private fun youtubei(path: String, req: JSONObject): Reply {
        if (req.optJSONObject("context")?.optJSONObject("client")?.optString("clientName").isNullOrEmpty())
            return json(JSONObject().put("error", JSONObject().put("code", 400).put("message", "Request contains an invalid argument.")), 400)
        return when (path) {
            "/youtubei/v1/search" -> {
                val items = JSONArray()
                for (s in cat.search(req.optString("query")) { it.yt != null }) {
                    val cover = "https://lh3.googleusercontent.com/stand-in-${s.yt}"
                    val watch = JSONObject().put("videoId", s.yt).put("watchEndpointMusicSupportedConfigs", JSONObject()
                        .put("watchEndpointMusicConfig", JSONObject().put("musicVideoType", "MUSIC_VIDEO_TYPE_ATV")))
                    items.put(JSONObject().put("musicResponsiveListItemRenderer", JSONObject()
                        .put("thumbnail", JSONObject().put("musicThumbnailRenderer", JSONObject().put("thumbnail", JSONObject().put("thumbnails",
                            JSONArray().put(JSONObject().put("url", "$cover=w60-h60-l90-rj").put("width", 60).put("height", 60))
                                .put(JSONObject().put("url", "$cover=w120-h120-l90-rj").put("width", 120).put("height", 120))))))
                        .put("flexColumns", JSONArray()
                            .put(column(runs(run(s.title).put("navigationEndpoint", JSONObject().put("watchEndpoint", watch)))))
                            .put(column(runs(run(s.artist, "UC" + s.artist.hashCode(), "MUSIC_PAGE_TYPE_ARTIST"), run(" • "),
                                run(s.album, "MPREb_" + s.album.hashCode(), "MUSIC_PAGE_TYPE_ALBUM"), run(" • "),
                                run("%d:%02d".format(s.duration / 60, s.duration % 60))))))
                        .put("playlistItemData", JSONObject().put("videoId", s.yt))))
                }
                val shelf = JSONObject().put("musicShelfRenderer", JSONObject().put("title", runs(run("Songs"))).put("contents", items))
                json(JSONObject().put("contents", JSONObject().put("tabbedSearchResultsRenderer", JSONObject().put("tabs", JSONArray().put(
                    JSONObject().put("tabRenderer", JSONObject().put("title", "YT Music").put("selected", true).put("content",
                        JSONObject().put("sectionListRenderer", JSONObject().put("contents", JSONArray().put(shelf))))))))))
            }
            "/youtubei/v1/player" -> {
                val s = cat.songs.firstOrNull { it.yt != null && it.yt == req.optString("videoId") }
                    ?: return json(JSONObject().put("playabilityStatus", JSONObject().put("status", "ERROR").put("reason", "This video is unavailable")))
                val size = cat.audio(s.yt!!).size
                val expire = System.currentTimeMillis() / 1000 + 21_600
                fun fmt(itag: Int, mime: String, bitrate: Int) = JSONObject().put("itag", itag).put("mimeType", mime).put("bitrate", bitrate)
                    .put("contentLength", size.toString())
                    .put("url", "https://rr5---sn-q4flrnle.googlevideo.com/videoplayback?expire=$expire&id=${s.yt}&itag=$itag&source=youtube" +
                        "&mime=${URLEncoder.encode(mime.substringBefore(';'), "UTF-8")}&clen=$size&dur=${s.duration}.000")
                // Only two audio-only adaptive formats are offered, where a real player response
                // lists many more itags, video ones among them.
                json(JSONObject().put("playabilityStatus", JSONObject().put("status", "OK").put("playableInEmbed", true))
                    .put("streamingData", JSONObject().put("expiresInSeconds", "21540").put("adaptiveFormats", JSONArray()
                        .put(fmt(251, "audio/webm; codecs=\"opus\"", 160_000))
                        .put(fmt(140, "audio/mp4; codecs=\"mp4a.40.2\"", 130_000)))))
            }
            else -> notFound
        }
    }

    // ── Spotify embed pages ───────────────────────────────────────────────────
    private fun spotify(path: String): Reply {
        val m = Regex("""/embed/(track|album|playlist)/(\w+)""").matchEntire(path) ?: return notFound
        val (type, id) = m.destructured
        val entity = JSONObject().put("type", type).put("id", id).put("uri", "spotify:$type:$id")
        if (type == "track") {
            val s = cat.songs.firstOrNull { it.spotify == id } ?: return notFound
            entity.put("name", s.title).put("title", s.title).put("duration", s.duration * 1000)
                .put("artists", JSONArray().put(JSONObject().put("name", s.artist).put("uri", "spotify:artist:${s.artist.hashCode()}")))
        } else {
            val list = cat.spotify.firstOrNull { it.optString("type") == type && it.optString("id") == id } ?: return notFound
            val tracks = JSONArray()
            val names = list.getJSONArray("tracks")
            for (i in 0 until names.length()) {
                val name = names.getString(i)
                val s = cat.songs.firstOrNull { it.title == name }
                val artist = s?.artist ?: name.substringAfter('|')
                tracks.put(JSONObject().put("uri", "spotify:track:${s?.spotify ?: name.hashCode()}").put("title", name.substringBefore('|'))
                    .put("subtitle", artist).put("duration", (s?.duration ?: 200) * 1000).put("isPlayable", true))
            }
            entity.put("name", list.getString("name")).put("title", list.getString("name"))
                .put("subtitle", list.optString("artist")).put("trackList", tracks)
        }
        val data = JSONObject().put("props", JSONObject().put("pageProps", JSONObject().put("state", JSONObject()
            .put("data", JSONObject().put("entity", entity)))))
        return text("<!DOCTYPE html><html><head><title>Spotify</title></head><body><div id=\"__next\"></div>" +
            "<script id=\"__NEXT_DATA__\" type=\"application/json\">$data</script></body></html>", "text/html; charset=utf-8")
    }

    // ── lrclib.net ────────────────────────────────────────────────────────────
    private fun lrclib(q: Map<String, String>): Reply {
        val duration = q["duration"]?.toDoubleOrNull()
        val s = cat.songs.firstOrNull {
            it.title.equals(q["track_name"], true) && it.artist.equals(q["artist_name"], true) &&
                (duration == null || Math.abs(it.duration - duration) <= 2) && it.lyrics != null
        } ?: return json(JSONObject().put("code", 404).put("name", "TrackNotFound").put("message", "Failed to find specified track"), 404)
        val plain = s.lyrics!!.lines().map { it.replace(Regex("""\[[^]]*]"""), "").trim() }.joinToString("\n")
        return json(JSONObject().put("id", s.sc).put("trackName", s.title)
            .put("artistName", s.artist).put("albumName", s.album).put("duration", s.duration).put("instrumental", false)
            .put("plainLyrics", plain).put("syncedLyrics", s.lyrics))
    }
}
