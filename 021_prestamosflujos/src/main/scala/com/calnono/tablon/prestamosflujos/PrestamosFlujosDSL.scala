/*
 * Builds the loans-cashflow table as a chain of Spark DataFrame steps. loadPrestamosCuotas gives
 * the first wrapper, and each step returns a plain DataFrame that the implicit DFToPrestamosFlujos
 * wraps again, so calls can be chained. Every wrap re-reads the shared parameters map from the
 * parameters table. Some steps read columns made by earlier ones: precio_valor_especie from
 * computeImpCapitalMNAC, imp_interes_mnac from computeInteresMnac, imp_capital_mnac for
 * computeAjusteCapital and fec_cobro_pago for computeBucketTasa. Their calls must keep that order.
 * smartGroup splits rows into two wrappers, and save and saveIncons write each one, creating the
 * target table first when it is absent.
 */
package com.calnono.tablon.prestamosflujos

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter
import com.calnono.arda.extensions.HdfsDefrag
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import com.calnono.tablon.contratos.Helper.{addFakeKey, replicateSmallTable}
import com.calnono.tablon.prestamosflujos.TableOperations._
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import org.apache.spark.sql.functions._

import scala.language.implicitConversions

/**
 * Wraps one DataFrame. The implicits supply the SQL context, the configured queries and table
 * names, and the logger, and every method reads them.
 */
class PrestamosFlujosDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace) {

  import com.calnono.tablon.prestamosflujos.PrestamosFlujosDSL._
  import sqlContext.implicits._

  /**
   * Runs the configured parameters query. Its first two columns are read as strings, as name and
   * value.
   */
  val parametersTable: DataFrame = sqlContext.sql(properties.parametersTable)
  /**
   * Evaluated on every construction, including each implicit conversion, so each wrap runs a query
   * and collects to the driver. Names are trimmed and every space is removed from values. A null
   * in either column throws while mapping. If a name repeats, only one of its values is kept. A
   * later parameters("X") with an absent name throws NoSuchElementException.
   */
  val parameters: scala.collection.Map[String, String] = parametersTable.map(row => row.getString(0).trim -> row.getString(1).replaceAllLiterally(" ", "")).collectAsMap()

  def joinPrestamos(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla Prestamos (inner)")
      .log(properties.tablePrestamos)
      .log("+++++++++++++++++++++++++++++++++")

    val tablePrestamos = sqlContext.sql(properties.tablePrestamos)

    // Inner join, so rows with no Prestamos match are lost. The left side's fec_data_b is compared
    // with the right side's fec_data. Dropping the right-hand keys and fec_data_b leaves only the
    // left-hand key columns.
    dataframe
      .join(tablePrestamos,
        dataframe("cod_entidad") === tablePrestamos("cod_entidad") &&
          dataframe("cod_sucursal") === tablePrestamos("cod_sucursal") &&
          dataframe("num_cuenta") === tablePrestamos("num_cuenta") &&
          dataframe("fec_data_b") === tablePrestamos("fec_data"))
      .drop(tablePrestamos("cod_entidad"))
      .drop(tablePrestamos("cod_sucursal"))
      .drop(tablePrestamos("num_cuenta"))
      .drop(tablePrestamos("fec_data"))
      .drop(dataframe("fec_data_b"))

  }

