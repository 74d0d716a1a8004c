/*
 * Wraps a Spark DataFrame of term deposits in a chainable builder that adds derived columns one
 * step at a time, joining reference tables loaded through SQL taken from TablonPlazoFijoSettings.
 * Each step returns a plain DataFrame, and the implicit DFTplazofijo in the companion turns it
 * back into a new PlazoFijoDsl, so calls can be chained. Later steps read columns added by earlier
 * ones. For example, withImpCapitalMorig needs num_titulares_cotitulares, the MNAC amounts need
 * cotizacion_moneda, and withImpTotDepoGaranbMNAC needs ind_contrato_cubierto_sgd, which in turn
 * rests on withTasaLimite and withCodMotivoNoCobertura. The chain ends with a column selection and
 * save, which writes the result and then runs defrag on it.
 */
package com.calnono.tablon.plazofijo

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter.writeHdfs
import com.calnono.arda.extensions.HdfsDefrag.defrag
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.tablon.plazofijo.Helper._
import com.calnono.tablon.plazofijo.config.TablonPlazoFijoSettings
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.util.Try

/**
 * Holds one immutable DataFrame. Every with* method builds a new frame from it and never changes
 * this instance.
 */
class PlazoFijoDsl(dataframe:DataFrame)(implicit sqlContext: SQLContext, properties: TablonPlazoFijoSettings) {

  import dataframe.sqlContext.implicits._
  val database = properties.database
  val table = properties.table
  val load_date = properties.loadDate
  val staging_database = properties.stg_database
  val coalesceAll:Int = properties.coalesceAll
  val logger = Logger.getLogger(getClass.getName)
  /**
   * Evaluated every time an instance is built, and that includes each implicit wrap between
   * chained steps. It is read as a lookup by name in withTasaLimite.
   */
  val param = getParameters(s"${properties.stg_database}.parameters")

  def toDataFrame:DataFrame = dataframe

  /**
   * The source value is kept as cod_moneda_aux, and cod_moneda is rewritten so that ARG becomes
   * ARS. A null cod_moneda_aux gives a null cod_moneda, and the NAC test then falls to ELSE, so
   * cod_moneda_alm is EXT.
   */
  def withCodMonedas():PlazoFijoDsl= {
    val sqlExpr1 =
      s"""
        |CASE WHEN cod_moneda_aux='ARG' THEN 'ARS'
        |ELSE cod_moneda_aux
        |END
       """.stripMargin

    val sqlExpr2 =
      s"""
        |CASE WHEN cod_moneda='ARS' THEN 'NAC'
        |ELSE 'EXT'
        |END
       """.stripMargin

    dataframe
      .withColumnRenamed("cod_moneda", "cod_moneda_aux")
      .withColumn("cod_moneda",expr(sqlExpr1))
      .withColumn("cod_moneda_alm",expr(sqlExpr2))
  }

  /**
   * The ${max_data_date_part} placeholder is a plain literal, not interpolated, and is replaced by
   * the partition value from getMaxDataDatePart. Both joins are left outer, so every deposit row
   * is kept, and rows with no match get a null cod_palm and cod_palm_padre.
   */
  def withCodPalm_CodPalmPadre():PlazoFijoDsl={
    val max_data_date_part: String = getMaxDataDatePart(s"$database.jerarquia_palm",properties.loadDate)
    val tableJerarquiaPalm = properties.tableJerarquiaPalm.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
    val tableJPP = sqlContext.sql(tableJerarquiaPalm)
    val tableClientes = sqlContext.sql(properties.tableClientes)

    // Segments PF and MINORISTA map to MINORISTA. Every other value, including null, maps to
    // MAYORISTA, and this is the key used to join jerarquia_palm.
    val sqlExpr =
      s"""
         |CASE WHEN cod_segmento_corporativo = 'PF' THEN 'MINORISTA'
         |ELSE
         |CASE WHEN cod_segmento_corporativo = 'MINORISTA' THEN 'MINORISTA'
         |ELSE 'MAYORISTA'
         |END
         |END
       """.stripMargin

    dataframe
      .join(tableClientes,Seq("nup_titular_cotitular"),"left_outer")
      .withColumn("segmento_cliente",expr(sqlExpr))
      .join(tableJPP, Seq("aplicativo","cod_producto","tipo_tasa","segmento_cliente"),"left_outer")
      .withColumnRenamed("id_gassets","cod_palm")
      .withColumnRenamed("id_gassets_padre","cod_palm_padre")
  }

