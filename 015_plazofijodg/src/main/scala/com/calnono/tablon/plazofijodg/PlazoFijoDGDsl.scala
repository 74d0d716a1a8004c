/*
 * Wraps a Spark DataFrame of fixed-term deposit contracts in a chainable builder; each step
 * returns a new Spark DataFrame, which the implicit conversion in the companion object rewraps.
 * loadTablesPlazoFijoDG reads the source and renames the amount columns with an _origen suffix,
 * and withImporte later reads those suffixed columns. withImporte also reads ind_garantizado and
 * imp_tot_depo_garand_mnac, so withIndGarantizado and withImpTotDepoGarandMNAC must run before it.
 * The caller then narrows the columns with a select method, splits the rows with smartGroup and
 * writes them with save.
 */
package com.calnono.tablon.plazofijodg

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter.writeHdfs
import com.calnono.arda.extensions.HdfsDefrag.defrag
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.tablon.plazofijodg.config.TablonPlazoFijoDGSettings
import com.calnono.tablon.plazofijodg.Helper._
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{array, explode, expr, lit}
import org.apache.spark.sql.{DataFrame, SQLContext}

/*
- ETL TABLON PLAZO FIJO
*/

class PlazoFijoDGDsl(dataframe: DataFrame)(implicit sqlContext: SQLContext , properties: TablonPlazoFijoDGSettings) {

  val database = properties.database
  val table = properties.table

  val load_date = properties.loadDate
  val staging_database = properties.stg_database
  val logger: Logger = Logger.getLogger(this.getClass.getName)
  /**
   * Built from the parameters table in the staging database and read by key in
   * withImpTotDepoGarandMNAC. Being a class val, it is evaluated again each time a wrapper is
   * constructed, which includes every implicit conversion in a chain.
   */
  val param = getParameters(s"${properties.stg_database}.parameters")

  def toDataFrame = dataframe

  // Duplica los contratos cubiertos con importe garantizado en una fila 'S' y otra 'N'
  def withIndGarantizado(): PlazoFijoDGDsl = {
    import dataframe.sqlContext.implicits._

    // A contract that is covered and has a positive guaranteed deposit amount gets both flags, and
    // every other row gets only 'N'. For example, 'S' with 500 gives [S, N], while 'S' with 0 or
    // 'N' gives [N].
    val sqlExpr =
      """
         |CASE WHEN ind_contrato_cubierto_sgd ='S' and imp_tot_depo_garanb_mnac > 0 THEN indicescubiertos
         |ELSE indicesnocubiertos
         |END
       """.stripMargin

    // explode emits one row per array element, so covered contracts are doubled. Only indices is
    // dropped; indicescubiertos and indicesnocubiertos stay in the frame, and the select methods
    // leave them out.
    dataframe.withColumn("indicescubiertos", array(lit("S"), lit("N")))
                       .withColumn("indicesnocubiertos", array(lit("N")))
                       .withColumn("indices", expr(sqlExpr))
                       .withColumn("ind_garantizado", explode($"indices"))
                       .drop($"indices")
  }

  def withImporte(columna: String): PlazoFijoDGDsl = {
    val campoOrigen =  s"${columna}_origen"
    // Splits an original amount between the 'S' and 'N' rows in the ratio of the guaranteed to the
    // total deposit. For example, origen 1000, total 2000 and guaranteed 500 give 250.00 on the
    // 'S' row and 750.00 on the 'N' row. When the total is not positive, 'S' gets the full amount
    // and 'N' gets 0. An uncovered contract keeps its original value uncast.
    val sqlExpr =
      s"""
         |CASE WHEN ind_garantizado = 'S' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(${campoOrigen} * imp_tot_depo_garand_mnac / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(${campoOrigen} as DECIMAL(15,2))
         |  END
         |ELSE
         |  CASE WHEN ind_contrato_cubierto_sgd = 'N' THEN ${campoOrigen}
         |  ELSE
         |    CASE WHEN imp_tot_deposito_mnac > 0 THEN  cast(${campoOrigen} - (${campoOrigen} * imp_tot_depo_garand_mnac / imp_tot_deposito_mnac) as DECIMAL(15,2))
         |    ELSE cast(${campoOrigen} - ${campoOrigen} as DECIMAL(15,2))
         |    END
         |  END
         |END
       """.stripMargin

    dataframe.withColumn(columna, expr(sqlExpr))
  }

