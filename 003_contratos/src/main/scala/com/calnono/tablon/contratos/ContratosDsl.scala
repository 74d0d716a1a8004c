/*
 * Assembles a per-contract table in Spark by chaining steps on a wrapper that holds one DataFrame
 * together with the SQL context, the settings, the parameter map and the logger. Each step defines
 * a local transform that reads the wrapped DataFrame, fills the ${...} markers of a SQL template
 * taken from the settings, runs it, left-joins or derives columns, and hands the result to the
 * implicit DFToContrato, which builds the next wrapper. The companion object builds the starting
 * wrappers: the UNION ALL of the ODS intermediate queries, the saved tablón, the saved
 * inconsistencies, and the split of maestro-de-atributos rows into resolved contracts and
 * inconsistencies. validateSubproducto and checkForDuplicates carry a second wrapper of
 * inconsistencies alongside the main one, and save writes the final DataFrame for the load date.
 * Many steps read columns that earlier steps add, so callers must keep the chain in a workable
 * order.
 */
package com.calnono.tablon.contratos

import java.math.BigDecimal

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter.writeHdfs
import com.calnono.arda.extensions.HdfsDefrag.defrag
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.tablon.contratos.Helper._
import com.calnono.tablon.contratos.config.TablonContratosSettings
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.sql.functions.{broadcast, col, count, expr, lit, row_number, spark_partition_id, sum, when}
import org.apache.spark.storage.StorageLevel
import ContratosDsl._

/**
 * Each step returns a new wrapper around a new DataFrame and leaves this one unchanged. Steps
 * depend on columns added by earlier ones, for example marca definitiva before ind_moroso and
 * ind_moroso before ind_performing, so their order matters.
 */
