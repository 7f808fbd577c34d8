/*
 * Immutable pairing of a name with its list of App entries.
 */
package cl.caltalix.cajon

data class Grupo(
    val nombre: String,
    val apps: List<App>
)