  def computeFecCobroPago(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con el tablon Prestamos ALM")
      .log(properties.tableALMPrestamos)
      .log("+++++++++++++++++++++++++++++++++")

    val tableALMPrestamos = sqlContext.sql(properties.tableALMPrestamos)

    // Left outer join, so every row is kept and rows with no ALM match get nulls in the ALM
    // columns. Those nulls then flow into computeFecVencimiento.
    val dataframeJoined = dataframe
      .join(tableALMPrestamos,
        dataframe("cod_entidad") === tableALMPrestamos("cod_entidad") &&
          dataframe("cod_sucursal") === tableALMPrestamos("cod_sucursal") &&
          dataframe("num_cuenta") === tableALMPrestamos("num_cuenta") &&
          dataframe("fec_data") === tableALMPrestamos("fec_data"), "left_outer")
      .drop(tableALMPrestamos("cod_entidad"))
      .drop(tableALMPrestamos("cod_sucursal"))
      .drop(tableALMPrestamos("num_cuenta"))
      .drop(tableALMPrestamos("fec_data"))

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo fec_cobro_pago")
      .log("Parametros usados:")
      .log("P_s_tipo_tasa_variable: " + parameters("P_s_tipo_tasa_variable"))
      .log("+++++++++++++++++++++++++++++++++")

    // The variable-rate parameter goes in as a literal column, so every row is compared against
    // the same value.
    dataframeJoined.withColumn("fec_cobro_pago", computeFecVencimiento(dataframeJoined("tipo_tasa"), dataframeJoined("fec_vencimiento"), dataframeJoined("fec_prox_fecha_repacto"), lit(parameters("P_s_tipo_tasa_variable"))))

  }

  def computeImpCapitalMNAC(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo del campo imp_capital_mnac crucando con la tabla asset_control_fx_spot")
      .log(properties.tableAssetControlFX)
      .log("Parametros usados:")
      .log("P_s_Codigo_Divisa: " + parameters("P_s_Codigo_Divisa"))
      .log("P_s_divisa_extranjera: " + parameters("P_s_divisa_extranjera"))
      .log("+++++++++++++++++++++++++++++++++")

    // The row side and the replicated FX table get the same count, 50, so their fakeKey values can
    // pair up in the join below.
    val df = addFakeKey(dataframe, 50)
    val tableAssetControlFX = replicateSmallTable(sqlContext.sql(properties.tableAssetControlFX), 50)

    // The FX key is built per row. With cod_moneda 'EUR' and parameter value 'P' it is
    // 'FX-EURP-SPOT', matched on fec_precio equal to fec_data. A null cod_moneda makes concat
    // null, so that row finds no match.
    df.join(tableAssetControlFX,
      df("fec_data") === tableAssetControlFX("fec_precio") &&
        (concat(lit("FX-"), df("cod_moneda"), lit(parameters("P_s_Codigo_Divisa")), lit("-SPOT")) === tableAssetControlFX("cod_especie_ac")) &&
        df("fakeKey") === tableAssetControlFX("fakeKey"), "left_outer")
      .drop(df("fakeKey"))
      .drop(tableAssetControlFX("fakeKey"))
      .withColumn("imp_capital_mnac",
        expr("""
          |if(cod_moneda='ARS', imp_capital_morig, imp_capital_morig * precio_valor_especie)
        """.stripMargin)
      )
  }

  def computeRubroCapital(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla Plan Cuentas")
      .log(properties.tablePlanCuentas)
      .log("+++++++++++++++++++++++++++++++++")

    // Only plan type '2' rows take part. The 20 copies match the 20 used in addFakeKey below.
    val tablePlanCuentas = replicateSmallTable(sqlContext.sql(properties.tablePlanCuentas).where("tpo_plan = '2'"), 20)

    val dftemp = addFakeKey(dataframe, 20)

    // Left outer on cod_rubro_cap_morig = nro_cuenta plus fakeKey, so unmatched rows keep null
    // plan columns.
    val df = dftemp
      .join(tablePlanCuentas, dftemp("cod_rubro_cap_morig") === tablePlanCuentas("nro_cuenta") and (dftemp("fakeKey") === tablePlanCuentas("fakeKey")), "left_outer")
      .drop(dftemp("fakeKey"))
      .drop(tablePlanCuentas("fakeKey"))

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo cod_rubro_cap_mnac")
      .log("+++++++++++++++++++++++++++++++++")

    // Non-'ARS' rows take nro_cuenta_regul, which is null when no plan row matched. The three plan
    // columns used here are dropped afterwards.
    df.withColumn("cod_rubro_cap_mnac", expr("if(cod_moneda='ARS', cod_rubro_cap_morig, nro_cuenta_regul)"))
      .drop(df("nro_cuenta_regul"))
      .drop(df("nro_cuenta"))
      .drop(df("tpo_plan"))
  }

