/*
 * Wraps a Spark DataFrame of operations in a chain of steps that recode columns with SQL CASE
 * expressions built from the parameter map, left-join lookup tables loaded by configured queries,
 * derive amounts, zero out cancelled operations, split rows by a primary key and write the result
 * to HDFS. Each step returns a new wrapper around the transformed DataFrame through the
 * companion's implicit conversion, so a run reads as a pipeline that starts at
 * loadOperacionesBamSourceTables. All steps share the implicit SQLContext, settings, parameter map
 * and logger, and most log the SQL they run. Several steps read columns made by earlier ones, so
 * call order matters.
 */
package com.calnono.tablon.operaciones.bam

import com.calnono.arda.extensions.DataframeWriter._
import com.calnono.arda.extensions.HdfsDefrag._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import com.calnono.tablon.operaciones.bam.config.TablonOperacionesBamSettings
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{SQLContext, DataFrame}

/**
 * Immutable wrapper: no method changes the wrapped DataFrame; each one builds a new DataFrame,
 * which the companion's implicit conversion turns back into a wrapper carrying the same implicits.
 */
class OperacionesBamDsl(dataframe: DataFrame)
                       (implicit sqlContext: SQLContext,
                        properties: TablonOperacionesBamSettings,
                        pars: Map[String, String],
                        prettyLog: PrettyTrace) {

  /**
   * Used as the schema prefix for the lookup tables whose latest partition is looked up below.
   */
  val database = properties.database
  val table = properties.table
  val data_date_part = properties.loadDate

  // Selects the configured column list (trimmed, lower case)
  def select_incons: OperacionesBamDsl = {
    // Example: a setting of "Fec_Info , interfaz" selects col("fec_info") and col("interfaz"); a
    // name missing from the DataFrame fails at analysis time.
    val names: Array[String] = properties.selectBamInconsistencias.split(",").map(_.trim.toLowerCase)
    val colNames = names.map(name => col(name))

    dataframe.select(colNames: _*)
  }

  def select_bam: OperacionesBamDsl = {
    val names: Array[String] = properties.selectBam.split(",").map(_.trim.toLowerCase)
    val colNames = names.map(name => col(name))

    dataframe.select(colNames: _*)
  }

  /**
   * Writes first and then defragments the same table and load-date partition; defrag reads what
   * writeHdfs produced, so the order must stay.
   */
  def save(tablename: String): Unit = {
    writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
    defrag(dataframe, sqlContext, tablename, properties.loadDate)
  }

  def mapCodDirOperacion: OperacionesBamDsl = {

    // The map key holds the dollar-brace characters literally, and its value is spliced unquoted
    // after IN, so it must already be a parenthesised SQL list; the entry and exit codes are
    // wrapped in quotes here. A missing key makes Map.apply throw before Spark runs anything.
    val sqlExpr = s"""
         | case
         | when interfaz='TRANSACCIONES_SAM' then cod_dir_operacion
         | when cod_dir_operacion in ${pars("${p_s_codigo_operacion_str}")} then '${pars("p_s_codigo_entrada")}'
         | else '${pars("p_s_codigo_salida")}'
         | end as cod_dir_operacion
      """.stripMargin

    prettyLog.log("+++ mapCodDirOperacion +++")
      .log(sqlExpr)
      .log("++++++++++++++++++++++++++")
    dataframe.withColumn(
      "cod_dir_operacion",
      expr(sqlExpr)
    )

  }

  def withCodEspecieAcTransSam: OperacionesBamDsl = {

    // Example: cod_moneda_negociacion 'USD' gives 'FX-USDARS-SPOT'; a null currency makes concat
    // return null, and other interfaces get null.
    val sqlExpr = s"""
         | case
         | when interfaz='TRANSACCIONES_SAM' OR interfaz='OPERACIONES_SAM_LIQ' then concat('FX-',cod_moneda_negociacion,'ARS-SPOT')
         | else null
         | end as cod_especie_ac_trans_sam
       """.stripMargin

    prettyLog.log("+++ withCodEspecieAcTransSam +++")
      .log(sqlExpr)
      .log("++++++++++++++++++++++++++++++++")
    dataframe.withColumn(
      "cod_especie_ac_trans_sam",
      expr(sqlExpr)
    )
  }

  /**
   * Must run after withCodEspecieAcTransSam, whose column is the join key; that helper column and
   * the right side's key columns are dropped, so only the lookup's other columns are added.
   */
  def joinAssetControlFxSpot: OperacionesBamDsl = {

    val tableAssetControlFxSpotQry = properties.tableAssetControlFxSpot

    prettyLog.log("+++ joinAssetControlFx... - tableAssetControlFxSpot +++")
      .log(tableAssetControlFxSpotQry)
      .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++")
    val tableAssetControlFxSpot = sqlContext.sql(tableAssetControlFxSpotQry)

    // Left outer keeps every operation; rows with a null key never match and get nulls for the
    // added columns, while several price rows for one key and date would repeat the operation.
    dataframe.join(tableAssetControlFxSpot,
      dataframe("fec_info") === tableAssetControlFxSpot("fec_precio")
        && dataframe("cod_especie_ac_trans_sam") === tableAssetControlFxSpot("cod_especie_ac"),
      "left_outer").drop(dataframe("cod_especie_ac_trans_sam"))
      .drop(tableAssetControlFxSpot("cod_especie_ac"))
      .drop(tableAssetControlFxSpot("fec_precio"))
  }

  def joinWithCotizacionesBcra: OperacionesBamDsl = {

    val tableCotizacionesBcraQry = properties.tableCotizacionesBcra

    prettyLog.log("+++ joinWithCotizacionesBcra... - tableCotizacionesBcra +++")
      .log(tableCotizacionesBcraQry)
      .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")
    val tableCotizacionesBcra = sqlContext.sql(tableCotizacionesBcraQry)

    // Only the right side's copies of the key columns are dropped, so the original fec_info and
    // cod_moneda_negociacion stay unique.
    dataframe.join(tableCotizacionesBcra,
      dataframe("fec_info") === tableCotizacionesBcra("fec_info")
        && dataframe("cod_moneda_negociacion") === tableCotizacionesBcra("cod_especie"),
      "left_outer").drop(tableCotizacionesBcra("fec_info"))
      .drop(tableCotizacionesBcra("cod_especie"))
  }

  def mapPrecioCotizaMneg: OperacionesBamDsl = {

    // First matching branch wins. Example: TRANSACCIONES_SAM in 'USD' takes precio_valor_especie,
    // OPERACIONES_SAM_LIQ in 'USD' takes imp_cotizacion_ars, and either interface in 'ARS' gets
    // 1.0. A null currency fails both comparisons and keeps the existing value, as do other
    // interfaces.
    val sqlExpr = s"""
         | case
         | when interfaz='TRANSACCIONES_SAM' and cod_moneda_negociacion <> 'ARS' then precio_valor_especie
         | when interfaz='OPERACIONES_SAM_LIQ' and cod_moneda_negociacion <> 'ARS' then imp_cotizacion_ars
         | when interfaz='TRANSACCIONES_SAM' and cod_moneda_negociacion = 'ARS' then 1.0
         | when interfaz='OPERACIONES_SAM_LIQ' and cod_moneda_negociacion = 'ARS' then 1.0
         | else precio_cotiza_mneg
         | end as precio_cotiza_mneg
       """.stripMargin

    prettyLog.log("+++ mapPrecioCotizaMneg - sqlExpr +++")
      .log(sqlExpr)
      .log("+++++++++++++++++++++++++++++++++++++")

    dataframe.withColumn("precio_cotiza_mneg", expr(sqlExpr))

  }

  def joinWithRelacionEspeciePortafolio: OperacionesBamDsl = {

    import sqlContext.implicits._

    val max_data_date_part = Helper.getMaxDataDatePart(s"${database}.relacion_especie_portafolio", properties.loadDate)

    // The literal text "${max_data_date_part}" in the configured query is replaced with the
    // partition returned for the table, so the query reads that partition.
    val relacionEspeciePortafolioQry = properties.tableRelacionEspeciePortafolio
      .replaceAllLiterally("${max_data_date_part}", max_data_date_part)

    prettyLog.log("+++ joinWithRelacionEspeciePortafolio - relacionEspeciePortafolioQry +++")
      .log(relacionEspeciePortafolioQry)
      .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

    val relacionEspeciePortafolio = sqlContext.sql(relacionEspeciePortafolioQry)

    // keep only the most recent portfolio relation (by fec_dato) for each key
    val new_df = dataframe.select("cod_especie_sis_origen", "cod_cartera", "fec_info")
      .join(relacionEspeciePortafolio,
        dataframe("cod_especie_sis_origen") === relacionEspeciePortafolio("cod_especie_sam") &&
          dataframe("cod_cartera") === relacionEspeciePortafolio("cod_cartera_sam") &&
        dataframe("fec_info") >= relacionEspeciePortafolio("fec_dato"), "inner")
      .withColumn("rank", row_number().over(Window
        .partitionBy("cod_especie_sis_origen", "cod_cartera", "fec_info")
        .orderBy($"fec_dato".desc)))
      .filter("rank = 1")
      .select("cod_especie_sis_origen", "cod_cartera", "fec_info", "cod_portafolio_rep")

    // join with original dataframe
    dataframe.join(new_df, Seq("cod_especie_sis_origen", "cod_cartera", "fec_info"), "left_outer")
  }

  def joinWithTipoOperaciones: OperacionesBamDsl = {

    val max_data_date_part = Helper.getMaxDataDatePart(s"${database}.tipo_operaciones", properties.loadDate)

    // load table
    val tipoOperacionesQry = properties.tableTipoOperaciones
      .replaceAllLiterally("${max_data_date_part}", max_data_date_part)

    prettyLog.log("+++ joinWithTipoOperaciones - tipoOperacionesQry +++")
      .log(tipoOperacionesQry)
      .log("++++++++++++++++++++++++++++++++++++++++++++++++++++")

    val tipoOperaciones = sqlContext.sql(tipoOperacionesQry)

    // combine table
    dataframe.join(tipoOperaciones, dataframe("cod_tip_operacion") === tipoOperaciones("codigo_tipo_op"), "left_outer")
  }

  def withImpNegociadoArs: OperacionesBamDsl = {

    import sqlContext.implicits._

    // Reads the current precio_cotiza_mneg, so its result depends on whether mapPrecioCotizaMneg
    // ran first. Example: 100 × 350.5 = 35050; a null in either factor gives null.
    dataframe
      .withColumn("imp_negociado_ars", $"imp_negociado" * $"precio_cotiza_mneg")

  }

  def mapCodTipInstrumento: OperacionesBamDsl = {

    // SAM interfaces always get the bonds type whatever tipo_negocio holds; other rows map by
    // business type, and unmatched ones keep their value.
    val sqlExpr = s"""
         | case
         | when interfaz in ('TRANSACCIONES_SAM','OPERACIONES_SAM_LIQ') then '${pars("p_s_tipo_instrumento_bonos")}'
         | when tipo_negocio = '${pars("p_s_tiponegocio_fi")}' then '${pars("p_s_tipo_instrumento_bonos")}'
         | when tipo_negocio = '${pars("p_s_tiponegocio_fx")}' then '${pars("p_s_tipo_instrumento_monedas")}'
         | when tipo_negocio = '${pars("p_s_tiponegocio_rv")}' then '${pars("p_s_tipo_instrumento_acciones")}'
         | else cod_tip_instrumento
         | end as cod_tip_instrumento
      """.stripMargin

    prettyLog.log("+++ mapCodTipInstrumento +++")
      .log(sqlExpr)
      .log("++++++++++++++++++++++++++")

    dataframe.withColumn("cod_tip_instrumento", expr(sqlExpr))

  }

  def mapCodPortafolio: OperacionesBamDsl = {
    // Replaces any existing cod_portafolio with a null literal in every row.
    dataframe.withColumn("cod_portafolio", lit(null))
  }

  def joinWithOperacionesSamAnteriores: OperacionesBamDsl = {

    val qry = properties.tableOperacionesSamAnteriores

    prettyLog.log("+++ joinWithOperacionesSamAnteriores - tableOperacionesSamAnteriores +++")
      .log(qry)
      .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(qry)

    // join on the common column
    dataframe.join(rightDF, Seq("cod_operacion"), "left_outer")
  }

  def withIndAfectaResultados: OperacionesBamDsl = {

    // The null-safe <=> counts two nulls as equal, so a null attribute on both sides still yields
    // 'N'. If match_ops_sam_ant is null or not 1, or the code is not a modification, the row gets
    // 'S'.
    val sqlExpr = s"""
         | case
         | when ind_alta_mod_canc in ${pars("${p_s_modificacion_operaciones_str}")} AND
         | match_ops_sam_ant = 1 AND --se encuentra en OPERACIONES_SAM anteriores y hoy está marcada como MODIFICACIÓN
         | (fec_concertacion <=> fec_concertacion_ant AND
         | num_cantidad_negociada <=> num_cantidad_negociada_ant AND
         | precio_especie_mneg <=> precio_especie_mneg_ant AND
         | cod_cartera <=> cod_cartera_ant) then 'N' --todos los atributos relevantes son iguales: NO afecta a resultados
         | else 'S'
         | end as ind_afecta_resultados
      """.stripMargin

    prettyLog.log("+++ withIndAfectaResultados - sqlExpr +++")
      .log(sqlExpr)
      .log("+++++++++++++++++++++++++++++++++++++++++")
    dataframe.withColumn(
      "ind_afecta_resultados",
      expr(sqlExpr)
    )

  }

  def withFecConcertacionAnterior: OperacionesBamDsl = {

    // Uses plain <>, so when either date is null the comparison is null and the result falls to
    // null. Example: a modification matched earlier with dates 5th and 3rd returns the 3rd.
    val sqlExpr = s"""
         | case
         | when ind_alta_mod_canc in ${pars("${p_s_modificacion_operaciones_str}")} AND
         | match_ops_sam_ant = 1 AND --se encuentra en OPERACIONES_SAM anteriores y hoy está marcada como MODIFICACIÓN
         | fec_concertacion <> fec_concertacion_ant then fec_concertacion_ant
         | else null
         | end as fec_concertacion_anterior
      """.stripMargin

    prettyLog.log("+++ withFecConcertacionAnterior -sqlExpr +++")
      .log(sqlExpr)
      .log("++++++++++++++++++++++++++++++++++++++++++++")
    dataframe.withColumn(
      "fec_concertacion_anterior",
      expr(sqlExpr)
    )

  }

  // splits the rows into (unambiguous, ambiguous) by primary key
  def smartGroup: (OperacionesBamDsl, OperacionesBamDsl) = {

    // The eight key columns that define one operation row for the split.
    val pk: Set[String] = Set("fec_info", "cod_sis_origen", "cod_entidad", "cod_sucursal", "cod_operacion", "cod_dir_operacion", "ind_concertacion_liquidacion", "cod_pata_liq")
    // Each row is judged by Helper.bamIsAmbiguous; the message text labels the rejected rows.
    val (ok, ko) = dataframe.splitByFunc(pk, true, (row) => Helper.bamIsAmbiguous(row), "ambigüedad en alguna(s) métrica(s)")

    (ok, ko)

  }

  def cancelarImportes: OperacionesBamDsl = {

    // The five expressions test the same unchanged flag, so the order of the withColumn calls
    // below does not matter. Example: a cancelled row with imp_negociado 500 gets 0 in all five
    // measures; other rows keep their values.
    val sqlExpr1 = s"""case when ind_alta_mod_canc in ${pars("${p_s_cancelacion_operaciones_str}")} then 0 else num_cantidad_negociada end as num_cantidad_negociada"""
    val sqlExpr2 = s"""case when ind_alta_mod_canc in ${pars("${p_s_cancelacion_operaciones_str}")} then 0 else precio_especie_mneg end as precio_especie_mneg"""
    val sqlExpr3 = s"""case when ind_alta_mod_canc in ${pars("${p_s_cancelacion_operaciones_str}")} then 0 else imp_negociado end as imp_negociado"""
    val sqlExpr4 = s"""case when ind_alta_mod_canc in ${pars("${p_s_cancelacion_operaciones_str}")} then 0 else precio_cotiza_mneg end as precio_cotiza_mneg"""
    val sqlExpr5 = s"""case when ind_alta_mod_canc in ${pars("${p_s_cancelacion_operaciones_str}")} then 0 else imp_negociado_ars end as imp_negociado_ars"""

    prettyLog.log("+++ cancelarImportes -sqlExpr +++")
      .log(sqlExpr1 + "\n" + sqlExpr2 + "\n" + sqlExpr3 + "\n" + sqlExpr4 + "\n" + sqlExpr5)
      .log("+++++++++++++++++++++++++++++++++")
    dataframe
      .withColumn(
        "num_cantidad_negociada",
        expr(sqlExpr1)
      )
      .withColumn(
        "precio_especie_mneg",
        expr(sqlExpr2)
      )
      .withColumn(
        "imp_negociado",
        expr(sqlExpr3)
      )
      .withColumn(
        "precio_cotiza_mneg",
        expr(sqlExpr4)
      )
      .withColumn(
        "imp_negociado_ars",
        expr(sqlExpr5)
      )

  }

  def withCodOrigenDato: OperacionesBamDsl = {
    //cod_origen_dato: valor del campo interfaz
    dataframe.withColumn(
      "cod_origen_dato",
      col("interfaz")
    )
  }

  def show: OperacionesBamDsl = {
    // Runs a Spark job to print the default number of rows and returns the same data so the chain
    // continues.
    dataframe show()
    dataframe
  }

  def checkpoint: OperacionesBamDsl = {
    // Needs a checkpoint directory set on the SparkContext. The count forces an action, and the
    // new DataFrame built from the RDD and the schema starts from that RDD rather than the
    // accumulated plan.
    dataframe.rdd.checkpoint()
    dataframe.count
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

}

object OperacionesBamDsl {

  import scala.language.implicitConversions

  def loadOperacionesBamSourceTables()
                                    (implicit sqlContext: SQLContext,
                                     properties: TablonOperacionesBamSettings,
                                     pars: Map[String, String],
                                     prettyLog: PrettyTrace): OperacionesBamDsl ={

    // Runs the configured source query; the implicit conversion below turns the result into the
    // wrapper that starts the chain.
    val qry = properties.tableInputBam

    prettyLog.log("+++ tableInputBam +++")
    prettyLog.log(qry)
    prettyLog.log("+++++++++++++++++++++")

    sqlContext.sql(qry)
  }

  /**
   * Found through the companion's implicit scope wherever a wrapper is expected, which lets every
   * step above return a plain DataFrame expression.
   */
  implicit def DFToOperacionBam(dataframe: DataFrame)
                               (implicit sqlContext: SQLContext,
                                properties: TablonOperacionesBamSettings,
                                pars: Map[String, String],
                                prettyLog: PrettyTrace): OperacionesBamDsl = {
    new OperacionesBamDsl(dataframe)
  }

}
