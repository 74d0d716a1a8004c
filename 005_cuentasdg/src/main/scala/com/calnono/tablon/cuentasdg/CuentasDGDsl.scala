/*
 * Wraps a Spark DataFrame of account rows in a chain of steps. Each step adds or reshapes columns
 * and returns a fresh wrapper through the implicit conversion DFTcuentasdg, so a step can simply
 * return a DataFrame. loadTablesCuentasDG renames four source amounts to *_origen so that later
 * steps can write the final names. The steps depend on each other's columns: withCotizacionMoneda
 * and withImpTotDepoGarandMNAC supply imp_tot_depo_garand_mnac, and withIndGarantizado supplies
 * ind_garantizado; the four amount-splitting methods read both. Building any wrapper, including
 * each implicit conversion, runs the parameters query again.
 */
package com.calnono.tablon.cuentasdg

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter.writeHdfs
import com.calnono.arda.extensions.HdfsDefrag.defrag
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.tablon.cuentasdg.Helper.{pfIsAmbiguous, yyyyMMdd_TO_yyyy_MM_dd}
import com.calnono.tablon.cuentasdg.config.TablonCuentasDGSettings
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{array, explode, expr, lit}
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.language.implicitConversions

/**
 * Every instance needs the implicit SQLContext and settings in scope, because each step rebuilds a
 * wrapper through DFTcuentasdg.
 */
class CuentasDGDsl(dataframe: DataFrame)(implicit sqlContext: SQLContext,properties: TablonCuentasDGSettings) {

  import dataframe.sqlContext.implicits._
  import CuentasDGDsl._

  val database: String = properties.database()
  val table: String = properties.table()
  val load_date: String = properties.loadDate()
  val staging_database: String = properties.stg_database()

  /**
   * The parameters are read as soon as the wrapper is built, so the staging parameters table must
   * exist before any DataFrame is wrapped.
   */
  val logger: Logger = Logger.getLogger(getClass.getName)
  //Obtiene los parametros de la tabla parameters
  val param = getParameters(properties.stg_database()+".parameters")
  def toDataFrame: DataFrame = dataframe

  /**
   * Splits each account into guarantee rows. A contract with ind_contrato_cubierto_sgd 'S' and
   * imp_tot_depo_garanb_mnac 500 becomes two rows, ind_garantizado 'S' and 'N'. Any other
   * contract, including one with a null flag or amount, becomes a single 'N' row. The helper
   * columns indicescubiertos and indicesnocubiertos remain until select_cuentasdg projects them
   * away.
   */
  def withIndGarantizado(): CuentasDGDsl = {
      val sqlExpr =
        """
         |CASE WHEN ind_contrato_cubierto_sgd ='S' and imp_tot_depo_garanb_mnac > 0 THEN indicescubiertos
         |ELSE indicesnocubiertos
         |END
       """
      .stripMargin
    // explode produces one output row per array element, which is what duplicates the covered
    // accounts.
    val res = dataframe.withColumn("indicescubiertos", array(lit("S"), lit("N")))
      .withColumn("indicesnocubiertos", array(lit("N")))
      .withColumn("indices", expr(sqlExpr))
      .withColumn("ind_garantizado", explode($"indices"))
      .drop($"indices")
    DFTcuentasdg(res)
  }

  /**
   * Shares the original-currency balance between the S and N rows by the guaranteed fraction of
   * the total deposit. Example: balance 1000, total 4000, guaranteed 3000 gives 750.00 on the S
   * row and 250.00 on the N row. A total that is zero, negative or null keeps the full balance, as
   * does any other ind_garantizado value.
   */
  def withImpSaldoMorig(): CuentasDGDsl = {
    val sqlExpr =
      """
         |CASE WHEN ind_garantizado = 'S' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(imp_saldo_morig_origen *  imp_tot_depo_garand_mnac / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(imp_saldo_morig_origen as DECIMAL(15,2))
         |  END
         |ELSE
         |CASE WHEN ind_garantizado = 'N' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(imp_saldo_morig_origen * (imp_tot_deposito_mnac - imp_tot_depo_garand_mnac) / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(imp_saldo_morig_origen as DECIMAL(15,2))
         |  END
         |ELSE cast(imp_saldo_morig_origen as DECIMAL(15,2))
         |END
         |END
       """
        .stripMargin
    val res = dataframe.withColumn("imp_saldo_morig", expr(sqlExpr))
    DFTcuentasdg(res)
  }