  def computeCapitalOrig(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo imp_capital_orig_resid")
      .log("+++++++++++++++++++++++++++++++++")

    // The value comes from TableOperations.computeCapitalOrig using state, amount and adjustment
    // percentage.
    dataframe
      .withColumn("imp_capital_orig_resid", TableOperations.computeCapitalOrig(dataframe("cod_estado"), dataframe("imp_capital_morig"), dataframe("porc_ajuste_capital")))
  }

  def computeRubroMorig(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo cod_rubro_int_morig")
      .log("+++++++++++++++++++++++++++++++++")

    // Cases: 'AU' with 'V' gives cod_rubro_int_doc_ven and 'AU' with 'N' gives cod_rubro_int_doc.
    // Any other 'AU' state gives null. A non-'AU' row with 'V' gives cod_rubro_int_ven and
    // otherwise null. A null tip_producto makes the test null, so if takes the non-'AU' branch.
    dataframe.withColumn("cod_rubro_int_morig",
      expr(
        """
          |if(tip_producto ='AU',
          |   if(cod_estado='V', cod_rubro_int_doc_ven,
          |       if(cod_estado='N', cod_rubro_int_doc, null)),
          |   if(cod_estado='V', cod_rubro_int_ven, null))
        """.stripMargin)
    )
  }

  def computeInteresMnac(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo imp_interes_mnac")
      .log("Parametros usados:")
      .log("P_s_divisa_extranjera: " + parameters("P_s_divisa_extranjera"))
      .log("+++++++++++++++++++++++++++++++++")

    // Needs precio_valor_especie, which only exists after computeImpCapitalMNAC has run on this frame.
    dataframe.withColumn("imp_interes_mnac",
      expr(
        """
        |if(cod_moneda='ARS', imp_interes_morig, imp_interes_morig * precio_valor_especie)
      """.stripMargin)
    )
  }