class ContratosDsl(dataframe: DataFrame
                  ,sqlContext: SQLContext
                  ,properties: TablonContratosSettings
                  ,pars: Map[String, String]
                  ,prettyLog: PrettyTrace)  {

  import sqlContext.implicits._

  /**
   * Every table name passed to getMaxDataDatePart and getCurrentSnapshotFromIncTableQry below is
   * built as "<database>.<table>" from this value.
   */
  val database = properties.database
  val table = properties.table
  val dailymonthly = properties.dailymonthly

  /**
   * Narrows the ODS-level DataFrame to its contract columns in this fixed order.
   * imp_ini_mo_contraval and imp_cambio_fijo come from joinWithContraVal, and cod_producto_altair
   * and cod_subprodu_altair come from joinWithNormalizProductos, so those steps must already have
   * run or the select fails to analyse.
   */
  def select_dt_cto_ods(): ContratosDsl = {

    def transform(): DataFrame = {
      dataframe.select(
        "fec_data"
        ,"idf_cto_ods"
        ,"idf_cto_supra"
        ,"cod_entidad"
        ,"cod_centro"
        ,"num_cuenta"
        ,"cod_producto"
        ,"cod_producto_altair"
        ,"cod_subprodu"
        ,"cod_subprodu_altair"
        ,"cod_divisa"
        ,"fec_alta_cto"
        ,"fec_vencimiento"
        ,"num_dia_demora"
        ,"cod_sis_origen"
        ,"cod_contenido"
        ,"plz_contractual"
        ,"imp_ini_mo"
        ,"imp_cambio_fijo"
        ,"imp_ini_mo_contraval"
        ,"imp_lim_credito_ml"
        ,"imp_disp_ml"
        ,"tabla_origen"
        ,"num_persona"
        ,"fec_alta_rel_cliente"
        ,"cod_met_amrt"
        ,"cod_tip_tasa"
        ,"cod_uni_fre_pago_int"
        ,"cod_uni_plz_amrt"
        ,"tasa_int"
        ,"fec_baja_rel_cliente"
        ,"cod_estado_rel_cliente"
      )
    }

    // Every step ends the same way: the new DataFrame is wrapped again with this instance's own
    // context, settings, parameters and logger, passed explicitly rather than found implicitly.
    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  //Este select se ejecutara a partir de df contrato
  def select_contratos(): ContratosDsl = {

    // This fixed projection defines the final column order. It fails to analyse if any step that
    // produces one of these columns was skipped earlier.
    def transform(): DataFrame = {
      dataframe.select(
        "fec_data"
        ,"idf_cto_supra"
        ,"idf_cto_ods"
        ,"cod_sis_origen"
        ,"cod_entidad"
        ,"cod_centro"
        ,"num_cuenta"
        ,"cod_producto"
        ,"cod_subprodu_altair"
        ,"cod_divisa"
        ,"cod_contenido"
        ,"fec_alta_cto"
        ,"fec_vencimiento"
        ,"imp_ini_mo"
        ,"imp_lim_credito_ml"
        ,"imp_disp_ml"
        ,"num_dia_demora"
        ,"plz_contractual"
        ,"cod_met_amrt"
        ,"cod_tip_tasa"
        ,"cod_uni_fre_pago_int"
        ,"cod_uni_plz_amrt"
        ,"tasa_int"
        ,"num_persona"
        ,"fec_alta_rel_cliente"
        ,"cod_marca"
        ,"cod_submarca"
        ,"imp_riesgo"
        ,"fec_sit_irregular"
        ,"fec_marca_submarca"
        ,"situacion_bcra"
        ,"imp_prevision"
        ,"imp_deuda"
        ,"cod_reesctr"
        ,"ind_refinanciacion"
        ,"cod_estado"
        ,"imp_tot_ajuste_capital"
        ,"imp_total_impuesto"
        ,"imp_total_interes"
        ,"imp_interes_documentado"
        ,"imp_total_capital"
        ,"fec_castigo"
        ,"imp_gastos_moria"
        ,"imp_total_canc_contrato"
        ,"imp_escritura"
        ,"imp_valor_real"
        ,"cod_marca_subjetiva"
        ,"cod_submarca_subjetiva"
        ,"ind_producto_riesgo"
        ,"imp_adsf_cap"
        ,"imp_adsf_int_dev"
        ,"imp_adsf_int_doc"
        ,"imp_adsf_iva_pend_cob"
        ,"imp_adsf_seg"
        ,"imp_adsf_acdo_no_utlz"
        ,"imp_adsf_ajustes"
        ,"num_dias_para_vcmto"
        ,"cod_marca_definitiva"
        ,"cod_submarca_definitiva"
        ,"ind_moroso"
        ,"ind_performing"
        ,"ind_demora_1_30"
        ,"ind_demora_31_60"
        ,"ind_demora_61_90"
        ,"ind_demora_91_120"
        ,"ind_demora_121_150"
        ,"ind_demora_151_180"
        ,"ind_demora_mas_180"
        ,"imp_entrada_mora"
        ,"imp_salida_mora"
        ,"imp_incremento_mora"
        ,"imp_decremento_mora"
        ,"num_meses_vigencia"
        ,"num_meses_vencimiento"
        ,"imp_no_dispuesto"
        ,"mes_inact_tdc"
        ,"provision_amount"
        ,"pd_lt_ifrs9_temporal"
        ,"final_stage"
        ,"cod_est_cta"
        ,"imp_lim_cpra_cuo"
        ,"portfolio_ifrs9"
        ,"imp_max_cobertura"
        ,"ind_mas1reco"
        ,"ind_contingente"
        ,"idf_cto_supra_traspasado"
        ,"fec_abandono_con_seguimiento"
        ,"fec_abandono_total"
        ,"idf_cto_supra_original"
        ,"cod_marca_refinanciado"
        ,"cod_submarca_refinanciado"
        ,"cod_perfil_inversion"
        ,"ind_inversion_sin_perfilar"
        ,"ind_inversion_conservador"
        ,"ind_inversion_moderado"
        ,"ind_inversion_arriesgado"
        ,"ind_sujeto_perfil_inversion"
        ,"cod_atribuido_a_segmento_especial"
        ,"imp_deuda_contable"
        ,"imp_total_contable"
        ,"imp_interes_cps"
        ,"imp_interes_mor"
        ,"tipo_score_adm"
        ,"fec_ingreso_sco"
        ,"cod_final_score"
        ,"ind_subestandar"
        ,"coef_rating_ini"
        ,"ind_vigilancia_especial"
        ,"distribucion_productos"
        ,"ind_mora_pcr09"
        ,"ind_mora_pcr16"
        ,"fec_entrada_mora_pcr09"
        ,"fec_entrada_mora_pcr16"
        ,"num_meses_mora_pcr09_lgd"
        ,"num_meses_mora_pcr16_lgd"
        ,"ind_cura_pcr09"
        ,"ind_cura_pcr16"
        ,"ind_default_pd_pcr09"
        ,"ind_default_pd_pcr16"
        ,"ind_redistrib_primas_genericas"
        ,"exclusion_30d"
        ,"ind_cartera_citi"
        ,"marca_ptmo_personal"
        ,"num_persona_suj_rgo"
        ,"imp_pago_minimo"
        ,"fec_baja_rel_cliente"
        ,"cod_estado_rel_cliente"
        ,"cod_destino_fondos"
      )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Keeps only fec_data, idf_cto_supra and razon, in the field order of the inconsistencia case
   * class. The positional unionAll calls that build the inconsistency DataFrames rely on this
   * order.
   */
  def select_contratos_incons(): ContratosDsl = {

    def transform(): DataFrame = {
      dataframe.select(
        "fec_data"
        ,"idf_cto_supra"
        ,"razon"
      )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Writes the wrapped DataFrame under tablename for properties.loadDate; the integer 50 is
   * forwarded to writeHdfs unchanged. Nothing is returned, so save ends a chain.
   */
  def save(tablename:String): Unit ={
    //Persistir el resultado
    writeHdfs(dataframe,sqlContext,tablename,properties.loadDate,50)
    // defrag runs after writeHdfs, on the same table and load date.
    defrag(dataframe,sqlContext,tablename,properties.loadDate)
  }

  /**
   * Maps each contract's source product and subproduct to operational codes. The match uses
   * product, subproduct and source system, and unmatched contracts fall back to their source codes
   * through restoreCodProductoSubprodu.
   */
  def joinWithNormalizProductos(): ContratosDsl = {

    def transform(): DataFrame = {
      // These three columns identify a row of the incremental normaliz_productos table.
      // getCurrentSnapshotFromIncTableQry receives them as the key and selectCols as the
      // projection, and returns the query text for the snapshot as of the load date.
      val key = Seq("cod_producto", "cod_subprodu", "cod_aplicativo_fuente")
      val selectCols: Seq[String] = key ++ Seq(
        "cod_producto_operac",
        "cod_subprodu_operac"
      )

      val partitioner: Seq[org.apache.spark.sql.Column] = Seq(
        col("cod_producto"),
        col("cod_subprodu"),
        col("cod_aplicativo_fuente"))

      // The query is only text here; it runs at the sqlContext.sql call further down.
      val tableNormalizProductosQry =
        getCurrentSnapshotFromIncTableQry(
        s"${database}.normaliz_productos",
        properties.loadDate,key,selectCols)(sqlContext)

      prettyLog
        .log("+++ joinWithNormalizProductos: tableCotizacionNormalizaProductos (INCREMENTAL) +++")
        .log(tableNormalizProductosQry)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      // The product table is broadcast to every executor, so it must stay small enough to fit in
      // their memory. cache keeps it from being recomputed.
      val tableNormalizProductos = sqlContext
        .sql(tableNormalizProductosQry)
        .repartition(20)
        .cache

      // The left join keeps every contract. When no product row matches, cod_producto_operac and
      // cod_subprodu_operac are null and restoreCodProductoSubprodu receives that null together
      // with the contract's own code. The three right-side key columns are dropped by reference,
      // so the contract's own columns of the same names remain.
      dataframe
        .join(
          broadcast(tableNormalizProductos)
          , dataframe("cod_producto") === tableNormalizProductos("cod_producto") &&
            dataframe("cod_subprodu") === tableNormalizProductos("cod_subprodu") &&
            dataframe("cod_sis_origen") === tableNormalizProductos("cod_aplicativo_fuente")
          , "left_outer"
        ).drop(tableNormalizProductos("cod_producto"))
        .drop(tableNormalizProductos("cod_subprodu"))
        .drop(tableNormalizProductos("cod_aplicativo_fuente"))
        .withColumnRenamed("cod_producto_operac","cod_producto_altair")
        .withColumnRenamed("cod_subprodu_operac","cod_subprodu_altair")
        .withColumn("cod_producto_altair", restoreCodProductoSubprodu($"cod_producto_altair", $"cod_producto"))
        .withColumn("cod_subprodu_altair", restoreCodProductoSubprodu($"cod_subprodu_altair", $"cod_subprodu"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Adds the exchange rate of each contract's currency and derives imp_ini_mo_contraval from it.
   * The rate query comes from the tableCotizacion template with two markers filled in.
   */
  def joinWithContraVal(): ContratosDsl = {

    def transform(): DataFrame = {
      // The partition value returned for the cotizacion table and the load date fills
      // ${max_data_date_part}, and the reformatted load date fills ${fec_cambio}.
      val max_data_date_part=getMaxDataDatePart(s"${database}.cotizacion",properties.loadDate)(sqlContext)
      // yyyyMMdd_TO_yyyy_MM_dd turns the yyyyMMdd load date into the dashed yyyy-MM-dd form, which
      // is then spliced into the query as text.
      val fechaCruce=yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate)
      // The "${...}" markers are plain text here, because the literals are not s-interpolated.
      // replaceAllLiterally matches them character for character, with no regex. Any marker left
      // unreplaced stays in the SQL and makes the query fail to parse.
      val queryCotizacion = properties.tableCotizacion.replaceAllLiterally("${fec_cambio}",fechaCruce).replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      prettyLog
        .log("+++ joinWithContraVal: tableCotizacion +++")
        .log(queryCotizacion)
        .log("++++++++++++++++++++++++++++++++++++++++++")
      // The rate table is broadcast in the join below. repartition(20) and cache are applied
      // before that, so the table is materialised once per run of this step.
      val tableCotizacion = sqlContext
        .sql(queryCotizacion)
        .repartition(20)
        .cache
      // The join is on cod_divisa alone, so a currency with more than one row in the rate query
      // would repeat each contract of that currency. imp_cambio_fijo stays on the result, and
      // select_dt_cto_ods keeps it. Example: imp_ini_mo 1000 with imp_cambio_fijo 2.5 gives
      // imp_ini_mo_contraval 2500, and a contract without a rate gets null.
      dataframe
        .join(
          broadcast(tableCotizacion)
          ,dataframe("cod_divisa") === tableCotizacion("cod_divisa"),"left_outer")
        .drop(tableCotizacion("fec_cambio"))
        .drop(tableCotizacion("cod_divisa"))
        .withColumn("imp_ini_mo_contraval",$"imp_ini_mo" * $"imp_cambio_fijo" )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Converts eleven Moria amounts into local currency with the rate of the contract's currency. It
   * uses a salted broadcast join, and the helper columns fakeKey, fec_cambio and imp_cambio_fijo
   * are removed afterwards.
   */
  def contravalMoria(): ContratosDsl = {

    def transform(): DataFrame = {
      // Reading rdd.partitions.length forces Spark to plan the current DataFrame. The count is
      // used both to replicate the rate table and to salt the contracts, so the two sides get
      // matching fakeKey ranges.
      val numPartitions = dataframe.rdd.partitions.length

      val max_data_date_part=getMaxDataDatePart(s"${database}.cotizacion",properties.loadDate)(sqlContext)
      val fechaCruce=yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate)
      val queryCotizacion = properties.tableCotizacion.replaceAllLiterally("${fec_cambio}",fechaCruce).replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      prettyLog
        .log("+++ contravalMoria: tableCotizacion +++")
        .log(queryCotizacion)
        .log("+++++++++++++++++++++++++++++++++++++++")
      // The join below uses both fakeKey and cod_divisa. The rate table and the contracts must
      // therefore carry matching fakeKey values, and both are built from the same numPartitions.
      // If they drift apart, every lookup misses and every converted amount becomes null.
      val tableCotizacion = replicateSmallTable(sqlContext.sql(queryCotizacion),numPartitions).persist

      // addFakeKey, from Helper, adds the fakeKey column to every contract row. The join below
      // uses it together with cod_divisa.
      val saltedDataframe = addFakeKey(dataframe,numPartitions)

      // In a left join, a contract whose currency has no rate keeps its row but gets a null
      // imp_cambio_fijo. Each product below is then null too. Example: 1000 * 350.5 = 350500, but
      // 1000 * null = null.
      saltedDataframe
        .join(
          broadcast(tableCotizacion)
          ,Seq("fakeKey","cod_divisa"),"left_outer")
        .withColumn("imp_tot_ajuste_capital",$"imp_tot_ajuste_capital" * $"imp_cambio_fijo")
        .withColumn("imp_total_impuesto",$"imp_total_impuesto" * $"imp_cambio_fijo")
        .withColumn("imp_total_interes",$"imp_total_interes" * $"imp_cambio_fijo")
        .withColumn("imp_interes_documentado",$"imp_interes_documentado" * $"imp_cambio_fijo")
        .withColumn("imp_total_capital",$"imp_total_capital" * $"imp_cambio_fijo")
        .withColumn("imp_gastos_moria",$"imp_gastos_moria" * $"imp_cambio_fijo")
        .withColumn("imp_total_canc_contrato",$"imp_total_canc_contrato" * $"imp_cambio_fijo")
        .withColumn("imp_deuda_contable",$"imp_deuda_contable" * $"imp_cambio_fijo")
        .withColumn("imp_total_contable",$"imp_total_contable" * $"imp_cambio_fijo")
        .withColumn("imp_interes_cps",$"imp_interes_cps" * $"imp_cambio_fijo")
        .withColumn("imp_interes_mor",$"imp_interes_mor" * $"imp_cambio_fijo")
        .drop("fakeKey")
        .drop("fec_cambio")
        .drop("imp_cambio_fijo")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Attaches the contract-customer relation columns to each contract. The template gets six
   * markers, and DIA and MES runs differ in which relation partition they read and in the
   * comparison operator used on the closing date.
   */
  def joinWithRelacionContratoCliente(): ContratosDsl = {
    def transform(): DataFrame = {
      // loadDate is the yyyyMMdd load date. to_day is its dashed form, used for ${load_Date}.
      val today = properties.loadDate
      val to_day = yyyyMMdd_TO_yyyy_MM_dd(today)
      // This is evaluated in both modes, even though only MES uses it.
      // P_s_num_dias_relconcli_fin_mes must therefore be present and an integer even for DIA runs.
      val todayPlusNDays = dataDatePartPlusNDays(today, properties.pars("P_s_num_dias_relconcli_fin_mes").toInt)

      // In DIA mode the load date itself is the partition value. In MES mode getMaxDataDatePart
      // receives the date shifted by N days.
      val max_data_date_part =
        if ( properties.dailymonthly=="DIA" ) {
          today
        }
        else if ( properties.dailymonthly=="MES" ) {
          // In MES mode the newest relation partition up to N days past the load date is used, so
          // partitions loaded after the month end can be picked. DIA mode reads the load date's
          // partition directly.
          getMaxDataDatePart(s"${database}.relacion_contrato_cliente", todayPlusNDays)(sqlContext)
        }
        else {
          throw new IllegalArgumentException("Especificar ejecución diaria o mensual")
        }

      // The operator is substituted into ${SIGN_FEC_BAJA} in the template: "=" for DIA and ">" for
      // MES. Any other value of dailymonthly throws here, when the step is built.
      val sign_fec_baja =
        if ( properties.dailymonthly=="DIA" ) {
          "="
        }
        else if ( properties.dailymonthly=="MES" ) {
          ">"
        }
        else {
          throw new IllegalArgumentException("Especificar ejecución diaria o mensual")
        }

      // These two partition values fill the adsf and deudores-adicionales markers of the same
      // relation template, so that query reads those tables as well.
      val max_data_date_part_adsf=getMaxDataDatePart(s"${database}.contratos_adsf",properties.loadDate)(sqlContext)
      val max_data_date_part_prest=getMaxDataDatePart(s"${database}.contratos_deudores_adic",properties.loadDate)(sqlContext)
      // ${dia_o_mes} receives the raw string DIA or MES. Each replaceAllLiterally returns a new
      // string, so the chain applies all six replacements in order.
      val qry = properties.tableRelacionContratoCliente.
        replaceAllLiterally("${max_data_date_part}", max_data_date_part).
        replaceAllLiterally("${load_Date}", to_day).
        replaceAllLiterally("${dia_o_mes}", properties.dailymonthly).
        replaceAllLiterally("${SIGN_FEC_BAJA}", sign_fec_baja).
        replaceAllLiterally("${max_data_date_part_adsf}", max_data_date_part_adsf).
        replaceAllLiterally("${max_data_date_part_prest}", max_data_date_part_prest)

      prettyLog
        .log("+++ joinWithRelacionContratoCliente: tableRelacionContratoCliente +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      // The relation rows are hash-partitioned on the five columns that the join below matches on.
      val partitioner: Seq[org.apache.spark.sql.Column] = Seq(
        col("cod_entidad"),
        col("cod_centro"),
        col("num_cuenta"),
        col("cod_producto"),
        col("cod_subprodu"))

      val tableRelacionContratoCliente = sqlContext
        .sql(qry)
        .repartition(partitioner:_*)

      // On the contract side the join uses cod_subprodu_altair, but on the relation side it uses
      // cod_subprodu, so this step needs joinWithNormalizProductos first. A contract with several
      // relation rows comes out once per row. The relation's key columns are dropped by reference,
      // so the contract's own copies stay.
      dataframe.join(
        tableRelacionContratoCliente,
        dataframe("cod_entidad") === tableRelacionContratoCliente("cod_entidad") &&
          dataframe("cod_centro") === tableRelacionContratoCliente("cod_centro") &&
          dataframe("num_cuenta") === tableRelacionContratoCliente("num_cuenta") &&
          dataframe("cod_producto") === tableRelacionContratoCliente("cod_producto") &&
          dataframe("cod_subprodu_altair") === tableRelacionContratoCliente("cod_subprodu")
        ,"left_outer")
        .drop(tableRelacionContratoCliente("cod_entidad"))
        .drop(tableRelacionContratoCliente("cod_centro"))
        .drop(tableRelacionContratoCliente("num_cuenta"))
        .drop(tableRelacionContratoCliente("cod_producto"))
        .drop(tableRelacionContratoCliente("cod_subprodu"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Same relation lookup as joinWithRelacionContratoCliente, but for collecting accounts. Here the
   * subproduct is matched on three characters, and a match replaces cod_subprodu_altair.
   */
  def joinWithRelacionContratoClienteCuentasRecaudadoras(): ContratosDsl = {
    def transform(): DataFrame = {
      val today = properties.loadDate
      val to_day = yyyyMMdd_TO_yyyy_MM_dd(today)
      // As in the previous step, this parameter is read and converted to an integer in both modes,
      // so it must be present and numeric even for DIA runs.
      val todayPlusNDays = dataDatePartPlusNDays(today, properties.pars("P_s_num_dias_relconcli_fin_mes").toInt)

      // DIA reads the load date's partition, MES the newest one up to N days later, and any other
      // mode throws when the step is built.
      val max_data_date_part =
        if ( properties.dailymonthly=="DIA" ) {
          today
        }
        else if ( properties.dailymonthly=="MES" ) {
          getMaxDataDatePart(s"${database}.relacion_contrato_cliente", todayPlusNDays)(sqlContext)
        }
        else {
          throw new IllegalArgumentException("Especificar ejecución diaria o mensual")
        }

      val sign_fec_baja =
        if ( properties.dailymonthly=="DIA" ) {
          "="
        }
        else if ( properties.dailymonthly=="MES" ) {
          ">"
        }
        else {
          throw new IllegalArgumentException("Especificar ejecución diaria o mensual")
        }

      // This template fills only three markers: the relation partition, the dashed load date and
      // the operator for the closing date.
      val qry = properties.tableRelacionContratoClienteCuentasRecaudadoras.
        replaceAllLiterally("${max_data_date_part}", max_data_date_part).
        replaceAllLiterally("${load_Date}", to_day).
        replaceAllLiterally("${SIGN_FEC_BAJA}", sign_fec_baja)

      prettyLog
        .log("+++ joinWithRelacionContratoClienteCuentasRecaudadoras: tableRelacionContratoClienteCuentasRecaudadoras +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val partitioner: Seq[org.apache.spark.sql.Column] = Seq(
        col("cod_entidad"),
        col("cod_centro"),
        col("num_cuenta"),
        col("cod_producto"),
        col("cod_subprodu_recaudadora"))

      val tableRelacionContratoClienteCuentasRecaudadoras = sqlContext
        .sql(qry)
        .repartition(partitioner:_*)

      // Column.substr is 1-based, so substr(2,3) takes characters 2 to 4. Example: a contract with
      // 'R123' and a relation row with 'S123' both give '123' and match. Contracts whose
      // subproduct does not start with R keep their row, because the join is left outer, but never
      // match.
      dataframe.join(
        tableRelacionContratoClienteCuentasRecaudadoras,
        dataframe("cod_entidad") === tableRelacionContratoClienteCuentasRecaudadoras("cod_entidad") &&
        dataframe("cod_centro") === tableRelacionContratoClienteCuentasRecaudadoras("cod_centro") &&
        dataframe("num_cuenta") === tableRelacionContratoClienteCuentasRecaudadoras("num_cuenta") &&
        dataframe("cod_producto") === tableRelacionContratoClienteCuentasRecaudadoras("cod_producto") &&
        dataframe("cod_subprodu_altair").like("R%") &&
        dataframe("cod_subprodu_altair").substr(2,3) === tableRelacionContratoClienteCuentasRecaudadoras("cod_subprodu_recaudadora").substr(2,3)
        ,"left_outer")
        .drop(tableRelacionContratoClienteCuentasRecaudadoras("cod_entidad"))
        .drop(tableRelacionContratoClienteCuentasRecaudadoras("cod_centro"))
        .drop(tableRelacionContratoClienteCuentasRecaudadoras("num_cuenta"))
        .drop(tableRelacionContratoClienteCuentasRecaudadoras("cod_producto"))
        .withColumn("cod_subprodu_altair", expr("""case when cod_subprodu_recaudadora is not null then cod_subprodu_recaudadora else cod_subprodu_altair end as cod_subprodu_altair"""))
        .drop("cod_subprodu_recaudadora")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Joins contratos_garra by idf_cto_supra, then recomputes num_dia_demora, cod_marca and
   * cod_submarca from the joined columns. The three SQL fragments are logged before they are used.
   */
  def joinWithContratoGarra(): ContratosDsl = {
    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.contratos_garra",properties.loadDate)(sqlContext)
      val qry = properties.tableContratoGarra.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      // dias_de_impago from Garra wins whenever it is present. Only product '29' falls back to the
      // contract's num_dia_demora. Any other product without Garra data gets a null day count.
      // Example: product '10' with no match gives null, and product '29' with no match keeps, say,
      // 12.
      val sqlExpr =
        """
        |case
        |   when dias_de_impago is not null then dias_de_impago
        |   when dias_de_impago is null and cod_producto = '29' then num_dia_demora
        |end as num_dia_demora
      """.stripMargin
      // Only rows with cod_estado '30' are touched, and only a null cod_marca among them becomes
      // 'FA'. Every other row keeps its value, null included.
      val sqlExprCodMarca =
        """
        |case
        |   when cod_estado = '30' then coalesce(cod_marca,'FA') else cod_marca
        |end as cod_marca
      """.stripMargin
      val sqlExprCodSubMarca =
        """
        |case
        |   when cod_estado = '30' then coalesce(cod_submarca,'FA') else cod_submarca
        |end as cod_submarca
      """.stripMargin

      prettyLog
        .log("+++ joinWithContratoGarra: tableContratoGarra +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++ joinWithContratoGarra: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++ joinWithContratoGarra: sqlExprCodMarca +++")
        .log(sqlExprCodMarca)
        .log("++++++++++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++ joinWithContratoGarra: sqlExprCodSubMarca +++")
        .log(sqlExprCodSubMarca)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableContratoGarra = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      // Joining with Seq("idf_cto_supra") leaves a single key column, so later steps can refer to
      // idf_cto_supra by name without ambiguity.
      val dfLeftJoinGarra = dataframe.join(
        tableContratoGarra,
        Seq("idf_cto_supra"),
        "left_outer")
      // num_dia_demora is recomputed before dias_de_impago is dropped, because the expression
      // reads that column. Reversing the two calls would fail to resolve dias_de_impago.
      dfLeftJoinGarra
        .withColumn("num_dia_demora",expr(sqlExpr))
        .drop("dias_de_impago")
        .withColumn("cod_marca", expr(sqlExprCodMarca))
        .withColumn("cod_submarca", expr(sqlExprCodSubMarca))
    }
    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Attaches a restructuring code and the ind_mas1reco flag from contratos_refinanciados. The
   * refinancing rows are aggregated to one row per entidad, centro and cuenta before the join, so
   * contracts are not repeated.
   */
  def joinWithContratosRefinanciados(): ContratosDsl = {

    def transform(): DataFrame = {

      // The key holds both the contract's own columns and the columns with a d suffix. The d
      // columns (cod_productd, num_contratd) are the ones that ind_mas1recoExpr examines.
      val key = Seq(
        "cod_entidad",
        "cod_centro",
        "num_cuenta",
        "cod_producto",
        "cod_subprodu",
        "cod_divisa",
        "cod_centrod",
        "num_contratd",
        "cod_productd",
        "cod_subprodd",
        "cod_divisad"
      )
      // cod_reesctr is the only non-key column read, and it later becomes
      // cod_reesctr_refinanciados.
      val selectCols: Seq[String] = key ++ Seq(
        "cod_reesctr"
      )

      // These keys literally contain "${" and "}". The values are spliced into the SQL unquoted
      // after "in", so each *_STR value must already be a parenthesised list such as ('a','b'). A
      // missing key throws NoSuchElementException when the step is built.
      val filtRefinanciacion: String = pars("${P_s_Prestamos_Refinanciacion_STR}")
      val filtMora: String = pars("${P_s_Producto_Mora_STR}")
      val filtNumCuenta: String = pars("${P_s_Num_Cuenta_Recond}")

      // This is query text for the snapshot of the incremental refinancing table as of the load
      // date. It runs below, where filtExpr is applied as a WHERE.
      val tableContratosRefinanciadosQry =
        getCurrentSnapshotFromIncTableQry(
          s"${database}.contratos_refinanciados",
          properties.loadDate,key,selectCols)(sqlContext)

      // ind_mas1reco tests the destination columns. Example: a row whose cod_productd is in the
      // refinancing list and whose num_contratd starts with the configured prefix gets '1'. Rows
      // failing either test, nulls included, get '0'.
      val ind_mas1recoExpr =
        s"""
        |case
        |when (cod_productd in ${filtRefinanciacion} OR cod_productd in ${filtMora}) AND num_contratd like '${filtNumCuenta}%' then '1'
        |else '0'
        |end as ind_mas1reco
      """.stripMargin

      // filtExpr keeps only rows whose own product is a refinancing or mora product and whose own
      // account starts with the configured prefix. These are the same conditions as
      // ind_mas1recoExpr, applied to the non-d columns.
      val filtExpr = s"(cod_producto in ${filtRefinanciacion} OR cod_producto in ${filtMora}) AND num_cuenta like '${filtNumCuenta}%' "

      prettyLog
        .log("+++ joinWithContratosRefinanciados: tableContratosRefinanciados (INCREMENTAL) +++")
        .log(tableContratosRefinanciadosQry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++ joinWithContratosRefinanciados: ind_mas1recoExpr +++")
        .log(ind_mas1recoExpr)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++ joinWithContratosRefinanciados: filtExpr +++")
        .log(filtExpr)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++")

      // ind_mas1reco is computed as the string '1' or '0' per row. max over strings picks '1'
      // whenever any row of the group qualifies.
      val tableContratosRefinanciados = sqlContext
        .sql(tableContratosRefinanciadosQry)
        .where(filtExpr)
        .withColumn(
          "ind_mas1reco",
          expr(ind_mas1recoExpr))
        .groupBy("cod_entidad","cod_centro","num_cuenta","cod_producto")
        .agg(
          expr("max(cod_reesctr) as cod_reesctr"),
          expr("max(ind_mas1reco) as ind_mas1reco"))
        .drop("cod_producto")
        .withColumnRenamed("cod_reesctr","cod_reesctr_refinanciados")
        .repartition(col("cod_entidad"),col("cod_centro"),col("num_cuenta"))

      // cod_producto was dropped after the group-by, so the join key is just entidad, centro and
      // cuenta, and there is at most one refinancing row per key. cod_reesctr_refinanciados is
      // left on the result for mapCodReesctr to read.
      dataframe
        .join(tableContratosRefinanciados,Seq("cod_entidad","cod_centro","num_cuenta"),"left_outer" )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * No table is read here. The step only adds the two refinanced-mark columns.
   */
  def joinWithMarcaRefinanciados(): ContratosDsl = {

    def transform(): DataFrame = {

      // These columns are filled with untyped null literals only so that the final projection
      // finds them.
      dataframe
        .withColumn("cod_marca_refinanciado",lit(null))
        .withColumn("cod_submarca_refinanciado",lit(null))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the late-mora management query by idf_cto_supra. The right-side key is dropped by
   * reference, so the contract's idf_cto_supra is the one that remains.
   */
  def joinWithGestionMoraTardia(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.gestion_de_mora_tardia",properties.loadDate)(sqlContext)
      val qry = properties.tableGestionMoraTardia
                          .replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      prettyLog
        .log("+++ joinWithGestionMoraTardia: tableGestionMoraTardia +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++")
      val tableGestionMoraTardia = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      dataframe
        .join(
          tableGestionMoraTardia,
          dataframe("idf_cto_supra") === tableGestionMoraTardia("idf_cto_supra"),"left_outer")
        .drop(tableGestionMoraTardia("idf_cto_supra"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Replaces the contract's marca, submarca, estado, castigo date and five amount columns with
   * those from the cod_estado 30 mora-tardía query. It prints the query and shows the rows of one
   * fixed contract id before and after the join.
   */
  def joinWithGestionMoraTardiaCodEstado30LeftJoin(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.gestion_de_mora_tardia",properties.loadDate)(sqlContext)
      // The template only needs the partition marker. The filled query is printed to standard
      // output, not sent to prettyLog.
      val qry = properties.tableGestionMoraTardiaCodEstado30
        .replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      println(qry)

      val tableGestionMoraTardia30 = sqlContext
        .sql(qry)

      println("ANTES DE GDMT COD ESTADO = 30: ")
      // Each show is a Spark action, so this step runs extra jobs over dataframe and over the mora
      // tardía query, in addition to the eventual write.
      dataframe.filter($"idf_cto_supra" === "0072_0050_100562452369_70_T040_USD").show()
      println("GDMT ESTADO = 30")
      tableGestionMoraTardia30.filter($"idf_cto_supra" === "0072_0050_100562452369_70_T040_USD").show()

      // The right side's identity columns are dropped, so the contract's own copies stay. On the
      // contract side, marca, submarca, estado, castigo date and the five amounts are dropped, so
      // those columns now come from the mora tardía table. A contract without a match therefore
      // ends with nulls in them.
      val leftjoin = dataframe
        .join(
          tableGestionMoraTardia30,
          dataframe("idf_cto_supra") === tableGestionMoraTardia30("idf_cto_supra"),"left_outer")
        .drop(tableGestionMoraTardia30("idf_cto_supra"))
        .drop(tableGestionMoraTardia30("cod_entidad"))
        .drop(tableGestionMoraTardia30("cod_centro"))
        .drop(tableGestionMoraTardia30("num_cuenta"))
        .drop(tableGestionMoraTardia30("cod_producto"))
        .drop(tableGestionMoraTardia30("cod_subprodu_altair"))
        .drop(tableGestionMoraTardia30("cod_divisa"))
        .drop(tableGestionMoraTardia30("num_persona"))
        .drop(tableGestionMoraTardia30("fec_data"))
        .drop(dataframe("cod_marca"))
        .drop(dataframe("cod_submarca"))
        .drop(dataframe("cod_estado"))
        .drop(dataframe("imp_tot_ajuste_capital"))
        .drop(dataframe("imp_total_impuesto"))
        .drop(dataframe("imp_total_interes"))
        .drop(dataframe("imp_interes_documentado"))
        .drop(dataframe("imp_total_capital"))
        .drop(dataframe("fec_castigo"))

      println("RESULTADO DEL LOJ:")
      leftjoin.filter($"idf_cto_supra" === "0072_0050_100562452369_70_T040_USD").show()

      leftjoin
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Appends the Moria abandonment rows below the contracts. smartUnionAll matches columns by name
   * and fills the columns missing on either side with nulls.
   */
  def appendMoriaAbandonos(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tableMoriaAbandonos
      prettyLog
        .log("+++ joinWithMoriaAbandonos: tableMoriaAbandonos +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++")

      val moriaDF = sqlContext
        .sql(qry)

      // The output column order is dataframe's, followed by any columns that only the Moria query
      // has.
      smartUnionAll(dataframe,moriaDF)
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Adds rows for contracts that appear in the cod_estado 30 mora-tardía query but not in the
   * current DataFrame. Their columns come from that query, every other column of dataframe is
   * null, and the new rows are appended by position.
   */
  def joinWithGestionMoraTardiaCodEstado30InMoriaButNotInODS(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.gestion_de_mora_tardia",properties.loadDate)(sqlContext)
      // This reads the same template and partition as
      // joinWithGestionMoraTardiaCodEstado30LeftJoin, so both steps see the same set of
      // mora-tardía contracts.
      val qry = properties.tableGestionMoraTardiaCodEstado30.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      prettyLog
        .log("+++ joinWithGestionMoraTardiaCodEstado30InMoriaButNotInODS: tableGestionMoraTardiaCodEstado30 +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableGestionMoraTardia30 = sqlContext
        .sql(qry)

      // except removes every id present in dataframe and also deduplicates. The inner join below
      // then brings back all rows of the mora tardía table for exactly those ids.
      val ctoInMoriaButNotInOds = tableGestionMoraTardia30.select("idf_cto_supra")
        .except(
          dataframe.select("idf_cto_supra")
        )
      val inMoriaButNotInOds = ctoInMoriaButNotInOds
        .withColumnRenamed("idf_cto_supra", "idf_cto_supra_2")
        .join(tableGestionMoraTardia30, $"idf_cto_supra" === $"idf_cto_supra_2", "inner")
        .drop("idf_cto_supra_2")

      // fec_data is removed from the dataframe side before the join. fec_data, like the key
      // columns dropped below, then comes only from the mora tardía table and cannot be ambiguous.
      val df = dataframe.withColumnRenamed("idf_cto_supra","idf_cto_supra_df").drop("fec_data")

      // This left join can never match, because the except above removed every id that dataframe
      // has. Its only effect is to attach the remaining dataframe columns, all null, so the select
      // by name below finds every column.
      val rightjoin = inMoriaButNotInOds
        .join(
          df,
          $"idf_cto_supra" === $"idf_cto_supra_df","left_outer")
        .drop(df("idf_cto_supra_df"))
        .drop(df("cod_entidad"))
        .drop(df("cod_centro"))
        .drop(df("num_cuenta"))
        .drop(df("cod_producto"))
        .drop(df("cod_subprodu_altair"))
        .drop(df("cod_divisa"))
        .drop(df("num_persona"))
        .drop(df("cod_marca"))
        .drop(df("cod_submarca"))
        .drop(df("cod_estado"))
        .drop(df("imp_tot_ajuste_capital"))
        .drop(df("imp_total_impuesto"))
        .drop(df("imp_total_interes"))
        .drop(df("imp_interes_documentado"))
        .drop(df("imp_total_capital"))
        .drop(df("fec_castigo"))

      // This column list is taken before any of the joins above, so it describes dataframe as it
      // arrived in this step.
      val dataframeCols = dataframe.columns
      // unionAll matches columns by position, not by name. selectExpr with dataframe's column list
      // puts the new rows into the same order. The mora tardía table must supply every column
      // dropped above.
      dataframe.unionAll(rightjoin.selectExpr(dataframeCols:_*))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the expenses and fees query by idf_cto_supra, dropping the right-side key so the
   * contract's copy remains.
   */
  def joinWithGestionGastosHonorarios(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tableGestionGastosHonorarios

      prettyLog
        .log("+++ joinWithGestionGastosHonorarios: tableGestionGastosHonorarios +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableGestionGastosHonorarios = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      dataframe
        .join(
          tableGestionGastosHonorarios,
          dataframe("idf_cto_supra") === tableGestionGastosHonorarios("idf_cto_supra"),"left_outer")
        .drop(tableGestionGastosHonorarios("idf_cto_supra"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the written-off contracts query. The Seq join leaves a single idf_cto_supra column.
   */
  def joinWithGestionContratosCastigados(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tableGestionContratosCastigados

      prettyLog
        .log("+++ joinWithGestionContratosCastigados: tableGestionContratosCastigados +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableGestionContratosCastigados = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      dataframe
        .join(
          tableGestionContratosCastigados
          ,Seq("idf_cto_supra")
          ,"left_outer"
        )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Adds imp_escritura per contract. Each guarantee's deed amount is converted with the rate of
   * its deed currency and the results are summed. Guarantees whose currency has no rate are
   * dropped by the inner join.
   */
  def joinWithGarantiaImpEscritura(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part_cotiz=getMaxDataDatePart(s"${database}.cotizacion",properties.loadDate)(sqlContext)
      val fechaCruce=yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate)
      // Both markers are filled here, in the opposite order to joinWithContraVal. The order does
      // not matter because the two markers are different text.
      val qry_cotiz = properties.tableCotizacion.replaceAllLiterally("${max_data_date_part}",max_data_date_part_cotiz).replaceAllLiterally("${fec_cambio}",fechaCruce)

      prettyLog
        .log("+++ joinWithGarantiaImpEscritura: tableCotizacion +++")
        .log(qry_cotiz)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableCotizacion = sqlContext.sql(qry_cotiz)

      val max_data_date_part_garantia=getMaxDataDatePart(s"${database}.garantia",properties.loadDate)(sqlContext)
      val qry_garantia = properties.tableGarantia.replaceAllLiterally("${max_data_date_part}",max_data_date_part_garantia)

      prettyLog
        .log("+++ joinWithGarantiaImpEscritura: tableGarantia +++")
        .log(qry_garantia)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableGarantia = sqlContext.sql(qry_garantia)

      // Worked example: one guarantee of 100 at rate 10 and another of 50 at rate 1 on the same
      // contract give 100*10 + 50*1 = 1050. Contracts without guarantees get null after the left
      // join below, not 0.
      val garantiaContraval =
        tableGarantia.join(
          tableCotizacion,
          tableGarantia("cod_divisa_escritura") === tableCotizacion("cod_divisa"),"inner")
            .drop(tableCotizacion("fec_cambio"))
            .drop(tableCotizacion("cod_divisa"))
            .withColumn("imp_escritura_contraval",$"imp_escritura" * $"imp_cambio_fijo")
            .drop(tableGarantia("imp_escritura"))
            .withColumnRenamed("imp_escritura_contraval","imp_escritura")
            .groupBy("idf_cto_supra")
            .agg(
              sum($"imp_escritura").as("imp_escritura")
            )
            .repartition(col("idf_cto_supra"))

      // Because of the group-by, garantiaContraval has one row per idf_cto_supra, so this left
      // join never repeats contracts.
      dataframe
        .join(garantiaContraval,Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Adds imp_max_cobertura, the sum per contract of the guarantee limits converted to local
   * currency. The rate template is the same as in the other conversion steps. The guarantee query
   * is used as configured, with no markers filled in.
   */
  def joinWithGarantiaImpMaxCobertura(): ContratosDsl = {

    def transform(): DataFrame = {
      //Cruces para el calculo de imp_max_cobertura
      val fechaCruce=yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate)
      val max_data_date_part_cotiz=getMaxDataDatePart(s"${database}.cotizacion",properties.loadDate)(sqlContext)
      val qry_cotiz = properties.tableCotizacion.replaceAllLiterally("${max_data_date_part}",max_data_date_part_cotiz).replaceAllLiterally("${fec_cambio}",fechaCruce)

      prettyLog
        .log("+++ joinWithGarantiaImpMaxCobertura: tableCotizacion +++")
        .log(qry_cotiz)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableCotizacion = sqlContext.sql(qry_cotiz)

      // No replaceAllLiterally is applied to this template, so any marker it contains reaches
      // Spark SQL unchanged.
      val qry_garantia = properties.tableGarantiaImpMaxCobertura

      prettyLog
        .log("+++ joinWithGarantiaImpMaxCobertura: tableGarantiaImpMaxCobertura +++")
        .log(qry_garantia)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableGarantia = sqlContext.sql(qry_garantia)

      //Cruce tabla GARANTIA (G) con tabla COTIZACION (C) para calcular la columna IMP_MAX_COBERTURA
      val rightDF =
      // Limits are converted with the rate and summed per contract. Guarantees without a rate for
      // their currency are left out by the inner join.
      tableGarantia.join(tableCotizacion,Seq("cod_divisa"),"inner")
      .withColumn("imp_max_cobertura",$"imp_limite" * $"imp_cambio_fijo")
      .drop("cod_divisa")
      .drop("imp_limite")
      .drop("imp_cambio_fijo")
      .drop("fec_cambio")
      .groupBy("idf_cto_supra")
      .agg(sum($"imp_max_cobertura").as("imp_max_cobertura"))
      .repartition(col("idf_cto_supra"))

      // rightDF has one row per idf_cto_supra after the group-by. Contracts with no guarantee, or
      // whose guarantees all lack a rate, get null.
      dataframe.join(rightDF,Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Builds imp_valor_real from mortgage guarantees. Appraisal amounts are converted to local
   * currency, weighted by property type, passed through getImpValorReal, summed per contract and
   * left-joined.
   */
  def joinWithGarantiaValorReal(): ContratosDsl = {

    def transform(): DataFrame = {
      //Cruce para el calculo de imp_valor_real

      val max_data_date_part_cotiz=getMaxDataDatePart(s"${database}.cotizacion",properties.loadDate)(sqlContext)
      val fechaCruce=yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate)
      val qry_cotiz = properties.tableCotizacion.replaceAllLiterally("${max_data_date_part}",max_data_date_part_cotiz).replaceAllLiterally("${fec_cambio}",fechaCruce)
      // Each of the four filled queries in this step goes to standard output rather than to
      // prettyLog.
      println(qry_cotiz)
      val tableCotizacion = sqlContext.sql(qry_cotiz)

      val max_data_date_part_garantia=getMaxDataDatePart(s"${database}.garantia",properties.loadDate)(sqlContext)
      val qry_garantia = properties.tableGarantia.replaceAllLiterally("${max_data_date_part}",max_data_date_part_garantia)
      println(qry_garantia)
      val tableGarantia = sqlContext.sql(qry_garantia)

      val max_data_date_part_bien_garantia=getMaxDataDatePart(s"${database}.bien_garantia",properties.loadDate)(sqlContext)
      val qry_bien_garantia = properties.tableBienGarantia.replaceAllLiterally("${max_data_date_part}",max_data_date_part_bien_garantia)
      println(qry_bien_garantia)
      val tableBienGarantia = sqlContext.sql(qry_bien_garantia)

      val max_data_date_part_tipo_bien_raiz=getMaxDataDatePart(s"${database}.tipo_bien_raiz",properties.loadDate)(sqlContext)
      val qry_tipo_bien_raiz = properties.tableTipoBienRaiz.replaceAllLiterally("${max_data_date_part}",max_data_date_part_tipo_bien_raiz)
      println(qry_tipo_bien_raiz)
      val tableTipoBienRaiz = sqlContext.sql(qry_tipo_bien_raiz)

      // Both appraisal amounts of a guarantee asset are multiplied by the rate of the asset's
      // currency. Example: imp_tas_orig 200 at rate 3 becomes 600. Assets whose currency has no
      // rate are dropped.
      val bienGarantiaContraval =
        tableBienGarantia.join(
          tableCotizacion,
          tableBienGarantia("cod_divisa") === tableCotizacion("cod_divisa"),"inner")
      .drop(tableCotizacion("fec_cambio"))
      .drop(tableCotizacion("cod_divisa"))
      .withColumn("imp_tas_orig_contraval",$"imp_tas_orig" * $"imp_cambio_fijo")
      .withColumn("imp_ult_contraval",$"imp_ult" * $"imp_cambio_fijo")
      .drop(tableBienGarantia("imp_tas_orig"))
      .drop(tableBienGarantia("imp_ult"))
      .withColumnRenamed("imp_tas_orig_contraval","imp_tas_orig")
      .withColumnRenamed("imp_ult_contraval","imp_ult")

      // The converted amounts are then multiplied by the ponderacion of the asset's property type,
      // matched by cod_bien = codigo. Example: 600 with ponderacion 0.5 becomes 300. Types missing
      // from tipo_bien_raiz drop the asset.
      val bienGarantiaContraValPonderado =
        bienGarantiaContraval.join(
          tableTipoBienRaiz,
          bienGarantiaContraval("cod_bien") === tableTipoBienRaiz("codigo"),
          "inner")
          .withColumn("imp_tas_orig_pond",$"imp_tas_orig" * $"ponderacion")
          .withColumn("imp_ult_pond",$"imp_ult" * $"ponderacion")
          .drop(tableTipoBienRaiz("codigo"))
          .drop(bienGarantiaContraval("imp_tas_orig"))
          .drop(bienGarantiaContraval("imp_ult"))
          .withColumnRenamed("imp_tas_orig_pond","imp_tas_orig")
          .withColumnRenamed("imp_ult_pond","imp_ult")

      //---- Cruce de Garantia con BienGarantia       -----------------------------
      val cruceGarantia =
        // Only guarantees whose class equals the P_s_Garantia_Hipotecaria parameter are kept. Each
        // is matched to its asset by num_bien and by property type, so both must agree.
        tableGarantia
          .filter($"cod_cls_garantia" === pars("P_s_Garantia_Hipotecaria"))
          .join(
            bienGarantiaContraValPonderado,
            tableGarantia("num_bien") === bienGarantiaContraValPonderado("num_bien") &&
            tableGarantia("cod_tip_propieda_hip")  === bienGarantiaContraValPonderado("cod_bien"),
            "inner")
          .drop(bienGarantiaContraValPonderado("num_bien"))
          .drop(bienGarantiaContraValPonderado("cod_bien"))
          .withColumn("imp_valor_real",getImpValorReal($"imp_tas_orig",$"imp_ult"))
          .drop("imp_escritura").drop("cod_divisa_escritura")
          .drop("num_bien")
          .drop("cod_tip_propieda_hip")
          .drop("cod_cls_garantia")
          .drop("cod_divisa")
          .drop("imp_cambio_fijo")
          .drop("ponderacion")
          .drop("imp_tas_orig")
          .drop("imp_ult")
          .groupBy("idf_cto_supra")
          .agg(
            sum($"imp_valor_real").as("imp_valor_real")
          )
          .withColumn("imp_valor_real", expr("null as imp_valor_real"))      //HARDCODEADO A NULL
          .repartition(col("idf_cto_supra"))

      // The join uses a column equality, not a Seq, so cruceGarantia's idf_cto_supra is dropped
      // afterwards to leave a single key column.
      dataframe.join(cruceGarantia,dataframe("idf_cto_supra") === cruceGarantia("idf_cto_supra"),"left_outer")
            .drop(cruceGarantia("idf_cto_supra"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins committee marks by num_persona, broadcasting the committee table. The template gets
   * the partition and the dashed load date.
   */
  def joinWithMarcaComite(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.marca_comite",properties.loadDate)(sqlContext)
      // ${data_date_part_guiones} takes the load date in yyyy-MM-dd form, the same conversion as
      // ${fec_cambio} in the rate queries.
      val qry = properties
        .tableMarcaComite
        .replaceAllLiterally("${max_data_date_part}",max_data_date_part)
        .replaceAllLiterally("${data_date_part_guiones}",yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate))

      prettyLog
        .log("+++ joinWithMarcaComite: tableMarcaComite +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++")

      val tableMarcaComite = sqlContext
        .sql(qry)
        .repartition(20)
        .cache

      // Each tableMarcaComite row for the same num_persona repeats the contract row.
      dataframe
        .join(
          broadcast(tableMarcaComite),
          dataframe("num_persona") === tableMarcaComite("num_persona"),"left_outer")
        .drop(tableMarcaComite("num_persona"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Broadcast left join of product attributes on entidad and producto. The right-side keys are
   * dropped so the contract's copies remain.
   */
  def joinWithProducto(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.producto",properties.loadDate)(sqlContext)
      val qry = properties.tableProducto.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      prettyLog
        .log("+++ joinWithProducto: tableProducto +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++")

      val tableProducto = sqlContext
        .sql(qry)
        .repartition(20)
        .cache

      dataframe
        .join(
          broadcast(tableProducto),
          dataframe("cod_entidad") === tableProducto("cod_entidad") &&
            dataframe("cod_producto") === tableProducto("cod_producto"),"left_outer")
        .drop(tableProducto("cod_entidad"))
        .drop(tableProducto("cod_producto"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the adsf and additional-debtor amounts by idf_cto_supra. Two partition markers from
   * two different tables are filled into one template.
   */
  def joinWithImportesAdsfPrest(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part_adsf=getMaxDataDatePart(s"${database}.contratos_adsf",properties.loadDate)(sqlContext)
      val max_data_date_part_prest=getMaxDataDatePart(s"${database}.contratos_deudores_adic",properties.loadDate)(sqlContext)

      val qry = properties.tableImportes
                          .replaceAllLiterally("${max_data_date_part_adsf}",max_data_date_part_adsf)
                          .replaceAllLiterally("${max_data_date_part_prest}",max_data_date_part_prest)

      prettyLog
        .log("+++ joinWithImportes: tableImportes +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++")

      val tableImportes = sqlContext
        .sql(qry)

      dataframe.join(tableImportes, Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Joins the customer segment by entidad and num_persona, then derives cod_tip_provision from
   * situacion_bcra, the segment and ind_refinanciacion.
   */
  def joinWithSegmentoCliente(): ContratosDsl = {

    def transform(): DataFrame = {

      // The CASE takes its first matching branch. A situacion_bcra in the BCRA list gives the
      // generic type. Otherwise the specific-individual list is tested before the
      // specific-collective list. If none of these matches and ind_refinanciacion is null, the
      // result is 0; in every other case it is null. A null situacion_bcra makes both IN and NOT
      // IN null, so such a row can only reach the last two branches. The three provision types are
      // quoted strings, while the fallback 0 is numeric.
      val sqlExpr =
        s"""
         | case
         | when situacion_bcra in ${pars("${P_s_BCRA_STR}")} then '${pars("P_s_Tip_Provision_Generica")}'
         | when situacion_bcra not in ${pars("${P_s_BCRA_STR}")} and cod_segmento_calculado in ${pars("${P_s_Segmento_Provisiones_Especificas_STR}")} then '${pars("P_s_Tip_Provision_Especifica_Ind")}'
         | when situacion_bcra not in ${pars("${P_s_BCRA_STR}")} and cod_segmento_calculado in ${pars("${P_s_Segmento_Provisiones_STR}")} then '${pars("P_s_Tip_Provision_Especifica_Col")}'
         | when ind_refinanciacion is null then 0
         | else null
         | end as cod_tip_provision
      """.stripMargin

      val qry = properties.tableSegmentoCliente

      prettyLog
        .log("+++ joinWithSegmentoCliente: tableSegmentoCliente +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++ joinWithSegmentoCliente: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)

      // The join uses two columns, so a person belonging to several entities only matches the row
      // of the contract's own entity.
      dataframe
        .join(rightDF,Seq("cod_entidad","num_persona"),"left_outer")
        .withColumn("cod_tip_provision",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the persons query by num_persona. The template is used as configured, with no
   * markers filled in.
   */
  def joinWithPersonas(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tablePersonas

      prettyLog
        .log("+++ joinWithPersonas: tablePersonas +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)

      dataframe
        .join(rightDF,Seq("num_persona"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Same pattern as joinWithPersonas, for the control-unit query. A person with several rows
   * repeats the contract.
   */
  def joinWithUnidadControl(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tableUnidadControl

      prettyLog
        .log("+++ joinWithUnidadControl: tableUnidadControl +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)

      dataframe
        .join(
          rightDF,Seq("num_persona"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * getDiasParaVcto from Helper receives the maturity date first and the data date second. The
   * result goes into num_dias_para_vcmto.
   */
  def withDiasParaVcto(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn("num_dias_para_vcmto",getDiasParaVcto($"fec_vencimiento",$"fec_data"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * The subjective mark wins when present. Example: cod_marca_subjetiva null and cod_marca 'X'
   * give 'X'; 'Y' and 'X' give 'Y'; both null give null.
   */
  def withCodMarcaDefinitiva(): ContratosDsl = {

    def transform(): DataFrame = {

      val sqlExpr =
        """
         |coalesce(cod_marca_subjetiva, cod_marca)  as cod_marca_definitiva
       """.stripMargin

      prettyLog
        .log("+++ withCodMarcaDefinitiva: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++")

      dataframe
        .withColumn("cod_marca_definitiva",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Same precedence for the submark. withIndMorosoSP1 reads cod_submarca_definitiva, so this step
   * has to run before it.
   */
  def withCodSubMarcaDefinitiva(): ContratosDsl = {

    def transform(): DataFrame = {

      val sqlExpr =
        """
         |coalesce(cod_submarca_subjetiva, cod_submarca)  as cod_submarca_definitiva
       """.stripMargin

      prettyLog
        .log("+++ withCodSubMarcaDefinitiva: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++++++")

      dataframe
        .withColumn("cod_submarca_definitiva",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Sets ind_moroso in two passes. The first evaluates the a-to-f conditions, and the second
   * raises some 0 values to 1 for refinancing products with restructuring type Dos or Tres. It
   * needs cod_marca_definitiva and cod_reesctr from earlier steps.
   */
  def withIndMoroso(): ContratosDsl = {

    def transform(): DataFrame = {

      // Worked example: imp_riesgo 500, a marca outside the fallidos list, a null vinculación and
      // a product in the gestión-y-mora list satisfy a, b, c and e, so the result is 1. With
      // imp_riesgo 0, a fails and the result is 0.
      val cond_a = "imp_riesgo > 0"
      // NOT IN against a null vinculacion_del_cliente yields null, which would make the whole AND
      // null. The explicit IS NULL branch lets contracts without a vinculación still pass this
      // condition.
      val cond_b = s"cod_marca_definitiva not in ${pars("${P_s_Fallidos_STR}")}"
      val cond_c = s"vinculacion_del_cliente NOT IN ${pars("${P_s_Provision_Especifica_STR}")} OR vinculacion_del_cliente IS NULL"
      //Concesto de Mora
      val cond_d = s"cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} and cod_subprodu_altair in ${pars("${P_s_Subproducto_Saldos_Dudosos_STR}")}"

      // Conditions d, e and f are alternatives. Any one of them, together with a, b and c, is
      // enough.
      val cond_e = s"cod_producto in ${pars("${P_s_Gestion_Y_Mora_STR}")}"
      val cond_f = s"cod_marca_definitiva in ${pars("${P_s_Marca_Mora_STR}")}"

      // ind_moroso stays null when imp_riesgo or cod_marca_definitiva is null, because the outer
      // CASE has no ELSE. Otherwise it is 1 when a, b and c all hold and at least one of d, e or f
      // holds; if not, it is 0.
      val sqlExpr =
        s"""
         |case
         |when imp_riesgo is not null and cod_marca_definitiva is not null
         |then
         |   case
         |   when (${cond_a}) and (${cond_b}) and (${cond_c}) and ( (${cond_d}) or (${cond_e}) or (${cond_f}) )
         |   then 1 else 0
         |   end
         |end as ind_moroso
      """.stripMargin

      // This runs on the ind_moroso that the first expression just produced. Only a 0 can be
      // raised to 1. A null fails "ind_moroso = 0" and falls through to the ELSE, so it stays
      // null.
      val sqlExprPaso2 =
        // Example: a refinancing product with ind_moroso 0 and cod_reesctr equal to the
        // Tip_Reesctr_Dos parameter becomes 1. The same contract with cod_reesctr null stays 0.
        s"""
         |case
         |   when cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} and ind_moroso = 0 and (cod_reesctr = '${pars("P_s_Tip_Reesctr_Dos")}' OR cod_reesctr = '${pars("P_s_Tip_Reesctr_Tres")}')
         |   then 1 else ind_moroso
         |end as ind_moroso
       """.stripMargin

      //Imputacion de Mora.
      prettyLog
        .log("+++ withIndMoroso: sqlExpr by courtesy of Mrs. Lopez +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++")
      prettyLog
        .log("+++ withIndMoroso: sqlExprPaso2 +++")
        .log(sqlExprPaso2)
        .log("+++++++++++++++++++++++++++++++++++")

      // Keep these two withColumn calls in this order. The second expression reads the column that
      // the first one writes.
      dataframe
        .withColumn("ind_moroso",expr(sqlExpr))
        .withColumn("ind_moroso",expr(sqlExprPaso2))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Computes ind_moroso with a single ordered CASE and overwrites any earlier value, including one
   * from withIndMoroso. It reads the definitive marks and submarks, cod_reesctr,
   * cod_atribuido_a_segmento_especial, vinculacion_del_cliente and division, so all of them must
   * exist.
   */
  def withIndMorosoSP1() : ContratosDsl = {

    def transform(): DataFrame = {

      // c1 to c3 are alternatives inside PASO 2.1, which also requires a refinancing product and
      // imp_riesgo > 0.
      val c1 = "cod_submarca_definitiva in ('ACL','PAS')"
      val c2 = "cod_atribuido_a_segmento_especial = 'DU'"
      // c3 accepts a null segment through the explicit IS NULL, and compares cod_reesctr with the
      // literals '2' and '3' rather than with parameters.
      val c3 = "(cod_atribuido_a_segmento_especial not in ('DU','NO','VE') OR cod_atribuido_a_segmento_especial is null) and cod_reesctr in ('2','3')"
      // c4 to c6 are alternatives inside PASO 2.2, which requires only imp_riesgo > 0. Each of
      // them lets a null cod_marca_definitiva pass its not-in test.
      val c4 = s"cod_producto in ${pars("${P_s_Gestion_Y_Mora_STR}")} and (cod_marca_definitiva not in ${pars("${P_s_Fallidos_STR}")} OR cod_marca_definitiva is null)"
      // Every NOT IN here is paired with "OR ... is null". Without that pair, a null vinculación,
      // división or marca would make the condition null and the row would miss PASO 2.2.
      val c5 = s"cod_marca_definitiva in ${pars("${P_s_Marca_Mora_STR}")} AND (vinculacion_del_cliente not in ${pars("${P_s_Provision_Especifica_STR}")} OR vinculacion_del_cliente is null) AND (division not in ('50','31','80','81','82','60') OR division is null)"
      val c6 = s"cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} and cod_subprodu_altair in ${pars("${P_s_Subproducto_Saldos_Dudosos_STR}")}  and (cod_marca_definitiva not in ${pars("${P_s_Fallidos_STR}")} OR cod_marca_definitiva is null) "

      // CASE takes the first branch that matches. A non-null cod_marca_subjetiva therefore decides
      // the result before any risk test (PASO 1). PASO 3 turns what remains into 0, and rows
      // without imp_riesgo or marca definitiva end as null.
      val condIndMoroso=
        // Example: cod_marca_subjetiva null, a refinancing product, imp_riesgo 100 and submarca
        // definitiva 'PAS' reach PASO 2.1 through c1 and give 1. The same contract with imp_riesgo
        // 0 skips both PASO 2 branches and gets 0 in PASO 3.
        s"""
         |case
         |--PASO 1
         |when cod_marca_subjetiva is not null and  cod_marca_definitiva     in ${pars("${P_s_Marca_Normal_STR}")} then 0
         |when cod_marca_subjetiva is not null and (cod_marca_definitiva not in ${pars("${P_s_Marca_Normal_STR}")} OR cod_marca_definitiva is null) then 1
         |--PASO 2.1
         |when cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} and imp_riesgo > 0 and (
         | ( ${c1} ) OR
         | ( ${c2} ) OR
         | ( ${c3} )
         |) then 1
         |--PASO 2.2
         |when imp_riesgo > 0 and  (
         | ( ${c4} ) OR
         | ( ${c5} ) OR
         | ( ${c6} )
         |) then 1
         |--PASO 3
         |when cod_marca_subjetiva is null and imp_riesgo is not null and cod_marca_definitiva is not null then 0
         |else null
         |end as ind_moroso
       """.stripMargin

      //Imputacion de Mora.(nuevas condiciones)
      prettyLog
        .log("+++ withIndMorosoSP1: condIndMoroso +++")
        .log(condIndMoroso)
        .log("+++++++++++++++++++++++++++++++++++++++")

      dataframe
        .withColumn("ind_moroso",expr(condIndMoroso))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Derives ind_performing from cod_estado and ind_moroso, so one of the ind_moroso steps must
   * come first. Example: cod_estado '20' gives 0 whatever ind_moroso is, and cod_estado '40' with
   * ind_moroso 1 also gives 0.
   */
  def withIndPerforming(): ContratosDsl = {

    def transform(): DataFrame = {

      // A null ind_moroso counts as not moroso, and a null cod_estado counts as not in the list. A
      // contract missing both still gets ind_performing = 1.
      val sqlExpr =
        """
        |case when ( cod_estado not in ('10','20','30') OR cod_estado IS NULL ) AND ( ind_moroso = 0 OR ind_moroso IS NULL ) then 1 else 0 end as ind_performing
      """.stripMargin

      prettyLog
        .log("+++ withIndPerforming: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++")

      dataframe
        .withColumn("ind_performing",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * getIndSubstandard receives num_dia_demora and cod_marca, not cod_marca_definitiva. It writes
   * the column named ind_subestandard.
   */
  def withIndSubstandard(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn("ind_subestandard",getIndSubstandard($"num_dia_demora",$"cod_marca"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Adds seven day-range flags from num_dia_demora. The first six use Helper's isInRange with
   * consecutive bounds: 1..30, 31..60, up to 151..180. If isInRange includes both ends, a value
   * such as 45 sets only the 31_60 flag.
   */
  def withIndicadoresDemora(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn("ind_demora_1_30"    ,isInRange($"num_dia_demora",lit(1)  ,lit(30)))
        .withColumn("ind_demora_31_60"   ,isInRange($"num_dia_demora",lit(31) ,lit(60)))
        .withColumn("ind_demora_61_90"   ,isInRange($"num_dia_demora",lit(61) ,lit(90)))
        .withColumn("ind_demora_91_120"  ,isInRange($"num_dia_demora",lit(91) ,lit(120)))
        .withColumn("ind_demora_121_150" ,isInRange($"num_dia_demora",lit(121),lit(150)))
        .withColumn("ind_demora_151_180" ,isInRange($"num_dia_demora",lit(151),lit(180)))
        .withColumn("ind_demora_mas_180" ,when($"num_dia_demora" > 180,lit(1)).otherwise(lit(0)))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * lit(null) produces an untyped null column. If col_name already exists it is replaced in place;
   * if not, it is appended at the end.
   */
  def withNullValue(col_name: String): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn(col_name,lit(null))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * lit takes its column type from the runtime type of value, and it throws when it meets a type
   * it cannot turn into a literal.
   */
  def withValue(col_name: String, value : Any): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn(col_name,lit(value))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  def withNumMesesVigencia(): ContratosDsl = {

    def transform(): DataFrame = {
      // fec_data and fec_alta_cto hold yyyyMMdd integers. They are cast to text and rebuilt as
      // yyyy-MM-dd for months_between. The result can be fractional, and it is null if either date
      // is null.
      val sqlExpr =
        """
        | months_between(
        | concat( substr(cast(fec_data as String),1,4),'-',substr(cast(fec_data as String),5,2),'-',substr(cast(fec_data as String),7,2) ),
        | concat( substr(cast(fec_alta_cto as String),1,4),'-',substr(cast(fec_alta_cto as String),5,2),'-',substr(cast(fec_alta_cto as String),7,2) )
        | ) as num_meses_vigencia
      """.stripMargin

      prettyLog
        .log("+++ withNumMesesVigencia: sqlExpr +++")
        .log(sqlExpr)
        .log("+++++++++++++++++++++++++++++++++++++")

      dataframe
        .withColumn("num_meses_vigencia",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * The first call computes the months from fec_data to fec_vencimiento with Helper's
   * getNumMesesVencimiento. The second passes that result through negIntToNull under the same
   * name.
   */
  def withNumMesesVencimiento(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn("num_meses_vencimiento",getNumMesesVencimiento($"fec_data",$"fec_vencimiento") )
        .withColumn("num_meses_vencimiento",negIntToNull($"num_meses_vencimiento") )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Undrawn amount as limit minus drawn amount. Example: 1000 - 300 = 700; a null on either side
   * gives null.
   */
  def withImpNoDispuesto(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn("imp_no_dispuesto",$"imp_lim_credito_ml" - $"imp_disp_ml")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * getInd1MasReco receives the combined productd/subprodd column, ind_refinanciacion and four
   * parameters as literal columns, and its result overwrites ind_mas1reco. Each of the four
   * parameter keys must exist when the step is built.
   */
  def withIndMas1Reco(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn("ind_mas1reco",getInd1MasReco(
          $"cod_productd_cod_subprodd",
          $"ind_refinanciacion",
          lit(pars("P_s_Prestamos_Refinanciacion")),
          lit(pars("P_s_Producto_Mora")),
          lit(pars("P_s_Refinanciados_Limite_Inf")),
          lit(pars("P_s_Refinanciados_Limite_Sup"))) )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Classifies refinancing products by days in arrears into three restructuring types taken from
   * parameters. cod_reesctr is overwritten for every row.
   */
  def withCodReesctr(): ContratosDsl = {

    def transform(): DataFrame = {

      val sqlExpr =
        // The thresholds are spliced unquoted and compared numerically. Below reconduc gives Uno,
        // between reconduc and refinanc inclusive gives Dos, and above refinanc gives Tres. A null
        // num_dia_demora or any other product yields null.
        s"""
         | case
         | when cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} and num_dia_demora <  ${pars("P_s_Num_Dias_Mora_Reconduc")} then '${pars("P_s_Tip_Reesctr_Uno")}'
         | when cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} and num_dia_demora >= ${pars("P_s_Num_Dias_Mora_Reconduc")} and num_dia_demora <= ${pars("P_s_Num_Dias_Mora_Refinanc")} then '${pars("P_s_Tip_Reesctr_Dos")}'
         | when cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} and num_dia_demora >  ${pars("P_s_Num_Dias_Mora_Refinanc")} then '${pars("P_s_Tip_Reesctr_Tres")}'
         | else null
         | end as cod_reesctr
      """.stripMargin

      prettyLog
        .log("+++ withCodReesctr: sqlExpr +++")
        .log(sqlExpr)
        .log("+++++++++++++++++++++++++++++++")

      // Worked example with thresholds Reconduc 30 and Refinanc 90: 15 days gives Uno, 30 and 90
      // give Dos, and 91 gives Tres.
      dataframe
          .withColumn("cod_reesctr",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)

  }

  /**
   * Flags contracts that are refinancing or mora products with the configured account prefix. The
   * rule is the same as filtExpr in joinWithContratosRefinanciados, applied to each contract
   * itself.
   */
  def withIndRefinanciacion(): ContratosDsl = {

    def transform(): DataFrame = {

      val filtRefinanciacion: String = pars("${P_s_Prestamos_Refinanciacion_STR}")
      val filtMora: String = pars("${P_s_Producto_Mora_STR}")
      val filtNumCuenta: String = pars("${P_s_Num_Cuenta_Recond}")

      // The ELSE catches nulls too. A null cod_producto or num_cuenta makes the WHEN null, so the
      // result is '0'; ind_refinanciacion is therefore never null after this step.
      val sqlExpr =
        s"""
        |case
        |when (cod_producto in ${filtRefinanciacion} OR cod_producto in ${filtMora}) AND num_cuenta like '${filtNumCuenta}%' then '1'
        |else '0'
        |end as ind_refinanciacion
      """.stripMargin

      prettyLog
        .log("+++ withIndRefinanciacion: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++")

      dataframe
        .withColumn("ind_refinanciacion",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the previous-working-day calendar query, matching fec_data against fec_yyyymmdd.
   * The matched calendar key is dropped afterwards.
   */
  def joinWithCalendarioLaborableAnterior(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.calendario",properties.loadDate)(sqlContext)
      val qry = properties.tableCalendarioLabAnterior.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      // The filled calendar query is printed to standard output and is not logged through
      // prettyLog.
      println(qry)

      val tableCalendarioDiaAnterior = sqlContext
        .sql( qry )

      dataframe
        .join(tableCalendarioDiaAnterior,dataframe("fec_data") === tableCalendarioDiaAnterior("fec_yyyymmdd"),"left_outer")
        .drop(tableCalendarioDiaAnterior("fec_yyyymmdd"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Brings the previous working day's mora columns onto each contract. It first reads that day
   * from the calendar query, then runs the demora template twice, once per id column, and
   * left-joins the union by idf_cto_supra.
   */
  def joinWithDemoraLaborableAnterior(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.calendario",properties.loadDate)(sqlContext)
      val qryCalendario = properties.tableCalendarioLabAnterior.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      prettyLog
        .log("+++ joinWithDemoraLaborableAnterior: tableCalendarioLabAnterior +++")
        .log(qryCalendario)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      // The first column of the first row is read as a String. An empty calendar result makes
      // first throw, and a non-string column fails in getString.
      val laborableAnterior : String = sqlContext
        .sql(qryCalendario)
        .map(t => t.getString(0))
        .first

      val qry_contratos_sin_traspasar = properties.tableDemoraLabAnterior
        .replaceAllLiterally("${laborableAnterior}",laborableAnterior)
        .replaceAllLiterally("${idf_cto_supra_OR_idf_cto_supra_traspasado}","idf_cto_supra")
      val qry_contratos_traspasados = properties.tableDemoraLabAnterior
        .replaceAllLiterally("${laborableAnterior}",laborableAnterior)
        .replaceAllLiterally("${idf_cto_supra_OR_idf_cto_supra_traspasado}","idf_cto_supra_traspasado")
      // The template is filled twice, once with the placeholder set to idf_cto_supra and once set
      // to idf_cto_supra_traspasado, and the two results are stacked with UNION ALL. Each "--"
      // label is a SQL line comment, so the "\n" after it is what keeps the following query text
      // from being commented out.
      val qry = s"--CONTRATOS QUE NO HAN CAMBIADO\n${qry_contratos_sin_traspasar}\nUNION ALL\n --CONTRATOS CON TRASPASO\n${qry_contratos_traspasados}"

      prettyLog
        .log("+++ joinWithDemoraLaborableAnterior: tableDemoraLabAnterior +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableDemoraDiaAnterior = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      // If the union of the two queries returns more than one row for the same idf_cto_supra, that
      // contract is repeated once per row.
      dataframe
        .join(
          tableDemoraDiaAnterior,
          Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Variant of joinWithDemoraLaborableAnterior that runs the GUA template once and joins by
   * idf_cto_supra_original. That column must already exist, from withIdfCtoSupraOriginal or
   * joinWithRelacionCierreSucursalGua.
   */
  def joinWithDemoraLaborableAnteriorGUA(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.calendario",properties.loadDate)(sqlContext)
      val qryCalendario = properties.tableCalendarioLabAnterior.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      prettyLog
        .log("+++ joinWithDemoraLaborableAnterior: tableCalendarioLabAnterior +++")
        .log(qryCalendario)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      // As in the other calendar reads, first throws on an empty result and getString(0) requires
      // a string column.
      val laborableAnterior : String = sqlContext
        .sql(qryCalendario)
        .map(t => t.getString(0))
        .first

      val qry = properties.tableDemoraLabAnteriorGUA
        .replaceAllLiterally("${laborableAnterior}",laborableAnterior)

      prettyLog
        .log("+++ joinWithDemoraLaborableAnterior: tableDemoraLabAnteriorGUA +++")
        .log(qry)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val tableDemoraDiaAnterior = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra_original"))

      dataframe
        .join(
          tableDemoraDiaAnterior,
          Seq("idf_cto_supra_original"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * coalesce takes the first non-null of the previous day's original id, the transfer target and
   * the contract's own id. Example: null, 'B' and 'A' give 'B'; null, null and 'A' give 'A'.
   */
  def withIdfCtoSupraOriginal(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn(
          "idf_cto_supra_original",
          expr("coalesce(idf_cto_supra_original_anterior, idf_cto_supra_traspasado, idf_cto_supra) as idf_cto_supra_original"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Replaces provision_amount, pd_lt_ifrs9_temporal and final_stage with prior values. When
   * cargaOrigPD is FALSE they come from the last working day of the previous month's Modellica
   * data; when it is TRUE they come from the PD-originación table.
   */
  def joinWithModellicaUltLaborableMesAnterior(): ContratosDsl = {

    def transform(): DataFrame = {

      val cargaPDOriginacion = properties.cargaOrigPD.trim
      val errMsg = s"Especificar un valor correcto para el parámetro -o cargaOrigPD. Esperado = TRUE | FALSE. Recibido: ${cargaPDOriginacion}"
      // The value is trimmed, but the match is case-sensitive. Only "TRUE" or "FALSE" is accepted;
      // anything else throws with the received value quoted in the message.
      val rightDF = cargaPDOriginacion match {

        case "FALSE" =>{
          val max_data_date_part = getMaxDataDatePart(s"${database}.calendario",properties.loadDate)(sqlContext)
          val qryCalendario = properties.tableCalendarioUltLabMesAnterior.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
          prettyLog
            .log("+++ joinWithModellicaUltLaborableMesAnterior: tableCalendarioUltLabMesAnterior +++")
            .log(qryCalendario)
            .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

          // The last working day of the previous month is read from the calendar query. As in the
          // other calendar reads, an empty result makes first throw.
          val laborableAnterior : String = sqlContext
            .sql(qryCalendario)
            .map( t => t.getString(0) )
            .first

          val qry_contratos_sin_traspasar = properties.tableModellicaUltLabMesAnterior
            .replaceAllLiterally("${ultLaborableMesAnterior}",laborableAnterior)
            .replaceAllLiterally("${idf_cto_supra_OR_idf_cto_supra_traspasado}","idf_cto_supra")
          val qry_contratos_traspasados = properties.tableModellicaUltLabMesAnterior
            .replaceAllLiterally("${ultLaborableMesAnterior}",laborableAnterior)
            .replaceAllLiterally("${idf_cto_supra_OR_idf_cto_supra_traspasado}","idf_cto_supra_traspasado")
          // Same two-query UNION ALL as the daily variant: the template is filled once per id
          // column. The newlines after the "--" labels end those SQL comments before the real
          // query text starts.
          val qry = s"--CONTRATOS QUE NO HAN CAMBIADO\n${qry_contratos_sin_traspasar}\nUNION ALL\n --CONTRATOS CON TRASPASO\n${qry_contratos_traspasados}"

          prettyLog
            .log("+++ joinWithModellicaUltLaborableMesAnterior: tableModellicaUltLabMesAnterior +++")
            .log(qry)
            .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

          sqlContext.sql(qry)
        }
        // This branch reads no calendar. Only the pd_originacion partition fills its template.
        case "TRUE" => {
          //Esto no deberia estar hardcodeado - TODO
          val max_data_date_part = getMaxDataDatePart(s"${database}.pd_originacion",properties.loadDate)(sqlContext)

          val qry_contratos_sin_traspasar = properties.tablePDOriginacion
            .replaceAllLiterally("${max_data_date_part}",max_data_date_part)
            .replaceAllLiterally("${idf_cto_supra_OR_idf_cto_supra_traspasado}","idf_cto_supra")
          val qry_contratos_traspasados = properties.tablePDOriginacion
            .replaceAllLiterally("${max_data_date_part}",max_data_date_part)
            .replaceAllLiterally("${idf_cto_supra_OR_idf_cto_supra_traspasado}","idf_cto_supra_traspasado")
          // The originación template gets the same treatment: one copy keyed by idf_cto_supra and
          // one by idf_cto_supra_traspasado, joined with UNION ALL. The "\n" after each "--" label
          // is required.
          val qry = s"--CONTRATOS QUE NO HAN CAMBIADO\n${qry_contratos_sin_traspasar}\nUNION ALL\n --CONTRATOS CON TRASPASO\n${qry_contratos_traspasados}"

          prettyLog
            .log("+++ joinWithModellicaUltLaborableMesAnterior: tablePDOriginacion +++")
            .log(qry)
            .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")
          sqlContext.sql(qry)
        }
        case _ => throw new IllegalArgumentException(errMsg)
      }

      // After the join, the current provision_amount, pd_lt_ifrs9_temporal and final_stage are
      // replaced by the *_anterior values. Contracts with no match get nulls. The *_anterior
      // columns themselves are left in place.
      dataframe
        .repartition(col("idf_cto_supra"))
        .join(rightDF,Seq("idf_cto_supra"),"left_outer")
        .withColumn("provision_amount",$"provision_amount_anterior")
        .withColumn("pd_lt_ifrs9_temporal",$"pd_lt_ifrs9_temporal_anterior")
        .withColumn("final_stage",$"final_stage_anterior")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * GUA variant of the previous step. Each branch runs its template once, without the two-id UNION
   * ALL, and the join is by idf_cto_supra_original.
   */
  def joinWithModellicaUltLaborableMesAnteriorGUA(): ContratosDsl = {

    def transform(): DataFrame = {

      val cargaPDOriginacion = properties.cargaOrigPD.trim
      val errMsg = s"Especificar un valor correcto para el parámetro -o cargaOrigPD. Esperado = TRUE | FALSE. Recibido: ${cargaPDOriginacion}"
      // As in the non-GUA step, only the exact trimmed strings TRUE and FALSE are accepted.
      val rightDF = cargaPDOriginacion match {

        case "FALSE" =>{
          val max_data_date_part = getMaxDataDatePart(s"${database}.calendario",properties.loadDate)(sqlContext)
          val qryCalendario = properties.tableCalendarioUltLabMesAnterior.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
          prettyLog
            .log("+++ joinWithModellicaUltLaborableMesAnterior: tableCalendarioUltLabMesAnterior +++")
            .log(qryCalendario)
            .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

          val laborableAnterior : String = sqlContext
            .sql(qryCalendario)
            .map( t => t.getString(0) )
            .first

          val qry = properties.tableModellicaUltLabMesAnteriorGUA.replaceAllLiterally("${ultLaborableMesAnterior}",laborableAnterior)

          prettyLog
            .log("+++ joinWithModellicaUltLaborableMesAnterior: tableModellicaUltLabMesAnteriorGUA +++")
            .log(qry)
            .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")
          sqlContext.sql(qry)
        }
        case "TRUE" => {
          //Esto no deberia estar hardcodeado - TODO
          val max_data_date_part = getMaxDataDatePart(s"${database}.pd_originacion",properties.loadDate)(sqlContext)

          val qry = properties.tablePDOriginacionGUA.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

          prettyLog
            .log("+++ joinWithModellicaUltLaborableMesAnterior: tablePDOriginacionGUA +++")
            .log(qry)
            .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")
          sqlContext.sql(qry)
        }
        case _ => throw new IllegalArgumentException(errMsg)
      }

      // The join key is idf_cto_supra_original, so this step must run after that column has been
      // set by withIdfCtoSupraOriginal or joinWithRelacionCierreSucursalGua.
      dataframe
        .repartition(col("idf_cto_supra_original"))
        .join(rightDF,Seq("idf_cto_supra_original"),"left_outer")
        .withColumn("provision_amount",$"provision_amount_anterior")
        .withColumn("pd_lt_ifrs9_temporal",$"pd_lt_ifrs9_temporal_anterior")
        .withColumn("final_stage",$"final_stage_anterior")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Replaces mes_inact_tdc with the card-inactivity months for the previous calendar month.
   * Contracts without data get 0.
   */
  def joinWithMesInactTdc(): ContratosDsl = {

    def transform(): DataFrame = {

      // previousMonthStartEndDateyyyyMMdd returns a start and end pair for the month before the
      // load date, and these fill ${startDate} and ${endDate}.
      val (startDate,endDate) = previousMonthStartEndDateyyyyMMdd(properties.loadDate)

      val qry = properties.tableMesesInactividadTarjeta
          .replaceAllLiterally("${startDate}",startDate)
          .replaceAllLiterally("${endDate}",endDate)

      prettyLog
        .log("+++ joinWithMesInactTdc: tableMesesInactividadTarjeta +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      // The contract's old mes_inact_tdc is dropped by reference after the join, so the remaining
      // column of that name is the query's. The CASE then turns a missing value into 0. Example:
      // no match gives 0, and a match with 3 stays 3.
      dataframe
        .join(
          rightDF,
          dataframe("idf_cto_supra") === rightDF("idf_cto_supra"),"left_outer")
        .drop(dataframe("mes_inact_tdc"))
        .drop(rightDF("idf_cto_supra"))
        .withColumn("mes_inact_tdc",expr("case when mes_inact_tdc is null then 0 else mes_inact_tdc end as mes_inact_tdc"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * GUA variant keyed by idf_cto_supra_original. Here the old column is dropped before the join,
   * so the Seq join leaves only the query's mes_inact_tdc.
   */
  def joinWithMesInactTdcGUA(): ContratosDsl = {

    def transform(): DataFrame = {

      val (startDate,endDate) = previousMonthStartEndDateyyyyMMdd(properties.loadDate)

      val qry = properties.tableMesesInactividadTarjetaGUA
          .replaceAllLiterally("${startDate}",startDate)
          .replaceAllLiterally("${endDate}",endDate)

      prettyLog
        .log("+++ joinWithMesInactTdc: tableMesesInactividadTarjetaGUA +++")
        .log(qry)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra_original"))

      dataframe
        .drop("mes_inact_tdc")
        .join(
          rightDF,
          Seq("idf_cto_supra_original"),"left_outer")
        .withColumn("mes_inact_tdc",expr("case when mes_inact_tdc is null then 0 else mes_inact_tdc end as mes_inact_tdc"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * For products in the card list, the limit becomes imp_lim_cpra_cuo; every other product keeps
   * its own imp_lim_credito_ml. imp_lim_cpra_cuo must already exist, for example from
   * joinWithTarjetasAsdo.
   */
  def mapImpLimCpraCuoToImpLimCreditoMl(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn("imp_lim_credito_ml",expr(s"case when cod_producto in ${pars("${P_s_Tarjetas_STR}")} then imp_lim_cpra_cuo else imp_lim_credito_ml end as imp_lim_credito_ml"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Builds card balances from the current snapshots of three card-balance tables, computes an
   * idf_cto_supra for each card row and left-joins them to the contracts. For card products, the
   * imp_lim_credito_ml is replaced by the card limit.
   */
  def joinWithTarjetasAsdo(): ContratosDsl = {

    def transform(): DataFrame = {

      val partitioner: Seq[org.apache.spark.sql.Column] = Seq(
        col("cod_centro"),
        col("num_cuenta"),
        col("cod_producto"),
        col("cod_subprodu"),
        col("cod_divisa"))

      // The snapshot key leaves out cod_entidad. The entity is added afterwards as a fixed literal
      // so that getIdCtoSupra can build the id.
      val key = Seq("cod_centro","num_cuenta","cod_producto","cod_subprodu","cod_divisa")
      val selectCols: Seq[String] = key ++ Seq(
        "cod_est_cta",
        "imp_lim_cpra_cuo",
        "cotiz_dolar",
        "imp_lim_compra",
        "imp_pago_min",
        "data_date_part"
      )

      // Each snapshot query uses the same key and selectCols, which makes the three results
      // union-compatible by position.
      val amexQry = getCurrentSnapshotFromIncTableQry(
        s"${database}.ifrs9_tarjetas_saldos_amex",
        properties.loadDate,key,selectCols)(sqlContext)

      prettyLog
          .log("+++ joinWithTarjetasAsdo: AMEX (INCREMENTAL) +++")
          .log(amexQry)
          .log("++++++++++++++++++++++++++++++++++++++++++++++++")

      val amex = sqlContext
        .sql(amexQry)

      val masterQry = getCurrentSnapshotFromIncTableQry(
        s"${database}.ifrs9_tarjetas_saldos_master",
        properties.loadDate,key,selectCols)(sqlContext)

      prettyLog
          .log("+++ joinWithTarjetasAsdo: MASTER (INCREMENTAL) +++")
          .log(masterQry)
          .log("++++++++++++++++++++++++++++++++++++++++++++++++++")

      val master = sqlContext
        .sql(masterQry)

      val visaQry = getCurrentSnapshotFromIncTableQry(
        s"${database}.ifrs9_tarjetas_saldos_visa",
        properties.loadDate,key,selectCols)(sqlContext)

      prettyLog
        .log("+++ joinWithTarjetasAsdo: VISA (INCREMENTAL) +++")
        .log(visaQry)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++")

      val visa = sqlContext
        .sql(visaQry)

      val npAmex = amex.rdd.partitions.length
      val npMaster = master.rdd.partitions.length
      val npVisa = visa.rdd.partitions.length
      val numPartitions = Array(npAmex,npMaster,npVisa).max

      // All three snapshots use the same selectCols, so their columns line up for the positional
      // unionAll.
      val rightDF = amex
        .repartition(partitioner:_*)
        .unionAll(master)
        .repartition(partitioner:_*)
        .unionAll(visa)
        .repartition(partitioner:_*)
        .withColumn("cod_entidad", lit("0072"))
        .withColumn("idf_cto_supra", getIdCtoSupra($"cod_entidad", $"cod_centro", $"num_cuenta", $"cod_producto", $"cod_subprodu", $"cod_divisa"))
        .withColumn("imp_lim_cpra_cuo",expr(s"""case when cod_subprodu in ('BLAC') OR (cod_subprodu in ('PLAT') and data_date_part < '20190413') then imp_lim_cpra_cuo * cotiz_dolar else imp_lim_cpra_cuo end as imp_lim_cpra_cuo"""))
        .withColumn("imp_lim_credito_ml_asdo",expr(s"""case when cod_subprodu in ('BLAC') OR (cod_subprodu in ('PLAT') and data_date_part < '20190413') then imp_lim_compra * cotiz_dolar else imp_lim_compra end as imp_lim_credito_ml_asdo"""))
        .withColumnRenamed("imp_pago_min","imp_pago_minimo")
        .drop("cod_entidad")
        .drop("cod_centro")
        .drop("num_cuenta")
        .drop("cod_producto")
        .drop("cod_subprodu")
        .drop("cod_divisa")
        .drop("cotiz_dolar")
        .drop("data_date_part")
        .repartition(col("idf_cto_supra"))

      // For card products, imp_lim_credito_ml becomes imp_lim_credito_ml_asdo, which is null when
      // no card row matched. In the rows, BLAC subproducts and PLAT subproducts before a fixed
      // data_date_part cutoff had their limits multiplied by cotiz_dolar. Example: 100 at
      // cotiz_dolar 350 becomes 35000. imp_lim_cpra_cuo, imp_pago_minimo and cod_est_cta remain on
      // the result.
      dataframe
        .join(
          rightDF,
          dataframe("idf_cto_supra") === rightDF("idf_cto_supra"),"left_outer")
        .drop(rightDF("idf_cto_supra"))
        .withColumn("imp_lim_credito_ml",expr(s"case when cod_producto in ${pars("${P_s_Tarjetas_STR}")} then imp_lim_credito_ml_asdo else imp_lim_credito_ml end as imp_lim_credito_ml"))
        .drop("imp_lim_credito_ml_asdo")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Sets the four mora movement amounts. DIA computes them row by row from the current and
   * previous indicator and risk. MES takes per-contract sums for the load month from a query and
   * joins them by idf_cto_supra.
   */
  def withImportesMora(): ContratosDsl = {

    def transform(): DataFrame = {

      val ret =
        if ( properties.dailymonthly=="DIA" ) {
          // The DIA path needs ind_moroso_anterior and imp_riesgo_anterior from an earlier join.
          // getImporteMora gets the name of the amount to compute as a literal, and the two helper
          // columns are dropped afterwards.
          dataframe
          .withColumn(
            "imp_entrada_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_entrada_mora")))
          .withColumn(
            "imp_salida_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_salida_mora")))
          .withColumn(
            "imp_incremento_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_incremento_mora")))
          .withColumn(
            "imp_decremento_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_decremento_mora")))
          .drop("ind_moroso_anterior")
          .drop("imp_riesgo_anterior")
      }
      else if ( properties.dailymonthly=="MES" ) {
        // The MES path reads per-contract monthly sums over the load month, from its first day to
        // its last. The sum_* columns replace the four amounts and are then dropped.
        val firstDay = dataDatePartFirstDayOfMonth(properties.loadDate)
        val lastDay = dataDatePartLastDayOfMonth(properties.loadDate)

        val qry = properties.tableContratosMorosidadMes
            .replaceAllLiterally("${firstDay}",firstDay)
            .replaceAllLiterally("${lastDay}",lastDay)

        prettyLog
          .log("+++ withImportesMora: tableContratosMorosidadMes +++")
          .log(qry)
          .log("++++++++++++++++++++++++++++++++++++++++++++++++++++")

        // In MES mode, contracts without rows in the monthly query get null in all four amounts.
        // The query is expected to return one row per idf_cto_supra, or the contract is repeated.
        val rightDF = sqlContext.sql(qry)
        dataframe
          .join(rightDF,Seq("idf_cto_supra"),"left_outer")
          .withColumn("imp_entrada_mora",$"sum_imp_entrada_mora")
          .withColumn("imp_salida_mora",$"sum_imp_salida_mora")
          .withColumn("imp_incremento_mora",$"sum_imp_incremento_mora")
          .withColumn("imp_decremento_mora",$"sum_imp_decremento_mora")
          .drop("sum_imp_entrada_mora")
          .drop("sum_imp_salida_mora")
          .drop("sum_imp_incremento_mora")
          .drop("sum_imp_decremento_mora")
      }
      else {
        throw new IllegalArgumentException("Especificar ejecución diaria o mensual")
      }
      ret
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * GUA variant of withImportesMora. The DIA path is identical, and the MES path reads the GUA
   * monthly template and joins by idf_cto_supra_original.
   */
  def withImportesMoraGUA(): ContratosDsl = {

    def transform(): DataFrame = {

      val ret =
        if ( properties.dailymonthly=="DIA" ) {
          dataframe
          .withColumn(
            "imp_entrada_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_entrada_mora")))
          .withColumn(
            "imp_salida_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_salida_mora")))
          .withColumn(
            "imp_incremento_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_incremento_mora")))
          .withColumn(
            "imp_decremento_mora",getImporteMora(
              $"ind_moroso_anterior",$"ind_moroso",
              $"imp_riesgo_anterior",$"imp_riesgo", lit("imp_decremento_mora")))
          .drop("ind_moroso_anterior")
          .drop("imp_riesgo_anterior")
      }
      else if ( properties.dailymonthly=="MES" ) {
        val firstDay = dataDatePartFirstDayOfMonth(properties.loadDate)
        val lastDay = dataDatePartLastDayOfMonth(properties.loadDate)

        val qry = properties.tableContratosMorosidadMesGUA
            .replaceAllLiterally("${firstDay}",firstDay)
            .replaceAllLiterally("${lastDay}",lastDay)

        prettyLog
          .log("+++ withImportesMora: tableContratosMorosidadMesGUA +++")
          .log(qry)
          .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++")

        val rightDF = sqlContext.sql(qry)

        dataframe
          .join(
            rightDF,
            Seq("idf_cto_supra_original"),"left_outer")
          .withColumn("imp_entrada_mora",$"sum_imp_entrada_mora")
          .withColumn("imp_salida_mora",$"sum_imp_salida_mora")
          .withColumn("imp_incremento_mora",$"sum_imp_incremento_mora")
          .withColumn("imp_decremento_mora",$"sum_imp_decremento_mora")
          .drop("sum_imp_entrada_mora")
          .drop("sum_imp_salida_mora")
          .drop("sum_imp_incremento_mora")
          .drop("sum_imp_decremento_mora")
      }
      else {
        throw new IllegalArgumentException("Especificar ejecución diaria o mensual")
      }
      ret
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Rebuilds idf_cto_supra from entidad, centro, cuenta, the two altair codes and the currency. It
   * must run after the altair codes are final, for example after joinWithNormalizProductos and the
   * collecting-account step.
   */
  def withIdCtoSupra(): ContratosDsl = {

    def transform(): DataFrame = {

      dataframe
        .withColumn(
          "idf_cto_supra",
          getIdCtoSupra($"cod_entidad",$"cod_centro",$"num_cuenta",$"cod_producto_altair",$"cod_subprodu_altair",$"cod_divisa"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Splits contracts by whether cod_subprodu_altair exists in the subproducto table. It returns
   * the consistent contracts first and, second, the inconsistencias argument with the new
   * rejections appended. Example: an unknown subproduct moves its contract into the second
   * wrapper, with the fixed razon text.
   */
  def validateSubproducto(inconsistencias: ContratosDsl): (ContratosDsl,ContratosDsl) = {

    def transform(): (DataFrame,DataFrame) = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.subproducto",properties.loadDate)(sqlContext)
      val qry = properties.tableSubproducto.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      // The filled subproducto query is printed to standard output instead of being logged through
      // prettyLog.
      println(qry)

      val tableSubproducto = sqlContext
        .sql(qry)
        .repartition(20)
        .cache

      // The flag column subproducto_en_tabla_subproducto comes from the subproducto query. A
      // contract without a match gets a null flag, and that is what the inconsistent filter tests.
      val joined = dataframe
        .join(
          broadcast(tableSubproducto),
          dataframe("cod_subprodu_altair") === tableSubproducto("cod_subprodu"),"left_outer")
        .drop(tableSubproducto("cod_subprodu"))

      // Only the exact value "1" counts as consistent, and only null counts as inconsistent. A row
      // with any other non-null flag lands in neither output.
      val consistentes = joined
        .filter($"subproducto_en_tabla_subproducto"==="1")

      // The three selected columns are in the same order as select_contratos_incons, because the
      // unionAll below is positional.
      val inconsistentes = joined
        .filter($"subproducto_en_tabla_subproducto".isNull)
        .withColumn("razon",lit("cod_subprodu_alt NO encontrado en tabla subproducto"))
        .select("fec_data","idf_cto_supra","razon")

      (
        consistentes
        ,(inconsistencias.toDataFrame).unionAll(inconsistentes)
      )
    }

    // transform runs once, and both DataFrames in the pair come from that single call, sharing the
    // same cached subproducto table.
    val ret = transform()

    (
      DFToContrato(ret._1)(sqlContext,properties,pars,prettyLog)
      ,DFToContrato(ret._2)(sqlContext,properties,pars,prettyLog)
    )
  }

  /**
   * Returns the deduplicated contracts from tableContratosDuplicadosCogerUno, and the
   * inconsistencias argument extended with one row per duplicated id tagged with the given razon.
   */
  def checkForDuplicates(inconsistencias: ContratosDsl, razon:String): (ContratosDsl,ContratosDsl) = {

    def transform(): (DataFrame,DataFrame) = {

      val qry = properties.tableContratosDuplicados
      val qry2 = properties.tableContratosDuplicadosCogerUno

      prettyLog
        .log("+++checkForDuplicates: tableContratosDuplicados +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++checkForDuplicates: tableContratosDuplicadosCogerUno +++")
        .log(qry2)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      // Each row of the duplicates query becomes one inconsistency, so an id returned twice yields
      // two rows with the same razon.
      val rightDF = sqlContext.sql(qry)
        .repartition(col("idf_cto_supra"))

      // This step does not read this instance's dataframe. Both outputs come from the configured
      // queries, so the rows they check must already be reachable from SQL by table name.
      val consistentes = sqlContext.sql(qry2)
        .drop("row_num")

      // fec_data is filled from properties.loadDate for every row, not taken from the query.
      val inconsistentes = rightDF
        .withColumn("razon",lit(razon))
        .withColumn("fec_data",lit(properties.loadDate))
        .select("fec_data","idf_cto_supra","razon")

      (
        consistentes
        ,(inconsistencias.toDataFrame).unionAll(inconsistentes)
      )
    }

    val ret = transform()

    (
      DFToContrato(ret._1)(sqlContext,properties,pars,prettyLog)
      ,DFToContrato(ret._2)(sqlContext,properties,pars,prettyLog)
    )
  }

  /**
   * Left-joins the expected-loss query, whose table name comes from a parameter. Contracts match
   * by idf_cto_supra against idf_cto_ifrs, and the right-side key is dropped afterwards.
   */
  def joinWithArgExpectedLoss(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tableArgExpectedLoss
                          .replaceAllLiterally(
                            "${P_s_Modellica_Modellica_ExpectedLoss_Tablename}",
                            pars("P_s_Modellica_Modellica_ExpectedLoss_Tablename"))

      prettyLog
        .log("+++ joinWithArgExpectedLoss: tableArgExpectedLoss +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)
        .repartition(col("idf_cto_ifrs"))

      // The existing portfolio_ifrs9 is dropped before the join so that a column of that name from
      // the expected-loss query does not clash with it.
      dataframe
        .drop(dataframe("portfolio_ifrs9"))
        .join(
          rightDF,
          dataframe("idf_cto_supra") === rightDF("idf_cto_ifrs"),"left_outer")
        .drop(rightDF("idf_cto_ifrs"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the staging query by idf_cto_supra = idf_cto_ifrs, then drops the contract's own
   * provision_amount and final_stage by reference. The staging query's columns of those names are
   * the ones that remain.
   */
  def joinWithArgStaging(): ContratosDsl = {

    def transform(): DataFrame = {

      // The staging table name comes from a parameter and replaces the marker literally. A missing
      // parameter key throws when the step is built.
      val qry = properties.tableArgStaging.replaceAllLiterally("${P_s_Modellica_Modellica_Staging_Tablename}",pars("P_s_Modellica_Modellica_Staging_Tablename"))

      prettyLog
        .log("+++ joinWithArgStaging: tableArgStaging +++")
        .log(qry)
        .log("+++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)
        .repartition(col("idf_cto_ifrs"))

      dataframe
        .join(
          rightDF,
          dataframe("idf_cto_supra") === rightDF("idf_cto_ifrs"),"left_outer")
        .drop(rightDF("idf_cto_ifrs"))
        .drop(dataframe("provision_amount"))
        .drop(dataframe("final_stage"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * updateExpectedLossIfRequiredUdf receives the current PD and the post-modification PD, and its
   * result overwrites pd_lt_ifrs9_temporal. The helper column is then dropped, so it has to come
   * from an earlier join.
   */
  def updateExpectedLossIfRequired(): ContratosDsl = {

    def transform(): DataFrame = {

      import dataframe.sqlContext.implicits._

      dataframe
        .withColumn(
          "pd_lt_ifrs9_temporal",
          updateExpectedLossIfRequiredUdf($"pd_lt_ifrs9_temporal",$"pd_lt_ifrs9_temporal_post_mod"))
        .drop("pd_lt_ifrs9_temporal_post_mod")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the requirement-3 case-1 query for credit contracts. Its ${dia_o_mes} marker gets
   * DIA or MES, and any other mode throws.
   */
  def joinWithReq3Caso1(): ContratosDsl = {

    def transform(): DataFrame = {

      val dailyStr : String = "DIA"
      val monthlyStr : String = "MES"
      val errMsg : String = "Especificar ejecución diaria o mensual"

      val qry =
      properties.dailymonthly match {

        // The backticks make the patterns compare against the values of dailyStr and monthlyStr
        // instead of binding new variables. Without them, the first case would match every string.
        case `dailyStr` => properties.tableCtoActivoCreReq3Caso1.replaceAllLiterally("${dia_o_mes}","DIA")
        case `monthlyStr` => properties.tableCtoActivoCreReq3Caso1.replaceAllLiterally("${dia_o_mes}","MES")
        case _ => throw new IllegalArgumentException(errMsg)
      }
      println(qry)

      val rightDF = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      dataframe
        .join(
          rightDF,
          Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Same as joinWithReq3Caso1 with the case-2 template. Both feed
   * mapReq3ImpLimCreditoMlTasaIntReq3.
   */
  def joinWithReq3Caso2(): ContratosDsl = {

    def transform(): DataFrame = {

      val dailyStr : String = "DIA"
      val monthlyStr : String = "MES"
      val errMsg : String = "Especificar ejecución diaria o mensual"

      val qry =
      properties.dailymonthly match {

        case `dailyStr` => properties.tableCtoActivoCreReq3Caso2.replaceAllLiterally("${dia_o_mes}","DIA")
        case `monthlyStr` => properties.tableCtoActivoCreReq3Caso2.replaceAllLiterally("${dia_o_mes}","MES")
        case _ => throw new IllegalArgumentException(errMsg)
      }
      println(qry)

      val rightDF = sqlContext
        .sql(qry)
        .repartition(col("idf_cto_supra"))

      dataframe
        .join(
          rightDF,
          Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Chooses the limit and the rate from the two requirement-3 joins. Example: caso_1 '1' with
   * caso_2 null or '1' takes the case-1 values; caso_1 null with caso_2 '1' takes case 2; both
   * null, or any other value such as '0', keeps the contract's own values.
   */
  def mapReq3ImpLimCreditoMlTasaIntReq3(): ContratosDsl = {

    def transform(): DataFrame = {

      val sqlExprImpLimCreditoMl =
        """
        | case
        |    when (caso_1   = '1' and caso_2 is null) then imp_lim_credito_ml_req_3_caso_1
        |    when (caso_1   = '1' and caso_2   = '1') then imp_lim_credito_ml_req_3_caso_1
        |    when (caso_1 is null and caso_2   = '1') then imp_lim_credito_ml_req_3_caso_2
        |    else imp_lim_credito_ml
        | end as imp_lim_credito_ml
      """.stripMargin

      val sqlExprTasaInt =
        """
        | case
        |    when (caso_1   = '1' and caso_2 is null) then tasa_int_req_3_caso_1
        |    when (caso_1   = '1' and caso_2   = '1') then tasa_int_req_3_caso_1
        |    when (caso_1 is null and caso_2   = '1') then tasa_int_req_3_caso_2
        |    else tasa_int
        | end as tasa_int
      """.stripMargin

      // Both expressions read caso_1 and caso_2, so the helper columns can only be dropped after
      // both withColumn calls.
      dataframe
        .withColumn("imp_lim_credito_ml",expr(sqlExprImpLimCreditoMl))
        .withColumn("tasa_int",expr(sqlExprTasaInt))
        .drop("imp_lim_credito_ml_req_3_caso_1")
        .drop("imp_lim_credito_ml_req_3_caso_2")
        .drop("tasa_int_req_3_caso_1")
        .drop("tasa_int_req_3_caso_2")
        .drop("caso_1")
        .drop("caso_2")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins account agreements by entidad, centro, cuenta and currency. Only products in the
   * accounts list take imp_limite_req4, and only when it is not null. Example: an account product
   * with a limit of 5000 gets 5000, and with a null limit keeps its own value.
   */
  def joinWithImpLimCreditoMlReq4(): ContratosDsl = {

    def transform(): DataFrame = {

      val qryAcuerdos = properties.tableAcuerdosImpLim
      prettyLog
        .log("+++ joinWithImpLimCreditoMlReq4: tableAcuerdosImpLim +++")
        .log(qryAcuerdos)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qryAcuerdos)

      val sqlExpr =
        s"""
         |case
         |  when cod_producto in ${pars("${P_s_Productos_Cuentas_STR}")} then coalesce(imp_limite_req4, imp_lim_credito_ml)
         |  else imp_lim_credito_ml
         |end as imp_lim_credito_ml
       """.stripMargin

      prettyLog
        .log("+++ joinWithImpLimCreditoMlReq4: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++++++++")

      dataframe
        .join(rightDF,Seq("cod_entidad","cod_centro","num_cuenta","cod_divisa"),"left_outer")
        .withColumn("imp_lim_credito_ml",expr(sqlExpr))
        .drop("imp_limite_req4")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Same pattern as joinWithImpLimCreditoMlReq4 for the interest rate. Products outside the
   * accounts list always keep their own tasa_int.
   */
  def joinWithTasaIntReq4(): ContratosDsl = {

    def transform(): DataFrame = {

      val qryAcuerdos = properties.tableAcuerdosTasaInt
      prettyLog
        .log("+++ joinWithTasaIntReq4: tableAcuerdosTasaInt +++")
        .log(qryAcuerdos)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qryAcuerdos)

      val sqlExpr =
        s"""
         |case
         |  when cod_producto in ${pars("${P_s_Productos_Cuentas_STR}")} then coalesce(tasa_int_req4, tasa_int)
         |  else tasa_int
         |end as tasa_int
       """.stripMargin

      prettyLog
        .log("+++ joinWithTasaIntReq4: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++")

      dataframe
        .join(rightDF,Seq("cod_entidad","cod_centro","num_cuenta","cod_divisa"),"left_outer")
        .withColumn("tasa_int",expr(sqlExpr))
        .drop("tasa_int_req4")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Drops the contract's idf_cto_supra_traspasado before the join, so the column of that name from
   * the branch-closure query replaces it. Contracts without a match get null.
   */
  def joinWithRelacionCierreSucursal(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tableRelacionCierreSucursal
      prettyLog
        .log("+++ joinWithRelacionCierreSucursal: tableRelacionCierreSucursal +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)

      dataframe
        .drop("idf_cto_supra_traspasado")
        .join(
          rightDF,
          Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Reads the previous working day and left-joins that day's transfer ids. A current
   * idf_cto_supra_traspasado wins over the previous day's. Example: null now and 'B' before gives
   * 'B'.
   */
  def joinWithIdfCtoSupraTraspasadoDiaAnterior(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.calendario",properties.loadDate)(sqlContext)
      val qryCalendario = properties.tableCalendarioLabAnterior.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
      prettyLog
        .log("+++ joinWithIdfCtoSupraTraspasadoDiaAnterior: tableCalendarioLabAnterior +++")
        .log(qryCalendario)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")
      val laborableAnterior : String = sqlContext
        .sql(qryCalendario)
        .map(t => t.getString(0))
        .first

      // The previous working day fills ${laborableAnterior} as plain text. The template decides
      // whether it is quoted.
      val qry = properties.tableIdfCtoSupraDiaAnterior.replaceAllLiterally("${laborableAnterior}", laborableAnterior)

      prettyLog
        .log("+++ joinWithIdfCtoSupraTraspasadoDiaAnterior: tableIdfCtoSupraDiaAnterior +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)
        .repartition(col("idf_cto_supra"))

      dataframe
        .join(
          rightDF,
          Seq("idf_cto_supra"),"left_outer")
        .withColumn(
          "idf_cto_supra_traspasado",
          expr("coalesce(idf_cto_supra_traspasado,idf_cto_supra_traspasado_anterior) as idf_cto_supra_traspasado"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Resolves each contract's original id through the branch-closure relation. The relation table
   * maps old ids to the ids they were moved to, the original id is computed by iteration, and any
   * contract without one keeps its own id.
   */
  def joinWithRelacionCierreSucursalGua(): ContratosDsl = {

    def transform(): DataFrame = {

      val key = Seq("cod_entidadd","cod_centrod","num_cuentad","cod_productod","cod_subprodd","cod_divisad")
      val selectCols: Seq[String] = key ++ Seq(
        "cod_entidad","cod_centro","num_cuenta","cod_producto","cod_subprodu","cod_divisa"
      )

      val qry = getCurrentSnapshotFromIncTableQry(
        s"${database}.relacion_cierre_sucursal",
        properties.loadDate,key,selectCols)(sqlContext)

      prettyLog
        .log("+++ joinWithRelacionCierreSucursal: tabla relacion_cierre_sucursal (INCREMENTAL) +++")
        .log(qry)
        .log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      // This maps each current id, built from the *d columns, to the id it was moved to. max keeps
      // a single target when there are several. The filter removes rows that point to themselves,
      // which would never resolve in the iteration below.
      val tablaRCC = sqlContext
        .sql(qry)
        .withColumn(
          "idf_cto_supra",getIdCtoSupra($"cod_entidadd",$"cod_centrod",$"num_cuentad",$"cod_productod",$"cod_subprodd",$"cod_divisad"))
        .withColumn(
          "idf_cto_supra_traspasado",getIdCtoSupra($"cod_entidad",$"cod_centro",$"num_cuenta",$"cod_producto",$"cod_subprodu",$"cod_divisa"))
        .select("idf_cto_supra","idf_cto_supra_traspasado")
        .groupBy("idf_cto_supra")
        .agg(
          expr("max(idf_cto_supra_traspasado) as idf_cto_supra_traspasado")
        )
        .filter("idf_cto_supra <> idf_cto_supra_traspasado")
        .persist

      // Both the parameter lookup and toInt run when the step is built. A missing key or a
      // non-integer value fails before any data is read.
      val num_max_iter = pars("P_s_num_max_cierre_sucursales").toInt

      // idfCtoSupraOriginalFromCierres receives the persisted mapping and the iteration cap, and
      // returns idf_cto_supra with idf_cto_supra_original to be joined below.
      val tablaSupraOriginal = idfCtoSupraOriginalFromCierres(tablaRCC,num_max_iter)

      // Both columns are dropped first, so the two joins bring in fresh values without name
      // clashes.
      dataframe
        .drop("idf_cto_supra_traspasado")
        .drop("idf_cto_supra_original")
        .join(
          tablaRCC,
          Seq("idf_cto_supra"),"left_outer")
        .join(
          tablaSupraOriginal,
          Seq("idf_cto_supra"),"left_outer"
        )
        .withColumn(
          "idf_cto_supra_original",
          expr("case when idf_cto_supra_original is null then idf_cto_supra else idf_cto_supra_original end as idf_cto_supra_original") )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Broadcast left join of the contingent-contract mark by cod_producto and cod_subprodu_altair.
   * Every product/subproduct pair of the mark table applies to all matching contracts.
   */
  def withIndContingente(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.marca_contingente",properties.loadDate)(sqlContext)
      val qry = properties.tableMarcaContingente.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      //Lee la marca de contrato contingente
      prettyLog
        .log("+++ joinWithMarcaContingente: tableMarcaContingente +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++")
      val rightDF = sqlContext.sql(qry).cache

      dataframe
        .join(
          broadcast(rightDF),
          Seq("cod_producto","cod_subprodu_altair"),
          "left_outer"
        )
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins investment profiles by idf_cto_supra and derives ind_sujeto_perfil_inversion from
   * the joined cod_perfil_inversion. A contract with several profile rows is repeated.
   */
  def joinWithPerfilesBP(): ContratosDsl = {

    def transform(): DataFrame = {

      val sqlExpr =
        """
      |case when cod_perfil_inversion is not null then '1' else '0' end as ind_sujeto_perfil_inversion
    """.stripMargin
      // A contract gets ind_sujeto_perfil_inversion '1' only when the join brought a
      // cod_perfil_inversion.
      val max_data_date_part = getMaxDataDatePart(s"${database}.perfilesbp",properties.loadDate)(sqlContext)
      val qry = properties.tablePerfilesBP.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      prettyLog
        .log("+++ joinWithPerfilesBP: sqlExpr +++")
        .log(sqlExpr)
        .log("+++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("+++ joinWithPerfilesBP: tablePerfilesBP +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext
        .sql(qry)
        .cache

      dataframe
        .join(rightDF,Seq("idf_cto_supra"),"left_outer" )
        .withColumn("ind_sujeto_perfil_inversion",expr(sqlExpr))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Attaches admission-scoring data to each contract. The earliest relation between application
   * and contract is chosen, joined to the current scoring snapshot by application centre and
   * number, and then left-joined to the contracts on five contract-key columns.
   */
  def joinWithScoringAdmision(): ContratosDsl = {

    def transform(): DataFrame = {

      // A scoring row is identified by centre, application number, scoring date and person.
      // selectColsScoring adds the final score and the two scorecard numbers.
      val keyScoring = Seq("cod_centro","num_solicitud","fec_ingreso_sco","num_persona")
      val selectColsScoring: Seq[String] = keyScoring ++ Seq(
        "cod_final_score",
        "nro_scorecard_omdm",
        "nro_scorecard_sw"
      )

      val qryScoringAdmision = getCurrentSnapshotFromIncTableQry(
        s"${database}.scoring_admision",
        properties.loadDate,
        keyScoring,
        selectColsScoring)(sqlContext)

      prettyLog
        .log("+++ joinWithScoringAdmision: tableScoringAdmision (INCREMENTAL) +++")
        .log(qryScoringAdmision)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val keyRSContrato = Seq(
        "cod_entidad_solic",
        "cod_centro_solic",
        "fec_aa_propu",
        "num_solicitud",
        "cod_entidad",
        "cod_centro",
        "num_cuenta",
        "cod_producto",
        "cod_subprodu",
        "cod_relcontr"
      )
      // timestamp_umo is read only to order the relation rows in the window below.
      val selectColsRSContrato: Seq[String] = keyRSContrato :+ "timestamp_umo"

      val qryRSContrato = getCurrentSnapshotFromIncTableQry(
        s"${database}.rel_solicitud_contrato",
        properties.loadDate,
        keyRSContrato,
        selectColsRSContrato)(sqlContext)

      prettyLog
        .log("+++ joinWithScoringAdmision: tableRSContrato (INCREMENTAL) ++++++++")
        .log(qryRSContrato)
        .log("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      val scoringAdmision = sqlContext
        .sql(qryScoringAdmision)

      // row_number ordered by ascending timestamp_umo keeps the earliest relation row per
      // entidad/centro of solicitud, cuenta, producto and subproducto. Later relation rows for the
      // same contract are discarded.
      val rsContrato = sqlContext
        .sql(qryRSContrato)
        .withColumn(
          "rank",
          row_number().over(Window.partitionBy("cod_entidad_solic","cod_centro_solic","num_cuenta","cod_producto","cod_subprodu")
            .orderBy($"timestamp_umo".asc) ) )
        .filter("rank = 1")
        .drop("cod_centro")
        .drop("timestamp_umo")
        .drop("rank")
        .withColumnRenamed("num_solicitud","num_solicitud_rsc")
        .withColumnRenamed("cod_subprodu","cod_subprodu_altair")

      // rsContrato dropped its own cod_centro, so the cod_centro selected here comes from the
      // scoring table. By the join condition it equals cod_centro_solic.
      val rightDF =
        rsContrato
        .join(
          scoringAdmision,
          rsContrato("cod_centro_solic") === scoringAdmision("cod_centro") &&
          rsContrato("num_solicitud_rsc") === scoringAdmision("num_solicitud"),
          "inner")
        .select(
          "cod_entidad",
          "cod_centro",
          "num_cuenta",
          "cod_producto",
          "cod_subprodu_altair",
          "fec_ingreso_sco",
          "cod_final_score",
          "nro_scorecard_omdm",
          "nro_scorecard_sw"
        )

      // Example: nro_scorecard_omdm '   ' or null gives nro_scorecard_sw, and 'A1' gives 'A1'.
      val sqlExpr =
        """
        |case when length(trim(nro_scorecard_omdm)) = 0 OR nro_scorecard_omdm is null then nro_scorecard_sw
        |else
        |     nro_scorecard_omdm
        |end as tipo_score_adm
      """.stripMargin

      dataframe
        .join(rightDF,Seq("cod_entidad","cod_centro","num_cuenta","cod_producto","cod_subprodu_altair"),"left_outer")
        .withColumn("tipo_score_adm",expr(sqlExpr))
        .drop(rightDF("cod_entidad"))
        .drop(rightDF("cod_centro"))
        .drop(rightDF("num_cuenta"))
        .drop(rightDF("cod_producto"))
        .drop(rightDF("cod_subprodu_altair"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins risk marks by idf_cto_supra. The partition is the one getMaxDataDatePart returns
   * for marcas_riesgo and the load date.
   */
  def joinWithMarcasRiesgo(): ContratosDsl = {

    def transform(): DataFrame = {

      val max_data_date_part = getMaxDataDatePart(s"${database}.marcas_riesgo",properties.loadDate)(sqlContext)
      val qry = properties.tableMarcasRiesgo.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      val tableMarcasRiesgo = sqlContext.sql(qry)

      prettyLog
        .log("Cruzamos con la  tabla marcas_riesgo")
        .log("Query: " + qry)
        .log("\n+++++++++++++++++++++++++++++++++++++++++")

      dataframe
        .join(tableMarcasRiesgo,Seq("idf_cto_supra"),"left_outer" )
        .drop(tableMarcasRiesgo("idf_cto_supra"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Broadcast left join of the exclusion marks by idf_cto_supra, followed by the exclusion_30d
   * flag.
   */
  def joinWithMarcaExclusion(): ContratosDsl = {

    def transform(): DataFrame = {

      // supra_source exists only on matched rows, so it works as the match flag. It is dropped
      // after the indicator has been derived.
      val sqlExpr =
        """
        |case when supra_source is not null then '1' else '0' end as exclusion_30d
      """.stripMargin

      val max_data_date_part = getMaxDataDatePart(s"${database}.marca_exclusion",properties.loadDate)(sqlContext)
      val qry = properties.tableMarcaExclusion.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      val tableMarcaExclusion = sqlContext
        .sql(qry)
        .repartition(20)
        .cache

      prettyLog
        .log("+++ joinWithMarcaExclusion: sqlExpr +++")
        .log(sqlExpr)
        .log("+++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("Cruzamos con la  tabla Marca Exclusion")
        .log("Query: " + qry)
        .log("\n+++++++++++++++++++++++++++++++++++++++++++")

          dataframe
            .join(broadcast(tableMarcaExclusion),Seq("idf_cto_supra"),"left_outer" )
            .withColumn("exclusion_30d",expr(sqlExpr))
            .drop(tableMarcaExclusion("supra_source"))
            .drop(tableMarcaExclusion("idf_cto_supra"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the contract-dump table by idf_cto_supra and sets a '1'/'0' flag depending on
   * whether num_cuenta_vc came back from the join. That helper column is then dropped.
   */
  def joinVuelcoContratos(): ContratosDsl = {

    def transform(): DataFrame = {

      val sqlExpr =
        """
        |case when num_cuenta_vc is not null then '1' else '0' end as ind_cartera_citi
      """.stripMargin

      val max_data_date_part = getMaxDataDatePart(s"${database}.vuelco_contratos",properties.loadDate)(sqlContext)
      val qry = properties.tableVuelcoContratos.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

      val tableVuelcoContratos = sqlContext
        .sql(qry)

      prettyLog
        .log("+++ tableVuelcoContratos: sqlExpr +++")
        .log(sqlExpr)
        .log("+++++++++++++++++++++++++++++++++++++")
      prettyLog
        .log("Cruzamos con la  tabla Vuelco Contratos")
        .log("Query: " + qry)
        .log("\n++++++++++++++++++++++++++++++++++++++++++++")

      dataframe
        .join(tableVuelcoContratos,Seq("idf_cto_supra"),"left_outer" )
        .withColumn("ind_cartera_citi",expr(sqlExpr))
        .drop(tableVuelcoContratos("num_cuenta_vc"))
        .drop(tableVuelcoContratos("idf_cto_supra"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins additional-debtor contracts by idf_cto_supra. marca_ptmo_personal is 'S' when
   * supra_source came back from the join and 'N' otherwise.
   */
  def joinContratosDeudoresAdic(): ContratosDsl = {

    def transform(): DataFrame = {

      val sqlExpr =
        """
        |case when supra_source is not null then 'S' else 'N' end as marca_ptmo_personal
      """.stripMargin

      val today = properties.loadDate
      // todayPlusNDays is the load date plus one day, built in the same way as in the relation
      // steps.
      val todayPlusNDays = dataDatePartPlusNDays(today, 1)

      // Both modes read the same partition. Any other value of dailymonthly throws when the step
      // is built.
      val max_data_date_part =
        if ( properties.dailymonthly=="DIA" ) {
          getMaxDataDatePart(s"${database}.contratos_deudores_adic",properties.loadDate)(sqlContext)
        }
        else if ( properties.dailymonthly=="MES" ) {
          getMaxDataDatePart(s"${database}.contratos_deudores_adic",properties.loadDate)(sqlContext)
        }
        else {
          throw new IllegalArgumentException("Especificar ejecución diaria o mensual")
        }

      val max_data_date_part_prest = max_data_date_part
      val qry = properties.tableContratosDeudoresAdic.replaceAllLiterally("${max_data_date_part}",max_data_date_part_prest)
      val tableContratosDeudoresAdic = sqlContext.sql(qry)

      prettyLog
        .log("+++ joinContratosDeudoresAdic: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++++++++++++++")
      prettyLog
        .log("Cruzamos con la  tabla contratos_deudores_adic")
        .log("Query: " + qry)
        .log("\n+++++++++++++++++++++++++++++++++++++++++++++++++++")

      dataframe
        .join(tableContratosDeudoresAdic,Seq("idf_cto_supra"),"left_outer")
        .withColumn("marca_ptmo_personal",expr(sqlExpr))
        .drop(tableContratosDeudoresAdic("supra_source"))
        .drop(tableContratosDeudoresAdic("idf_cto_supra"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Adds num_persona_suj_rgo from two detail tables, contingente and banktrade, each matched by
   * its own copy of the contract id. Example: both null gives the contract's num_persona.
   */
  def joinDetalleContratos(): ContratosDsl = {

    def transform(): DataFrame = {

      // The contingente subject takes precedence over the banktrade subject, and the contract's
      // own num_persona is used only when both are null.
      val sqlExpr =
        """
        |case when nup_sujeto_rgo_contingente is not null then nup_sujeto_rgo_contingente
        |     when nup_sujeto_rgo_banktrade is not null then nup_sujeto_rgo_banktrade
        |else
        |     num_persona
        |end as num_persona_suj_rgo
      """.stripMargin

      val max_data_date_part_contingente = getMaxDataDatePart(s"${database}.detalle_contratos_contingente",properties.loadDate)(sqlContext)
      val max_data_date_part_banktrade = getMaxDataDatePart(s"${database}.detalle_contratos_banktrade",properties.loadDate)(sqlContext)
      val qry_contingente = properties.tableDetalleContratosContingente.replaceAllLiterally("${max_data_date_part_contingente}",max_data_date_part_contingente)
      val qry_banktrade = properties.tableDetalleContratosBanktrade.replaceAllLiterally("${max_data_date_part_banktrade}",max_data_date_part_banktrade)
      val tableDetalleContratosContingente = sqlContext.sql(qry_contingente)
      val tableDetalleContratosBanktrade = sqlContext.sql(qry_banktrade)

      prettyLog
        .log("+++ tablesDetalleContratos: sqlExpr +++")
        .log(sqlExpr)
        .log("+++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("Cruzamos con las tabla Detalle Contratos Contingente +++++++")
        .log("Query: " + qry_contingente)
        .log("\n+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      prettyLog
        .log("Cruzamos con las tabla Detalle Contratos Banktrade   ++++++++++++")
        .log("Query: " + qry_banktrade)
        .log("\n++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++")

      // The two left joins are independent; a contract can match one, both or neither. The
      // right-side ids and person columns are dropped after the CASE has read them.
      dataframe
        .join(tableDetalleContratosContingente,
          dataframe("idf_cto_supra") === tableDetalleContratosContingente("idf_cto_supra_contingente"),
          "left_outer")
        .join(tableDetalleContratosBanktrade,
          dataframe("idf_cto_supra") === tableDetalleContratosBanktrade("idf_cto_supra_banktrade"),
          "left_outer")
        .withColumn("num_persona_suj_rgo",expr(sqlExpr))
        .drop(tableDetalleContratosContingente("idf_cto_supra_contingente"))
        .drop(tableDetalleContratosBanktrade("idf_cto_supra_banktrade"))
        .drop(tableDetalleContratosContingente("nup_sujeto_rgo_contingente"))
        .drop(tableDetalleContratosBanktrade("nup_sujeto_rgo_banktrade"))
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Left-joins the dt_cto_ods query by idf_cto_supra. The query is used as configured, with no
   * markers filled in.
   */
  def joinWithDtCtoOds(): ContratosDsl = {

    def transform(): DataFrame = {

      val qry = properties.tableDtCtoOds

      prettyLog
        .log("+++ joinWithDtCtoOds: tableDtCtoOds +++")
        .log(qry)
        .log("+++++++++++++++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)

      dataframe.join(
          rightDF,
          Seq("idf_cto_supra"),"left_outer")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Picks cod_reesctr from the Garra value for refinancing products, and from the
   * refinancing-table value for gestión-y-mora products with the configured account prefix.
   */
  def mapCodReesctr(): ContratosDsl = {

    def transform(): DataFrame = {

      // This is the same account-prefix parameter used by joinWithContratosRefinanciados and
      // withIndRefinanciacion.
      val filtNumCuenta: String = pars("${P_s_Num_Cuenta_Recond}")

      // There is no ELSE, so any product outside both lists gets a null cod_reesctr. Both
      // cod_reesctr_garra and cod_reesctr_refinanciados must exist before this step, and both are
      // dropped afterwards.
      val sqlExpr =
        s"""
        |case
        |   when cod_producto in ${pars("${P_s_Prestamos_Refinanciacion_STR}")} then cod_reesctr_garra
        |   when cod_producto in ${pars("${P_s_Gestion_Y_Mora_STR}")} and num_cuenta like '${filtNumCuenta}%' then cod_reesctr_refinanciados
        |end as cod_reesctr
      """.stripMargin

      prettyLog
        .log("+++ mapCodReesctr: sqlExpr +++")
        .log(sqlExpr)
        .log("++++++++++++++++++++++++++++++")

          dataframe
            .withColumn("cod_reesctr",expr(sqlExpr))
            .drop("cod_reesctr_garra")
            .drop("cod_reesctr_refinanciados")
    }

    DFToContrato(transform())(sqlContext,properties,pars,prettyLog)
  }

  /**
   * Gives direct access to the wrapped DataFrame. validateSubproducto and checkForDuplicates call
   * it on their inconsistencias argument.
   */
  def toDataFrame = dataframe

  /**
   * Prints the row count with the message and returns a new wrapper around the same DataFrame, so
   * it can sit in the middle of a chain.
   */
  def dfCount(message : String): ContratosDsl = {

    // count is an action and runs a full job over the current plan.
    val cnt = dataframe.count
    println(s">>> ${message}: ${cnt}")
    DFToContrato(dataframe)(sqlContext,properties,pars,prettyLog)

  }

  /**
   * Keeps the rows whose idf_cto_supra equals the argument. A null argument makes the equality
   * null, so no row passes.
   */
  def filtrarContrato(idf_cto_supra : String): ContratosDsl = {

    DFToContrato(dataframe.where(col("idf_cto_supra") === idf_cto_supra))(sqlContext,properties,pars,prettyLog)

  }

  /**
   * Prints the column names comma-separated after the message. Reading the schema does not run a
   * job.
   */
  def printSchema(message : String): ContratosDsl = {

    println(s">>> ${message} >>> ${dataframe.schema.fields.map(_.name).mkString(",")}")
    DFToContrato(dataframe)(sqlContext,properties,pars,prettyLog)

  }

  /**
   * Prints the partition count of the current plan and passes the same DataFrame on.
   */
  def printNumberOfPartitions(msg: String) : ContratosDsl =  {

    println(s">>> ${msg} - ${dataframe.rdd.partitions.length}")
    DFToContrato(dataframe)(sqlContext,properties,pars,prettyLog)

  }

  def printPartitions(msg: String) : ContratosDsl =  {

    val alias = msg + ".num_of_records"
    // This counts records per Spark partition. show(1000) lists at most 1000 partitions.
    val ret = dataframe
      .select(spark_partition_id().as("partId"))
      .groupBy("partId")
      .agg(count("partId").as(alias))
      .sort("partId")
      .withColumnRenamed("partId",msg + ".partId")
    ret.show(1000,false)
    DFToContrato(dataframe)(sqlContext,properties,pars,prettyLog)

  }

  /**
   * unionAll is positional. Here each side first gets the other's missing columns as null
   * literals, and then both are selected in df1's column order. Example: df1(a,b) and df2(b,c)
   * both become (a,b,c), with a null in df2 and c null in df1.
   */
  def smartUnionAll(df1: DataFrame, df2: DataFrame): DataFrame = {
    // Union DataFrames with different number of columns by column name and schema
    val df1Cols = df1.columns.toSet
    val df2Cols = df2.columns.toSet
    // Column names are compared as exact strings, so two columns whose names differ only in case
    // are treated as different columns.
    val colsIn1ButNotIn2 = df1Cols.diff(df2Cols)
    val colsIn2ButNotIn1 = df2Cols.diff(df1Cols)

    // Each missing column is appended as an untyped null literal, one withColumn per name.
    val df1Completed = colsIn2ButNotIn1.foldLeft(df1)(
      (df, column) => df.withColumn(column,lit(null)))
    val df2Completed = colsIn1ButNotIn2.foldLeft(df2)(
      (df, column) => df.withColumn(column,lit(null)))

    val selectCols = df1Completed.columns
    // Both sides are selected with df1Completed's column list. Without that, matching sets of
    // names in a different order would union the wrong columns together.
    val ret = df1Completed.selectExpr(selectCols:_*).unionAll(df2Completed.selectExpr(selectCols:_*))

    // Reading the partition count plans the union, and the count is printed to standard output.
    println(s">>> d1Comp union df2Comp Partitions - ${ret.rdd.partitions.length}")

    ret
  }

  /**
   * Steps that query by table name, such as the duplicate check, read whatever was registered
   * under that name.
   */
  def registerTempTable(tableName : String) = {
    // Registers the current DataFrame under tableName, so that later sqlContext.sql calls can read
    // it by that name.
    dataframe.registerTempTable(tableName)
  }

  /**
   * rdd.checkpoint needs a checkpoint directory set on the SparkContext. The DataFrame is rebuilt
   * from the RDD and schema so that later plans start from that RDD.
   */
  def checkpoint(): ContratosDsl = {

    dataframe.rdd.checkpoint
    // take(1) runs an action right after the checkpoint request.
    dataframe.take(1)
    DFToContrato(sqlContext.createDataFrame(dataframe.rdd,dataframe.schema))(sqlContext,properties,pars,prettyLog)

  }

  /**
   * Shows up to ten untruncated rows and then ends the JVM with status 0.
   */
  def exit0() = {
    dataframe.show(10,false)
    System.exit(0)

    DFToContrato(dataframe)(sqlContext,properties,pars,prettyLog)
  }

}

/**
 * Holds the implicit wrapper conversion, the case classes used by validateMA, and the loaders that
 * build the first wrapper of a chain.
 */
object ContratosDsl {

  import scala.language.implicitConversions

  /**
   * All steps rebuild the wrapper through this conversion. Callers outside the class need implicit
   * SQLContext, settings, pars and PrettyTrace in scope; inside the class they are passed
   * explicitly.
   */
  implicit def DFToContrato(dataFrame: DataFrame)(implicit sqlContext: SQLContext, properties: TablonContratosSettings, pars : Map[String,String], prettyLog: PrettyTrace): ContratosDsl = {

    new ContratosDsl(dataFrame, sqlContext, properties, pars, prettyLog)
  }

  /**
   * Holds one resolved value per attribute. The date and day-count fields use java.lang.Integer
   * rather than Int, so they can hold null when a contract's set of values is empty.
   */
  case class contratos(
                        fec_data: Int // fecha ejecución tablón
                        ,idf_cto_supra: String // Clave compuesta (cod_entidad cod_centro num_cuenta cod_producto_altair cod_subprodu_altair cod_divisa)
                        // Fechas
                        ,fec_alta_cto: Integer
                        ,fec_vencimiento: Integer
                        // Importes
                        ,imp_ini_mo_contraval: BigDecimal
                        ,imp_lim_credito_ml: BigDecimal
                        ,imp_disp_ml: BigDecimal
                        // More info de contrato
                        ,plz_contractual: Integer
                        ,tasa_int: BigDecimal
                        ,num_dia_demora: Integer
                      )
  /**
   * This case class has the same fields as contratos, but every attribute is the Set of the values
   * that the maestro de atributos sources give for the contract.
   */
  case class contratos_ma(
                           fec_data: Int // fecha ejecución tablón
                           ,idf_cto_supra: String // Clave compuesta (cod_entidad cod_centro num_cuenta cod_producto_altair cod_subprodu_altair cod_divisa)
                           // Fechas
                           ,all_fec_alta_cto: Set[Integer]
                           ,all_fec_vencimiento: Set[Integer]
                           // Importes
                           ,all_imp_ini_mo_contraval: Set[BigDecimal]
                           ,all_imp_lim_credito_ml: Set[BigDecimal]
                           ,all_imp_disp_ml: Set[BigDecimal]
                           // More info de contrato
                           ,all_plz_contractual: Set[Integer]
                           ,all_tasa_int: Set[BigDecimal]
                           ,all_num_dia_demora: Set[Integer]
                         )
  /**
   * The field order matches the (fec_data, idf_cto_supra, razon) layout produced for the
   * inconsistency DataFrames.
   */
  case class inconsistencia(
                             fec_data: Int                   // fecha ejecución tablón
                             ,idf_cto_supra: String
                             ,razon: String
                           )


  /**
    * Dado el maestro de atributos genera una query por cada cod_producto, cod_sis_origen y tabla_origen contra
    * dt_cto_ods con todos los atributos como columnas (NULL para los que no tiene) y las une con UNION ALL
    *
    * @param maestro_atributos_df DataFrame con el maestro de atributos
    * @param database base de datos de dt_cto_ods
    * @param fec_data fecha de carga
    * @return
    */
  def parseMaestroAtributos(maestro_atributos_df: DataFrame,
                            database: String,
                            fec_data: String): String = {

    // One maestro-de-atributos entry: a product, a source system, a source table and a
    // comma-separated list of attribute names.
    case class MaestroAtributos(cod_producto: String,
                                cod_sis_origen: String,
                                tabla_origen: String,
                                atributos: String)

    /* Genera la query de un elemento del maestro de atributos */
    def queryBuilder(ma: MaestroAtributos, conjuntoAtributos: String): String = {
      // Builds one SELECT over dt_cto_ods for one entry. Every name in the full attribute list is
      // output in the same order, either as itself or as NULL AS name. Example: full list "A,B,C"
      // with entry "A,C" gives "A,NULL AS B,C".
      val atributos = ma.atributos
      val atributos_con_null_as = conjuntoAtributos.split(',').map { atrib =>
        // The membership test is an exact, case-sensitive string match on the split names.
        // Surrounding spaces in a name therefore prevent a match, and that attribute becomes NULL.
        if (atributos.split(',') contains atrib) {
          atrib
        } else {
          "NULL AS " + atrib
        }
      }.mkString(",")

      val productos = ma.cod_producto
      val cod_sis_origen = ma.cod_sis_origen
      val tabla_origen = ma.tabla_origen
      // Product, source system, source table and load date are spliced into quoted SQL literals.
      // The $$ escape leaves the literal text ${debug_limit} in the query for a later replacement.
      s"""
         |SELECT $atributos_con_null_as FROM $database.dt_cto_ods WHERE cod_sis_origen = '$cod_sis_origen' AND
         |cod_producto = '$productos' AND tabla_origen = '$tabla_origen' AND data_date_part = '$fec_data'
         |$${debug_limit}
     """.stripMargin
    }

    // Every entry's attribute list starts with these common columns. The union therefore always
    // carries the key and identity columns whatever the maestro lists.
    val atributos_comunes = "FEC_DATA,IDF_CTO_ODS,IDF_CTO_SUPRA,COD_ENTIDAD,COD_CENTRO,NUM_CUENTA,COD_PRODUCTO,COD_SUBPRODU_ALTAIR,COD_DIVISA,NUM_PERSONA,FEC_ALTA_REL_CLIENTE,COD_SIS_ORIGEN,NUM_DIA_DEMORA"

    /* pasamos cada registro del maestro de atributos a un objeto de la clase MaestroAtributos */
    val maestro_atributos_rdd = maestro_atributos_df.map(x => MaestroAtributos(
      x(0).asInstanceOf[String],
      x(1).asInstanceOf[String],
      x(2).asInstanceOf[String],
      s"$atributos_comunes,${x(3).asInstanceOf[String]}"
    ))

    /* agrupamos por cod_producto, cod_sis_origen, tabla_origen y stackeamos los atributos */
    val porCodProductoYCodSisOrigenYTablaOrigen = maestro_atributos_rdd.map(ma => ((ma.cod_producto, ma.cod_sis_origen, ma.tabla_origen), ma)).reduceByKey { (ma1, ma2) =>
      // Entries with the same product, source system and source table are merged by concatenating
      // their attribute lists. Repeated names do no harm, because queryBuilder only tests
      // membership.
      MaestroAtributos(ma1.cod_producto, ma1.cod_sis_origen, ma1.tabla_origen, s"${ma1.atributos},${ma2.atributos}")
    }.values

    /* Obtenemos la lista de todos los atributos necesarios sin repeticiones y ordenados */
    val conjuntoAtributos = porCodProductoYCodSisOrigenYTablaOrigen.map(ma => ma.atributos).reduce(_ + "," + _).split(',').distinct.sorted.mkString(",")

    /* generamos las queries a partir de cada elemento del maestro de atributos */
    porCodProductoYCodSisOrigenYTablaOrigen.map(ma => queryBuilder(ma, conjuntoAtributos)).reduce(_ + "\nUNION ALL\n" + _)
  }

/**
  * Lee cada tabla intermedia de ODS segun la ejecucion diaria o mensual y las une con UNION ALL
  *
  * @param sqlContext spark context de contratos
  * @param properties propiedades para configuraciones
  * @param pars extras por si se requiere extender funcionalidad
  * @param prettyLog logs
  * @return
  */
  def loadContratos(implicit sqlContext: SQLContext,
                    properties: TablonContratosSettings,
                    pars: Map[String, String],
                    prettyLog: PrettyTrace): ContratosDsl = {

    /* Estas son cadenas que compara "${properties.dailymonthly}" */
    val dailyStr = "DIA"
    // The mode is compared against these values through the backticked patterns below.
    val monthlyStr = "MES"
    val message = "Especificar ejecución diaria o mensual"

    /* Estas expresiones son iguales para cada lectura de tabla intermedia */
    val partitioner = Seq(col("cod_entidad"),
      col("cod_centro"),
      col("num_cuenta"),
      col("cod_producto"),
      col("cod_subprodu"),
      col("cod_divisa"))

    /* Cada tabla se lee de un lado */
    val tableCtoActivoArf = (properties.dailymonthly match {
      // In this read and the seven that follow, DIA and MES choose the daily or monthly template,
      // and any other mode throws before any SQL runs. Each result is hash-partitioned on the six
      // contract-key columns.
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaArf
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesArf
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoCco = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaCco
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesCco
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoCre = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaCre
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesCre
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoPre = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaPre
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesPre
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoPreP45P46 = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaPreP4546
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesPreP4546
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoPasivoCta = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoPasivoDiaCta
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoPasivoMesCta
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoPasivoPlz = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoPasivoDiaPlz
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoPasivoMesPlz
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoCtg = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoCtgDia
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoCtgMes
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    /* Se unen todas las partes con UNION ALL, cada parte ya viene en su formato Dataframe */
    val ods_UnionAll = tableCtoActivoArf
      .unionAll(tableCtoActivoCco)
      .unionAll(tableCtoActivoCre)
      .unionAll(tableCtoActivoPre)
      .unionAll(tableCtoActivoPreP45P46)
      .unionAll(tableCtoPasivoCta)
      .unionAll(tableCtoPasivoPlz)
      .unionAll(tableCtoCtg)

    // Partition count of the union before the final repartition, printed for diagnosis.
    val npODS = ods_UnionAll.rdd.partitions.length
    println(">>> numPartitions ODS: " + npODS)

    // The union is repartitioned once more on the six key columns, so rows of one contract from
    // different sources end up in the same partition.
    val ods_UnionAll_repart = ods_UnionAll.repartition(partitioner:_*)
    val npODSRepart = ods_UnionAll_repart.rdd.partitions.length
    println(">>> numPartitions ODS Repartitioned: " + npODSRepart)

    /* Devuelve el objeto de clase ContratosDsl con un Dataframe y propiedades */
    new ContratosDsl(
      ods_UnionAll_repart,
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  }

  /**
    * establece el Dataframe leido de la TABLON para poder transformarlo con DSL
    * @param sqlContext spark context de contratos
    * @param properties propiedades para configuraciones
    * @param pars extras por si se requiere extender funcionalidad
    * @param prettyLog logs
    * @return
    */
  def loadTableContratos(implicit sqlContext: SQLContext,
                    properties: TablonContratosSettings,
                    pars: Map[String, String],
                    prettyLog: PrettyTrace): ContratosDsl = {
    // Runs the tableContratos query and repartitions it by idf_cto_supra. Steps that join by that
    // column then start from data already partitioned on it.
    new ContratosDsl(
      sqlContext sql properties.tableContratos repartition col("idf_cto_supra"),
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  }

  /**
    * establece el Dataframe leido de la TABLON INCONSISTENCIA para poder transformarlo con DSL
    * @param sqlContext spark context de contratos
    * @param properties propiedades para configuraciones
    * @param pars extras por si se requiere extender funcionalidad
    * @param prettyLog logs
    * @return
    */
  def loadTableIncons(implicit sqlContext: SQLContext,
                           properties: TablonContratosSettings,
                           pars: Map[String, String],
                           prettyLog: PrettyTrace): ContratosDsl = {
    // The load date is spliced into the WHERE without quotes, so data_date_part is compared with
    // the bare value.
    new ContratosDsl(
      sqlContext sql s"select * from ${properties.database}.${properties.table}_inconsistencias where data_date_part = ${properties.loadDate}",
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  }

  /**
    * separa los contratos validos de las inconsistencias y los contratos sin tratar
    * @param contratos_ma_df clase con DataFrame de contratos
    * @param sqlContext spark context de contratos
    * @param properties propiedades para configuraciones
    * @param pars extras por si se requiere extender funcionalidad
    * @param prettyLog logs
    * @return contratos validos e inconsistencias
    */
  def validateMA(contratos_ma_df: DataFrame)(implicit
                 sqlContext: SQLContext,
                 properties: TablonContratosSettings,
                 pars: Map[String, String],
                 prettyLog: PrettyTrace): (ContratosDsl, ContratosDsl) = {

     import sqlContext.implicits._

  /**
   * A set with more than one distinct value counts as ambiguous. Example: Set(10, 11) is
   * ambiguous, while Set(10) and the empty set are not.
   */
  def isAmbiguous(set: Set[_]): Boolean = set.size > 1

  /**
   * Empty means no values, or a single value whose text is empty. Example: Set("") gives true and
   * Set(5) gives false; a single null would throw in toString.
   */
  def isEmpty(set: Set[_]): Boolean = set.size match {
    case 0 =>
      true
    case 1 if set.head.toString.isEmpty =>
      true
    case _ =>
      false
  }

  // The generated query names its columns in upper case; the lookups below are lower case.
  val contratos_ma_cols_map = contratos_ma_df.columns.map(_.toLowerCase).zipWithIndex.toMap

  // The name-to-position map is printed to standard output.
  println(contratos_ma_cols_map)

  /**
   * Each row becomes a contratos_ma with one-element sets, looked up by lower-case column name.
   * The pair key (hashCode, id) groups all rows of the same idf_cto_supra in the reduce below.
   */
  val contratos_ma_rdd = contratos_ma_df.map(x => contratos_ma(
    x(contratos_ma_cols_map("fec_data")).asInstanceOf[Int],
    x(contratos_ma_cols_map("idf_cto_supra")).asInstanceOf[String],
    Set(x(contratos_ma_cols_map("fec_alta_cto"))).asInstanceOf[Set[Integer]],
    Set(x(contratos_ma_cols_map("fec_vencimiento"))).asInstanceOf[Set[Integer]],
    Set(x(contratos_ma_cols_map("imp_ini_mo_contraval"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("imp_lim_credito_ml"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("imp_disp_ml"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("plz_contractual"))).asInstanceOf[Set[Integer]],
    Set(x(contratos_ma_cols_map("tasa_int"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("num_dia_demora"))).asInstanceOf[Set[Integer]]
  )).map(c => ((c.idf_cto_supra.hashCode, c.idf_cto_supra), c))

  /* checkpoint corta el linaje del RDD */
  contratos_ma_rdd.checkpoint()
  // take(1) runs an action right after checkpoint is requested on contratos_ma_rdd.
  contratos_ma_rdd.take(1)

  /**
   * The sets are merged per contract. Example: two sources giving fec_alta_cto 10 and 10 leave
   * Set(10), while 10 and 11 leave Set(10, 11), which is ambiguous. Nulls are removed afterwards,
   * so Set(null, 10) becomes Set(10).
   */
  val contratos_ma_rdd_reduced = contratos_ma_rdd.reduceByKey{ (c1, c2) =>
    c1.copy (
      all_fec_alta_cto = c1.all_fec_alta_cto ++ c2.all_fec_alta_cto,
      all_fec_vencimiento = c1.all_fec_vencimiento ++ c2.all_fec_vencimiento,
      all_imp_ini_mo_contraval = c1.all_imp_ini_mo_contraval ++ c2.all_imp_ini_mo_contraval,
      all_imp_lim_credito_ml = c1.all_imp_lim_credito_ml ++ c2.all_imp_lim_credito_ml,
      all_imp_disp_ml = c1.all_imp_disp_ml ++ c2.all_imp_disp_ml,
      all_plz_contractual = c1.all_plz_contractual ++ c2.all_plz_contractual,
      all_tasa_int = c1.all_tasa_int ++ c2.all_tasa_int,
      all_num_dia_demora = c1.all_num_dia_demora ++ c2.all_num_dia_demora
    )
  }.values.map{ c =>
    c.copy(
      all_fec_alta_cto = c.all_fec_alta_cto.filter(_ != null),
      all_fec_vencimiento = c.all_fec_vencimiento.filter(_ != null),
      all_imp_ini_mo_contraval = c.all_imp_ini_mo_contraval.filter(_ != null),
      all_imp_lim_credito_ml = c.all_imp_lim_credito_ml.filter(_ != null),
      all_imp_disp_ml = c.all_imp_disp_ml.filter(_ != null),
      all_plz_contractual = c.all_plz_contractual.filter(_ != null),
      all_tasa_int = c.all_tasa_int.filter(_ != null),
      all_num_dia_demora = c.all_num_dia_demora.filter(_ != null)
    )
  }.persist(StorageLevel.MEMORY_AND_DISK_SER) // se reutiliza para las inconsistencias y para el resto de datos

  /* Nos quedamos solo con las inconsistencias */
  val contratos_incons_rdd = contratos_ma_rdd_reduced.filter( c =>
    isAmbiguous(c.all_fec_alta_cto) ||
      isAmbiguous(c.all_fec_vencimiento) ||
      isAmbiguous(c.all_imp_ini_mo_contraval) ||
      isAmbiguous(c.all_imp_lim_credito_ml) ||
      isAmbiguous(c.all_imp_disp_ml) ||
      isAmbiguous(c.all_plz_contractual) ||
      isAmbiguous(c.all_tasa_int) ||
      isAmbiguous(c.all_num_dia_demora)
  ).map{ c =>
    // Each contract with at least one ambiguous attribute yields one row with razon INCONSISTENTE.
    inconsistencia(
      c.fec_data,
      c.idf_cto_supra,
      "INCONSISTENTE"
    )
  }

  /* Nos quedamos con los contratos sin inconsistencias */
  val contratos_rdd_sin_incons = contratos_ma_rdd_reduced.filter( c =>
    !isAmbiguous(c.all_fec_alta_cto) &&
      !isAmbiguous(c.all_fec_vencimiento) &&
      !isAmbiguous(c.all_imp_ini_mo_contraval) &&
      !isAmbiguous(c.all_imp_lim_credito_ml) &&
      !isAmbiguous(c.all_imp_disp_ml) &&
      !isAmbiguous(c.all_plz_contractual) &&
      !isAmbiguous(c.all_tasa_int) &&
      !isAmbiguous(c.all_num_dia_demora)
  ).map { c =>
    // A partir de este momento c.all_fec_alta_cto ya no es all_fec_alta_cto, ahora es fec_alta_cto, para hacer todo más legible
    contratos(
      c.fec_data,
      c.idf_cto_supra,
      c.all_fec_alta_cto.headOption.orNull,
      c.all_fec_vencimiento.headOption.orNull,
      c.all_imp_ini_mo_contraval.headOption.orNull,
      c.all_imp_lim_credito_ml.headOption.orNull,
      c.all_imp_disp_ml.headOption.orNull,
      c.all_plz_contractual.headOption.orNull,
      c.all_tasa_int.headOption.orNull,
      c.all_num_dia_demora.headOption.orNull)
  }

  /* Nos quedamos con los contratos ambiguos */
  val contratos_rdd_ambiguous = contratos_ma_rdd_reduced.filter( c =>
    !isEmpty(c.all_fec_alta_cto) ||
      !isEmpty(c.all_fec_vencimiento) ||
      !isEmpty(c.all_imp_ini_mo_contraval) ||
      !isEmpty(c.all_imp_lim_credito_ml) ||
      !isEmpty(c.all_imp_disp_ml) ||
      !isEmpty(c.all_plz_contractual) ||
      !isEmpty(c.all_tasa_int) ||
      !isEmpty(c.all_num_dia_demora)
  ).filter( c => /* Mismo filtro que para las inconsistencias */
    isAmbiguous(c.all_fec_alta_cto) ||
      isAmbiguous(c.all_fec_vencimiento) ||
      isAmbiguous(c.all_imp_ini_mo_contraval) ||
      isAmbiguous(c.all_imp_lim_credito_ml) ||
      isAmbiguous(c.all_imp_disp_ml) ||
      isAmbiguous(c.all_plz_contractual) ||
      isAmbiguous(c.all_tasa_int) ||
      isAmbiguous(c.all_num_dia_demora)
  ).filter( c =>
    c.idf_cto_supra != null
  ).map { c =>
    // A partir de este momento c.all_fec_alta_cto ya no es all_fec_alta_cto, ahora es fec_alta_cto, para hacer el código más legible
    contratos(
      c.fec_data,
      c.idf_cto_supra,
      c.all_fec_alta_cto.headOption.orNull,
      c.all_fec_vencimiento.headOption.orNull,
      c.all_imp_ini_mo_contraval.headOption.orNull,
      c.all_imp_lim_credito_ml.headOption.orNull,
      c.all_imp_disp_ml.headOption.orNull,
      c.all_plz_contractual.headOption.orNull,
      c.all_tasa_int.headOption.orNull,
      c.all_num_dia_demora.headOption.orNull)
  }

  /**
   * The case-class field names fec_data, idf_cto_supra and razon become the column names, in that
   * order.
   */
  val contratos_incons_df = sqlContext.createDataFrame(contratos_incons_rdd)

  /**
   * Contracts without ambiguity take the only value of each set, or null when the set is empty.
   * The key parts are then split out of idf_cto_supra with the Helper extractors.
   */
  val contratos_df_sin_incons = {
    sqlContext.createDataFrame(contratos_rdd_sin_incons)
  }.withColumnRenamed("imp_ini_mo_contraval", "imp_ini_mo")
    .withColumn("cod_entidad", getCodEntidadFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_centro", getCodCentroFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("num_cuenta", getNumCuentaFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_producto", getCodProductoFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_subprodu_altair", getCodSubproduAltairFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_divisa", getCodDivisaFromIdCtoSupra($"idf_cto_supra"))

  /**
   * Ambiguous contracts with a non-null id also go into contratos_df, with an arbitrary element of
   * each ambiguous set. Values equal to -999 for integer fields or -999.999 for amounts are
   * replaced by null. These contracts therefore appear in both returned wrappers.
   */
  val contratos_df_ambiguous = {
    sqlContext.createDataFrame(contratos_rdd_ambiguous)
  }.withColumnRenamed("imp_ini_mo_contraval", "imp_ini_mo")
    .withColumn("cod_entidad", getCodEntidadFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_centro", getCodCentroFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("num_cuenta", getNumCuentaFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_producto", getCodProductoFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_subprodu_altair", getCodSubproduAltairFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_divisa", getCodDivisaFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("fec_alta_cto", expr("case when fec_alta_cto = -999 then null else fec_alta_cto end as fec_alta_cto"))
    .withColumn("fec_vencimiento", expr("case when fec_vencimiento = -999 then null else fec_vencimiento end as fec_vencimiento"))
    .withColumn("imp_ini_mo", expr("case when imp_ini_mo = -999.999 then null else imp_ini_mo end as imp_ini_mo"))
    .withColumn("imp_lim_credito_ml", expr("case when imp_lim_credito_ml = -999.999 then null else imp_lim_credito_ml end as imp_lim_credito_ml"))
    .withColumn("imp_disp_ml", expr("case when imp_disp_ml = -999.999 then null else imp_disp_ml end as imp_disp_ml"))
    .withColumn("plz_contractual", expr("case when plz_contractual = -999 then null else plz_contractual end as plz_contractual"))
    .withColumn("tasa_int", expr("case when tasa_int = -999.999 then null else tasa_int end as tasa_int"))
    .withColumn("num_dia_demora", expr("case when num_dia_demora = -999 then null else num_dia_demora end as num_dia_demora"))

  /**
   * Both parts have the same columns in the same order, because they come from the same case class
   * and the same withColumn chain.
   */
  val contratos_df= {
    contratos_df_sin_incons
      .unionAll(contratos_df_ambiguous)
  }

  /**
   * Distinct contract ids in dt_cto_ods for the load date. The orderBy has no effect on the except
   * below, which compares sets.
   */
  val idf_dt_cto_ods = (sqlContext sql s"""
      SELECT distinct(idf_cto_supra)
      FROM ${properties.database}.dt_cto_ods WHERE data_date_part = ${properties.loadDate}
      """)
    .orderBy("idf_cto_supra")

  val idf_tratados = contratos_df
    .select("idf_cto_supra")
    .unionAll(contratos_incons_df.select("idf_cto_supra"))
    .orderBy("idf_cto_supra")

  /**
   * Ids present in dt_cto_ods but in neither the contracts nor the inconsistencies get razon
   * SIN_TRATAR. Example: an id whose source rows all produced a null idf_cto_supra ends up here.
   */
  val idf_no_tratados = idf_dt_cto_ods
    .except(idf_tratados)
    .withColumn("fec_data", lit(properties.loadDate))
    .withColumn("razon", lit("SIN_TRATAR"))
    .select("fec_data", "idf_cto_supra", "razon")

  /**
   * Takes spark.sql.shuffle.partitions from the Spark configuration, or 420 when it is not set.
   */
  val partitions = sqlContext.sparkContext.getConf.getInt("spark.sql.shuffle.partitions", 420)

  /**
   * The INCONSISTENTE rows and the SIN_TRATAR rows are unioned by position. Both have fec_data,
   * idf_cto_supra and razon in that order.
   */
  val contratos_incons_df_union_all_idf_no_tratados = contratos_incons_df.unionAll(idf_no_tratados)
    .repartition(partitions)

  (
    DFToContrato(contratos_df),
    DFToContrato(contratos_incons_df_union_all_idf_no_tratados)
  )
}
}
