// Stand-in for coil's AsyncImage (coil is not served here): fetches the model's URL over HTTP,
// decodes it with Skia and draws it; shows nothing while loading or when loading failed.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

private val cache = Collections.synchronizedMap(HashMap<String, ImageBitmap>())

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // Any model is turned into its toString() and opened as a URL, so a File or a resource id
    // fails here, while coil loads those model types directly.
    val url = model?.toString()
    var bitmap by remember(url) { mutableStateOf(url?.let { cache[it] }) }
    LaunchedEffect(url) {
        if (url == null || bitmap != null) return@LaunchedEffect
        bitmap = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = URL(url).openStream().use { it.readBytes() }
                SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap().also { cache[url] = it }
            }.getOrNull()
        }
    }
    val image = bitmap
    if (image != null) Image(image, contentDescription, modifier, contentScale = contentScale)
    else Box(modifier)
}