  /**
   * Joins plan type '1' three times, once per interest account column. Each copy renames
   * nro_cuenta_regul to a _1, _2 or _3 suffix, so the three matches sit side by side.
   */
  def computeRubroMnacOld(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla Plan Cuentas")
      .log(properties.tablePlanCuentas)
      .log("+++++++++++++++++++++++++++++++++")

    // tpo_plan is dropped after filtering, so it cannot appear three times in the result.
    val tablePlanCuentas = sqlContext.sql(properties.tablePlanCuentas).where("tpo_plan = '1'")
      .withColumnRenamed("nro_cuenta_regul", "nro_cuenta_regul_1")
      .drop("tpo_plan")
    val tablePlanCuentas2 = tablePlanCuentas.withColumnRenamed("nro_cuenta_regul_1", "nro_cuenta_regul_2")
    val tablePlanCuentas3 = tablePlanCuentas.withColumnRenamed("nro_cuenta_regul_1", "nro_cuenta_regul_3")

    // All three joins are left outer and keyed on different source columns. A row missing from the
    // plan simply gets a null regul for that account.
    val df = dataframe
      .join(tablePlanCuentas,
        dataframe("cod_rubro_int_doc_ven") === tablePlanCuentas("nro_cuenta"), "left_outer")
      .drop(tablePlanCuentas("nro_cuenta"))
      .join(tablePlanCuentas2,
        dataframe("cod_rubro_int_doc") === tablePlanCuentas2("nro_cuenta"), "left_outer")
      .drop(tablePlanCuentas2("nro_cuenta"))
      .join(tablePlanCuentas3,
        dataframe("cod_rubro_int_ven") === tablePlanCuentas3("nro_cuenta"), "left_outer")
      .drop(tablePlanCuentas3("nro_cuenta"))

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo cod_rubro_int_mnac")
      .log("+++++++++++++++++++++++++++++++++")

    // Foreign-currency rows are those whose cod_moneda differs from P_s_Codigo_Divisa. For 'AU'
    // with 'V', a non-empty nro_cuenta_regul_1 wins, else cod_rubro_int_doc_ven is kept. States
    // other than 'V' or 'N' match no when and give null. A null cod_moneda makes the test null and
    // takes the second, local-currency case.
    df.withColumn("cod_rubro_int_mnac",
      expr(
        s"""
          |if( cod_moneda!='${parameters("P_s_Codigo_Divisa")}',
          |   case
          |     when (tip_producto='AU' and cod_estado='V')
          |       then if(nro_cuenta_regul_1 is not null and nro_cuenta_regul_1!='', nro_cuenta_regul_1, cod_rubro_int_doc_ven)
          |     when (tip_producto='AU' and cod_estado='N')
          |       then if(nro_cuenta_regul_2 is not null and nro_cuenta_regul_2!='', nro_cuenta_regul_2, cod_rubro_int_doc)
          |     when (tip_producto!='AU' and cod_estado='V')
          |       then if(nro_cuenta_regul_3 is not null and nro_cuenta_regul_3!='', nro_cuenta_regul_3, cod_rubro_int_ven)
          |     when (tip_producto!='AU' and cod_estado='N') then null
          |   end,
          |   case
          |     when (tip_producto='AU' and cod_estado='V')
          |       then cod_rubro_int_doc_ven
          |     when (tip_producto='AU' and cod_estado='N')
          |       then cod_rubro_int_doc
          |     when (tip_producto!='AU' and cod_estado='V')
          |       then cod_rubro_int_ven
          |     when (tip_producto!='AU' and cod_estado='N') then null
          |   end)
        """.stripMargin)
    )
  }

