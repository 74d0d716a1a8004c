/*
 * Builds a table of matured derivative operations on Spark SQL and writes it to a partitioned
 * table. The companion's loader runs configured queries, joins current derivatives with their
 * results, adds last business day's matured rows, and wraps the 24-column result in
 * DerivadosVencidosDSL. Each compute method adds one column through a SQL expression and returns a
 * DataFrame, which the companion's implicit conversion wraps again so the calls chain. Order
 * matters: imp_neto_diario reads imp_bruto_diario and imp_financing_act, and the two precio_futuro
 * columns read price columns that only computeImpBrutoDiario joins in. Codes inside the
 * expressions come from the parameters map, and save or saveIncons write the frame into the
 * loadDate partition.
 */
package com.calnono.tablon.derivadosvencidos

import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import com.calnono.tablon.derivadosvencidos.TableOperations._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

/**
 * Wraps one DataFrame together with the implicit query configuration and logger; parametersTable
 * and parameters at the end of the body are evaluated on every construction, including each
 * implicit conversion.
 */
class DerivadosVencidosDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager,prettyLog: PrettyTrace) {

  def checkpoint: DerivadosVencidosDSL = {
    // Marks the row RDD for checkpointing and builds a DataFrame from that RDD with the same
    // schema, so later steps start from the RDD rather than from the accumulated plan.
    dataframe.rdd.checkpoint()
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  /*
  * imp_financing_act = imp_past_cash_vto * (coef_factor_acumulado_derivados_vencidos / coef_factor_acumulado_derivados_vencidos_fec_venc) - imp_past_cash_vto
  * */
  def computeImpFinancingAct: DerivadosVencidosDSL ={
    val tableCalendarioMercado: DataFrame = sqlContext.sql(properties.tableCalendarioMercado)

    // The second copy is keyed on fec_vencimiento and carries the coefficient under a new name, so
    // one row can hold both the coefficient at fec_info and the coefficient at maturity.
    val tableCalendarioMercado2=tableCalendarioMercado.withColumnRenamed("coef_factor_acumulado_derivados_vencidos","coef_factor_acumulado_derivados_vencidos_fec_venc").withColumnRenamed("fec_info","fec_vencimiento")

    // Both joins are left outer, so a row with no calendar match is kept with a null coefficient,
    // and imp_financing_act then comes out null.
    val dataframeJoin =dataframe.join(tableCalendarioMercado,Seq("fec_info"),"left_outer").join(tableCalendarioMercado2,Seq("fec_vencimiento"),"left_outer")

    // Example: imp_past_cash_vto 1000, coefficient 1.05 at fec_info and 1.00 at maturity gives
    // 1000 * 1.05 - 1000 = 50, cast to DECIMAL(38,18).
    dataframeJoin
      .withColumn("imp_financing_act", expr(
        """
        |cast((imp_past_cash_vto *
        |cast((coef_factor_acumulado_derivados_vencidos/coef_factor_acumulado_derivados_vencidos_fec_venc) as DOUBLE)
        | - imp_past_cash_vto) as DECIMAL(38,18))
        |""".stripMargin)
      )
  }

  /**
   * When fec_info's first eight characters plus "01" equal fec_info itself, meaning the day part
   * of a yyyy-MM-dd string is 01, the monthly figure restarts from imp_financing_diario_ant; on
   * any other day it is kept.
   */
  def computeImpFinancingMensualAnt: DerivadosVencidosDSL =dataframe
    .withColumn("imp_financing_mensual_ant", expr( """
        |if(fec_info=concat(substring(fec_info,1,8),"01"), imp_financing_diario_ant, imp_financing_mensual_ant)
        |""".stripMargin))

  /**
   * Compares strings against the first day of fec_info's year built as yyyy-01-01, so this only
   * orders correctly for yyyy-MM-dd values; operations contracted on or after that day get 0.
   */
  def computeImpFinancingAnualAnt: DerivadosVencidosDSL =dataframe
    .withColumn("imp_financing_anual_ant", expr( """
        |if(fec_concertacion<concat(substring(fec_info,1,5),"01-01"), imp_financing_anual_ant, 0)
        |""".stripMargin))

  /**
   * Adds four price columns through left joins: RFX and MAE prices at the previous business day,
   * and renamed "_act" copies at fec_info. Each join is on price date plus fec_vencimiento.
   */
  def computeImpBrutoDiario: DerivadosVencidosDSL = {
    val tableAssetControlFuturesRFX=sqlContext.sql(properties.tableAssetControlFuturesRFX)
    val tableAssetControlFuturesRFXActual=tableAssetControlFuturesRFX.withColumnRenamed("precio_valor_especie_rfx","precio_valor_especie_rfx_act")

    val tableAssetControlFuturesMAE=sqlContext.sql(properties.tableAssetControlFuturesMAE)
    val tableAssetControlFuturesMAEActual=tableAssetControlFuturesMAE.withColumnRenamed("precio_valor_especie_mae","precio_valor_especie_mae_act")

    // fec_fun_precio is one literal for every row: the business day before properties.loadDate.
    val dataframeFecFunPrecio =dataframe.withColumn("fec_fun_precio",lit(getLaborableAnterior_fec_yyyy_mm_dd(properties.loadDate)))

    // Each join drops the right-hand fec_precio and fec_vencimiento, so the next join and the
    // final expression see a single fec_vencimiento column.
    val dataFrameJoinControlFutures1=dataframeFecFunPrecio
      .join(tableAssetControlFuturesRFX,(dataframeFecFunPrecio("fec_fun_precio")===tableAssetControlFuturesRFX("fec_precio"))
      .and(dataframeFecFunPrecio("fec_vencimiento")===tableAssetControlFuturesRFX("fec_vencimiento")),"left_outer")
      .drop(tableAssetControlFuturesRFX("fec_precio"))
      .drop(tableAssetControlFuturesRFX("fec_vencimiento"))

    val dataFrameJoinControlFutures2=dataFrameJoinControlFutures1
      .join(tableAssetControlFuturesMAE,(dataFrameJoinControlFutures1("fec_fun_precio")===tableAssetControlFuturesMAE("fec_precio"))
        .and(dataFrameJoinControlFutures1("fec_vencimiento")===tableAssetControlFuturesMAE("fec_vencimiento")),"left_outer")
      .drop(tableAssetControlFuturesMAE("fec_precio"))
      .drop(tableAssetControlFuturesMAE("fec_vencimiento"))

    val dataFrameJoinControlFutures3=dataFrameJoinControlFutures2
      .join(tableAssetControlFuturesRFXActual,(dataFrameJoinControlFutures2("fec_info")===tableAssetControlFuturesRFXActual("fec_precio"))
        .and(dataFrameJoinControlFutures2("fec_vencimiento")===tableAssetControlFuturesRFXActual("fec_vencimiento")),"left_outer")
      .drop(tableAssetControlFuturesRFXActual("fec_precio"))
      .drop(tableAssetControlFuturesRFXActual("fec_vencimiento"))

    val dataFrameJoinControlFutures4=dataFrameJoinControlFutures3
      .join(tableAssetControlFuturesMAEActual,(dataFrameJoinControlFutures3("fec_info")===tableAssetControlFuturesMAEActual("fec_precio"))
        .and(dataFrameJoinControlFutures3("fec_vencimiento")===tableAssetControlFuturesMAEActual("fec_vencimiento")),"left_outer")
      .drop(tableAssetControlFuturesMAEActual("fec_precio"))
      .drop(tableAssetControlFuturesMAEActual("fec_vencimiento"))

   // Non-zero only on the maturity day. Example for a ROFEX buy: 100 USD, previous price 10,
   // current price 12, imp_mtm 150 gives 100 * (12 - 10) - 150 = 50. A market matching no branch
   // yields null, because the CASE has no ELSE.
   dataFrameJoinControlFutures4
      .withColumn("imp_bruto_diario", expr(
         s"""
         |if(fec_info=fec_vencimiento,
         |CASE
         |  when (cod_mercado_ndf = '${parameters("P_s_Identificacion_NDF")}' or find_in_set(cod_tip_operacion, '${parameters("P_s_Tipos_Operacion")}')>0)
         |    then imp_past_cash_vto - imp_past_cash_act  - imp_mtm
         |  when cod_mercado_ndf = '${parameters("P_s_cod_mercado_MAE")}' then
         |    if(cod_dir_operacion = '${parameters("P_s_Codigo_Entrada")}',
         |      imp_monto_compra_ndf_usd_ultimo * (precio_valor_especie_mae_act - precio_valor_especie_mae) - imp_mtm,
         |      imp_monto_venta_ndf_usd_ultimo * (precio_valor_especie_mae - precio_valor_especie_mae_act) - imp_mtm)
         |  when cod_mercado_ndf = '${parameters("P_s_cod_mercado_ROFEX")}' then
         |    if(cod_dir_operacion = '${parameters("P_s_Codigo_Entrada")}',
         |      imp_monto_compra_ndf_usd_ultimo * (precio_valor_especie_rfx_act - precio_valor_especie_rfx) - imp_mtm,
         |      imp_monto_venta_ndf_usd_ultimo * (precio_valor_especie_rfx - precio_valor_especie_rfx_act) - imp_mtm)
         |      END,
         |0)
      """.stripMargin)
      )
  }

  /**
   * Any null among the three inputs, such as from unmatched calendar rows, makes imp_neto_diario
   * null.
   */
  def computeImpNetoDiario: DerivadosVencidosDSL = {
    dataframe.withColumn("imp_neto_diario",  expr(
      """
        | imp_bruto_diario + imp_financing_act - imp_financing_diario_ant
        |""".stripMargin)
    )
  }

  /**
   * Picks the previous-day price of the row's own market; other markets get null.
   */
  def computePrecioFuturoRFXMAEFechaAnterior: DerivadosVencidosDSL={
    dataframe.withColumn("precio_futuro_rfx_mae_fecha_anterior", expr(
      s"""
         |case when cod_mercado_ndf = '${parameters("P_s_cod_mercado_MAE")}'
         |then precio_valor_especie_mae
         |else
         |case when cod_mercado_ndf = '${parameters("P_s_cod_mercado_ROFEX")}'
         |then precio_valor_especie_rfx
         |else
         |null
         |end
         |end
        """.stripMargin))
  }

  /**
   * Same choice as the previous-day column, but from the "_act" prices taken at fec_info.
   */
  def computePrecioFuturoRFXMAEFechaActual: DerivadosVencidosDSL={
    dataframe.withColumn("precio_futuro_rfx_mae_fecha_actual", expr(
      s"""
         |case when cod_mercado_ndf = '${parameters("P_s_cod_mercado_MAE")}'
         |then precio_valor_especie_mae_act
         |else
         |case when cod_mercado_ndf = '${parameters("P_s_cod_mercado_ROFEX")}'
         |then precio_valor_especie_rfx_act
         |else
         |null
         |end
         |end
        """.stripMargin))
  }



  /**
   * Fills the configured query template from the latest calendar partition and returns the first
   * row's laborable_anterior_yyyy_mm_dd; an empty result makes head() throw.
   */
  def getLaborableAnterior_fec_yyyy_mm_dd(fecha:String):String={
    val maxDataDateCalendario=sqlContext.sql(properties.getMaxDataDatePartCalendario)
      .head()
      .getAs[String]("max_data_date")

    // replaceAllLiterally does plain text substitution, so the template must contain exactly the
    // ${fechaCalculo} and ${maxDataDate} markers.
    sqlContext.sql(properties.getLaborableAnterior_fec_yyyy_mm_dd.replaceAllLiterally("${fechaCalculo}",fecha).replaceAllLiterally("${maxDataDate}",maxDataDateCalendario))
      .head()
      .getAs[String]("laborable_anterior_yyyy_mm_dd")
  }

  def rearrangeColumns(): DataFrame = {
    prettyLog.log("Hacemos un select sobre el dataframe para ordenar los campos y filtrar los no desados").log(properties.selectColumns.mkString(", ")).log("\n+++++++++++++++++++++++++++")

    // selectExpr takes each configured entry as an expression, so the property sets both the
    // output columns and their order.
    dataframe.selectExpr(properties.selectColumns: _*)
  }

  def rearrangeColumnsIncons(): DataFrame = {
    prettyLog.log("Hacemos un select sobre el dataframe de inconsistencias para ordenar los campos y filtrar los no desados").log(properties.selectColumnsIncons.mkString(", ")).log("\n+++++++++++++++++++++++++++++++++++")

    dataframe.selectExpr(properties.selectColumnsIncons: _*)
  }

  def addDuplicates(): DataFrame = {
    import sqlContext.implicits._

    val duplicatedRow = dataframe.filter("idf_pers_ods='1007270910745'").drop($"ind_empleado")
    // Rows with the given idf_pers_ods are copied with ind_empleado set to "XXXX". The select
    // restores the original column order, because withColumn appends the column last and unionAll
    // matches columns by position.
    dataframe.unionAll(duplicatedRow.withColumn("ind_empleado", lit("XXXX")).select(dataframe.columns.map(col): _*))
  }

  def saveIncons(): Unit ={
    prettyLog.log(s"Guardamos la tabla de inconsistencias: ${properties.fullQualifiedTableName}_inconsistencias").log("\n+++++++++++++++++++++++++++")

    // The table-name match ignores case. When no such table exists, the configured DDL creates it
    // first and the same write follows.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(s"${properties.outputTable}_inconsistencias")))
      // insertInto matches columns by position, so data_date_part, added last, must line up with
      // the table's partition column; Overwrite replaces the loadDate partition.
      dataframe
        .withColumn("data_date_part", lit(properties.loadDate))
        .write
        .mode(SaveMode.Overwrite)
        .partitionBy("data_date_part")
        .insertInto(s"${properties.fullQualifiedTableName}_inconsistencias")
    else {
      sqlContext.sql(properties.createTablonDerivadosVencidosInconsistencias)

      dataframe
        .withColumn("data_date_part", lit(properties.loadDate))
        .write
        .mode(SaveMode.Overwrite)
        .partitionBy("data_date_part")
        .insertInto(s"${properties.fullQualifiedTableName}_inconsistencias")
    }
  }

  def save(): Unit = {
    prettyLog.log(s"Guardamos el tablon: ${properties.fullQualifiedTableName}").log("\n+++++++++++++++++++++++++++")

    // Same flow as saveIncons, for the main table and its own DDL.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable)))
      dataframe
        .withColumn("data_date_part", lit(properties.loadDate))
        .write
        .mode(SaveMode.Overwrite)
        .partitionBy("data_date_part")
        .insertInto(properties.fullQualifiedTableName)
    else {
      sqlContext.sql(properties.createTablonDerivadosVencidos)

      dataframe
        .withColumn("data_date_part", lit(properties.loadDate))
        .write
        .mode(SaveMode.Overwrite)
        .partitionBy("data_date_part")
        .insertInto(properties.fullQualifiedTableName)
    }
  }

  def smartGroup: (DerivadosVencidosDSL, DerivadosVencidosDSL) = {
    prettyLog.log("Ejecutamos el procesado de inconsistencias").log("\n+++++++++++++++++++++++++++")

    // The seven columns passed as a set identify an operation on a given date; both returned
    // frames come back wrapped as DerivadosVencidosDSL.
    val (ok, ko) = dataframe.splitByFunc(Set(
      "fec_dato",
      "fec_info",
      "cod_sis_origen",
      "cod_entidad",
      "cod_sucursal",
      "cod_operacion",
      "cod_operacion_actual"
    ), true, clIsAmbiguous, "Ambigüedad en algun(os) campo(s)")

    (ok, ko)
  }

  val parametersTable =sqlContext.sql(properties.parametersTable)

  /**
   * Keys are trimmed and every space is removed from values, so comma lists such as
   * P_s_Tipos_Operacion suit find_in_set. A null in either of the first two columns fails here,
   * and a missing key makes parameters(...) throw at expression build time.
   */
  val parameters= parametersTable
    .map(row => (row.getString(0).trim,row.getString(1).replaceAllLiterally(" ", "")))
    .collectAsMap()
}

object DerivadosVencidosDSL {