  def withCotizacionMoneda(): PlazoFijoDGDsl = {
    import dataframe.sqlContext.implicits._

    // For cod_moneda USD this yields FX-USDARS-SPOT, which is matched against cod_especie_ac in
    // the quote table.
    val sqlExpr =
      """
         |concat('FX-', cod_moneda, 'ARS-SPOT')
       """.stripMargin


    val tableCotizacion = sqlContext.sql(properties.tableAssetControlFxSpot)
    // The left outer join keeps contracts that have no quote for that date and code. na.fill then
    // sets their cotizacion_moneda to 0.0 instead of null.
    dataframe
      .withColumn("cod_especie_ac_asset", expr(sqlExpr))
      .join(tableCotizacion, $"fec_data" === $"fec_precio"
        && $"cod_especie_ac" === $"cod_especie_ac_asset", "left_outer")
      .na.fill(0.0, Seq("cotizacion_moneda"))
  }

  def withImpTotDepoGarandMNAC(): PlazoFijoDGDsl = {
    val P_s_persona = param("P_s_Persona")
    val P_s_tipo_financiacion_depositos = param("P_s_Tipo_Financiacion_Depositos")

    val sqlExprImporteGarantizado =
      """
         |CASE WHEN cod_moneda <> 'ARS'
         |THEN importe_garantizado * cotizacion_moneda
         |ELSE importe_garantizado
         |END
       """.stripMargin

    // Prorates the contract's guaranteed amount by the holder's guaranteed-to-total financing
    // ratio. For example, 1000 * 300 / 600 gives 500.00. An uncovered contract, or a missing or
    // non-positive total, gives 0.
    val sqlExpr =
      s"""
         |CASE WHEN ind_contrato_cubierto_sgd ='N' THEN
         | 0
         |ELSE
         |    CASE WHEN imp_total_garan_tipo_finan_mnac > 0 THEN cast(imp_tot_depo_garanb_mnac * imp_total_garand_tipo_finan_mnac / imp_total_garan_tipo_finan_mnac as DECIMAL(15,2))
         |    ELSE 0
         |    END
         |END
       """.stripMargin

    // The placeholders are replaced as plain text in the SQL taken from the settings, so the
    // parameter values go into the query unescaped.
    val financiacionDF = sqlContext.sql(properties.tableFinanciacion
      .replaceAllLiterally("${P_s_persona}", P_s_persona)
      .replaceAllLiterally("${P_s_tipo_financiacion_depositos}", P_s_tipo_financiacion_depositos))
    // The left outer join on holder and currency keeps unmatched contracts. Their financing
    // columns are null, so null > 0 fails and the formula falls to 0.
    dataframe.join(financiacionDF, Seq("nup_titular_cotitular", "cod_moneda"),"left_outer")
      .withColumn("imp_tot_depo_garand_mnac", expr(sqlExpr)) //cast en la formula....
  }

  /**
   * show, printColumns, traza and count are debug taps that print something and then pass the same
   * frame on unchanged.
   */
  def show(): PlazoFijoDGDsl = {
    dataframe.show(10, true)
    dataframe
  }
  def printColumns(msg : String): PlazoFijoDGDsl = {
    val cols = msg + "\n " + dataframe.columns.toList.mkString("\n")
    println(cols)
    dataframe
  }
  /**
   * System.exit ends the JVM, so the return is never reached when the call succeeds.
   */
  def exit(exitcode : Int): PlazoFijoDGDsl = {
    System.exit(exitcode)
    dataframe
  }