  /**
   * Yields the same cod_rubro_int_mnac rule as computeRubroMnacOld. Here the three regul tables
   * come from their own configured queries, already holding the renamed nro_cuenta_regul_1, _2 and
   * _3 columns that the expression reads.
   */
  def computeRubroMnac(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla Plan Cuentas")
      .log(properties.tablePlanCuentas)
      .log("+++++++++++++++++++++++++++++++++")

    // Each lookup table is replicated 20 times to pair with the 20 fakeKey values added on the row
    // side.
    val tablePlanCuentasRegul1 = replicateSmallTable(sqlContext.sql(properties.tablePlanCuentasRegul1), 20)
    val tablePlanCuentasRegul2 = replicateSmallTable(sqlContext.sql(properties.tablePlanCuentasRegul2), 20)
    val tablePlanCuentasRegul3 = replicateSmallTable(sqlContext.sql(properties.tablePlanCuentasRegul3), 20)

    // fakeKey is dropped after each join, so it is added again before each of the three joins.
    val df1 = addFakeKey(dataframe, 20)

    // Left outer on cod_rubro_int_doc_ven. Dropping nro_cuenta keeps later joins from bringing in
    // a second column of that name.
    val j1 = df1
      .join(tablePlanCuentasRegul1,
        df1("cod_rubro_int_doc_ven") === tablePlanCuentasRegul1("nro_cuenta") and (df1("fakeKey") === tablePlanCuentasRegul1("fakeKey")), "left_outer")
      .drop(df1("fakeKey"))
      .drop(tablePlanCuentasRegul1("fakeKey"))
      .drop(tablePlanCuentasRegul1("nro_cuenta"))

    val df2 = addFakeKey(j1, 20)

    // Second lookup, keyed on cod_rubro_int_doc, supplies nro_cuenta_regul_2.
    val j2 = df2
      .join(tablePlanCuentasRegul2,
        df2("cod_rubro_int_doc") === tablePlanCuentasRegul2("nro_cuenta") and (df2("fakeKey") === tablePlanCuentasRegul2("fakeKey")), "left_outer")
      .drop(df2("fakeKey"))
      .drop(tablePlanCuentasRegul2("fakeKey"))
      .drop(tablePlanCuentasRegul2("nro_cuenta"))

    val df3 = addFakeKey(j2, 20)

    // Third lookup, keyed on cod_rubro_int_ven, supplies nro_cuenta_regul_3.
    val j3 = df3
      .join(tablePlanCuentasRegul3,
        df3("cod_rubro_int_ven") === tablePlanCuentasRegul3("nro_cuenta") and (df3("fakeKey") === tablePlanCuentasRegul3("fakeKey")), "left_outer")
      .drop(df3("fakeKey"))
      .drop(tablePlanCuentasRegul3("fakeKey"))
      .drop(tablePlanCuentasRegul3("nro_cuenta"))

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo cod_rubro_int_mnac")
      .log("+++++++++++++++++++++++++++++++++")

    // An absent or empty regul account falls back to the source account. Only foreign-currency
    // rows, compared against P_s_Codigo_Divisa, may take the regul value.
    j3.withColumn("cod_rubro_int_mnac",
      expr(
        s"""
           |if( cod_moneda!='${parameters("P_s_Codigo_Divisa")}',
           |   case
           |     when (tip_producto='AU' and cod_estado='V')
           |       then if(nro_cuenta_regul_1 is not null and nro_cuenta_regul_1!='', nro_cuenta_regul_1, cod_rubro_int_doc_ven)
           |     when (tip_producto='AU' and cod_estado='N')
           |       then if(nro_cuenta_regul_2 is not null and nro_cuenta_regul_2!='', nro_cuenta_regul_2, cod_rubro_int_doc)
           |     when (tip_producto!='AU' and cod_estado='V')
           |       then if(nro_cuenta_regul_3 is not null and nro_cuenta_regul_3!='', nro_cuenta_regul_3, cod_rubro_int_ven)
           |     when (tip_producto!='AU' and cod_estado='N') then null
           |   end,
           |   case
           |     when (tip_producto='AU' and cod_estado='V')
           |       then cod_rubro_int_doc_ven
           |     when (tip_producto='AU' and cod_estado='N')
           |       then cod_rubro_int_doc
           |     when (tip_producto!='AU' and cod_estado='V')
           |       then cod_rubro_int_ven
           |     when (tip_producto!='AU' and cod_estado='N') then null
           |   end)
        """.stripMargin)
    )
  }

  def computeRepreciacion(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo imp_int_repreciacion_mnac")
      .log("Parametros usados:")
      .log("P_s_tipo_tasa_variable: " + parameters("P_s_tipo_tasa_variable"))
      .log("+++++++++++++++++++++++++++++++++")

    // Needs imp_interes_mnac, so computeInteresMnac must already have run on this frame.
    dataframe.withColumn("imp_int_repreciacion_mnac",
      TableOperations.computeRepreciacion(dataframe("tipo_tasa"), dataframe("fec_vencimiento"), dataframe("fec_prox_fecha_repacto"), lit(parameters("P_s_tipo_tasa_variable")), dataframe("imp_interes_mnac"))
    )

  }

  def computeAjusteCapital(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo imp_aju_cap")
      .log("+++++++++++++++++++++++++++++++++")

    // Reads imp_capital_mnac, so computeImpCapitalMNAC must come first.
    dataframe
      .withColumn("imp_aju_cap", TableOperations.computeAjusteCapital(dataframe("cod_estado"), dataframe("imp_aju_cap_vencido"), dataframe("imp_capital_mnac"), dataframe("porc_ajuste_capital")))

  }

