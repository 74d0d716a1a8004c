/*
 * Decides whether a grouped row is ambiguous, meaning it holds more than one distinct value in any
 * of a fixed list of loan columns.
 */
package com.calnono.tablon.prestamos

object TableOperations {

  /**
   * Each pair is a column name with the set of values seen for it. A column with no values (size
   * 0) does not count as ambiguous.
   */
  def clIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // If a column name appears twice, toMap keeps the last pair. A listed column that is absent
    // makes the lookup throw NoSuchElementException.
    val rowAsMap = row.toMap
      // The || chain stops at the first column with two or more values. For example, "tasa" ->
      // Set(1.5, 2.0) returns true without checking the columns after it.
      rowAsMap("aplicativo").size > 1 ||
      rowAsMap("cod_moneda").size > 1 ||
      rowAsMap("cod_moneda_alm").size > 1 ||
      rowAsMap("cod_tip_producto").size > 1 ||
      rowAsMap("cod_producto").size > 1 ||
      rowAsMap("cod_subprodu").size > 1 ||
      rowAsMap("tipo_tasa").size > 1 ||
      rowAsMap("tasa").size > 1 ||
      rowAsMap("num_plazo").size > 1 ||
      rowAsMap("tipo_amortizacion").size > 1 ||
      rowAsMap("tipo_coeficiente").size > 1 ||
      rowAsMap("fec_prox_rep_tasa").size > 1 ||
      rowAsMap("opcion_precancel").size > 1 ||
      rowAsMap("num_cant_dia_cuota_min").size > 1 ||
      rowAsMap("ind_facturado").size > 1 ||
      rowAsMap("imp_capital_morig").size > 1 ||
      rowAsMap("imp_capital_mnac").size > 1 ||
      rowAsMap("imp_aju_cap").size > 1 ||
      rowAsMap("cod_rubro_aju_cap").size > 1 ||
      rowAsMap("imp_int_dev").size > 1 ||
      rowAsMap("cod_rubro_int_dev").size > 1 ||
      rowAsMap("cod_rubro_aju_cap_dev").size > 1 ||
      rowAsMap("porc_ajuste_cap").size > 1 ||
      rowAsMap("porc_capital_orig_resid").size > 1 ||
      rowAsMap("nup").size > 1 ||
      rowAsMap("cod_destino_fondos").size > 1 ||
      rowAsMap("desc_destino_fondos").size > 1 ||
      rowAsMap("cod_tip_propieda_hip").size > 1
  }

}
