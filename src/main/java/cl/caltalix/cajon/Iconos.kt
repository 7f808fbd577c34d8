/*
 * Finds an app's icon and keeps it in process memory and in an "iconos" folder under the cache
 * directory. cargar tries memory first, then disk, and only then the network. On the network it
 * either downloads the icon URL directly or searches the app's page through buscar. Both paths
 * fetch with bajar. At most four downloads run at a time, and failures are remembered with ".nada"
 * marker files so they are not retried on every start.
 */
package cl.caltalix.cajon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Descubridor de iconos: los busca en la página de cada app o los baja directo, y los guarda
 * en memoria y en la caché del teléfono.
 */
object Iconos {

    /**
     * Seven days in milliseconds (604,800,000); both saved icons and failure markers count as
     * fresh only within this window.
     */
    private const val DIAS = 7L * 24 * 60 * 60 * 1000

    /**
     * Stores null results as well, so an icon that failed is not looked up again while the process
     * lives.
     */
    private val memoria = HashMap<String, Bitmap?>()
    private val turnos = Semaphore(4) // como mucho 4 descargas a la vez

    /** La clave es el icono si la app lo trae; si no, la URL de su página. */
    private fun clave(app: App): String = app.icono ?: app.url

    /**
     * Reads only memory and never suspends; null means either not loaded yet or known to have
     * failed.
     */
    fun enMemoria(app: App): Bitmap? = memoria[clave(app)]

    suspend fun cargar(ctx: Context, app: App): Bitmap? =
        cargar(ctx, clave(app), directo = app.icono != null)

    private suspend fun cargar(ctx: Context, url: String, directo: Boolean): Bitmap? {
        if (url.isBlank()) return null
        // containsKey rather than a null check, so a remembered failure returns at once.
        if (memoria.containsKey(url)) return memoria[url]
        val bmp = withContext(Dispatchers.IO) {
            val dir = File(ctx.cacheDir, "iconos").apply { mkdirs() }
            // The file name is the 40-character SHA-1 hex of the key, so any URL becomes a valid
            // file name.
            val f = File(dir, hash(url))
            // Recordar también los fracasos: si no, reintentar en cada arranque.
            val nada = File(dir, hash(url) + ".nada")
            when {
                // A fresh icon file is checked before the marker, so it wins even if both exist.
                f.exists() && System.currentTimeMillis() - f.lastModified() < DIAS ->
                    BitmapFactory.decodeFile(f.path)
                // A fresh marker skips the download but keeps an older icon file if one exists.
                nada.exists() && System.currentTimeMillis() - nada.lastModified() < DIAS ->
                    if (f.exists()) BitmapFactory.decodeFile(f.path) else null
                // Bajar sí, pero no todos a la vez.
                else -> turnos.withPermit {
                    val bytes = if (directo) bajar(url) else buscar(url)
                    val b = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    // Images narrower than 16 pixels are rejected; for example, a 1x1 pixel counts
                    // as a failure.
                    if (b != null && b.width >= 16) {
                        f.writeBytes(bytes!!); nada.delete(); b
                    } else {
                        // Marks the failure but still returns an older file past the seven days if
                        // one exists.
                        nada.writeText(""); if (f.exists()) BitmapFactory.decodeFile(f.path) else null
                    }
                }
            }
        }
        memoria[url] = bmp
        return bmp
    }

    /** Busca el icono de un sitio: primero lo que declara su página, luego rutas típicas en la raíz. */
    private fun buscar(pagina: String): ByteArray? {
        // 1. Preguntar a la página.
        val html = bajar(pagina)?.toString(Charsets.UTF_8)?.take(60000)
        // The final order is apple-touch-icon links, then icon links, then the root paths. Icon
        // links are sorted by the first number of an NxN pattern in the tag, so 32x32 comes before
        // 16x16, and tags without one sort as 0.
        val candidatos = mutableListOf<String>()
        if (html != null) {
            val enlaces = Regex("<link[^>]+>", RegexOption.IGNORE_CASE)
                .findAll(html).map { it.value }.toList()
            fun rel(tag: String) = Regex("rel\\s*=\\s*[\"']([^\"']+)", RegexOption.IGNORE_CASE)
                .find(tag)?.groupValues?.get(1)?.lowercase() ?: ""
            fun href(tag: String) = Regex("href\\s*=\\s*[\"']([^\"']+)", RegexOption.IGNORE_CASE)
                .find(tag)?.groupValues?.get(1)
            // Primero los apple-touch-icon; luego los "icon", el más grande primero.
            candidatos += enlaces.filter { rel(it).contains("apple-touch-icon") }.mapNotNull { href(it) }
            candidatos += enlaces
                .filter { rel(it) == "icon" || rel(it) == "shortcut icon" }
                .filterNot { (href(it) ?: "").endsWith(".svg") } // BitmapFactory no decodifica SVG
                .sortedByDescending { Regex("(\\d+)x\\d+").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }
                .mapNotNull { href(it) }
        }
        // 2. Rutas típicas en la raíz.
        val u = URL(pagina)
        val raiz = "${u.protocol}://${u.host}"
        candidatos += listOf("$raiz/apple-touch-icon.png", "$raiz/icon-192.png", "$raiz/favicon.png", "$raiz/favicon.ico")

        for (candidato in candidatos.distinct()) {
            // Relative hrefs are resolved against the page; ones that cannot be parsed are
            // skipped.
            val url = try { URL(URL(pagina), candidato).toString() } catch (_: Exception) { continue }
            if (url.startsWith("data:")) continue
            val bytes = bajar(url) ?: continue
            val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
            // Returns the raw bytes so cargar can decode them again and write them to disk
            // unchanged.
            if (b.width >= 16) return bytes
        }
        return null
    }

    /**
     * Any exception or non-2xx status yields null, so callers treat every network problem the same
     * way.
     */
    private fun bajar(url: String): ByteArray? = try {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 8000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) Cajon")
        }
        try {
            if (c.responseCode !in 200..299) null else c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    } catch (_: Exception) { null }

    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