  def computePalm(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla Jerarquia Palm (bajo demanda) y el tablon clientes")
      .log(properties.tableJerarquiaPalm)
      .log("+++++++++++++++++++++++++++++++++")
      .log(properties.tableClientes)
      .log("+++++++++++++++++++++++++++++++++")

    // Both values are pasted as quoted SQL literals into the cod_palm expressions below. Either
    // name missing from the parameters throws before any join.
    val padre = parameters("P_s_codigo_palm_GDEFLTS")
    val hijo = parameters("P_s_cod_palm_GDEFOVS")

    val tableJerarquiaPalm = sqlContext.sql(properties.tableJerarquiaPalm)

    val tableClientes = sqlContext.sql(properties.tableClientes)

    // Segments that need the extra segmento_cliente match in the hierarchy join.
    val segmentos = List("SEC_PUBLICO", "CORPORATE")

    // Left outer, so loans without a client row are kept with null client columns, including
    // segmento_corporativo.
    val df = dataframe
      .join(tableClientes, dataframe("nup") === tableClientes("num_persona"), "left_outer")

    // coalesce turns a null segment into '', which is not in the list, so those rows land here.
    // Without it, not(null) would be null and the row would drop out of both branches.
    val df1 = df
      .where(not(coalesce(df("segmento_corporativo"), lit("")).isin(segmentos: _*)))
      .join(tableJerarquiaPalm, df("aplicativo") === tableJerarquiaPalm("aplicativo") &&
        df("cod_tip_producto") === tableJerarquiaPalm("cod_tip_producto") &&
        df("tipo_tasa") === tableJerarquiaPalm("cod_tip_tasa"), "left_outer")
      .drop(tableJerarquiaPalm("aplicativo"))
      .drop(tableJerarquiaPalm("cod_tip_producto"))

    // Corporate rows also match on segmento_cliente. Both branches drop the same columns, so
    // unionAll, which matches columns by position, sees the same layout.
    val df2 =
      // Rows whose segment is in the list, matched on the same three keys plus segmento_cliente.
      df
        .where(coalesce(df("segmento_corporativo"), lit("")).isin(segmentos: _*))
        .join(tableJerarquiaPalm, df("aplicativo") === tableJerarquiaPalm("aplicativo") &&
          df("cod_tip_producto") === tableJerarquiaPalm("cod_tip_producto") &&
          df("tipo_tasa") === tableJerarquiaPalm("cod_tip_tasa") &&
          df("segmento_corporativo") === tableJerarquiaPalm("segmento_cliente"), "left_outer")
        .drop(tableJerarquiaPalm("aplicativo"))
        .drop(tableJerarquiaPalm("cod_tip_producto"))

    // Uses the larger partition count of the two branches, so 200 and 50 give 200.
    val numPartitions_df1 = df1.rdd.partitions.length
    val numPartitions_df2 = df2.rdd.partitions.length
    val numPartitions = Array(numPartitions_df1, numPartitions_df2).max

    // Both inputs are brought to that count, and the union is repartitioned again to end with the
    // same number of partitions.
    val dff = df1.repartition(numPartitions).unionAll(df2).repartition(numPartitions)

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo de los campos cod_palm y cod_palm_padre")
      .log("Parametros usados:")
      .log("P_s_codigo_palm_GDEFLTS: " + parameters("P_s_codigo_palm_GDEFLTS"))
      .log("P_s_cod_palm_GDEFOVS: " + parameters("P_s_cod_palm_GDEFOVS"))
      .log("+++++++++++++++++++++++++++++++++")

    // Rows whose fec_vencimiento is on or before fec_data get the fixed codes. Others take the
    // hierarchy's ids, null when no hierarchy row matched. A null fec_vencimiento makes the test
    // null, so the ids are used.
    dff
      .withColumn("cod_palm", expr("case when fec_vencimiento <= fec_data then '" + hijo + "' else id_gassets end"))
      .withColumn("cod_palm_padre", expr("case when fec_vencimiento <= fec_data then '" + padre + "' else id_gassets_padre end"))
  }

  def computePalmNull(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo de los campos cod_palm y cod_palm_padre a NULL")
      .log("+++++++++++++++++++++++++++++++++")

    // Fills the same two columns as computePalm with untyped null literals, so later steps find
    // the columns either way.
    dataframe
      .withColumn("cod_palm", lit(null))
      .withColumn("cod_palm_padre", lit(null))
  }

