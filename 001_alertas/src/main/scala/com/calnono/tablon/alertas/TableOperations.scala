/*
 * Spark UDFs that turn codes and flags into alert fields, plus a check for conflicting values in
 * grouped rows.
 */
package com.calnono.tablon.alertas

import org.apache.spark.sql.UserDefinedFunction
import org.apache.spark.sql.functions.udf

object TableOperations {

  def computeTipoGala: UserDefinedFunction = udf((codigo: String, parameter1: String, parameter2: String) => {
    // Returns parameter1 only if codigo appears in the comma-separated list, e.g. "B" in "A,B".
    if (parameter2.split(",").contains(codigo)) parameter1 else null
  })

  def computeTipoWLMOnline: UserDefinedFunction = udf((res: Integer, parameter: String) => {
    if (res != null && res.toString == "1") parameter else null
  })

  def computeIndPendiente: UserDefinedFunction = udf((cod: String, indice: String) => {
    if (cod == null) {
      // cod takes precedence; indice is used only when cod is null, and "N" maps to "0", any other
      // value to "1".
      if (indice == null) null else if ("N".equals(indice)) "0" else "1"
    }
    else if ("N".equals(cod)) "0" else "1"
  })

  // A row is ambiguous when any of these fields holds more than one distinct value
  def alIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {

    // All three keys must be present, since Map.apply throws on a missing key.
    val rowAsMap = row.toMap
    (rowAsMap("fec_creacion").size > 1 ||
      rowAsMap("fec_cierre").size > 1 ||
      rowAsMap("ind_pendiente").size > 1)

  }

}
