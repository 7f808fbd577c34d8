/*
 * The drawer's screen: the catalogue's groups, each app in a row with its icon, name, description
 * and the light of its site. A tap opens the app and counts the use, a long press shows its card,
 * and the clave shows the private apps. Pinned names and use counts live in SharedPreferences and
 * go to Atajos; a shortcut's intent (Atajos.ACCION) opens the app it names.
 */
package cl.caltalix.cajon

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Las privadas se ven desde que se escribe la clave hasta que la app termina.
private var conClave by mutableStateOf(false)

/**
 * Shared palette: claro for main text and the cursor, tenue for secondary text and group headers,
 * boton behind buttons and behind the placeholder icon.
 */
private val claro = Color(0xFFECE8F4)
private val tenue = Color(0xFFA9A3B8)
private val boton = Color(0xFF3A3448)

class MainActivity : ComponentActivity() {
    // Lazy, so prefs are only read once the activity has a context, inside onCreate or later.
    private val prefs by lazy { getSharedPreferences("cajon", MODE_PRIVATE) }
    // Use counts by app name, kept as Compose state so rows and shortcuts recompose when a count
    // changes; each is stored under the key "uso:" plus the name.
    private val usos = mutableStateMapOf<String, Int>()
    // Pinned names in the order they were pinned; stored as one string joined by newlines.
    private val fijadas = mutableStateListOf<String>()

