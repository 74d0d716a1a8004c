/*
 * Checks rows of column-to-value-set pairs for several values in any of four columns, and supplies
 * a Spark UDF turning estado into a 0/1 flag.
 */
package com.calnono.tablon.empleadoformacion

import org.apache.spark.sql.functions.udf

object TableOperations {
  def emforIsAmbiguous(row: Set[(String, Set[Any])]):
  Boolean = {
    // A missing column key throws NoSuchElementException.
    val rowAsMap = row.toMap
    // Checks stop at the first column holding more than one value; columns outside these four
    // never affect the result.
    if (rowAsMap("fec_finalizacion_curso").size > 1)
      true
    else if (rowAsMap("num_persona").size > 1)
      true
    else if (rowAsMap("cod_puesto").size > 1)
      true
    else if (rowAsMap("ind_curso_finalizado").size > 1)
      true
    else
      false
  }

  /**
   * Null or any other estado yields 0.
   */
  def computeEstado = udf((estado: String) => {
    if (estado == "Finalizado")
      1
    else
      0
  })

}