  /**
   * An alternative to withCodPalm_CodPalmPadre that still creates both columns, so
   * select_plazofijo can find them.
   */
  def withCodPalm_CodPalmPadreNull():PlazoFijoDsl={
    dataframe
      .withColumn("cod_palm",lit(null))
      .withColumn("cod_palm_padre",lit(null))
  }

  /**
   * A zero imp_capital is turned into null so that nvl falls back to imp_capital_inm. For example,
   * 0, 1000 and 2 holders give 500, while 600 with 3 holders gives 200. The result is the amount
   * per holder.
   */
  def withImpCapitalMorig():PlazoFijoDsl={
    val sqlExpr =
      s"nvl((CASE WHEN imp_capital = 0 THEN null ELSE imp_capital END),imp_capital_inm)/num_titulares_cotitulares".stripMargin

    dataframe
      .withColumn("imp_capital_morig",expr(sqlExpr))
  }

  /**
   * An empty string is treated like null, so the account code comes from cod_rubro_cont_cap_inm.
   */
  def withCodRubroCapitalMorig():PlazoFijoDsl={
    val sqlExpr =
      s"""
         |case when cod_rub_cont_capital='' or cod_rub_cont_capital is null
         | then
         |  cod_rubro_cont_cap_inm
         | else
         |  cod_rub_cont_capital
         | end
       """.stripMargin

    dataframe
      .withColumn("cod_rubro_cap_morig",expr(sqlExpr))
  }

  /**
   * Builds the FX instrument code, for example USD gives FX-USDARS-SPOT. The rate is matched on
   * the same date. Rows with no match get 0, so later non-ARS MNAC amounts become 0 instead of
   * null.
   */
  def withCotizacionMoneda():PlazoFijoDsl = {
    val sqlExpr =
      s"""
         |concat('FX-', cod_moneda, 'ARS-SPOT')
       """.stripMargin

    val tableCotizacion = sqlContext.sql(properties.tableAssetControlFxSpot)

    dataframe
      .withColumn("cod_especie_ac_asset", expr(sqlExpr))
      .join(tableCotizacion,$"fec_data"===$"fec_precio" && $"cod_especie_ac"===$"cod_especie_ac_asset", "left_outer")
      .na.fill(0,Seq("cotizacion_moneda"))
  }

   // Needs imp_capital_morig and cotizacion_moneda, so it must run after withImpCapitalMorig and
   // withCotizacionMoneda. ARS amounts pass through unconverted.
   def withImpCapitalMNAC():PlazoFijoDsl={

    val sqlExpr =
      s"""
         |CASE WHEN cod_moneda <> 'ARS'
         |THEN imp_capital_morig * cotizacion_moneda
         |ELSE imp_capital_morig
         |END
       """.stripMargin

    dataframe
      .withColumn("imp_capital_mnac",expr(sqlExpr))
  }

  def withCodRubroCapitalMNAC():PlazoFijoDsl={

    val sqlExpr =
      s"""
       |CASE WHEN cod_moneda <> 'ARS' and (nro_cuenta_regul is not null and nro_cuenta_regul<>'')
       |THEN nro_cuenta_regul
       |ELSE cod_rubro_cap_morig
       |END
       """.stripMargin

    // The chart-of-accounts query template has a $(cod_rubro) placeholder, which is replaced with
    // the join column name so the lookup is keyed on cod_rubro_cap_morig.
    val nro_cuenta_regul = sqlContext.sql(properties.tablePlanCuentas.replaceAllLiterally("$(cod_rubro)","cod_rubro_cap_morig"))

    // nro_cuenta_regul is dropped after use. withCodRubroIntMNAC joins the same table again, and
    // keeping the column here would leave two nro_cuenta_regul columns, which would make its
    // expression ambiguous.
    dataframe
      .join(nro_cuenta_regul, Seq("cod_rubro_cap_morig"),"left_outer")
      .withColumn("cod_rubro_cap_mnac",expr(sqlExpr))
      .drop(nro_cuenta_regul("nro_cuenta_regul"))
  }

