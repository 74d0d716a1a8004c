package com.calnono.tablon.clientes

import org.apache.spark.sql.functions._

/**
 * The codigos lists below are matched by exact element after splitting on commas with no trimming,
 * so "1, 2" yields " 2" and never matches "2". A null codigos throws.
 */
object TableOperations {

  // UDFs

  def birthdateOrActivityStart = udf(
    (codTipoPersona: String, fechaNacimiento: String, inicioActividad: String, codigos: String) =>
      if (codigos.split(",").contains(codTipoPersona)) fechaNacimiento else inicioActividad
  )

  /**
   * A null part appears as the text "null" in the joined name.
   */
  def appendName = udf (
    (nombre: String, apellido1: String, apellido2: String) => s"$nombre $apellido1 $apellido2"
  )

  def indTitular = udf(
    (cal_participacion: String, codigos: String) =>
      if (codigos.split(",").contains(cal_participacion)) "1" else "0"
  )

  def computeIndClienteRgo = udf(
    (valor_ind_rgo: String, codigos: String) =>
      if (codigos.split(",").contains(valor_ind_rgo)) "1" else "0"
  )

  def computeIndClienteRgoAlto = udf(
    (valor_ind_rgo: String, codigos: String) =>
      if (codigos.split(",").contains(valor_ind_rgo)) "1" else "0"
  )

  def computeIndClienteRgoMedio = udf(
    (valor_ind_rgo: String, codigos: String) =>
      if (codigos.split(",").contains(valor_ind_rgo)) "1" else "0"
  )

  def computeIndClienteRgoBajo = udf(
    (valor_ind_rgo: String, codigos: String) =>
      if (codigos.split(",").contains(valor_ind_rgo)) "1" else "0"
  )

  /**
   * Returns a Boolean, not "1"/"0". A null code gives false.
   */
  def isCodMarcaActivo = udf(
    (cod_marca_activo: String) => cod_marca_activo == "Y"
  )

  def computeIndEmpleado = udf ((num_persona_empleado: String) =>
    if (num_persona_empleado != null) "1" else "0")

  /**
   * Only null is replaced. An empty string passes through unchanged.
   */
  def nullToZero = udf ((nullOrZero: String) =>
    if (nullOrZero == null) "0" else nullOrZero)

  def computeIndFatca = udf ((num_persona_fatca: String) =>
    if (num_persona_fatca != null) "1" else "0")

  /**
   * Null and any value other than "1" both give "0".
   */
  def computeIndFatcaPendDocFin = udf (
    (ind_fatca_pend_doc_fin: String) => if (ind_fatca_pend_doc_fin == "1") "1" else "0"
  )

  def computeIndFatcaPendDoc = udf (
    (ind_fatca_pend_doc: String) => if (ind_fatca_pend_doc == "1") "1" else "0"
  )

  // Auxiliary functions

  /**
    * Checks if a combined row of CL and MG3 is ambiguous by getting the unique number
    * of values for each column with data from both sources and decide based on the values found.
    * The row should have at least:
    *    1. A PK (cod_entidad, cod_tip_persona, num_persona)
    *    2. A list of column names with the unique values from each source as a Set
    *
    * All columns of the row that does not have conflicts or ambiguity should have
    * a maximum cardinality of 1.
    *
    * So, if this columns have a cardinality greater than 1 it is considered an ambiguity.
    *
    * @param row a set of column names and their possible values from all rows
    * @return boolean indicating if the row is ambiguous, i.e. if at least one field has more than one possible value
    */
  def clIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // If the set holds two pairs with the same column name, only one survives, and which one is
    // unspecified because a Set has no order.
    val rowAsMap = row.toMap
    // Every listed column must be a key of the row, or the lookup throws NoSuchElementException;
    // an empty value set counts as unambiguous. For example, nombre_persona -> Set("A", "B")
    // yields true, and the check stops at the first column with two or more values.
    rowAsMap("cod_entidad").size > 1 ||
      rowAsMap("cod_tip_persona").size > 1 ||
      rowAsMap("num_persona").size > 1 ||
      rowAsMap("nombre_persona").size > 1 ||
      rowAsMap("fec_nacimiento").size > 1 ||
      rowAsMap("cod_pais").size > 1 ||
      rowAsMap("val_cliente").size > 1 ||
      rowAsMap("grado_feve").size > 1 ||
      rowAsMap("fec_movimiento").size > 1 ||
      rowAsMap("cod_segmento_calculado").size > 1 ||
      rowAsMap("cod_segmento_riesgo").size > 1 ||
      rowAsMap("cod_clase_segmento").size > 1 ||
      rowAsMap("cod_subsegmento").size > 1 ||
      rowAsMap("cod_tip_empresa_empleadora").size > 1 ||
      rowAsMap("cod_ramo_empresa").size > 1 ||//negocio
      rowAsMap("cod_actividad").size > 1 ||
      rowAsMap("cod_marca_subjetiva").size > 1 ||
      rowAsMap("cod_submarca_subjetiva").size > 1 ||
      rowAsMap("imp_facturacion_anual").size > 1 ||
      rowAsMap("cod_segmento").size > 1 ||
      rowAsMap("condicion_del_cliente").size > 1 ||
      rowAsMap("ind_titular").size > 1 ||
      rowAsMap("ind_valoracion").size > 1 ||
      rowAsMap("valor_ind_rgo").size > 1 ||
      rowAsMap("ind_cliente_rgo").size > 1 ||
      rowAsMap("ind_cliente_rgo_alto").size > 1 ||
      rowAsMap("ind_cliente_rgo_medio").size > 1 ||
      rowAsMap("ind_cliente_rgo_bajo").size > 1 ||
      rowAsMap("cod_sector_economico").size > 1 ||
      rowAsMap("ind_afectado_por_normativa_fatca").size > 1 ||
      rowAsMap("cod_estado_de_documentacion_us_person").size > 1 ||
      rowAsMap("fec_sol_documentacion_us_person").size > 1 ||
      rowAsMap("ind_empleado").size > 1 ||
      rowAsMap("ind_indicios_us_person").size > 1 ||
      rowAsMap("cod_solicitud_documentacion_us_person").size > 1 ||
      rowAsMap("coef_rating").size > 1 ||
      rowAsMap("ind_intragrupo").size > 1 ||
      rowAsMap("cod_sector").size > 1 ||
      rowAsMap("ind_mipyme").size > 1 ||
      rowAsMap("cod_tip_documento").size > 1 ||
      rowAsMap("num_documento").size > 1 ||
      rowAsMap("cod_segmento_corporativo").size > 1 ||
      rowAsMap("score_comp").size > 1 ||
      rowAsMap("tipo_score_comp").size > 1 ||
      rowAsMap("fecha_score_comp").size > 1 ||
      rowAsMap("cod_mapa_seguimiento").size > 1 ||
      rowAsMap("cod_ex_pas").size > 1 ||
      rowAsMap("coef_rating_empresa").size > 1 ||
      rowAsMap("cod_grupo_economico").size > 1 ||
      rowAsMap("cod_estado_situ_deudor").size > 1 ||
      rowAsMap("uc_division").size > 1 ||
      rowAsMap("fec_ingreso").size > 1 ||
      rowAsMap("cod_afip").size > 1
  }
}