  /**
   * Same split as withImpSaldoMorig, applied to imp_saldo_mnac_origen. There is no outer ELSE
   * here, so a row whose ind_garantizado is neither S nor N gets null.
   */
  def withImpSaldoMNAC(): CuentasDGDsl = {
    val sqlExpr =
      """
         |CASE WHEN ind_garantizado = 'S' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(imp_saldo_mnac_origen * imp_tot_depo_garand_mnac / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(imp_saldo_mnac_origen as DECIMAL(15,2))
         |  END
         |ELSE
         |CASE WHEN ind_garantizado = 'N' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(imp_saldo_mnac_origen * ( imp_tot_deposito_mnac - imp_tot_depo_garand_mnac ) / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(imp_saldo_mnac_origen as DECIMAL(15,2))
         |  END
         |END
         |END
       """
        .stripMargin
    val res = dataframe.withColumn("imp_saldo_mnac", expr(sqlExpr))
    DFTcuentasdg(res)
  }

  /**
   * Splits the accrued interest in original currency the same way. Example: 80 with 3000 of 4000
   * guaranteed gives 60.00 (S) and 20.00 (N). Rows with other ind_garantizado values get null.
   */
  def withIntAcrMorig():CuentasDGDsl= {
    val sqlExpr =
      """
         |CASE WHEN ind_garantizado = 'S' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(int_acr_morig_origen * imp_tot_depo_garand_mnac / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(int_acr_morig_origen as DECIMAL(15,2))
         |  END
         |ELSE
         |CASE WHEN ind_garantizado = 'N' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(int_acr_morig_origen * ( imp_tot_deposito_mnac - imp_tot_depo_garand_mnac )/ imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(int_acr_morig_origen as DECIMAL(15,2))
         |  END
         |END
         |END
       """
        .stripMargin
    val res = dataframe.withColumn("int_acr_morig", expr(sqlExpr))
    DFTcuentasdg(res)
  }

  /**
   * Splits the accrued interest in national currency using the same S/N ratio. Non-positive or
   * null totals keep the whole amount, cast to DECIMAL(15,2).
   */
  def withIntAcrMNAC(): CuentasDGDsl = {
    val sqlExpr =
      """
         |CASE WHEN ind_garantizado = 'S' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(int_acr_mnac_origen * imp_tot_depo_garand_mnac / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(int_acr_mnac_origen as DECIMAL(15,2))
         |  END
         |ELSE
         |CASE WHEN ind_garantizado = 'N' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast(int_acr_mnac_origen * ( imp_tot_deposito_mnac - imp_tot_depo_garand_mnac ) / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast(int_acr_mnac_origen as DECIMAL(15,2))
         |  END
         |END
         |END
       """
        .stripMargin
    val res = dataframe.withColumn("int_acr_mnac", expr(sqlExpr))
    DFTcuentasdg(res)
  }

  /**
   * The configured query must return a count_cuentas column. first() throws on an empty result,
   * and getLong throws on a null.
   */
  def withIndTransaccional(): CuentasDGDsl = {
    val tableAltairCuentas=sqlContext.sql(properties.tableAltairCuentas())
    val count_cuentas=tableAltairCuentas.select("count_cuentas").first().getLong(0).toInt
    val sqlExpr1 =
      // The count is inlined as a constant, so every row gets the same flag. For example, 3 gives
      // 'S' everywhere and 0 gives 'N'.
      s"CASE WHEN $count_cuentas>0 THEN 'S' ELSE 'N' END"

    val sqlExpr2 =
      """
         |CASE WHEN marca_cta_sueldo = 'S' or marca_piryp = 'S' or ind_domiciliaciones = 'S'
         |THEN 'S'
         |ELSE 'N'
         |END
       """
        .stripMargin

    // ind_domiciliaciones is replaced before ind_transaccional is computed, so sqlExpr2 reads the
    // new value. Reordering these two calls would change the result.
    val res = dataframe.withColumn("ind_domiciliaciones", expr(sqlExpr1))
      .withColumn("ind_transaccional", expr(sqlExpr2))
    DFTcuentasdg(res)
  }

  /**
   * Builds an asset code per row, such as cod_moneda USD giving FX-USDARS-SPOT. It then left-joins
   * the spot table on date and code. A quote table with several rows for one date and code would
   * multiply account rows.
   */
  def withCotizacionMoneda(): CuentasDGDsl = {
    val sqlExpr =
      """
         |concat('FX-', cod_moneda, 'ARS-SPOT')
       """
        .stripMargin
    val tableCotizacion=sqlContext.sql(properties.tableAssetControlFxSpot())
    val res = dataframe
      .withColumn("cod_especie_ac_asset", expr(sqlExpr))
      .join(tableCotizacion, $"fec_data" === $"fec_precio" && $"cod_especie_ac" === $"cod_especie_ac_asset", "left_outer")
      .na.fill(0.0, Seq("cotizacion_moneda")) //Si no hay cotizacion se pone cero
    DFTcuentasdg(res)
  }