  /**
   * Same conversion as withImpCapitalMNAC, applied to interest. imp_int_morig is expected to
   * arrive from the source query unchanged.
   */
  def withImpIntMNAC():PlazoFijoDsl={

    val sqlExpr =
      s"""
         |CASE WHEN cod_moneda <> 'ARS'
         |THEN imp_int_morig * cotizacion_moneda
         |ELSE
         |imp_int_morig
         |END
      """.stripMargin

    dataframe
      .withColumn("imp_int_mnac",expr(sqlExpr))
  }

  /**
   * Mirrors withCodRubroCapitalMNAC, but uses the interest account code as the join key and as the
   * fallback.
   */
  def withCodRubroIntMNAC():PlazoFijoDsl={

    val sqlExpr =
      s"""
       |CASE WHEN cod_moneda <> 'ARS' and (nro_cuenta_regul is not null and nro_cuenta_regul<>'')
       |THEN nro_cuenta_regul
       |ELSE cod_rubro_int_morig
       |END
      """.stripMargin

    val nro_cuenta_regul = sqlContext.sql(properties.tablePlanCuentas.replaceAllLiterally("$(cod_rubro)","cod_rubro_int_morig"))

    dataframe
      .join(nro_cuenta_regul, Seq("cod_rubro_int_morig"),"left_outer")
      .withColumn("cod_rubro_int_mnac",expr(sqlExpr))
      .drop(nro_cuenta_regul("nro_cuenta_regul"))
  }

  /**
   * A null or zero accrued adjustment falls back to the stored one, and both are split per holder.
   * For example, null, 300 and 3 holders give 100.
   */
  def withImpAjuCap():PlazoFijoDsl={
    val sqlExpr =
      s"""
         |CASE WHEN nvl(imp_ajus_cap_dev,0) = 0 THEN imp_ajus_cap_inm / num_titulares_cotitulares ELSE imp_ajus_cap_dev / num_titulares_cotitulares END
      """.stripMargin

    dataframe
      .withColumn("imp_aju_cap",expr(sqlExpr))
  }

  def withCodRubroAjuCap():PlazoFijoDsl={
    val sqlExpr =
      s"""
         |CASE WHEN (cod_rubro_cont_ajus_cap is null or cod_rubro_cont_ajus_cap = '')
         |THEN rub_cont_ajus_cap_inm
         |ELSE cod_rubro_cont_ajus_cap
         |END
      """.stripMargin

    dataframe
      .withColumn("cod_rubro_aju_cap",expr(sqlExpr))
  }

  /**
   * The division applies to the whole CASE result. For example, imp_ints_dev null,
   * imp_tot_ints_pag_inm 90 and 3 holders give 30.
   */
  def withImpIntDev():PlazoFijoDsl={
    val sqlExpr =
      s"""
         |CASE WHEN nvl(imp_ints_dev,0) = 0 THEN imp_tot_ints_pag_inm ELSE imp_ints_dev END / num_titulares_cotitulares
      """.stripMargin

    dataframe
      .withColumn("imp_int_dev",expr(sqlExpr))
  }

  /**
   * Only ABGP rows can fail the field checks. A null aplicativo is always I, and any other
   * application is V whatever its fields hold.
   */
  def withValidez():PlazoFijoDsl={
    val sqlExpr =
      s"""
         |CASE
         |WHEN (aplicativo = 'ABGP' AND
         |      ((tipo_tasa = 'V' AND (fec_prox_rep_tasa is null OR fec_prox_rep_tasa = '')) OR
         |      (cod_entidad is null or cod_entidad = '' or cod_sucursal is null or cod_sucursal = '' or cod_contrato is null or cod_contrato = ''
         |      or nro_secuencia is null or nro_secuencia = '' or nro_sec_renovacion is null or nro_sec_renovacion = ''
         |      or cod_moneda is null or cod_moneda = '' or fec_data is null or fec_data = '' or fec_vencimiento is null or fec_vencimiento = ''
         |      or tipo_tasa is null or tipo_tasa = ''))) or aplicativo is null
         |THEN 'I'
         |ELSE 'V'
         |END
      """.stripMargin

    dataframe.withColumn("validez",expr(sqlExpr))
  }