  def withColumn(nombre_columna: String, valor: Any): PlazoFijoDGDsl = {
    dataframe.withColumn(nombre_columna, lit(valor))
  }
  /**
   * cache plus take(1) runs a job so that the marked RDD is materialized and checkpointed. Spark
   * requires a checkpoint directory on the SparkContext for this. Rebuilding the frame from the
   * RDD and schema gives a plan that starts at that RDD.
   */
  def checkpoint: PlazoFijoDGDsl = {
    dataframe.cache()
    dataframe.rdd.checkpoint()

    dataframe.take(1)

    sqlContext.createDataFrame(dataframe.rdd,dataframe.schema)
  }

  def traza(valor : String): PlazoFijoDGDsl = {
    println(valor)
    dataframe
  }

  def count(texto : String): PlazoFijoDGDsl = {
    println(s"$texto ${dataframe.count()}")
    dataframe
  }

  /**
   * Fixes the output column order. Any column missing from the frame, such as one not yet derived
   * by an earlier step, makes the select fail.
   */
  def select_plazofijodg:PlazoFijoDGDsl ={
    dataframe.select(
      "fec_data",
      "aplicativo",
      "cod_entidad",
      "cod_sucursal",
      "cod_contrato",
      "nro_secuencia",
      "nro_sec_renovacion",
      "cod_moneda",
      "cod_moneda_alm",
      "cod_banca",
      "nup_titular_cotitular",
      "cod_producto",
      "cod_subprodu",
      "fec_alta",
      "fec_vencimiento",
      "num_plazo",
      "tipo_tasa",
      "tasa",
      "base",
      "valor_tasa_base",
      "spread",
      "tipo_spread",
      "tasa_max",
      "tasa_min",
      "opcion_precancel",
      "porc_fee_precancel",
      "frec_repacto",
      "fec_prox_rep_tasa",
      "fec_cobro_pago",
      "imp_int_repreciacion_mnac",
      "ind_ajus_tasa",
      "ind_ajus_cap",
      "fec_liq_ajus_cap",
      "fec_precancel",
      "fec_prox_liq_ints",
      "imp_capital_morig",
      "cod_rubro_cap_morig",
      "imp_capital_mnac",
      "cod_rubro_cap_mnac",
      "imp_int_morig",
      "cod_rubro_int_morig",
      "imp_int_mnac",
      "cod_rubro_int_mnac",
      "imp_aju_cap",
      "cod_rubro_aju_cap",
      "imp_int_dev",
      "cod_rubro_int_dev",
      "cant_pag_ints_rest",
      "validez",
      "cod_palm",
      "cod_palm_padre",
      "banda_liq",
      "banda_tasa",
      "cod_calidad_participacion",
      "num_titulares_cotitulares",
      "imp_tot_deposito_mnac",
      "imp_tot_depo_garanb_mnac",
      "ind_contrato_cubierto_sgd",
      "tasa_limite",
      "cod_motivo_no_cobertura",
      "ind_garantizado",
      "imp_tot_depo_garand_mnac"
    )
  }

  /**
   * Same projection plus reason, so it only works on frames that carry that column.
   */
  def select_plazofijodg_incons:PlazoFijoDGDsl ={
    dataframe.select(
      "fec_data",
      "aplicativo",
      "cod_entidad",
      "cod_sucursal",
      "cod_contrato",
      "nro_secuencia",
      "nro_sec_renovacion",
      "cod_moneda",
      "cod_moneda_alm",
      "cod_banca",
      "nup_titular_cotitular",
      "cod_producto",
      "cod_subprodu",
      "fec_alta",
      "fec_vencimiento",
      "num_plazo",
      "tipo_tasa",
      "tasa",
      "base",
      "valor_tasa_base",
      "spread",
      "tipo_spread",
      "tasa_max",
      "tasa_min",
      "opcion_precancel",
      "porc_fee_precancel",
      "frec_repacto",
      "fec_prox_rep_tasa",
      "fec_cobro_pago",
      "imp_int_repreciacion_mnac",
      "ind_ajus_tasa",
      "ind_ajus_cap",
      "fec_liq_ajus_cap",
      "fec_precancel",
      "fec_prox_liq_ints",
      "imp_capital_morig",
      "cod_rubro_cap_morig",
      "imp_capital_mnac",
      "cod_rubro_cap_mnac",
      "imp_int_morig",
      "cod_rubro_int_morig",
      "imp_int_mnac",
      "cod_rubro_int_mnac",
      "imp_aju_cap",
      "cod_rubro_aju_cap",
      "imp_int_dev",
      "cod_rubro_int_dev",
      "cant_pag_ints_rest",
      "validez",
      "cod_palm",
      "cod_palm_padre",
      "banda_liq",
      "banda_tasa",
      "cod_calidad_participacion",
      "num_titulares_cotitulares",
      "imp_tot_deposito_mnac",
      "imp_tot_depo_garanb_mnac",
      "ind_contrato_cubierto_sgd",
      "tasa_limite",
      "cod_motivo_no_cobertura",
      "ind_garantizado",
      "imp_tot_depo_garand_mnac",
      "reason"
    )
  }

