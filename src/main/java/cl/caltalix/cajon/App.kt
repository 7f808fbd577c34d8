/*
 * Immutable entry to launch: a name, a target URL, an optional Android package, a group and
 * display extras.
 */
package cl.caltalix.cajon

data class App(
    val nombre: String,
    val desc: String,
    val url: String,          // destino
    val paquete: String?,     // app Android instalada, si existe
    val grupo: String,
    val icono: String? = null, // nombre del ícono
    val privada: Boolean = false,
    val ficha: Ficha? = null,
)