  /**
   * A variable-rate deposit that matures after its next repricing date is paid or collected on the
   * repricing date. Every other deposit uses its maturity date.
   */
  def withFechaCobroPago():PlazoFijoDsl={
    val sqlExpr =
      s"""
       |CASE
       |WHEN (tipo_tasa = 'V' AND fec_vencimiento > fec_prox_rep_tasa)
       |THEN fec_prox_rep_tasa
       |ELSE fec_vencimiento
       |END
      """.stripMargin

    dataframe.withColumn("fecha_cobro_pago",expr(sqlExpr))
  }

  /**
   * An empty, null or -- interest date falls back to maturity. If the precancellation date is on
   * or before fec_data, v_dias is 1. Otherwise v_dias counts days to precancellation, or to
   * var_fec_vencimiento when there is no precancellation.
   */
  def withBandaLiqTasa():PlazoFijoDsl={
    val sqlExpr =
      s"""
         |CASE
         |WHEN fec_pago_interes is null or fec_pago_interes = '' or fec_pago_interes = '--' THEN fec_vencimiento
         |ELSE fec_pago_interes
         |END
      """.stripMargin
    val sqlExpr1 =
      s"""
         |CASE
         |WHEN fec_precancel is null or fec_precancel = '' or fec_precancel = '--' THEN v_dias_caso1
         |ELSE
         |CASE WHEN fec_precancel <= fec_data THEN 1
         |ELSE v_dias_caso2
         |END
         |END
      """.stripMargin
    // The time_bucket token is replaced textually, so the same template produces both bands. An
    // effective maturity on or before fec_data forces 1D.
    val sqlExpr2 =
      s"""
       |CASE
       |WHEN (var_fec_vencimiento <= fec_data)
       |THEN '1D'
       |ELSE time_bucket
       |END
      """.stripMargin

    val tablePFF = sqlContext.sql(properties.tablePlazoFijoFlujo)
    val time_bucket_liq = sqlContext.sql(properties.tableBucketLiquidez)
    val time_bucket_tasa = sqlContext.sql(properties.tableBucketTasa)

    // The helper columns var_fec_vencimiento, v_dias_caso1, v_dias_caso2 and v_dias stay in the
    // frame. The liquidity bucket is open at desde_liq and closed at hasta_liq, while the rate
    // bucket is closed at both ends. A v_dias that matches two bucket rows yields two output rows.
    dataframe
      .join(tablePFF, Seq("fec_data","aplicativo","cod_entidad","cod_sucursal","cod_contrato","nro_secuencia","nro_sec_renovacion"),"left_outer")
      .withColumn("var_fec_vencimiento",expr(sqlExpr))
      .withColumn("v_dias_caso1",get_num_dias($"fec_data",$"var_fec_vencimiento"))
      .withColumn("v_dias_caso2",get_num_dias($"fec_data",$"fec_precancel"))
      .withColumn("v_dias",expr(sqlExpr1))
      .join(time_bucket_liq,$"v_dias">$"desde_liq" && $"v_dias"<=$"hasta_liq", "left_outer")
      .join(time_bucket_tasa,$"v_dias".between($"desde_tasa",$"hasta_tasa"), "left_outer")
      .withColumn("banda_liq",expr(sqlExpr2.replaceAllLiterally("time_bucket","time_bucket_liq")))
      .withColumn("banda_tasa",expr(sqlExpr2.replaceAllLiterally("time_bucket","time_bucket_tasa")))
  }

