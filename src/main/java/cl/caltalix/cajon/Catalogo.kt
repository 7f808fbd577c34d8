/*
 * The drawer's catalogue: the owner's apps, in the order the list shows them. grupos splits a list
 * into Grupo by App.grupo, keeping the order in which each group first appears.
 */
package cl.caltalix.cajon

object Catalogo {
    val apps = listOf(
        App("Carta", "Menú del día para los clientes", "https://carta.caltalix.example/", null, "Local",
            icono = "https://carta.caltalix.example/icono-192.png"),
        App("Pedidos", "Pedidos y despachos del día", "https://pedidos.caltalix.example/", null, "Local"),
        App("Caja", "Punto de venta", "https://caja.caltalix.example/", "cl.caltalix.caja", "Local"),
        App("Bodega", "Inventario y compras", "https://bodega.caltalix.example/", null, "Oficina"),
        App("Respaldo", "Copia los archivos del local", "", null, "Oficina",
            ficha = Ficha("C:\\Caltalix\\Respaldo", "0.4", "Copia solo lo que cambió", null)),
        App("Sueldos", "Remuneraciones del personal", "https://sueldos.caltalix.example/", null, "Oficina",
            privada = true),
    )

    fun grupos(apps: List<App>) = apps.groupBy { it.grupo }.map { (nombre, deEse) -> Grupo(nombre, deEse) }
}