  /**
   * The frame is written for properties.loadDate first, and defrag then runs on the same table and
   * date.
   */
  def save(tablename: String): Unit = {
    writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
    defrag(dataframe, sqlContext, tablename,properties.loadDate)
  }

  // Separa los registros correctos de los ambiguos por la clave indicada
  def smartGroup:
  (PlazoFijoDGDsl, PlazoFijoDGDsl) = {

    // The key includes ind_garantizado, so the 'S' and 'N' rows of one doubled contract fall under
    // different keys. pfIsAmbiguous decides which rows go to the second set, with the given
    // message.
    val (ok, ko) = SmartDFOperations(dataframe).splitByFunc(Set("fec_data", "aplicativo", "cod_entidad", "cod_sucursal",
      "cod_contrato", "nro_secuencia", "nro_sec_renovacion", "nup_titular_cotitular", "ind_garantizado") , false, pfIsAmbiguous, "ambigüedad en algun(os) campo(s)")
    (PlazoFijoDGDsl.DFTplazofijodg(ok), PlazoFijoDGDsl.DFTplazofijodg(ko))
  }

}

object PlazoFijoDGDsl {

  /**
   * Returns a wrapper through the implicit conversion below.
   */
  def loadTablesPlazoFijoDG()(implicit sqlContext: SQLContext, properties: TablonPlazoFijoDGSettings): PlazoFijoDGDsl = {

    val loadDate = properties.loadDate
    val formattedDate = yyyyMMdd_TO_yyyy_MM_dd(loadDate)

    // The _origen names are the inputs that withImporte reads. fecha_cobro_pago takes the output
    // name fec_cobro_pago, and the partition column data_date_part is dropped.
    sqlContext.sql(properties.tablePlazoFijoOrigen)
                            .withColumnRenamed("imp_int_repreciacion_mnac", "imp_int_repreciacion_mnac_origen")
                            .withColumnRenamed("imp_capital_morig", "imp_capital_morig_origen")
                            .withColumnRenamed("imp_capital_mnac", "imp_capital_mnac_origen")
                            .withColumnRenamed("imp_int_morig", "imp_int_morig_origen")
                            .withColumnRenamed("imp_int_mnac", "imp_int_mnac_origen")
                            .withColumnRenamed("imp_aju_cap", "imp_aju_cap_origen")
                            .withColumnRenamed("imp_int_dev", "imp_int_dev_origen")
                            .withColumnRenamed("fecha_cobro_pago", "fec_cobro_pago")
                            .drop("data_date_part")
  }

  /**
   * Reloads the already built output table through the query in the settings.
   */
  def loadTablonPlazoFijoDG()(implicit sqlContext: SQLContext, properties: TablonPlazoFijoDGSettings): PlazoFijoDGDsl = {
    new PlazoFijoDGDsl(sqlContext.sql(properties.tablePlazoFijoDG))
  }

  /**
   * Lets any DataFrame be used where a PlazoFijoDGDsl is expected, which is how most methods above
   * return a Spark DataFrame under that declared type.
   */
  implicit def DFTplazofijodg(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonPlazoFijoDGSettings): PlazoFijoDGDsl =
    new PlazoFijoDGDsl(dataframe)
}