  def computeBucketLiq(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla bucket liquidez (bajo demanda)")
      .log(properties.tableBucketLiq)
      .log("+++++++++++++++++++++++++++++++++")

    val tableBucketLiq = sqlContext.sql(properties.tableBucketLiq)
    // Each complete row becomes desde:hasta:bucket, joined with '#', so rows (0,30,B1) and
    // (31,90,B2) give "0:30:B1#31:90:B2". Rows with any null field are skipped. The string is
    // built on the driver in whatever order collect returns.
    val tableBucketLiquidezParsed = tableBucketLiq.filter("desde is not null AND hasta is not null AND time_bucket_liq is not null").map(t => t.getAs[Any]("desde").toString + ":" + t.getAs[Any]("hasta").toString + ":" + t.getAs[Any]("time_bucket_liq")).collect.mkString("#")

    prettyLog.log("+++ Tabla bucket_liq parseada +++")
    prettyLog.log(tableBucketLiquidezParsed)
    prettyLog.log("++++++++++++++++++++++++++++++++++++++++++++")

    // v_dias is the day count from fec_data to fec_vencimiento, negative once past due. The parsed
    // table rides along as a literal column so withBandaLiq can read it with each row.
    dataframe
      .withColumn("v_dias", expr("datediff(fec_vencimiento,fec_data)"))
      .withColumn("tabla_bucket_liq", lit(tableBucketLiquidezParsed))
      .withColumn("banda_liq", withBandaLiq($"tabla_bucket_liq", $"v_dias", $"ind_facturado"))

  }

  def computeBucketTasa(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla bucket tasa (bajo demanda)")
      .log(properties.tableBucketTasa)
      .log("+++++++++++++++++++++++++++++++++")

    val tableBucketTasa = sqlContext.sql(properties.tableBucketTasa)
    // Same encoding as the liquidity table, with time_bucket_tasa as the third field.
    val tableBucketTasaParsed = tableBucketTasa.filter("desde is not null AND hasta is not null AND time_bucket_tasa is not null").map(t => t.getAs[Any]("desde").toString + ":" + t.getAs[Any]("hasta").toString + ":" + t.getAs[Any]("time_bucket_tasa")).collect.mkString("#")

    prettyLog.log("+++ Tabla bucket_tasa parseada +++")
    prettyLog.log(tableBucketTasaParsed)
    prettyLog.log("++++++++++++++++++++++++++++++++++++++++++++")

    // withColumn replaces any v_dias left by computeBucketLiq. Here it counts days to
    // fec_cobro_pago instead.
    dataframe
      .withColumn("v_dias", expr("datediff(fec_cobro_pago,fec_data)"))
      .withColumn("tabla_bucket_tasa", lit(tableBucketTasaParsed))
      .withColumn("banda_tasa", withBandaTasa($"tabla_bucket_tasa", $"v_dias", $"ind_facturado", $"cod_estado"))

  }

  def rearrangeColumns(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Ordenamiento final de las columnas")
      .log("+++++++++++++++++++++++++++++++++")

    // The configured expressions set the final column order, and any column they do not name is
    // dropped.
    dataframe.selectExpr(properties.selectColumns: _*)

  }

  def smartGroup: (PrestamosFlujosDSL, PrestamosFlujosDSL) = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Separacion tablon/inconsistencias")
      .log("+++++++++++++++++++++++++++++++++")

    // splitByFunc works over the five key columns with pfIsAmbiguous and the given message. The
    // two DataFrames it returns are wrapped back into DSLs by the tuple's expected type.
    val (ok, ko) = dataframe.splitByFunc(Set("fec_data", "cod_entidad", "cod_sucursal", "num_cuenta", "num_recibo"), true, pfIsAmbiguous, "Ambigüedad en algun(os) campo(s)")

