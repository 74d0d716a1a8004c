package com.calnono.tablon.plazofijo.flujo

object Helper {

  //This method applies a criteria to identify ambiguous rows.
  //That criteria is: "At least one field has more than one distinct value"
  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // Every field tested below must be a key here, or the lookup throws NoSuchElementException.
    val rowAsMap: Map[String, Set[Any]] = row.toMap

    (rowAsMap("fec_data").size > 1 ||
    rowAsMap("aplicativo").size > 1 ||
    rowAsMap("cod_entidad").size > 1 ||
    rowAsMap("cod_sucursal").size > 1 ||
    rowAsMap("cod_contrato").size > 1 ||
    rowAsMap("nro_secuencia").size > 1 ||
    rowAsMap("nro_sec_renovacion").size > 1 ||
    rowAsMap("cod_moneda").size > 1 ||
    rowAsMap("fec_pago_interes").size > 1 ||
    rowAsMap("fec_precancel").size > 1 ||
    rowAsMap("imp_interes").size > 1 ||
    rowAsMap("v_dias").size > 1 ||
    rowAsMap("banda_liq").size > 1)
  }

}
