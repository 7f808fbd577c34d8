/*
 * Checks whether the web apps' urls answer over HTTP, at most six at a time, and writes each
 * result into the observable luces map as soon as that url finishes. revisar runs inside the
 * caller's coroutine and returns only after every check completes.
 */
package cl.caltalix.cajon

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

// Prueba de vida de cada app web: una conexión HTTP liviana por url, con
// varias a la vez. Si una web no responde, la luz cae.
object Estado {
    enum class Luz { REVISANDO, VIVA, CAIDA }

    // URL -> estado. Alimenta las luces de los iconos.
    val luces: SnapshotStateMap<String, Luz> = mutableStateMapOf()

    // Cuántas se van a probar al mismo tiempo en paralelo
    private val turnos = Semaphore(6)

    // Revisa todas las urls dadas (deduplicadas) y va actualizando cada luz apenas
    // responde, para que se prendan una por una.
    suspend fun revisar(apps: List<App>) = coroutineScope {
        // Blank urls are skipped, and a url shared by several apps is probed once.
        val urls = apps.map { it.url }.filter { it.isNotBlank() }.distinct()
        // Only unseen urls start as REVISANDO; known ones keep their last light until the new
        // result arrives.
        urls.forEach { if (luces[it] == null) luces[it] = Luz.REVISANDO }
        urls.map { u ->
            async(Dispatchers.IO) {
                val luz = turnos.withPermit {
                    // The second try runs only if the first fails, so a dead url can hold a permit
                    // for two full timeouts.
                    if (responde(u) || responde(u)) Luz.VIVA else Luz.CAIDA
                }
                // Actualiza la luz apenas termina (no espera al resto)
                withContext(Dispatchers.Main) { luces[u] = luz }
            }
        }.awaitAll()
    }

    // Una conexión liviana y acotada. Se considera viva con cualquier respuesta
    // de 100 a 499 (aunque redirija o dé "no encontrado"); es caída sin red
    // o con 500+.
    private fun responde(url: String): Boolean {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 7000
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) BoxApp")
            }
            // Reading responseCode sends the request; disconnect runs even if that throws.
            try { c.responseCode in 100..499 } finally { c.disconnect() }
        } catch (_: Exception) {
            false
        }
    }
}