  def loadDerivadosVencidos()(implicit sqlContext: SQLContext,properties: PropertiesManager,prettyLog: PrettyTrace): DerivadosVencidosDSL = {

    val maxDataDateCalendario=sqlContext.sql(properties.getMaxDataDatePartCalendario)
        .head()
        .getAs[String]("max_data_date")

    // The previous business day, in yyyymmdd form, is the value put in place of ${fechaAnterior}
    // in two of the three source queries below.
    val fechaAnterior=sqlContext.sql(properties.getLaborableAnterior.replaceAllLiterally("${fechaCalculo}",properties.loadDate).replaceAllLiterally("${maxDataDate}",maxDataDateCalendario))
      .head()
      .getAs[String]("laborable_anterior_yyyymmdd")

    prettyLog
      .log("Iniciamos el tablon")
      .log(s"Query: ${properties.tableDerivados.replaceAllLiterally("${fechaAnterior}",fechaAnterior)}")
      .log("\n+++++++++++++++++++++++++++")
      .log(s"Query: ${properties.tableDerivadosResultados}")
      .log("\n+++++++++++++++++++++++++++")
      .log(s"Query: ${properties.tableDerivadosVencidosAnterior.replaceAllLiterally("${fechaAnterior}",fechaAnterior)}")
      .log("\n+++++++++++++++++++++++++++")

    val tableDerivados: DataFrame = sqlContext.sql(properties.tableDerivados.replaceAllLiterally("${fechaAnterior}",fechaAnterior))
    val tableDerivadosResultados: DataFrame = sqlContext.sql(properties.tableDerivadosResultados)
    val tableDerivadosVencidosAnterior: DataFrame = sqlContext.sql(properties.tableDerivadosVencidosAnterior.replaceAllLiterally("${fechaAnterior}",fechaAnterior))

    // For markets RFX and MAE, a null future cash counts as 0; for example past cash 500 with null
    // future cash gives 500. Other markets take past cash alone.
    val df =
      tableDerivados
      .join(tableDerivadosResultados,Seq("cod_operacion_actual","fec_vencimiento"),"left_outer")
      .withColumn("imp_past_cash_vto", expr(
        """
           |if(cod_mercado_ndf in ('RFX', 'MAE'),
           |   imp_pastcash_actual_prev + nvl(imp_futurecash_actual_prev, 0),
           |   imp_pastcash_actual_prev)
           |""".stripMargin))

    // Both sides select the same 24 columns in the same order, because unionAll pairs columns by
    // position and keeps duplicate rows.
    new DerivadosVencidosDSL(
      df
        .select(
          "fec_dato",
          "fec_info",
          "cod_sis_origen",
          "cod_entidad",
          "cod_sucursal",
          "cod_operacion",
          "cod_operacion_actual",
          "cod_tip_operacion",
          "cod_mercado_ndf",
          "cod_dir_operacion",
          "cod_cartera",
          "cod_portafolio",
          "cod_tip_instrumento",
          "fec_concertacion",
          "fec_vencimiento",
          "imp_financing_diario_ant",
          "imp_financing_mensual_ant",
          "imp_financing_anual_ant",
          "imp_past_cash_act",
          "imp_mtm",
          "imp_monto_compra_ndf_usd_ultimo",
          "imp_monto_venta_ndf_usd_ultimo",
          "imp_past_cash_vto",
          "imp_financing_vto"
        )
      .unionAll(
        tableDerivadosVencidosAnterior
          .select(
            "fec_dato",
            "fec_info",
            "cod_sis_origen",
            "cod_entidad",
            "cod_sucursal",
            "cod_operacion",
            "cod_operacion_actual",
            "cod_tip_operacion",
            "cod_mercado_ndf",
            "cod_dir_operacion",
            "cod_cartera",
            "cod_portafolio",
            "cod_tip_instrumento",
            "fec_concertacion",
            "fec_vencimiento",
            "imp_financing_diario_ant",
            "imp_financing_mensual_ant",
            "imp_financing_anual_ant",
            "imp_past_cash_act",
            "imp_mtm",
            "imp_monto_compra_ndf_usd_ultimo",
            "imp_monto_venta_ndf_usd_ultimo",
            "imp_past_cash_vto",
            "imp_financing_vto"
          )
      )
    )
  }

  /**
   * Lets any DataFrame stand where a DerivadosVencidosDSL is expected while the three implicits
   * are in scope; this is how compute methods typed as the DSL can return plain DataFrames.
   */
  implicit def DFToDerivadosVencidos(dataframe: DataFrame)(
    implicit sqlContext: SQLContext,
    properties: PropertiesManager,
    prettyLog: PrettyTrace
  ): DerivadosVencidosDSL = new DerivadosVencidosDSL(dataframe)
}