    (ok, ko)
  }

  /**
   * checkpoint() only marks the RDD. Its count() is the action that writes it. Spark needs a
   * checkpoint directory set on the SparkContext or checkpoint() throws.
   */
  def checkpoint: PrestamosFlujosDSL = {
    // checkpoint() on an RDD takes effect only before its first job, which is why the count
    // follows at once.
    dataframe.rdd.checkpoint()
    dataframe.rdd.count()   // to materialize action
    // Rebuilds a DataFrame from the rdd with the original schema.
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  def addDuplicates(): DataFrame =
  {
    // Picks rows with one fixed account key and receipt number. It drops imp_ajuste_capital so the
    // column can be re-added with new values.
    val duplicatedRow = dataframe.filter("cod_sucursal = '0010' and num_cuenta = '035100365300' and num_recibo = 17").drop($"imp_ajuste_capital")
    // withColumn puts imp_ajuste_capital last, and unionAll matches by position. The select
    // restores the original column order. Each picked row ends up three times, with original,
    // '666' and '777' values.
    val dataframeReturn = dataframe.unionAll(duplicatedRow.withColumn("imp_ajuste_capital", lit("666")).select(dataframe.columns.map(col): _*))
    dataframeReturn.unionAll(duplicatedRow.withColumn("imp_ajuste_capital", lit("777")).select(dataframe.columns.map(col): _*))
  }

  def rearrangeColumnsIncons(): DataFrame = {
    // Same as rearrangeColumns but with the inconsistencias column list.
    dataframe.selectExpr(properties.selectColumnsIncons: _*)
  }

  def saveIncons(): Unit =
  {
    // The table lookup ignores case. When the _inconsistencias table is missing, the create
    // statement runs first, and then both branches do the same write and defrag for loadDate.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable + "_inconsistencias"))) {
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)
    } // Table missing: create it before writing
    else {
      sqlContext.sql(properties.createTablonPrestamosFlujosInconsistencias)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)
    }
  }

  def save(): Unit = {
    // Same flow as saveIncons for the main output table: it creates the table if needed, then
    // writes, then defrags.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable))) {
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    } // Table missing: create it before writing
    else {
      sqlContext.sql(properties.createTablonPrestamosFlujos)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
  }

  def printPartitions(msg: String): PrestamosFlujosDSL =
  {
    // Prints the row count of each partition, labelled with msg, showing up to 1000 partitions.
    // This runs a Spark job.
    val alias = msg + ".num_of_records"
    val ret = dataframe
      .select(spark_partition_id().as("partId"))
      .groupBy("partId")
      .agg(count("partId").as(alias))
      .sort("partId")
      .withColumnRenamed("partId", msg + ".partId")
    ret.show(1000, truncate = false)
    // Returns the frame unchanged, so the call can sit inside a chain.
    dataframe
  }

  def exit0: DataFrame =
  {
    // Ends the JVM with status 0, so the return below is never reached and serves only the
    // declared type.
    System.exit(0)
    dataframe
  }

}

object PrestamosFlujosDSL {

  /**
   * Entry point: loads the instalments table and wraps it, which also loads the parameters.
   */
  def loadPrestamosCuotas()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): PrestamosFlujosDSL = {

    prettyLog.log("++++++++++++++++++++++++++++++++++")
      .log("Carga inicial de la tabla Prestamos Cuotas")
      .log(properties.tablePrestamosCuotas)
      .log("+++++++++++++++++++++++++++++++++")

    val tablePrestamosFlujos = sqlContext.sql(properties.tablePrestamosCuotas)
    new PrestamosFlujosDSL(tablePrestamosFlujos)
  }

  /**
   * Lets any DataFrame call these methods. Each conversion builds a new wrapper and so reruns the
   * parameters query.
   */
  implicit def DFToPrestamosFlujos(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): PrestamosFlujosDSL = new PrestamosFlujosDSL(dataframe)

}
