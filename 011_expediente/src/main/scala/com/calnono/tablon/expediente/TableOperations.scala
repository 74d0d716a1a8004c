/*
 * Spark UDFs that derive flags, a closing date and a day count from nullable columns, plus a check
 * that grouped column values agree. Each UDF returns a string or null.
 */
package com.calnono.tablon.expediente

import org.apache.spark.sql.functions.udf
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat

object TableOperations {

  /**
   * Any non-null expediente, even an empty string, yields "1"; only null yields "0".
   */
  def calculateIndComunicRegulador = udf((expediente:String) =>
    if(expediente == null) "0" else "1"
  )

  /**
   * The date is kept only when a code is present, so rows without a code get a null closing date.
   */
  def calculateCierre = udf((fec:String,cod:String) =>
    if(cod != null) fec else null
  )

  // param is a comma-separated list of codes counted as pending
  def calculateIndPendiente = udf((codigo:String,marca:String,param:String) =>
    if(codigo != null){
      if (param.split(",").contains(codigo)) "1" else "0"}
    else {
      // Reached only when codigo is null; marca then decides, with "N" and null both giving "0".
      if(marca == "N") "0"
      else if (marca!= null) "1" else "0"}
  )

  def calculateDiffDias = udf((abierto:Integer,cerrado:Integer) => {
    if(cerrado != null) {
      // Both integers must read as yyyyMMdd digits; the result is negative when cerrado is earlier
      // than abierto.
      val dateformat = DateTimeFormat.forPattern("yyyyMMdd")
      Days.daysBetween(
        dateformat.parseDateTime(abierto.toString),
        dateformat.parseDateTime(cerrado.toString)
      ).getDays.toString
    }
    else null
  }
  )

  // True when any of the listed columns holds more than one distinct value
  def exIsAmbiguous(row : Set[(String, Set[Any])]) : Boolean = {
    // Every listed name must be a key, or the lookup throws; a duplicate name keeps its last set.
    val rowAsMap = row.toMap
    rowAsMap("fec_creacion").size > 1 ||
      rowAsMap("fec_cierre").size > 1 ||
      rowAsMap("fec_comunic_regulador").size > 1 ||
      rowAsMap("num_dif_dias_abierto_cerrado").size > 1 ||
      rowAsMap("ind_comunic_regulador").size > 1 ||
      rowAsMap("ind_pendiente").size > 1 ||
      rowAsMap("cod_dominio").size > 1 ||
      rowAsMap("cod_estado_actual").size > 1 ||
      rowAsMap("desc_estado_actual").size > 1 ||
      rowAsMap("cod_primer_estado").size > 1 ||
      rowAsMap("desc_primer_estado").size > 1 ||
      rowAsMap("fec_primer_cierre").size > 1
  }


}