  /**
   * Variable-rate deposits that reprice before maturity get 0 repricing interest. Every other
   * deposit carries imp_int_mnac, so this step must follow withImpIntMNAC.
   */
  def withImpIntRepreciacionMNAC():PlazoFijoDsl={

    val sqlExpr =
      s"""
       |CASE
       |WHEN (tipo_tasa = 'V' and fec_vencimiento > fec_prox_rep_tasa)
       |THEN 0
       |ELSE imp_int_mnac
       |END
      """.stripMargin

    dataframe
      .withColumn("imp_int_repreciacion_mnac",expr(sqlExpr))
  }

  /**
   * Supplies num_titulares_cotitulares, which the per-holder divisions in withImpCapitalMorig,
   * withImpAjuCap and withImpIntDev divide by. It must therefore run before them.
   */
  def withNumTitularesCotitulares:PlazoFijoDsl={

    val num_titulares_cotitulares = sqlContext.sql(properties.tablePlazoFijoCabeceraNumTitulares)

    dataframe
      .join(num_titulares_cotitulares, Seq("aplicativo","cod_entidad","cod_sucursal","cod_contrato","nro_secuencia","nro_sec_renovacion"), "left_outer")
  }

  /**
   * Adds column arithmetic on three earlier results. If any of the three is null, the total is
   * null.
   */
  def withImpTotDepositoMNAC:PlazoFijoDsl={

    dataframe
      .withColumn("imp_tot_deposito_mnac",$"imp_capital_mnac" + $"imp_int_dev" + $"imp_aju_cap")
  }

  /**
   * Depends on withCodMotivoNoCobertura. A null code gives N.
   */
  def withIndContratoCubiertoSGD:PlazoFijoDsl={

    val sqlExpr =
      s"""
         |CASE
         |WHEN cod_motivo_no_cobertura = '00000000'
         |THEN 'S'
         |ELSE 'N'
         |END
      """.stripMargin

    dataframe
      .withColumn("ind_contrato_cubierto_sgd",expr(sqlExpr))
  }

  /**
   * The guarantee limit is converted to ARS with the rate for its own currency, and fec_precio is
   * renamed so the parameters join to each deposit by date. A covered deposit gets its own amount
   * up to the per-holder share of the limit. For example, 600 with 2 holders is 1200, which is
   * over a limit of 1000, so it gets 1000/2 = 500. Uncovered deposits get 0.
   */
  def withImpTotDepoGaranbMNAC:PlazoFijoDsl={

    val  sqlExpr =
      s"""
         |CASE WHEN cod_moneda_garantizado <> 'ARS'
         |THEN importe_garantizado * cotizacion_moneda_garantizado
         |ELSE importe_garantizado
         |END
       """.stripMargin

    val sqlExpr1 =
      s"""
         |CASE
         |WHEN ind_contrato_cubierto_sgd = 'S'
         |THEN
         |CASE WHEN (imp_tot_deposito_mnac * num_titulares_cotitulares) <= var_limite_garantizado_contrato
         |THEN imp_tot_deposito_mnac
         |ELSE var_limite_garantizado_contrato / num_titulares_cotitulares END
         |ELSE 0
         |END
      """.stripMargin

    val tableCotizacion: DataFrame = sqlContext.sql(properties.tableAssetControlFxSpot)
    val max_data_date_part = getMaxDataDatePart(s"$database.parametros_liquidez",properties.loadDate)
    val tableParametrosLiquidez = sqlContext.sql(properties.tableParametrosLiquidez.replaceAllLiterally("${max_data_date_part}",max_data_date_part))
          .join(tableCotizacion,Seq("fec_precio","cod_especie_ac"),"left_outer")
          .withColumnRenamed("cotizacion_moneda","cotizacion_moneda_garantizado")
          .withColumn("var_limite_garantizado_contrato",expr(sqlExpr))
          .drop("cod_moneda_garantizado")
          .drop("cotizacion_moneda_garantizado")
          .withColumnRenamed("fec_precio","fec_data")

    dataframe
      .join(tableParametrosLiquidez, Seq("fec_data"),"left_outer")
      .withColumn("imp_tot_depo_garanb_mnac",expr(sqlExpr1))
  }

