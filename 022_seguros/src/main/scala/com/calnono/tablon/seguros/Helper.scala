/*
 * Spark UDFs that take the last element of an array column or count a marker value in it, plus a
 * test over (column name, distinct values) pairs. Each UDF yields SQL null for an empty array, and
 * its result depends on the order the array arrives in.
 */
package com.calnono.tablon.seguros

import org.apache.spark.sql.functions.udf

object Helper {
  /**
   * Returns null directly because String is nullable; ["A","B"] gives "B".
   */
  def masActualizadoStr = udf((array: Seq[String]) => array.size match {
    case 0 => null
    case _ => array.last
  })

  /**
   * Int has no null, so None marks the empty case and Spark writes it as null.
   */
  def masActualizadoInt = udf((array: Seq[Int]) => array.size match {
    case 0 => None
    case _ => Some(array.last)
  })

  def masActualizadoDouble = udf((array: Seq[Double]) => array.size match {
    case 0 => None
    case _ => Some(array.last)
  })

  /**
   * An empty array gives null rather than 0; ["ALTA","REHABILITACION","REHABILITACION"] gives 2.
   */
  def contarRehabilitaciones = udf((array: Seq[String]) => array.size match {
    case 0 => None
    case _ => Some(array.count(_ == "REHABILITACION"))
  })

  /**
   * True when any listed column holds more than one distinct value; a listed name missing from the
   * input makes the lookup throw NoSuchElementException.
   */
  def segIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // If a name appears in two pairs, toMap keeps only one of them.
    val rowAsMap = row.toMap

    rowAsMap("desc_ramo").size > 1 || rowAsMap("num_endoso").size > 1 ||
      rowAsMap("num_poliza_ant").size > 1 || rowAsMap("num_certificado_ant").size > 1 ||
      rowAsMap("num_renovaciones").size > 1 || rowAsMap("num_rehabilitaciones").size > 1 ||
      rowAsMap("cod_canal").size > 1 || rowAsMap("desc_canal").size > 1 ||
      rowAsMap("cod_zona").size > 1 || rowAsMap("cod_sucursal").size > 1 ||
      rowAsMap("desc_sucursal").size > 1 || rowAsMap("cod_segmento").size > 1 ||
      rowAsMap("desc_segmento").size > 1 || rowAsMap("cod_subsegmento").size > 1 ||
      rowAsMap("desc_subsegmento").size > 1 || rowAsMap("cod_producto").size > 1 ||
      rowAsMap("desc_producto").size > 1 || rowAsMap("cod_tip_producto").size > 1 ||
      rowAsMap("desc_tip_producto").size > 1 || rowAsMap("cod_clase_producto").size > 1 ||
      rowAsMap("desc_clase_producto").size > 1 || rowAsMap("cod_plan").size > 1 ||
      rowAsMap("desc_plan").size > 1 || rowAsMap("num_persona").size > 1 ||
      rowAsMap("ind_vigente").size > 1 || rowAsMap("ind_renovado").size > 1 ||
      rowAsMap("fec_alta").size > 1 || rowAsMap("fec_alta_primera_emision").size > 1 ||
      rowAsMap("imp_cuota").size > 1 || rowAsMap("num_cuotas_pagadas").size > 1 ||
      rowAsMap("num_cuotas_pagadas_acumulado").size > 1 || rowAsMap("cod_empleado_emision").size > 1 ||
      rowAsMap("nom_empleado_emision").size > 1 || rowAsMap("fec_anulacion").size > 1 ||
      rowAsMap("cod_causa_anulacion").size > 1 || rowAsMap("desc_causa_anulacion").size > 1 ||
      rowAsMap("cod_empleado_anulacion").size > 1 || rowAsMap("nom_empleado_anulacion").size > 1
  }
}