    // Until the clave is entered, apps marked privada are dropped, so the catalogue shows five of
    // its six apps.
    private fun visibles() = Catalogo.apps.filter { conClave || !it.privada }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores every count from keys with the "uso:" prefix, e.g. "uso:Caja" = 3 gives
        // usos["Caja"] = 3.
        prefs.all.forEach { (k, v) -> if (k.startsWith("uso:")) usos[k.removePrefix("uso:")] = v as Int }
        // With nothing saved the default "" splits into [""], which the filter turns into an empty
        // list.
        fijadas += prefs.getString("fijadas", "")!!.split('\n').filter { it.isNotEmpty() }
        // Only on a fresh launch, so recreating the activity does not reopen the app again; the
        // lookup goes through visibles(), so a shortcut naming a private app, or a name not in the
        // catalogue, opens nothing.
        if (savedInstanceState == null && intent.action == Atajos.ACCION)
            visibles().find { it.nombre == intent.getStringExtra(Atajos.EXTRA) }?.let(::abrir)
        setContent { Pantalla() }
    }

    // The use is counted only when Abrir.app reports success; a first use goes from 0 to 1 and is
    // written in the background.
    private fun abrir(app: App) {
        if (!Abrir.app(this, app)) return
        val n = (usos[app.nombre] ?: 0) + 1
        usos[app.nombre] = n
        prefs.edit().putInt("uso:${app.nombre}", n).apply()
    }

    private fun fijar(app: App) {
        // Toggles the pin: remove returns true if the name was pinned, otherwise it is appended at
        // the end; the whole list is then saved again.
        if (!fijadas.remove(app.nombre)) fijadas += app.nombre
        prefs.edit().putString("fijadas", fijadas.joinToString("\n")).apply()
    }

    @Composable
    private fun Pantalla() {
        // Reads conClave, so entering the clave recomposes with the private apps included.
        val apps = visibles()
        var tarjeta by remember { mutableStateOf<App?>(null) }
        // Restarts the site checks whenever the visible list changes, for example after the clave
        // is entered.
        LaunchedEffect(apps) { Estado.revisar(apps) }
        // Plain copies taken during composition, so the effect keys compare by content and any pin
        // or use-count change restarts Atajos.actualizar.
        val fijas = fijadas.toList()
        val cuentas = usos.toMap()
        LaunchedEffect(apps, fijas, cuentas) { Atajos.actualizar(this@MainActivity, apps, fijas, cuentas) }
        Column {
            if (!conClave) Clave()
            LazyColumn {
                // One header item per group, followed by its rows, in the order Catalogo.grupos
                // returns the groups.
                Catalogo.grupos(apps).forEach { grupo ->
                    item { BasicText(grupo.nombre, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), TextStyle(tenue, 13.sp, FontWeight.Bold)) }
                    items(grupo.apps) { app -> Fila(app, { abrir(app) }, { tarjeta = app }) }
                }
            }
        }
        // The card dialog is shown while a long-pressed app is held; dismissing it clears tarjeta.
        tarjeta?.let { Tarjeta(it) { tarjeta = null } }
    }

    @Composable
    private fun Clave() {
        // The typed text is local to this row and is cleared after every attempt, right or wrong.
        var escrita by remember { mutableStateOf("") }
        Row(Modifier.padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("Clave", style = TextStyle(tenue))
            BasicTextField(
                escrita, { escrita = it },
                Modifier.weight(1f).padding(horizontal = 8.dp).background(Color(0xFF2A2633)).padding(8.dp),
                textStyle = TextStyle(claro), singleLine = true, cursorBrush = SolidColor(claro),
                visualTransformation = PasswordVisualTransformation(),
            )
            Boton("Ver privadas") {
                // A match sets the process-wide conClave, which hides this row and shows the
                // private apps until the process ends.
                if (escrita == BuildConfig.CLAVE) conClave = true
                else Toast.makeText(this@MainActivity, "Clave incorrecta", Toast.LENGTH_SHORT).show()
                escrita = ""
            }
        }
    }

    @Composable
    private fun Fila(app: App, alTocar: () -> Unit, alMantener: () -> Unit) {
        // Starts with the icon Iconos.enMemoria gives and then takes whatever Iconos.cargar
        // returns; it is keyed by app, so it restarts when the row shows another app.
        val icono by produceState(Iconos.enMemoria(app), app) { value = Iconos.cargar(this@MainActivity, app) }
        Row(
            Modifier.fillMaxWidth().combinedClickable(onLongClick = alMantener, onClick = alTocar).padding(16.dp, 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val marco = Modifier.size(40.dp)
            icono?.let { Image(it.asImageBitmap(), "Ícono de ${app.nombre}", marco) }
                ?: Box(marco.background(boton, RoundedCornerShape(8.dp)))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                BasicText(app.nombre, style = TextStyle(claro, 17.sp))
                BasicText(app.desc, style = TextStyle(tenue, 13.sp))
            }
            // No dot is drawn when Estado.luces has no entry for this url.
            Estado.luces[app.url]?.let { luz ->
                val color = when (luz) {
                    Estado.Luz.REVISANDO -> Color(0xFFE0B030)
                    Estado.Luz.VIVA -> Color(0xFF3CC864)
                    Estado.Luz.CAIDA -> Color(0xFFE04848)
                }
                // The dot has only a color, so the Luz name is given as its accessibility
                // description.
                Box(Modifier.size(12.dp).background(color, CircleShape).semantics { contentDescription = luz.name })
            }
        }
    }

    @Composable
    private fun Tarjeta(app: App, alCerrar: () -> Unit) = Dialog(alCerrar) {
        // Held inside the dialog, so a diagnosis report is gone once the card is closed.
        var informe by remember { mutableStateOf<String?>(null) }
        Column(
            Modifier.background(Color(0xFF221E2B), RoundedCornerShape(12.dp)).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BasicText(app.nombre, style = TextStyle(claro, 20.sp, FontWeight.Bold))
            BasicText(app.desc, style = TextStyle(tenue))
            // Apps without a ficha show no extra lines, and a ficha field that is null is skipped.
            app.ficha?.run { listOf("Carpeta" to carpeta, "Versión" to version, "Novedad" to novedad, "Pendiente" to pendiente) }
                ?.forEach { (rotulo, valor) -> if (valor != null) BasicText("$rotulo: $valor", style = TextStyle(claro)) }
            // The label reads fijadas, so it flips between Fijar and Desfijar while the card stays
            // open.
            Boton(if (app.nombre in fijadas) "Desfijar" else "Fijar") { fijar(app) }
            // Apps with a blank url, such as Respaldo, get no Diagnóstico button; the report
            // appears below it.
            if (app.url.isNotBlank()) Boton("Diagnóstico") { informe = Abrir.diagnostico(this@MainActivity, app.url) }
            informe?.let { BasicText(it, style = TextStyle(tenue, 12.sp)) }
        }
    }
}

/**
 * Text button shared by the clave row and the card: claro text on a rounded boton background.
 */
@Composable
private fun Boton(rotulo: String, alTocar: () -> Unit) =
    BasicText(rotulo, Modifier.clickable(onClick = alTocar).background(boton, RoundedCornerShape(8.dp)).padding(12.dp, 8.dp), TextStyle(claro))
