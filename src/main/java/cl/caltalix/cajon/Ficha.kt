/*
 * Immutable value holding four nullable text fields, compared field by field.
 */
package cl.caltalix.cajon

data class Ficha(
    val carpeta: String?,
    val version: String?,
    val novedad: String?,
    val pendiente: String?
)
