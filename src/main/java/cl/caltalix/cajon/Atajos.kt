/*
 * Publishes up to four dynamic launcher shortcuts from a list of apps. actualizar ranks pinned
 * names before apps with positive usage counts, and each shortcut opens MainActivity with ACCION,
 * carrying the app name under EXTRA.
 */
package cl.caltalix.cajon

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

object Atajos {
    const val ACCION = "cl.caltalix.cajon.ABRIR"
    const val EXTRA = "app"

    // Reconstruye los accesos dinámicos: primero las fijadas y luego las más
    // usadas, sin repetir y con un máximo de 4.
    fun actualizar(
        ctx: Context,
        apps: List<App>,
        fijadas: List<String>,
        usos: Map<String, Int>
    ) {
        val porNombre = apps.associateBy { it.nombre }
        // Pinned names with no matching app are dropped; for example, pinned [A] with usage {B:3,
        // A:5} gives A, A, B before deduplication.
        val destacadas = fijadas.mapNotNull { porNombre[it] } +
            apps.filter { (usos[it.nombre] ?: 0) > 0 }.sortedByDescending { usos[it.nombre] }

        // distinctBy keeps the first copy, so a pinned app holds its pinned position.
        val elegidas = destacadas
            .distinctBy { it.nombre }
            .filter { it.url.isNotBlank() || it.paquete != null }
            .take(4)

        // Each shortcut's rank follows its list position.
        val infos = elegidas.mapIndexed { i, app ->
            ShortcutInfoCompat.Builder(ctx, "app-$i-${app.nombre}")
                .setShortLabel(app.nombre.take(24))
                .setLongLabel(app.nombre)
                .setIcon(
                    Iconos.enMemoria(app)?.let { IconCompat.createWithBitmap(it) }
                        ?: IconCompat.createWithResource(ctx, R.drawable.ic_launcher)
                )
                .setIntent(
                    Intent(ctx, MainActivity::class.java).setAction(ACCION).putExtra(EXTRA, app.nombre)
                )
                .setRank(i)
                .build()
        }
        // Any exception from publishing is swallowed.
        try {
            ShortcutManagerCompat.setDynamicShortcuts(ctx, infos)
        } catch (_: Exception) {
        }
    }
}
