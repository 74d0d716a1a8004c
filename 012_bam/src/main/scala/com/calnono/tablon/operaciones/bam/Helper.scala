/*
 * Utilities for the BAM job: reading a key/value parameter table through Spark SQL, finding a
 * table's latest date partition up to a load date, and checking grouped rows for columns holding
 * more than one distinct value. The query methods need an implicit SQLContext; the ambiguity
 * checks take pairs of column name and the set of values seen for it.
 */
package com.calnono.tablon.operaciones.bam

import com.calnono.tablon.operaciones.bam.config.TablonOperacionesBamSettings
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

object Helper {

  /**
   * Column 0 of the configured query is the key and column 1 the value; quotes are removed and
   * comma-separated items trimmed, so "'a', 'b'" becomes "a,b". If a key appears twice, toMap
   * keeps the later pair.
   */
  def getParameters(config: Config)(implicit sqlCtxt: SQLContext): Map[String, String] = {
    val properties = new TablonOperacionesBamSettings(config)
    import sqlCtxt.implicits._
    sqlCtxt.sql(properties.tableParameters)
      .map(row => (row.getAs[String](0), row.getAs[String](1)))
      .mapValues(t => t.replaceAllLiterally("'", "").split(',').map(_.trim).mkString(","))
      .collect.toMap
  }

  def getMaxDataDatePart(schema_table_name: String, loadDate: String)(implicit sqlCtxt: SQLContext): String = {
    import sqlCtxt.implicits._
    // loadDate is inserted unquoted; when no partition is at or before it, max yields one null
    // row, so the method returns null.
    sqlCtxt.sql(s"select max(data_date_part) from $schema_table_name where data_date_part <= $loadDate")
      .map(row => row.getString(0))
      .first
  }

  def anyColIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // True once any column's value set holds two or more values; an empty row gives false.
    row.foldLeft(false)(_ || _._2.size > 1)
  }

  def bamIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    val rowAsMap = row.toMap
    // Only the listed columns are checked; a listed name absent from the row makes the lookup
    // throw NoSuchElementException.
    rowAsMap("cod_tip_operacion").size > 1 ||
      rowAsMap("cod_especie_sis_origen").size > 1 ||
      rowAsMap("cod_especie_local").size > 1 ||
      rowAsMap("num_cantidad_negociada").size > 1 ||
      rowAsMap("cod_moneda_negociacion").size > 1 ||
      rowAsMap("precio_especie_mneg").size > 1 ||
      rowAsMap("imp_negociado").size > 1 ||
      rowAsMap("precio_cotiza_mneg").size > 1 ||
      rowAsMap("imp_negociado_ars").size > 1 ||
      rowAsMap("cod_cliente_sis_origen").size > 1 ||
      rowAsMap("num_per_cliente").size > 1 ||
      rowAsMap("fec_concertacion").size > 1 ||
      rowAsMap("fec_vencimiento").size > 1 ||
      rowAsMap("cod_cartera").size > 1 ||
      rowAsMap("cod_portafolio").size > 1 ||
      rowAsMap("cod_portafolio_seg").size > 1 ||
      rowAsMap("cod_operacion_referida").size > 1 ||
      rowAsMap("ind_anulado_x_rojo").size > 1 ||
      rowAsMap("fec_carga").size > 1 ||
      rowAsMap("ind_pase").size > 1 ||
      rowAsMap("cod_ubicacion_mercado").size > 1 ||
      rowAsMap("coef_ratio_local").size > 1 ||
      rowAsMap("cod_tip_instrumento").size > 1 ||
      rowAsMap("cod_disponibilidad").size > 1 ||
      rowAsMap("precio_liq").size > 1 ||
      rowAsMap("num_cantidad_liq").size > 1 ||
      rowAsMap("fec_liquidacion").size > 1 ||
      rowAsMap("ind_alta_mod_canc").size > 1 ||
      rowAsMap("ind_afecta_resultados").size > 1 ||
      rowAsMap("fec_concertacion_anterior").size > 1
  }
}
