/*
 * Decides whether a group of rows is ambiguous, meaning any column from a fixed list has collected
 * more than one distinct value.
 */
package com.calnono.tablon.derivadosvencidos

object TableOperations {

  /**
   * Each pair maps a column name to its distinct values. For example, fec_vencimiento -> Set(d1,
   * d2) makes the result true. Any listed column absent from row makes the lookup throw
   * NoSuchElementException.
   */
  def clIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    val rowAsMap = row.toMap
    rowAsMap("cod_tip_operacion").size > 1 ||
      rowAsMap("cod_mercado_ndf").size > 1 ||
      rowAsMap("cod_dir_operacion").size > 1 ||
      rowAsMap("cod_cartera").size > 1 ||
      rowAsMap("cod_portafolio").size > 1 ||
      rowAsMap("cod_tip_instrumento").size > 1 ||
      rowAsMap("fec_concertacion").size > 1 ||
      rowAsMap("fec_vencimiento").size > 1 ||
      rowAsMap("imp_past_cash_vto").size > 1 ||
      rowAsMap("imp_financing_vto").size > 1 ||
      rowAsMap("imp_financing_act").size > 1 ||
      rowAsMap("imp_financing_diario_ant").size > 1 ||
      rowAsMap("imp_financing_mensual_ant").size > 1 ||
      rowAsMap("imp_financing_anual_ant").size > 1 ||
      rowAsMap("imp_bruto_diario").size > 1 ||
      rowAsMap("imp_neto_diario").size > 1 ||
      rowAsMap("imp_monto_compra_ndf_usd_ultimo").size > 1 ||
      rowAsMap("imp_monto_venta_ndf_usd_ultimo").size > 1 ||
      rowAsMap("precio_futuro_rfx_mae_fecha_anterior").size > 1 ||
      rowAsMap("precio_futuro_rfx_mae_fecha_actual").size > 1
  }

}
