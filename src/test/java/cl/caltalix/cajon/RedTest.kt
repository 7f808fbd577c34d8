/*
 * Tests Estado.revisar and Iconos.cargar against a JDK HttpServer on a free local port. Each test
 * fills respuestas with status and body per path before calling in, and afterwards checks pedidas,
 * the count of requests per path, to prove what was and was not fetched. Cache behaviour is
 * checked through the files in the iconos cache folder and, for restarts, by clearing Iconos's
 * in-memory map by reflection.
 */
package cl.caltalix.cajon

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Estado and Iconos against sites served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RedTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Status and body per request path; an unknown path gets 404 with no body.
     */
    private val respuestas = mutableMapOf<String, Pair<Int, ByteArray>>()
    /**
     * Written by the server's handler thread while the test thread reads it, hence a concurrent
     * map.
     */
    private val pedidas = ConcurrentHashMap<String, Int>()
    /**
     * Port 0 lets the system choose a free port; url() reads it back from the bound address.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { t ->
            pedidas.merge(t.requestURI.path, 1, Int::plus)
            val (codigo, cuerpo) = respuestas[t.requestURI.path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // declared.
            t.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
            t.responseBody.use { it.write(cuerpo) }
        }
        start()
    }

    @After fun parar() = servidor.stop(0)

    private fun url(ruta: String) = "http://127.0.0.1:${servidor.address.port}$ruta"
    private fun app(url: String, icono: String? = null) = App("Prueba", "", url, null, "g", icono)
    /**
     * A blank square PNG of the given side, so widths such as 8, 32 and 48 tell the candidates
     * apart.
     */
    private fun png(ancho: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(ancho, ancho, BufferedImage.TYPE_INT_ARGB), "png", it)
    }.toByteArray()
    private fun cargar(app: App) = runBlocking { Iconos.cargar(ctx, app) }

    @Test
    fun estadoPruebaCadaUrlUnaVez() {
        respuestas["/ok"] = 200 to "hola".toByteArray()
        respuestas["/mal"] = 500 to ByteArray(0)
        val cerrado = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        val apps = listOf(url("/ok"), url("/ok"), url("/no"), url("/mal"), cerrado, "").map { app(it) }
        // Estado posts each light through the main looper, which has to keep running meanwhile.
        val revision = CoroutineScope(Dispatchers.IO).async { Estado.revisar(apps) }
        // Idles the main looper repeatedly until the IO coroutine finishes.
        while (!revision.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        runBlocking { revision.await() }
        val luces = apps.take(5).map { Estado.luces[it.url] }
        assertEquals(listOf(Estado.Luz.VIVA, Estado.Luz.VIVA, Estado.Luz.VIVA, Estado.Luz.CAIDA, Estado.Luz.CAIDA), luces)
        assertEquals(1, pedidas["/ok"])
        assertNull(Estado.luces[""])
    }

    @Test
    fun unIconoDirectoSeGuardaYNoSePideDosVeces() {
        respuestas["/icono.png"] = 200 to png(32)
        val conIcono = app(url("/"), url("/icono.png"))
        val icono = cargar(conIcono)!!
        assertEquals(32, icono.width)
        assertTrue(File(ctx.cacheDir, "iconos").listFiles()!!.single().readBytes().contentEquals(png(32)))
        assertSame(icono, cargar(conIcono))
        assertSame(icono, Iconos.enMemoria(conIcono))
        assertEquals(mapOf("/icono.png" to 1), pedidas)
    }

    @Test
    fun laPaginaDaSuAppleTouchIconAntesQueLosDemas() {
        respuestas["/app/"] = 200 to """<link rel="icon" href="/favicon-32.png"><link rel="apple-touch-icon" href="toque.png">""".toByteArray()
        respuestas["/favicon-32.png"] = 200 to png(32)
        respuestas["/app/toque.png"] = 200 to png(48)
        assertEquals(48, cargar(app(url("/app/")))!!.width)
        assertEquals(setOf("/app/", "/app/toque.png"), pedidas.keys)
    }

    @Test
    fun unIconoChicoSeRechazaYSeRecuerda() {
        respuestas["/chico.png"] = 200 to png(8)
        val conIcono = app(url("/"), url("/chico.png"))
        assertNull(cargar(conIcono))
        assertTrue(File(ctx.cacheDir, "iconos").list()!!.single().endsWith(".nada"))
        assertNull(cargar(conIcono))
        assertEquals(1, pedidas["/chico.png"])
    }

    @Test
    fun unIconoViejoSigueTrasUnFracasoYUnReinicio() {
        respuestas["/viejo.png"] = 200 to png(32)
        val conIcono = app(url("/"), url("/viejo.png"))
        cargar(conIcono)
        File(ctx.cacheDir, "iconos").listFiles()!!.single().setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
        respuestas.remove("/viejo.png")
        // Each restart empties the process memory.
        val memoria = Iconos::class.java.getDeclaredField("memoria").apply { isAccessible = true }
        repeat(2) {
            (memoria.get(Iconos) as HashMap<*, *>).clear()
            assertEquals(32, cargar(conIcono)?.width)
        }
        assertEquals(2, pedidas["/viejo.png"])
    }
}