  /**
   * Reads two values from the parameters and substitutes them, as literal text, into the
   * placeholders of the financing query. It then left-joins that query on holder and currency.
   */
  def withImpTotDepoGarandMNAC(): CuentasDGDsl = {
    val P_s_persona= param("P_s_Persona")
    val P_s_tipo_financiacion_depositos = param("P_s_Tipo_Financiacion_Depositos")

    val sqlExpr1 =
      """
         |CASE WHEN cod_moneda <> 'ARS'
         |THEN importe_garantizado * cotizacion_moneda
         |ELSE importe_garantizado
         |END
       """
        .stripMargin
    // Example: garanb 2000, garand 600 and garan 1200 give 1000.00. A contract marked 'N' gets 0.
    // When no financing row matched, the null ratio falls to ELSE and yields 0.
    val sqlExpr =
      """
         |CASE WHEN ind_contrato_cubierto_sgd ='N' THEN
         | 0
         |ELSE
         |    CASE WHEN imp_total_garan_tipo_finan_mnac > 0 THEN cast(imp_tot_depo_garanb_mnac * imp_total_garand_tipo_finan_mnac / imp_total_garan_tipo_finan_mnac as DECIMAL(15,2))
         |    ELSE 0
         |    END
         |END
       """
        .stripMargin

    val financiacionDF = sqlContext.sql(properties.tableFinanciacion()
        .replaceAllLiterally("${P_s_persona}", P_s_persona)
        .replaceAllLiterally("${P_s_tipo_financiacion_depositos}",P_s_tipo_financiacion_depositos)
    )

    val res = dataframe
      .join(financiacionDF, Seq("nup_titular_cotitular", "cod_moneda"), "left_outer")
      .withColumn("imp_tot_depo_garand_mnac", expr(sqlExpr))
    DFTcuentasdg(res)
  }

  /**
   * Prints up to 10 rows with long values cut short, then returns the same data rewrapped.
   */
  def show(): CuentasDGDsl = {dataframe.show(10, truncate = true); dataframe}

  def printColumns(msg: String): CuentasDGDsl = {
    val cols: String = s"$msg\n ${dataframe.columns.toList.mkString("\n")}"
    println(cols)
    dataframe
  }

  /**
   * System.exit ends the JVM, so the return after it is never reached.
   */
  def exit(exitcode: Int): CuentasDGDsl = {System.exit(exitcode); dataframe}

  /**
   * Adds a constant column; lit accepts only values that Spark can turn into a literal.
   */
  def withColumn(nombre_columna: String, valor: Any): CuentasDGDsl = {
    dataframe.withColumn(nombre_columna, lit(valor))
  }

  /**
   * Spark requires a checkpoint directory on the SparkContext for RDD checkpointing. The new
   * DataFrame is built from the cached RDD and the same schema.
   */
  def checkpoint: CuentasDGDsl = {
    dataframe.cache().rdd.checkpoint()
    //Use an action operation to trigger rdd checkpoint to truncate lineage
    dataframe.take(1)
    sqlContext.createDataFrame(dataframe.rdd,dataframe.schema)
  }

  def traza(valor:String): CuentasDGDsl  = {
    println(valor)
    dataframe
  }

  /**
   * Runs a full count job on every call, so each use costs a pass over the data.
   */
  def count(texto:String): CuentasDGDsl =  {
    println(texto+ " " + dataframe.count())
    dataframe
  }

  /**
   * Fixes the output columns and their order. A missing column fails at analysis time.
   */
  def select_cuentasdg: CuentasDGDsl = {
    dataframe.select("fec_data", "aplicativo", "cod_entidad", "cod_sucursal"
      , "num_cuenta", "cod_producto", "cod_subprodu", "tipo_cuenta", "cod_moneda", "cod_moneda_alm"
      , "nup_titular_principal", "nup_titular_cotitular", "ind_garantizado", "tipo_saldo", "tasa"
      , "imp_saldo_morig", "cod_rubro_cap_morig", "imp_saldo_mnac", "cod_rubro_cap_mnac", "fec_int_acr"
      , "int_acr_morig", "cod_rubro_int_acr_morig", "int_acr_mnac", "cod_rubro_int_acr_mnac", "fec_int_deu"
      , "int_deu_morig", "cod_rubro_int_deu_morig", "int_deu_mnac", "cod_rubro_int_deu_mnac", "cod_sector"
      , "desc_sector", "marca_vinculado", "marca_mipyme", "marca_piryp", "marca_cta_sueldo", "cod_banca"
      , "cod_palm", "cod_palm_padre", "num_titulares_cotitulares", "imp_tot_deposito_mnac", "imp_tot_depo_garanb_mnac"
      , "ind_contrato_cubierto_sgd", "tasa_limite", "cod_motivo_no_cobertura", "imp_tot_depo_garand_mnac", "ind_transaccional")
  }

