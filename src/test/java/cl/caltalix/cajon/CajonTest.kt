/*
 * Runs MainActivity under Robolectric on a 360 by 780 dp screen and drives it through its Compose
 * nodes: rows, lights and icons, taps that start activities, the card, pins, the clave and the
 * shortcuts Atajos publishes. Started intents are read back from the shadow application. WebApks
 * and launcher activities are faked in the shadow package manager. Shortcuts are read through
 * ShortcutManagerCompat. Every launch first writes Carta's icon file, so Carta's row can show an
 * icon with no site to fetch it from.
 */
package cl.caltalix.cajon

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The drawer as a person uses it: MainActivity with the real catalogue, and Abrir and Atajos under it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class CajonTest {
    /**
     * The rule launches nothing itself; each test starts the activity through ActivityScenario,
     * and the rule then finds that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    // Carta's icon waits in Iconos's cache folder, so that every start finds it there.
    private fun lanzar(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // The file name is the lowercase hex of the SHA-1 of Carta's icono url (Catalogo.apps[0]);
        // %02x turns each signed byte into two digits, so byte -1 becomes "ff" and byte 10 becomes
        // "0a".
        val clave = MessageDigest.getInstance("SHA-1").digest(Catalogo.apps[0].icono!!.toByteArray())
        File(ctx.cacheDir, "iconos").apply { mkdirs() }.resolve(clave.joinToString("") { "%02x".format(it) })
            .writeBytes(File("src/main/res/drawable/ic_launcher.png").readBytes())
        return ActivityScenario.launch(intent)
    }

    /**
     * Drains every intent started so far and keeps the last one, or null if none; because the
     * queue is emptied, a later call sees only newer starts.
     */
    private fun ultima(): Intent? = generateSequence { shadowOf(ctx).nextStartedActivity }.lastOrNull()
    /**
     * Sorted by rank, so the labels come out in the order Atajos ranked them.
     */
    private fun dinamicos() = ShortcutManagerCompat.getDynamicShortcuts(ctx).sortedBy { it.rank }
    private fun atajos() = dinamicos().map { it.shortLabel }
    private fun tocar(texto: String) = compose.onNodeWithText(texto).performClick()
    /**
     * combinedClickable exposes the long press as an OnLongClick semantics action, which is
     * triggered here directly.
     */
    private fun mantener(texto: String) = compose.onNodeWithText(texto).performSemanticsAction(SemanticsActions.OnLongClick)

    /**
     * Fakes an installed package whose application metadata holds one string under the WebApk key
     * prefix plus clave, e.g. "scope" or "startUrl".
     */
    private fun instalarWebApk(paquete: String, clave: String, valor: String) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply {
            packageName = paquete
            applicationInfo = ApplicationInfo().apply {
                packageName = paquete
                metaData = Bundle().apply { putString("org.chromium.webapk.shell_apk.$clave", valor) }
            }
        }
    )

    /**
     * Native graphics make the drawn view real pixels; the screenshot goes to target/pantalla.png
     * for a person to look at, and only the text checks can fail.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun arrancaConElCatalogo() {
        val escena = lanzar()
        compose.onNodeWithText("Oficina").assertIsDisplayed()
        compose.onNodeWithText("Pedidos").assertIsDisplayed()
        compose.onNodeWithText("Pedidos y despachos del día").assertIsDisplayed()
        compose.waitForIdle()
        escena.onActivity { a ->
            val v = a.window.decorView
            val imagen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(imagen))
            val png = File("target/pantalla.png").absoluteFile
            png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Pantalla: $png")
        }
    }

    @Test
    fun cadaFilaMuestraSuLuzYSuIcono() {
        lanzar()
        // The catalogue's sites can't be reached from a test, so every row with a url ends CAIDA.
        for (app in Catalogo.apps.filter { !it.privada && it.url.isNotBlank() }) compose.waitUntil(20_000) {
            compose.onAllNodes(hasText(app.nombre) and hasContentDescription("CAIDA")).fetchSemanticsNodes().size == 1
        }
        compose.onAllNodes(hasText("Respaldo") and hasContentDescription("CAIDA")).assertCountEquals(0)
        compose.onNode(hasText("Carta") and hasContentDescription("Ícono de Carta")).assertIsDisplayed()
    }

    @Test
    fun tocarUnaWebAbrePestanaYCuentaElUso() {
        lanzar()
        tocar("Pedidos")
        val abierta = ultima()!!
        assertEquals(Intent.ACTION_VIEW, abierta.action)
        assertEquals("https://pedidos.caltalix.example/", abierta.dataString)
        assertTrue(abierta.hasExtra("android.support.customtabs.extra.SESSION"))
        compose.waitForIdle()
        assertEquals(listOf("Pedidos"), atajos())
    }

    @Test
    fun unPaqueteInstaladoSeAbrePorSuIntentDeInicio() {
        val inicio = ComponentName("cl.caltalix.caja", "cl.caltalix.caja.Inicio")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(inicio)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(
            inicio, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        lanzar()
        tocar("Caja")
        assertEquals(inicio, ultima()!!.component)
    }

    @Test
    fun unaWebApkSeEligePorSuAlcance() {
        instalarWebApk("org.chromium.webapk.corta", "scope", "https://a.example/")
        instalarWebApk("org.chromium.webapk.larga", "scope", "https://a.example/app/")
        instalarWebApk("org.chromium.webapk.inicio", "startUrl", "https://b.example/app/inicio")
        lanzar().onActivity { a ->
            fun abrir(url: String) = Abrir.app(a, App("Prueba", "", url, null, "g")).let { ultima()!!.`package` }
            assertEquals("org.chromium.webapk.larga", abrir("https://a.example/app/x"))
            assertNull(abrir("https://a.example.org/x"))
            assertEquals("org.chromium.webapk.inicio", abrir("https://b.example/app/x"))
        }
    }

    @Test
    fun sinPaqueteNiUrlSoloAvisa() {
        lanzar()
        tocar("Respaldo")
        assertEquals("Respaldo solo funciona en el PC", ShadowToast.getTextOfLatestToast())
        compose.waitForIdle()
        assertEquals(emptyList<CharSequence>(), atajos())
    }

    @Test
    fun atajosFijadasPrimeroLuegoLasMasUsadas() {
        val apps = listOf("A", "B", "C", "D", "E").map { App(it, "", "https://$it.example/", null, "g") } +
            App("F", "", "", null, "g")
        Atajos.actualizar(ctx, apps, listOf("C", "Z"), mapOf("A" to 1, "B" to 3, "C" to 1, "D" to 2, "E" to 1, "F" to 9))
        val dinamicos = dinamicos()
        assertEquals(listOf("C", "B", "D", "A"), dinamicos.map { it.shortLabel })
        dinamicos.forEach {
            assertEquals(Atajos.ACCION, it.intent.action)
            assertEquals(it.shortLabel, it.intent.getStringExtra(Atajos.EXTRA))
        }
    }

    @Test
    fun unAtajoAbreSuApp() {
        fun atajo(nombre: String) = Intent(ctx, MainActivity::class.java).setAction(Atajos.ACCION).putExtra(Atajos.EXTRA, nombre)
        lanzar(atajo("Bodega")).close()
        assertEquals("https://bodega.caltalix.example/", ultima()!!.dataString)
        lanzar(atajo("Una que ya no está"))
        assertNull(ultima()?.data)
    }

    @Test
    fun laTarjetaMuestraLaFicha() {
        lanzar()
        mantener("Respaldo")
        compose.onNodeWithText("Carpeta: C:\\Caltalix\\Respaldo").assertIsDisplayed()
        compose.onNodeWithText("Versión: 0.4").assertIsDisplayed()
        compose.onAllNodesWithText("Pendiente", substring = true).assertCountEquals(0)
    }

    @Test
    fun fijarPoneLaAppPrimeroYSeRecuerda() {
        lanzar().use {
            tocar("Pedidos")
            mantener("Bodega")
            tocar("Fijar")
            compose.waitForIdle()
            assertEquals(listOf("Bodega", "Pedidos"), atajos())
        }
        lanzar()
        mantener("Bodega")
        tocar("Desfijar")
        compose.waitForIdle()
        assertEquals(listOf("Pedidos"), atajos())
    }

    @Test
    fun elDiagnosticoNombraLaWebApkElegida() {
        instalarWebApk("org.chromium.webapk.carta", "scope", "https://carta.caltalix.example/")
        lanzar()
        mantener("Carta")
        tocar("Diagnóstico")
        compose.onNodeWithText("alcance: https://carta.caltalix.example/", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Elegida: org.chromium.webapk.carta", substring = true).assertIsDisplayed()
    }

    @Test
    fun lasPrivadasEsperanLaClave() {
        lanzar()
        fun probar(clave: String) {
            compose.onNode(hasSetTextAction()).performTextInput(clave)
            tocar("Ver privadas")
        }
        compose.onAllNodesWithText("Sueldos").assertCountEquals(0)
        probar("otra")
        assertEquals("Clave incorrecta", ShadowToast.getTextOfLatestToast())
        probar("")
        compose.onAllNodesWithText("Sueldos").assertCountEquals(0)
        probar(BuildConfig.CLAVE)
        compose.onNodeWithText("Sueldos").assertExists()
    }
}