  /**
   * The reference-rate snapshot is filtered to the deposit type named by P_s_plazo and registered
   * as tasaReferencia. The current frame is exposed as plazoFijo only while tableMaxTasaReferencia
   * is built, and Try ignores any failure to drop it.
   */
  def withTasaLimite:PlazoFijoDsl={

    val factor_tasa_plazo = param("P_s_factor_tasa_plazo")
    val plazo = param("P_s_plazo")
    val key = Seq("fec_vigencia","cod_moneda","ind_cap_ajustable","tipo_dep","plazo_desde")
    val selectCols:Seq[String] = key ++ Seq("tasa_ref","plazo_hasta")
    val snapshotTasaReferencia = getCurrentSnapshotFromIncTable(s"$database.tasa_referencia",properties.loadDate,key,selectCols)
      .filter(s"tipo_dep = '$plazo'")
    snapshotTasaReferencia.registerTempTable("tasaReferencia")

    dataframe.registerTempTable("plazoFijo")
    val tableMaxTasaReferencia = sqlContext.sql(properties.tableMaxTasaReferencia)
    Try(sqlContext.dropTempTable("plazoFijo"))

    val sqlExpr =
      s"""
         |CASE
         |WHEN (ind_ajus_cap is null) OR (ind_ajus_cap = '') THEN 'N' ELSE 'S'
         |END
      """.stripMargin

    // ind_ajus_cap is reduced to S or N so it can be compared with ind_cap_ajustable.
    // max_fec_vigencia comes from the per-fec_alta join.
    val aux = dataframe
      .withColumn("ind_ajus_cap_aux",expr(sqlExpr))
      .join(tableMaxTasaReferencia,Seq("fec_alta"),"left_outer")

    val tableTasaReferencia = sqlContext.sql(properties.tableTasaReferencia)

    // Columns are referenced through aux and tableTasaReferencia because both sides carry
    // cod_moneda. The duplicates from the rate table are dropped, and tasa_limite is the reference
    // rate scaled by P_s_factor_tasa_plazo. Rows with no matching rate get a null tasa_limite.
    aux
      .join(tableTasaReferencia,
        tableTasaReferencia("cod_moneda")===aux("cod_moneda") &&
          aux("num_plazo").between(tableTasaReferencia("plazo_desde"),tableTasaReferencia("plazo_hasta")) &&
          tableTasaReferencia("ind_cap_ajustable")===aux("ind_ajus_cap_aux") &&
          tableTasaReferencia("fec_vigencia")===aux("max_fec_vigencia"),
        "left_outer"
      )
      .drop(tableTasaReferencia("cod_moneda"))
      .drop(tableTasaReferencia("ind_cap_ajustable"))
      .drop("ind_ajus_cap_aux")
      .withColumn("tasa_limite",lit(factor_tasa_plazo)*$"tasa_ref")
  }

  /**
   * A null tasa_limite makes the comparison null, so those rows get 00000001.
   */
  def withCodMotivoNoCobertura:PlazoFijoDsl={

    val sqlExpr =
      s"""
         |CASE
         |WHEN tasa <= tasa_limite
         |THEN '00000000'
         |ELSE '00000001'
         |END
      """.stripMargin

    dataframe
      .withColumn("cod_motivo_no_cobertura",expr(sqlExpr))
  }

  /**
   * Prints up to 10 rows, which triggers a Spark job, and returns the frame unchanged.
   */
  def show():PlazoFijoDsl={
    dataframe.show(10,truncate=true)
    dataframe
  }

  def printColumns(msg:String):PlazoFijoDsl={
    val cols = msg + "\n " + dataframe.columns.toList.mkString("\n")
    println(cols)
    dataframe
  }

  /**
   * System.exit ends the JVM, so nothing after this call in a chain runs.
   */
  def exit(exitcode:Int):PlazoFijoDsl={
    System.exit(exitcode)
    dataframe
  }

  /**
   * Adds a constant column. Any existing column with the same name is replaced.
   */
  def withColumn(nombre_columna:String,valor:Any):PlazoFijoDsl = {
    dataframe.withColumn(nombre_columna, lit(valor))
  }

