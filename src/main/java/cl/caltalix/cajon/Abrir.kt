/*
 * Opens an App by trying, in order, its Android launch intent, an installed Chrome web-app
 * (WebAPK) whose scope covers the URL, a Custom Tab, and finally any activity that handles the
 * URI. Each failed step falls through to the next, with a Toast where the user should know.
 * instalada chooses the WebAPK package with help from alcanceDe, leer and cubre, and diagnostico
 * runs the same PackageManager queries to build a readable report. No state is kept between calls,
 * so every call queries the PackageManager afresh.
 */
package cl.caltalix.cajon

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/** Abre una App: su app Android, una web-app instalada o una pestaña de Chrome. */
object Abrir {

    /**
     * Returns true once an activity has been started. It returns false only when there is no URL
     * or when both the Custom Tab and the plain view intent fail.
     */
    fun app(ctx: Context, app: App): Boolean {
        app.paquete?.let { paquete ->
            ctx.packageManager.getLaunchIntentForPackage(paquete)?.let { li ->
                ctx.startActivity(li)
                return true
            }
        }
        // This is reached when there is no package or it has no launch intent.
        if (app.url.isBlank()) {
            Toast.makeText(ctx, "${app.nombre} solo funciona en el PC", Toast.LENGTH_SHORT).show()
            return false
        }
        val uri = Uri.parse(app.url)

        // FLAG_ACTIVITY_NEW_TASK lets this start work even when ctx is not an Activity.
        instalada(ctx, uri)?.let { pkg ->
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return true
            } catch (e: Exception) {
                // La web-app elegida no aceptó la dirección: se sigue con Chrome.
                Toast.makeText(ctx, "La app de ${app.nombre} no aceptó la dirección; abro en Chrome", Toast.LENGTH_SHORT).show()
            }
        }

