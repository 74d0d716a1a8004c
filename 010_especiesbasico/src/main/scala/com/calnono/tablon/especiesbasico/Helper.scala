/*
 * Holds the ambiguity test that smartGroup uses to split rows.
 */
package com.calnono.tablon.especiesbasico

import org.apache.log4j.Logger

object Helper {

  val logger = Logger.getLogger(getClass.getName)

  /**
   * True when any of five columns has several values; a missing column throws.
   */
  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    val rowAsMap = row.toMap
    rowAsMap("fec_info").size > 1 ||
      rowAsMap("cod_portafolio").size > 1 ||
      rowAsMap("cod_especie_aire").size > 1 ||
      rowAsMap("cod_especie").size > 1  ||
      rowAsMap("valor_lm_00073").size > 1

  }
}