  /**
   * The filter is used only to read the target schema without depending on real data. Each target
   * column that is missing here is added as an untyped null, and extra columns are kept.
   */
  def completeWithNulls(targetTable:String):PlazoFijoDsl={
    val currentCols = dataframe.columns.toSet
    val targetCols = sqlContext.sql(s"select * from $targetTable where data_date_part = 'DONT-CARE'").columns.toSet
    val diffCols = targetCols diff currentCols
    diffCols.foldLeft(dataframe)((df,col)=>df.withColumn(col,lit(null)))
  }

  /**
   * cache and the RDD checkpoint are marked first, and take(1) runs an action to materialize them.
   * The frame is then rebuilt from the RDD and schema so later steps start from it rather than
   * from the full plan.
   */
  def checkpoint:PlazoFijoDsl={
    dataframe.cache()
    dataframe.rdd.checkpoint()
    dataframe.take(1)
    sqlContext.createDataFrame(dataframe.rdd,dataframe.schema)
  }

  def traza(valor:String):PlazoFijoDsl={
    println(valor)
    dataframe
  }

  /**
   * Runs a full count job on every call.
   */
  def count(texto:String):PlazoFijoDsl={
    println(texto + " " + dataframe.count().toString)
    dataframe
  }

  def select_plazofijo:PlazoFijoDsl={
    dataframe.select("fec_data",
      "aplicativo",
      "cod_entidad",
      "cod_sucursal",
      "cod_contrato",
      "nro_secuencia",
      "nro_sec_renovacion",
      "cod_palm",
      "cod_palm_padre",
      "nup_titular_cotitular",
      "cod_moneda",
      "cod_moneda_alm",
      "cod_producto",
      "cod_subprodu",
      "fec_alta",
      "num_plazo",
      "tipo_tasa",
      "tasa",
      "cant_pag_ints_rest",
      "ind_ajus_tasa",
      "fec_prox_rep_tasa",
      "ind_ajus_cap",
      "fec_vencimiento",
      "fec_liq_ajus_cap",
      "fec_precancel",
      "fec_prox_liq_ints",
      "base",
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
      "frec_repacto",
      "valor_tasa_base",
      "spread",
      "tipo_spread",
      "tasa_max",
      "tasa_min",
      "opcion_precancel",
      "porc_fee_precancel",
      "validez",
      "fecha_cobro_pago",
      "banda_liq",
      "banda_tasa",
      "imp_int_repreciacion_mnac",
      "cod_banca",
      "cod_calidad_participacion",
      "num_titulares_cotitulares",
      "imp_tot_deposito_mnac",
      "imp_tot_depo_garanb_mnac",
      "ind_contrato_cubierto_sgd",
      "tasa_limite",
      "cod_motivo_no_cobertura"
    )
  }

  /**
   * Same columns and order as select_plazofijo, with reason added at the end for rejected rows.
   */
  def select_plazofijo_incons:PlazoFijoDsl={
    dataframe.select("fec_data",
      "aplicativo",
      "cod_entidad",
      "cod_sucursal",
      "cod_contrato",
      "nro_secuencia",
      "nro_sec_renovacion",
      "cod_palm",
      "cod_palm_padre",
      "nup_titular_cotitular",
      "cod_moneda",
      "cod_moneda_alm",
      "cod_producto",
      "cod_subprodu",
      "fec_alta",
      "num_plazo",
      "tipo_tasa",
      "tasa",
      "cant_pag_ints_rest",
      "ind_ajus_tasa",
      "fec_prox_rep_tasa",
      "ind_ajus_cap",
      "fec_vencimiento",
      "fec_liq_ajus_cap",
      "fec_precancel",
      "fec_prox_liq_ints",
      "base",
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
      "frec_repacto",
      "valor_tasa_base",
      "spread",
      "tipo_spread",
      "tasa_max",
      "tasa_min",
      "opcion_precancel",
      "porc_fee_precancel",
      "validez",
      "fecha_cobro_pago",
      "banda_liq",
      "banda_tasa",
      "imp_int_repreciacion_mnac",
      "cod_banca",
      "cod_calidad_participacion",
      "num_titulares_cotitulares",
      "imp_tot_deposito_mnac",
      "imp_tot_depo_garanb_mnac",
      "ind_contrato_cubierto_sgd",
      "tasa_limite",
      "cod_motivo_no_cobertura","reason")
  }