        // If the Custom Tab launch throws, the plain ACTION_VIEW intent lets Android pick any
        // handler for the URI.
        return try {
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder().setToolbarColor(ctx.getColor(R.color.fondo)).build()
                )
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                .build()
                .launchUrl(ctx, uri)
            true
        } catch (e: Exception) {
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)); true }
            catch (e2: Exception) { Toast.makeText(ctx, "No pude abrir ${app.nombre}", Toast.LENGTH_SHORT).show(); false }
        }
    }

    // Si hay una web-app ya instalada (WebAPK) que cubre la URL, se devuelve
    // su paquete para abrir ESA instalación. Si no hay, null.
    //
    // El paquete de la shell NO determina el alcance: el dato que decide es
    // org.chromium.webapk.shell_apk.scope (o el start_url).
    private fun instalada(ctx: Context, uri: Uri): String? {
        val pm = ctx.packageManager
        val url = uri.toString()
        // GET_META_DATA fills each ApplicationInfo.metaData, which leer reads. If listing fails,
        // the list is empty and only the final resolver query can still find a package.
        val instalados = try {
            if (Build.VERSION.SDK_INT >= 33)
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            else @Suppress("DEPRECATION") pm.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            emptyList()
        }

        val webapks = instalados.filter { it.packageName.startsWith("org.chromium.webapk") }

        // Entre las que declaran un alcance que cubre la URL, gana la de
        // alcance más largo (la más específica).
        val porAlcance = webapks.mapNotNull { app ->
            alcanceDe(pm, app)?.takeIf { cubre(it, url) }?.let { Pair(app.packageName, it.length) }
        }.maxByOrNull { it.second }?.first
        porAlcance?.let { return it }

        // Respaldo para apps de Chrome que no declaran alcance: la primera que
        // acepte la dirección o, si no, la que Android proponga con "webapk"
        // en el paquete.
        val browsable = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)

        // Each WebAPK is asked on its own through setPackage. The first one in the installed-list
        // order that has a matching activity wins.
        webapks.firstOrNull { app ->
            val otra = Intent(browsable).setPackage(app.packageName)
            val res = if (Build.VERSION.SDK_INT >= 33)
                pm.queryIntentActivities(otra, PackageManager.ResolveInfoFlags.of(0))
            else @Suppress("DEPRECATION") pm.queryIntentActivities(otra, 0)
            res.isNotEmpty()
        }?.let { return it.packageName }

        // MATCH_ALL widens the query beyond default handlers. The first resolver whose package
        // contains "webapk" is returned, otherwise null.
        val lista = if (Build.VERSION.SDK_INT >= 33)
            pm.queryIntentActivities(browsable, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
        else @Suppress("DEPRECATION") pm.queryIntentActivities(browsable, PackageManager.MATCH_ALL)
        return lista.map { it.activityInfo.packageName }.firstOrNull { it.contains("webapk") }
    }

    /**
     * The default URL is only a sample. For each app whose package contains "webapk", the report
     * lists its label, the last 10 characters of its package, its scope or "?", how many of its
     * activities match (-1 on error) and its meta-data keys without the shell_apk prefix.
     */
    fun diagnostico(ctx: Context, url: String = "https://cliente.example/carta"): String {
        val pm = ctx.packageManager
        val uri = Uri.parse(url)
        val sb = StringBuilder("Prueba: $url\n")

        val instalados = try {
            if (Build.VERSION.SDK_INT >= 33)
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            else @Suppress("DEPRECATION") pm.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: Exception) { sb.append("Error al listar: ${e.message}\n"); emptyList() }

        val webapks = instalados.filter { it.packageName.contains("webapk") }
        sb.append("Apps vistas: ${instalados.size} · de Chrome: ${webapks.size}\n\n")

        val browsable = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        for (app in webapks) {
            val nombre = pm.getApplicationLabel(app)
            val claves = app.metaData?.keySet()
                ?.joinToString(", ") { it.removePrefix("org.chromium.webapk.shell_apk.") } ?: "sin meta-data"
            val enEsta = try {
                val otra = Intent(browsable).setPackage(app.packageName)
                val res = if (Build.VERSION.SDK_INT >= 33)
                    pm.queryIntentActivities(otra, PackageManager.ResolveInfoFlags.of(0))
                else @Suppress("DEPRECATION") pm.queryIntentActivities(otra, 0)
                res.size
            } catch (e: Exception) { -1 }
            val alcance = alcanceDe(pm, app) ?: "?"
            sb.append("• $nombre (${app.packageName.takeLast(10)})\n")
                .append("  alcance: $alcance\n")
                .append("  abre la dirección: $enEsta\n")
                .append("  claves: $claves\n")
        }
        // Falls back to an empty string if the query throws.
        val generica = try {
            val res = if (Build.VERSION.SDK_INT >= 33)
                pm.queryIntentActivities(browsable, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
            else @Suppress("DEPRECATION") pm.queryIntentActivities(browsable, PackageManager.MATCH_ALL)
            res.joinToString { it.activityInfo.packageName }
        } catch (e: Exception) { "" }
        sb.append("\nQuién abre la dirección: $generica\n")
            .append("Elegida: ${instalada(ctx, uri) ?: "ninguna"}")
        return sb.toString()
    }

    /**
     * Alcance declarado en el meta-data de un WebAPK:
     * org.chromium.webapk.shell_apk.scope, o derivado del start_url
     * (hasta su última "/").
     */
    private fun leer(m: Bundle?): String? {
        m?.getString("org.chromium.webapk.shell_apk.scope")?.let { return it }
        return m?.getString("org.chromium.webapk.shell_apk.startUrl")
            ?.substringBeforeLast('/')?.plus("/")
    }

    /** Los WebAPK de Chrome guardan su alcance en la Application o en alguna
     *  Activity; se interrogan las dos. */
    private fun alcanceDe(pm: PackageManager, app: ApplicationInfo): String? {
        // Application meta-data is read first, then each activity's meta-data in declaration
        // order, and the first hit wins. Any exception, such as a package that can no longer be
        // found, ends with null.
        leer(app.metaData)?.let { return it }
        try {
            val flags = PackageManager.GET_ACTIVITIES or PackageManager.GET_META_DATA
            val pi = if (Build.VERSION.SDK_INT >= 33)
                pm.getPackageInfo(app.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            else @Suppress("DEPRECATION") pm.getPackageInfo(app.packageName, flags)
            pi.activities?.forEach { a -> leer(a.metaData)?.let { return it } }
        } catch (_: Exception) {}
        return null
    }

    private fun limpia(s: String) = s.lowercase().replace("://www.", "://").trimEnd('/')

    /** ¿El alcance cubre la URL? Exacta, o bajo él como ruta, consulta o
     *  fragmento. Nada de startsWith suelto, para que un dominio no se cuele
     *  en otro que solo empieza igual. */
    private fun cubre(alcance: String, url: String): Boolean {
        val al = limpia(alcance)
        val u = limpia(url)
        return u == al || u.startsWith("$al/") || u.startsWith("$al?") || u.startsWith("$al#")
    }
}