  /**
   * Same projection plus reason, for rows that carry a rejection reason.
   */
  def select_cuentasdg_incons: CuentasDGDsl = {
    dataframe.select("fec_data", "aplicativo", "cod_entidad", "cod_sucursal"
      , "num_cuenta", "cod_producto", "cod_subprodu", "tipo_cuenta", "cod_moneda", "cod_moneda_alm"
      , "nup_titular_principal", "nup_titular_cotitular", "ind_garantizado", "tipo_saldo", "tasa"
      , "imp_saldo_morig", "cod_rubro_cap_morig", "imp_saldo_mnac", "cod_rubro_cap_mnac", "fec_int_acr"
      , "int_acr_morig", "cod_rubro_int_acr_morig", "int_acr_mnac", "cod_rubro_int_acr_mnac", "fec_int_deu"
      , "int_deu_morig", "cod_rubro_int_deu_morig", "int_deu_mnac", "cod_rubro_int_deu_mnac", "cod_sector"
      , "desc_sector", "marca_vinculado", "marca_mipyme", "marca_piryp", "marca_cta_sueldo", "cod_banca"
      , "cod_palm", "cod_palm_padre", "num_titulares_cotitulares", "imp_tot_deposito_mnac", "imp_tot_depo_garanb_mnac"
      , "ind_contrato_cubierto_sgd", "tasa_limite", "cod_motivo_no_cobertura", "imp_tot_depo_garand_mnac", "ind_transaccional", "reason")
  }

  /**
   * Writes the data for the load date first, then defrags the same table and date. defrag runs
   * only after writeHdfs returns.
   */
  def save(tablename: String): Unit = {
    writeHdfs(dataframe, sqlContext, tablename, properties.loadDate(), 50)
    defrag(dataframe, sqlContext, tablename, properties.loadDate())
  }

  /**
   * Splits the rows by pfIsAmbiguous over the listed key columns, with the given message as the
   * rejection text. Both halves are rewrapped through the implicit conversion.
   */
  def smartGroup: (CuentasDGDsl,CuentasDGDsl) = {
    val (ok, ko) = dataframe.splitByFunc(
      Set(
        "fec_data", "aplicativo", "cod_entidad", "cod_sucursal", "num_cuenta",
        "cod_producto", "cod_subprodu", "tipo_cuenta",
        "cod_moneda", "nup_titular_cotitular", "ind_garantizado"
      )
    , false, pfIsAmbiguous, "ambigüedad en algun(os) campo(s)")
    (ok,ko)
  }

}

object CuentasDGDsl {
  /**
   * Returns a DataFrame; the declared result type makes the implicit conversion wrap it. The
   * renames free the final column names for the split steps.
   */
  def loadTablesCuentasDG()(implicit sqlContext: SQLContext, properties: TablonCuentasDGSettings): CuentasDGDsl = {
    // Cargo tabla maestra cuentas
    val loadDate = properties.loadDate()
    val load_date = yyyyMMdd_TO_yyyy_MM_dd(loadDate)
    // data_date_part is dropped so it does not clash with the partition written by save.
    sqlContext.sql(properties.tableCuentasOrigen())
      .withColumnRenamed("imp_saldo_morig", "imp_saldo_morig_origen")
      .withColumnRenamed("imp_saldo_mnac", "imp_saldo_mnac_origen")
      .withColumnRenamed("int_acr_morig", "int_acr_morig_origen")
      .withColumnRenamed("int_acr_mnac", "int_acr_mnac_origen")
      .drop("data_date_part")
  }

  // Cargo tablon cuentasdg
  def loadTablonCuentasDG() (implicit sqlContext: SQLContext, properties: TablonCuentasDGSettings) = new CuentasDGDsl(sqlContext.sql(properties.tableCuentasDG()))

  /**
   * Lets every step return a plain DataFrame where CuentasDGDsl is expected. Each conversion
   * builds a new instance and so rereads the parameters.
   */
  implicit def DFTcuentasdg(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonCuentasDGSettings) = new CuentasDGDsl(dataframe)

}