  /**
   * Writes for loadDate and then defragments the same table and date, so defrag must stay after
   * the write.
   */
  def save(tablename:String):Unit={
    writeHdfs(dataframe,sqlContext,tablename,properties.loadDate,50)
    defrag(dataframe,sqlContext,tablename,properties.loadDate)
  }

  /**
   * The split is delegated to splitByFunc over the nine contract and holder key columns, using
   * pfIsAmbiguous and the message. Both parts are wrapped, in the order returned.
   */
  def smartGroup:(PlazoFijoDsl,PlazoFijoDsl)={
    val (ok,ko) = dataframe.splitByFunc(
      Set("fec_data","aplicativo","cod_entidad","cod_sucursal","cod_contrato","nro_secuencia","nro_sec_renovacion",
        "fec_vencimiento","nup_titular_cotitular"),
      false,
      pfIsAmbiguous,
      "ambigüedad en algun(os) campo(s)")
    (ok,ko)
  }

  // Agrega copias de ciertas filas con un cod_especie_ac ficticio
  def addDuplicates():PlazoFijoDsl={
    // Selects BONA14 rows in cartera ALC and removes cod_especie_ac so it can be re-added with the
    // placeholder value.
    val duplicatedRow  = dataframe
      .filter("cod_especie='BONA14'")
      .filter("cod_cartera='ALC'")
      .drop("cod_especie_ac")
    // unionAll matches columns by position, so the copies are reordered to the original column
    // order after cod_especie_ac has been moved to the end.
    dataframe
      .unionAll(duplicatedRow
        .withColumn("cod_especie_ac",lit("XXXX")).select(dataframe.columns.map(col): _*))
  }
}

object PlazoFijoDsl{

  /**
   * Renames the header source columns to the names the DSL steps expect and drops data_date_part.
   * The result is converted through DFTplazofijo.
   */
  def loadTablesPlazoFijo()(implicit sqlContext: SQLContext, properties: TablonPlazoFijoSettings):PlazoFijoDsl = {
    val loadDate = properties.loadDate
    val load_date_with_separator = yyyyMMdd_TO_yyyy_MM_dd(loadDate)

    val tablePlazoFijoCabecera: DataFrame = sqlContext
      .sql(properties.tablePlazoFijoCabecera)
      .withColumnRenamed("fec_proceso", "fec_data")
      .withColumnRenamed("cod_sis_origen", "aplicativo")
      .withColumnRenamed("num_per_cliente", "nup_titular_cotitular")
      .withColumnRenamed("cod_tip_tasa", "tipo_tasa")
      .withColumnRenamed("fec_vto", "fec_vencimiento")
      .withColumnRenamed("rub_cont_ints_pag_inm", "cod_rubro_int_morig")
      .withColumnRenamed("cod_cal_participacion", "cod_calidad_participacion")
      .withColumnRenamed("cod_rubro_cont_ints_dev", "cod_rubro_int_dev")
      .withColumnRenamed("cod_tip_spread", "tipo_spread")
      .withColumnRenamed("opcion_precan", "opcion_precancel")
      .withColumnRenamed("porc_fee_precan", "porc_fee_precancel")
      .drop("data_date_part")

    tablePlazoFijoCabecera
  }

  /**
   * Wraps the already built table from tablePlazoFijo, for steps that work on saved output.
   */
  def loadTablonPlazoFijo()(implicit sqlContext: SQLContext, properties: TablonPlazoFijoSettings):PlazoFijoDsl = new PlazoFijoDsl(sqlContext.sql(properties.tablePlazoFijo))

  /**
   * Living in the companion puts this conversion in implicit scope wherever a PlazoFijoDsl is
   * expected. That is why every method body that ends in a DataFrame still compiles as returning
   * PlazoFijoDsl.
   */
  implicit def DFTplazofijo(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonPlazoFijoSettings):PlazoFijoDsl=new PlazoFijoDsl(dataframe)

}
