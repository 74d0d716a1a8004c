/*
 * Decides whether a grouped record is ambiguous: the record is a set of (column, distinct values)
 * pairs, turned into a map and reported ambiguous when any listed column holds two or more values.
 * Columns not in the list are ignored, and an empty value set counts as unambiguous. If the same
 * column appears in two pairs, toMap keeps only one of them, whichever the set yields last.
 */
package com.calnono.tablon.plazofijomayordg

/**
 * The || chain stops at the first ambiguous column, so a record whose fec_data has two values
 * returns true even if later columns are missing.
 */
object Helper {

  //This method applies a criteria to identify ambiguous rows.
  //That criteria is: "At least one field has more than one distinct value"
  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // Every field tested below must be a key here, or the lookup throws NoSuchElementException.
    val rowAsMap: Map[String, Set[Any]] = row.toMap

    (rowAsMap("fec_data").size > 1 ||
    rowAsMap("aplicativo").size > 1 ||
    rowAsMap("nup").size > 1 ||
    rowAsMap("cod_entidad").size > 1 ||
    rowAsMap("cod_sucursal").size > 1 ||
    rowAsMap("num_operacion").size > 1 ||
    rowAsMap("cod_moneda").size > 1 ||
    rowAsMap("cod_tip_operacion").size > 1 ||
    rowAsMap("fec_alta").size > 1 ||
    rowAsMap("fec_vencimiento").size > 1 ||
    rowAsMap("tipo_tasa").size > 1 ||
    rowAsMap("fec_prox_rep_tasa").size > 1 ||
    rowAsMap("fec_precancel").size > 1 ||
    rowAsMap("tasa").size > 1 ||
    rowAsMap("tasa_base").size > 1 ||
    rowAsMap("cod_tasa_base").size > 1 ||
    rowAsMap("coef_spread").size > 1 ||
    rowAsMap("ind_ajuste_capital").size > 1 ||
    rowAsMap("cod_moneda_alm").size > 1 ||
    rowAsMap("imp_capital_morig").size > 1 ||
    rowAsMap("cod_rubro_capital_morig").size > 1 ||
    rowAsMap("imp_capital_mnac").size > 1 ||
    rowAsMap("cod_rubro_capital_mnac").size > 1 ||
    rowAsMap("imp_int_dev_morig").size > 1 ||
    rowAsMap("cod_rubro_int_dev_morig").size > 1 ||
    rowAsMap("imp_int_dev_mnac").size > 1 ||
    rowAsMap("cod_rubro_int_dev_mnac").size > 1 ||
    rowAsMap("imp_interes_morig").size > 1 ||
    rowAsMap("imp_interes_mnac").size > 1 ||
    rowAsMap("imp_aju_cap_morig").size > 1 ||
    rowAsMap("cod_rubro_aju_cap_morig").size > 1 ||
    rowAsMap("imp_aju_cap_mnac").size > 1 ||
    rowAsMap("cod_rubro_aju_cap_mnac").size > 1 ||
    rowAsMap("banda_liq").size > 1 ||
    rowAsMap("banda_tasa").size > 1 ||
    rowAsMap("imp_tot_deposito_mnac").size > 1 ||
    rowAsMap("imp_tot_depo_garanb_mnac").size > 1 ||
    rowAsMap("ind_contrato_cubierto_sgd").size > 1 ||
    rowAsMap("tasa_limite").size > 1 ||
    rowAsMap("cod_motivo_no_cobertura").size > 1 ||
    rowAsMap("ind_garantizado").size > 1 ||
    rowAsMap("imp_tot_depo_garand_mnac").size > 1)
  }

}
