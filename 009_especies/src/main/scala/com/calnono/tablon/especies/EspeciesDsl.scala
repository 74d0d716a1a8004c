/*
 * Builds a table of species positions in Spark as a chain of DataFrame steps. Each step joins the
 * current DataFrame with a query read from the settings, often after replacing ${...}
 * placeholders, then adds or rewrites columns with SQL case expressions or UDFs. It returns a new
 * wrapper through the implicit conversion in the companion. The companion loads the starting
 * positions and species and holds the Option-based row types and the per-species history folds
 * behind cost of carry and monthly net amount. Steps read columns that earlier steps add, so the
 * caller fixes their order; the implicit idaVuelta value chooses the IDA or MENSUAL variant where
 * one exists.
 */
package com.calnono.tablon.especies

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter
import com.calnono.arda.extensions.HdfsDefrag.defrag
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.tablon.especies.Helper._
import com.calnono.tablon.especies.config.TablonEspeciesSettings
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, expr, lit, row_number}
import org.apache.spark.storage.StorageLevel

// DSL for the Especies

class EspeciesDsl(dataframe: DataFrame)
                 (implicit sqlContext: SQLContext
                  , properties: TablonEspeciesSettings
                  , param: Map[String, String]
                  , prettyLog: PrettyTrace) {

  import EspeciesDsl._
  import dataframe.sqlContext.implicits._

  /**
   * Schema prefix for every table this class names directly, such as the calendar and the
   * reference tables, e.g. s"$database.calendario".
   */
  val database: String = properties.database
  /**
   * Name of the species table inside database; only joinWithNumPosicionesLiqAcumuladas reads it,
   * to build its snapshot query.
   */
  val table: String = properties.table
  /**
   * Load date as a yyyyMMdd string: min_fec_info slices it at 0-4 and 4-6, and it is pasted
   * unquoted into the data_date_part filters of the IDA and MENSUAL branches.
   */
  val load_date: String = properties.loadDate
  val staging_database: String = properties.stg_database
  val ifrs9_database: String = properties.ifrs9_database
  /**
   * Matched literally against "TRUE" and "FALSE" in withModellicaUltLaborableMesAnterior; any
   * other value throws a MatchError there.
   */
  val cargaOrigPD = properties.cargaOrigPD

  /**
   * Recuperamos el tipo de tablón a ejecutar (IDA o MENSUAL)
   */
  implicit val idaVuelta: String = tipoTablon(properties.idaVuelta, database, load_date)

  /**
   * Unwraps the DataFrame so that plain Spark operations can run outside the chain.
   */
  def toDataFrame: DataFrame = dataframe

  /**
   * Join con la tabla "relacion_especie_portafolio" para obtener el codigo de portafolio correspondiente.
   * Esta consulta se hace por la clave: cod_especie, cod_cartera y fec_info (fec_dato),
   * dado que puede cambiar entre una version de la especie y la siguiente. Y cogiendo siempre la entrada más actual.
   * La logica de cod_portafolio es:
   * - si cod_sis_origen = P_s_Sis_Origen_Operaciones => si el cod_portafolio obtenido del referencial es nulo o vacio,
   * cod_portafolio = P_s_Portafolio_Acciones, sino cod_portafolio = cod_portafolio del referencial.
   * - para el resto de casos, cod_portafolio = cod_portafolio del referencial
   */
  def withCodPortafolio(): EspeciesDsl = {
    import sqlContext.implicits._

    // fec_dato is part of the key, so each dated version of a species and portfolio pair survives
    // the snapshot; the later join then picks the version that applies on each fec_info.
    val key = Seq("fec_dato", "cod_cartera_sam", "cod_especie_sam")
    val selectCols = key ++ Seq("cod_portafolio as cod_portafolio_rep", "ind_vigente")
    // Only entries with ind_vigente = 'S' take part, so an entry that is no longer active cannot
    // supply a portfolio code.
    val relacionEspeciePortafolio = getCurrentSnapshotFromIncTable(s"$database.relacion_especie_portafolio",
      properties.loadDate, primaryKeys = key, selectCols = selectCols)
      .filter("ind_vigente='S'")

    // param is a plain Map, so a missing key throws NoSuchElementException when the step is built,
    // before any Spark job runs; the same holds for every param(...) lookup below.
    val paramCodSisOrigen = param("P_s_Sis_Origen_Operaciones")
    val paramAcciones = param("P_s_Portafolio_Acciones")

    // For cod_sis_origen equal to P_s_Sis_Origen_Operaciones, a null or empty reference code
    // becomes the P_s_Portafolio_Acciones value. Every other origin, a null origin included, takes
    // the reference code as it is, even when that code is null.
    val sqlExpr =
      s"""
         | case
         | when cod_sis_origen='$paramCodSisOrigen'
         | then
         | case when (cod_portafolio_rep is not null and cod_portafolio_rep <> '') then cod_portafolio_rep else '$paramAcciones' end
         | else cod_portafolio_rep
         | end as cod_portafolio
      """.stripMargin

    prettyLog
      .log("+++ LOGICA ESPECIE PORTAFOLIO +++")
      .log(sqlExpr)
      .log("+++++++++++++++++++++++++++++++++")

    // Only the three key columns are joined, and only relation rows whose fec_dato is on or before
    // fec_info match. row_number ordered by fec_dato descending keeps the latest one for each key.
    // With versions at D1 < D2 <= fec_info, D2 wins. Because rank 1 leaves a single row per key,
    // duplicate input rows cannot multiply the back join.
    val rightDF = dataframe.select("cod_especie", "cod_cartera", "fec_info")
      .join(relacionEspeciePortafolio,
        dataframe("cod_especie") === relacionEspeciePortafolio("cod_especie_sam") &&
          dataframe("cod_cartera") === relacionEspeciePortafolio("cod_cartera_sam") &&
          dataframe("fec_info") >= relacionEspeciePortafolio("fec_dato"),
        "inner")
      .withColumn("rank",
        row_number().over(Window.partitionBy("cod_especie", "cod_cartera", "fec_info").orderBy($"fec_dato".desc)))
      .filter("rank = 1")
      .select("cod_especie", "cod_cartera", "fec_info", "cod_portafolio_rep")

    // The left outer join keeps rows that had no relation match; their cod_portafolio_rep is null,
    // so the case expression gives them the default portfolio or null depending on their origin.
    dataframe
      .join(rightDF, Seq("cod_especie", "cod_cartera", "fec_info"), "left_outer")
      .withColumn("cod_portafolio", expr(sqlExpr))
  }

  /**
   * Muestra por pantalla una instantánea del estado actual del dataframe
   */
  def show(): EspeciesDsl = {
    // Prints the first 10 rows with long values truncated, then hands back the same DataFrame,
    // wrapped again, so the chain can continue.
    dataframe.show(10, truncate = true)
    dataframe
  }

  /**
   * Muestra por pantalla el listado de columnas del dataframe
   */
  def printColumns(msg: String) : EspeciesDsl = {
    // Builds the message followed by one column name per line and prints it to standard output,
    // not to prettyLog.
    val cols = msg + "\n " + dataframe.columns.toList.mkString("\n")
    println(cols)
    dataframe
  }

  /**
   * Para la ejecución de la aplicación en el punto actual.
   */
  def exit(exitcode: Int): EspeciesDsl = {
    // System.exit ends the JVM with the given code and does not return normally, so nothing after
    // this step in the chain runs.
    System.exit(exitcode)
    dataframe
  }

  /**
   * Join con el alias de especies (codigos AC y AIRE) a partir de relacion_especie_alias_precio
   */
  def withCodEspecieACAire(): EspeciesDsl = {

    // The snapshot key is fec_data, cod_sis_origen and cod_especie, and the selected columns add
    // the two alias codes and the instrument type.
    val key = Seq("fec_data", "cod_sis_origen", "cod_especie")
    val selectCols = key ++ Seq("cod_especie_ac", "cod_especie_aire",  "cod_tip_instrumento")
    val relacionEspecieAliasPrecio = getCurrentSnapshotFromIncTable(s"$database.relacion_especie_alias_precio",
      properties.loadDate, primaryKeys = key, selectCols = selectCols)

    // The configured alias query reads this temporary name. The same name is registered again in
    // withPrecioMercado, joinWithImp_Cost_Of_Carry and withPreciosDiaAnt, each time with a
    // different set of columns.
    relacionEspecieAliasPrecio.registerTempTable("relacionEspecieAliasPrecio")
    val query =  properties.tableAliasEspecies
    val rightDF = sqlContext.sql(query)
    // The query is resolved when sqlContext.sql builds rightDF, so the temporary name can be
    // dropped before the join runs.
    sqlContext.dropTempTable("relacionEspecieAliasPrecio")

    prettyLog
      .log("+++ QUERY ALIAS_ESPECIES +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    // The alias query has to output fec_info and cod_especie. Rows without an alias keep null
    // cod_especie_ac and cod_especie_aire, and those nulls later leave withPrecioMercado with no
    // price to join.
    dataframe
      .join(rightDF, Seq("fec_info", "cod_especie"), "left_outer")
  }

  /**
   * Join con las especies SAM y calculo de num_dias_anio, num_dia_mes y cod_tip_flujo
   */
  def withCodEspeciesSAM: EspeciesDsl = {
    val query =  properties.tableEspecieSAM
    // The three day-count base values are passed to the UDF as literal columns, so the UDF sees
    // the same values on every row.
    val treseiscinco = param("P_s_Base_365")
    val tresesenta = param("P_s_Base_360")
    val rea = param("P_s_Base_REA")

    prettyLog
      .log("+++++ QUERY ESPECIES_SAM ++++++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    // The configured species query has to output cod_especie, fec_info, num_dias_anio, num_dia_mes
    // and cod_tip_flujo, because the joins and expressions below refer to those names.
    val rightDF = sqlContext.sql(query)

    // regla de calculo de num_dias_anio
    val sqlExpr1 =
      // Rows from origin MESAB get a null day count whatever the UDF produced; all other rows keep
      // the UDF result.
      s"""
         | case when cod_sis_origen='MESAB' then null
         | else
         | num_dias_anio
         | end
      """.stripMargin

    // regla de calculo de num_dia_mes
    val sqlExpr2 =
      // When num_dia_mes is '30' it stays '30'. When it equals the P_s_Base_REA value, it becomes
      // the day count between fec_info and the same date one month earlier, so 31 when that
      // earlier month has 31 days. Any other value, and every MESAB row, becomes null.
      s"""
         | case when cod_sis_origen='MESAB' then null
         | else
         | case when num_dia_mes='30' then '30'
         | else
         | case when num_dia_mes='$rea' then cast(datediff(from_unixtime(unix_timestamp(fec_info, "yyyy-MM-dd")), add_months(from_unixtime(unix_timestamp(fec_info, "yyyy-MM-dd")), -1)) as string)
         | else
         | null
         | end
         | end
         | end
      """.stripMargin

    // regla de calculo de cod_tip_flujo
    val sqlExpr3 =
      // For MESAB rows the flow type is forced to null; for every other origin it keeps the joined
      // value.
      s"""
         | case when cod_sis_origen='MESAB' then null
         | else
         | cod_tip_flujo
         | end
      """.stripMargin

    prettyLog
      .log("+++++ LOGICA ESPECIES_SAM +++++")
      .log(sqlExpr1)
      .log("+++++++++++++++++++++++++++++++")

    prettyLog
      .log("+++++ LOGICA ESPECIES_SAM +++++")
      .log(sqlExpr2)
      .log("+++++++++++++++++++++++++++++++")

    prettyLog
      .log("+++++ LOGICA ESPECIES_SAM +++++")
      .log(sqlExpr3)
      .log("+++++++++++++++++++++++++++++++")

    // Order matters here. The UDF first rewrites num_dias_anio from the joined value, and only
    // then does sqlExpr1 null it out for MESAB. Swapping the two withColumn calls would let the
    // UDF overwrite that null.
    dataframe
      .join(rightDF, Seq("cod_especie", "fec_info"), "left_outer")
      .withColumn("num_dias_anio", transform_num_dias_anio_udf($"num_dias_anio", $"fec_info", lit(treseiscinco), lit(tresesenta), lit(rea)))
      .withColumn("num_dias_anio", expr(sqlExpr1))
      .withColumn("num_dia_mes", expr(sqlExpr2))
      .withColumn("cod_tip_flujo", expr(sqlExpr3))
  }

  /**
   * Join con las especies SAM de renta variable y calculo de cod_tip_instrumento
   */
  def withCodEspeciesSAM_RV(): EspeciesDsl = {
    // Tipos de especie para la clase especie referencial Acciones con el origen MESAB
    val paramEspecieSabAcciones = param("${P_s_tipos_especie_sab_acciones_STR}")
    // Tipos de especie para la clase especie referencial Bonos con el origen MESAB
    val paramEspecieSabBonos = param("${P_s_tipos_especie_sab_bonos_STR}")
    // Tipos de especie para la clase especie referencial Monedas y Fondos con el origen MESAB
    val paramEspecieSabMonedas = param("${P_s_tipos_especie_sab_monedas_STR}")

    // The renta variable query has to output fec_info, cod_sis_origen, cod_especie and a
    // cod_tip_instrumento for the case expression to read.
    val query =  properties.tableEspecieSAM_RV
    val rightDF = sqlContext.sql(query)

    // regla de calculo de cod_tip_instrumento
    val sqlExpr =
      // Each parameter value is pasted right after IN, so it must be a parenthesised SQL list. A
      // MESAB type found in none of the three lists gets a null instrument type. Any other origin
      // keeps the joined type.
      s"""
         | case when cod_sis_origen='MESAB' then
         |    case when cod_tip_instrumento in ${paramEspecieSabAcciones} then 'A'
         |    else
         |    case when cod_tip_instrumento in ${paramEspecieSabBonos} then 'B'
         |    else
         |    case when cod_tip_instrumento in ${paramEspecieSabMonedas} then 'M'
         |    end
         |    end
         |    end
         | else cod_tip_instrumento
         | end as cod_tip_instrumento
      """.stripMargin

    prettyLog
      .log("+++ QUERY ESPECIES_SAM_RV +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    prettyLog
      .log("+++++ LOGICA COD_TIP_INSTRUMENTO +++++")
      .log(sqlExpr)
      .log("++++++++++++++++++++++++++++++++++++++")

    // The join brings in a cod_tip_instrumento from the query; withColumn then replaces it with
    // the computed value.
    dataframe
      .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie"), "left_outer")
      .withColumn("cod_tip_instrumento", expr(sqlExpr))
  }

  /**
   * Join con la cotizacion de asset control FX spot
   */
  def withCONTROL_FX_SPOT(coef_cer_fer: String, fecha_precio: String, cod_especie_ac: String): EspeciesDsl = {
    // replaceAllLiterally swaps every occurrence of each placeholder for the text of the caller's
    // argument.
    val query = properties.tableAssetControlFxSpot
      .replaceAllLiterally("${coef_cer_fer}", coef_cer_fer)
      .replaceAllLiterally("${fecha_precio}", fecha_precio)
      .replaceAllLiterally("${cod_especie_ac}", cod_especie_ac)

    prettyLog
      .log("+++ QUERY ASSETCONTROLFXSPOT +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(query)

    // The fecha_precio argument does two jobs: it is pasted into the query and it is the name of
    // the join column. The query must therefore output a column with that exact name, and the
    // DataFrame must already have it.
    dataframe
      .join(rightDF, Seq(fecha_precio), "left_outer")
  }

  /*
   * Coeficiente de tasa de carry segun cartera (P_s_Cartera, P_s_Cartera_ERR, P_s_Cartera_Alco, P_s_Cartera_INV)
   * y moneda de emision (P_s_Codigo_Divisa)
   */
  def withCoef_Tasa_Carry(): EspeciesDsl = {
    val query = properties.tableCalMercado

    prettyLog
      .log("+++ QUERY COEFS CAL MERCADO +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(query)

    // Carteras P_s_Cartera and P_s_Cartera_ERR take the full carry rate. Alco and INV take the
    // domestic-currency rate when the issue currency equals P_s_Codigo_Divisa and the foreign one
    // otherwise. Any other cartera, or an Alco or INV row with a null currency, gets null.
    val sqlExpr =
      s"""
         | case when cod_cartera='${param("P_s_Cartera")}' or cod_cartera='${param("P_s_Cartera_ERR")}' then coef_tasa_carry_full
         | else
         | case when (cod_cartera='${param("P_s_Cartera_Alco")}' or cod_cartera='${param("P_s_Cartera_INV")}') and cod_moneda_emision='${param("P_s_Codigo_Divisa")}' then coef_tasa_alco_especies_mnac
         | else
         | case when (cod_cartera='${param("P_s_Cartera_Alco")}' or cod_cartera='${param("P_s_Cartera_INV")}') and cod_moneda_emision<>'${param("P_s_Codigo_Divisa")}' then coef_tasa_alco_especies_mext
         | end
         | end
         | end
      """.stripMargin

    // Only fec_info is joined, so the query should give one row per date; more rows per date would
    // multiply the species rows. The three source rates are dropped through rightDF references
    // after coef_tasa_carry has been computed from them.
    dataframe
      .join(rightDF, Seq("fec_info"), "left_outer")
      .withColumn("coef_tasa_carry", expr(sqlExpr))
      .drop(rightDF("coef_tasa_carry_full"))
      .drop(rightDF("coef_tasa_alco_especies_mnac"))
      .drop(rightDF("coef_tasa_alco_especies_mext"))
  }

  /**
   * Join con el precio de mercado (asset control) por fec_info y cod_especie_ac
   */
  def withPrecioMercado(): EspeciesDsl = {
    // Same snapshot key as withCodEspecieACAire, but this time precio_mercado is selected for the
    // configured union query to read.
    val key = Seq("fec_data", "cod_sis_origen", "cod_especie")
    val selectCols = key ++ Seq("cod_especie_ac", "precio_mercado",  "cod_tip_instrumento")
    val relacionEspecieAliasPrecio = getCurrentSnapshotFromIncTable(s"$database.relacion_especie_alias_precio",
      properties.loadDate, primaryKeys = key, selectCols = selectCols)

    // Registered under the shared temporary name, so the price query reads this price-bearing
    // column set.
    relacionEspecieAliasPrecio.registerTempTable("relacionEspecieAliasPrecio")
    val query =  properties.tableUnionAssetControl

    prettyLog
      .log("+++ QUERY ASSETCONTROLS PRECIOMERCADO +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    val precioMercado = sqlContext.sql(query)
    sqlContext.dropTempTable("relacionEspecieAliasPrecio")

    // The join uses cod_especie_ac, so withCodEspecieACAire has to run first; without an alias the
    // row keeps a null precio_mercado.
    dataframe
      .join(precioMercado, Seq("fec_info", "cod_especie_ac"), "left_outer")
  }

  /**
   * Join con los precios devengados de bonos por fec_info y cod_especie
   */
  def withPreciosDevengados(): EspeciesDsl = {
    // The accrued-price query has to output fec_dato and cod_especie_sam as its keys, which are
    // matched against fec_info and cod_especie.
    val query =  properties.tablePreciosDevengadosBonos

    prettyLog
      .log("+++ QUERY PRECIOSDEVENGADOSBONOS +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    val precioDevengado = sqlContext.sql(query)

    // The join uses explicit equalities because the key names differ on each side. The right-side
    // keys are then dropped by reference, so only the DataFrame's own fec_info and cod_especie
    // remain.
    dataframe
      .join(precioDevengado, dataframe("fec_info") === precioDevengado("fec_dato") &&
                             dataframe("cod_especie") === precioDevengado("cod_especie_sam"), "left_outer")
      .drop(precioDevengado("fec_dato"))
      .drop(precioDevengado("cod_especie_sam"))
  }

  /*
   * P_s_Cartera: cartera de trading
   */
  def withPrecioContable(): EspeciesDsl = {
    val param_cartera = param("P_s_Cartera")

    // A row whose cartera equals P_s_Cartera takes precio_mercado; every other row, a null cartera
    // included, takes precio_devengado. The step therefore needs withPrecioMercado and
    // withPreciosDevengados to have run.
    val query_precio_contable = s"case when cod_cartera='$param_cartera' then precio_mercado else precio_devengado end"

    prettyLog
      .log("+++ LOGICA PRECIO CONTABLE +++")
      .log(query_precio_contable)
      .log("+++++++++++++++++++++++++++++++")

    // Adds the accounting price next to the market and accrued prices, which stay as they are.
    dataframe
    .withColumn("precio_contable", expr(query_precio_contable))
  }

  /**
   * Join con las especies anteriores para conseguir el imp_cost_of_carry (concertacion y liquidacion),
   * ajustando los coeficientes en el primer dia laborable del año.
   */
  def joinWithImp_Cost_Of_Carry(): EspeciesDsl = {
    // primer_lab_anio is passed to ajusteAnioAnterior and decides which rows use the previous
    // year's closing coefficients.
    val primer_lab_anio = firstDayYear(s"$database.calendario", load_date)
    getMaxDataDatePart(s"$database.calendario", properties.loadDate)(sqlContext)

    // Extracción del mapeo de códigos de especies AIRE y AC a partir de la tabla relacion_especie_alias_precio
    val key = Seq("fec_data", "cod_sis_origen", "cod_especie")
    val selectCols = key ++ Seq("cod_especie_ac", "precio_mercado",  "cod_tip_instrumento")
    // The snapshot feeds the previous-species query through the shared temporary name; it carries
    // precio_mercado, like in withPrecioMercado.
    val relacionEspecieAliasPrecio = getCurrentSnapshotFromIncTable(s"$database.relacion_especie_alias_precio",
      properties.loadDate, primaryKeys = key, selectCols = selectCols)

    relacionEspecieAliasPrecio.registerTempTable("relacionEspecieAliasPrecio")
    // Each replacement text ends in a SQL line comment. The template must therefore break the line
    // after ${rnk2} and ${rnk3}, or anything after them on that line would be commented out. IDA
    // keeps the one previous partition and its latest fec_info, while MENSUAL keeps every earlier
    // partition with up to 30 fec_info values. Any other idaVuelta throws a MatchError.
    val tableEspeciesAntQry = idaVuelta match {
      case "IDA" =>
        properties.tableEspeciesAnt
          .replaceAllLiterally("${rnk2}", "rnk2 = 2 --NOS QUEDAMOS CON LA DATA_DATE_PART INMEDIATAMENTE ANTERIOR1 A LA DE HOY")
          .replaceAllLiterally("${rnk3}", "rnk3 = 1 --NOS QUEDAMOS CON LA FEC_INFO MÁXIMA DENTRO DE LA DATA_DATE_PART INMEDIATAMENTE ANTERIOR")
      case "MENSUAL" =>
        properties.tableEspeciesAnt
          .replaceAllLiterally("${rnk2}", "rnk2 >= 2 --NOS QUEDAMOS CON LA DATA_DATE_PART ANTERIORES A LA DE HOY")
          .replaceAllLiterally("${rnk3}", "rnk3 <= 30 --NOS QUEDAMOS CON LAS FEC_INFOS DENTRO DEL MES")
    }

    prettyLog
      .log("+++ QUERY IMP_COST_OF_CARRY DIA-1 +++")
      .log(tableEspeciesAntQry)
      .log("+++++++++++++++++++++++++++++++")

    // Once the query is built, the temporary name is dropped. The rows are then read into
    // EspecieOpt: each SQL null becomes None and each decimal a Double, so the history fold can
    // tell missing values apart from zero.
    val tableEspeciesAntDF: DataFrame = sqlContext.sql(tableEspeciesAntQry)
    sqlContext.dropTempTable("relacionEspecieAliasPrecio")

    // Recorremos la fuente para manejar los nulos con valores opcionales
    val tableEspeciesAntRDD: RDD[EspecieOpt] = tableEspeciesAntDF.map(t => EspecieOpt(
      data_date_part = Option(t.getAs[String]("data_date_part")),
      fec_info = Option(t.getAs[String]("fec_info")),
      cod_sis_origen = Option(t.getAs[String]("cod_sis_origen")),
      cod_especie = Option(t.getAs[String]("cod_especie")),
      cod_cartera = Option(t.getAs[String]("cod_cartera")),
      cod_disponibilidad = Option(t.getAs[String]("cod_disponibilidad")),
      cod_moneda_emision = Option(t.getAs[String]("cod_moneda_emision")),
      num_posicion_final_aux = Option(t.getAs[java.math.BigDecimal]("num_posicion_final_aux")).map(_.doubleValue()),
      coef_carry_indexado_aux = Option(t.getAs[java.math.BigDecimal]("coef_carry_indexado_aux")).map(_.doubleValue()),
      imp_cost_of_carry_aux = Option(t.getAs[java.math.BigDecimal]("imp_cost_of_carry_aux")).map(_.doubleValue()),
      num_posicion_final_aux_liq = Option(t.getAs[java.math.BigDecimal]("num_posicion_final_aux_liq")).map(_.doubleValue()),
      coef_carry_indexado_aux_liq = Option(t.getAs[java.math.BigDecimal]("coef_carry_indexado_aux_liq")).map(_.doubleValue()),
      imp_cost_of_carry_aux_liq = Option(t.getAs[java.math.BigDecimal]("imp_cost_of_carry_aux_liq")).map(_.doubleValue()),
      coef_factor_acumulado_especies = Option(t.getAs[java.math.BigDecimal]("coef_factor_acumulado_especies")).map(_.doubleValue()),
      coef_factor_indexacion_especies = Option(t.getAs[java.math.BigDecimal]("coef_factor_indexacion_especies")).map(_.doubleValue()),
      coef_factor_acumulado_especies_alco_mnac = Option(t.getAs[java.math.BigDecimal]("coef_factor_acumulado_especies_alco_mnac")).map(_.doubleValue()),
      coef_factor_indexacion_especies_alco_mnac = Option(t.getAs[java.math.BigDecimal]("coef_factor_indexacion_especies_alco_mnac")).map(_.doubleValue()),
      coef_factor_acumulado_especies_alco_mext = Option(t.getAs[java.math.BigDecimal]("coef_factor_acumulado_especies_alco_mext")).map(_.doubleValue()),
      coef_factor_indexacion_especies_alco_mext = Option(t.getAs[java.math.BigDecimal]("coef_factor_indexacion_especies_alco_mext")).map(_.doubleValue()),
      imp_posicion_merc_aux = Option(t.getAs[java.math.BigDecimal]("imp_posicion_merc_aux")).map(_.doubleValue()),
      imp_posicion_merc_aux_liq = Option(t.getAs[java.math.BigDecimal]("imp_posicion_merc_aux_liq")).map(_.doubleValue())
    ))

    // Coeficientes del ultimo dia del año anterior para el ajuste en el primer lab del año
    val query = properties.tableCalendarioMercadoAnioAnt

    prettyLog
      .log("+++ QUERY CALENDARIO MERCADO ULTIMO DIA AÑO ANTERIOR  +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    // The query has to return, in its first row, the six previous-year coefficients at positions 1
    // to 6, in the order read below. Position 0 is never read.
    val rightDF2 = sqlContext.sql(query)

    // first() throws on an empty result, and get(i) throws when the row has fewer columns. The try
    // turns either case into an exception with its own message, raised before any coefficient is
    // parsed.
    try {
      rightDF2.first().get(1)
      rightDF2.first().get(2)
      rightDF2.first().get(3)
      rightDF2.first().get(4)
      rightDF2.first().get(5)
      rightDF2.first().get(6)
    } catch {
      case _: Exception => throw new Exception(s"Existen valores en calendario_mercado para el último día del año anterior a data_date_part???")
    }

    val coef_factor_acumulado_especies_anio_ant                  = rightDF2.first().get(1).toString.toDouble
    val coef_factor_indexacion_especies_anio_ant                 = rightDF2.first().get(2).toString.toDouble
    val coef_factor_acumulado_especies_alco_mnac_anio_ant        = rightDF2.first().get(3).toString.toDouble
    val coef_factor_acumulado_especies_alco_mext_anio_ant        = rightDF2.first().get(4).toString.toDouble
    val coef_factor_indexacion_especies_alco_mnac_anio_ant       = rightDF2.first().get(5).toString.toDouble
    val coef_factor_indexacion_especies_alco_mext_anio_ant       = rightDF2.first().get(6).toString.toDouble

    // The same five cartera and currency parameters are passed to coefCartera inside the fold to
    // choose between the trading, Alco domestic and Alco foreign coefficients.
    val trd = param("P_s_Cartera")
    val err  = param("P_s_Cartera_ERR")
    val alco = param("P_s_Cartera_Alco")
    val inv  = param("P_s_Cartera_INV")
    val divisa = param("P_s_Codigo_Divisa")

    // The rows are grouped by origin, species, cartera and availability, so each group is one
    // species history. ajusteAnioAnterior then sorts each group and recomputes the cost of carry
    // from one date to the next. values and flatMap put the groups back into one flat RDD of the
    // same size.
    val tableEspeciesAntRDDActualizado = tableEspeciesAntRDD.groupBy(t =>
      (
        t.cod_sis_origen,
        t.cod_especie,
        t.cod_cartera,
        t.cod_disponibilidad
      )
    )
      .mapValues(ajusteAnioAnterior(primer_lab_anio: String, coef_factor_acumulado_especies_anio_ant, coef_factor_indexacion_especies_anio_ant,
        coef_factor_acumulado_especies_alco_mnac_anio_ant, coef_factor_acumulado_especies_alco_mext_anio_ant,
        coef_factor_indexacion_especies_alco_mnac_anio_ant, coef_factor_indexacion_especies_alco_mext_anio_ant,
        trd, err, alco, inv, divisa))
      .values
      .flatMap(identity)

    idaVuelta match {
      case "IDA" =>
        // toDF needs the implicits imported from the DataFrame's context at the top of the class,
        // which turn the case class RDD into a DataFrame.
        val tableEspeciesAntDFActualizado = tableEspeciesAntRDDActualizado.toDF()
        // IDA keeps only the recomputed rows of today's partition, since earlier rows served only
        // as the previous date in the fold.
        val rightDF = tableEspeciesAntDFActualizado.where(s"data_date_part = $load_date")
          .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "imp_cost_of_carry_aux",
            "imp_cost_of_carry_aux_liq")

        // The old cost of carry columns are dropped before the join so that the recomputed values
        // take their names. Rows with no history match get 0.0 in both columns instead of null.
        val ret = dataframe
          .drop("imp_cost_of_carry")
          .drop("imp_cost_of_carry_liq")
          .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
          .withColumn("imp_cost_of_carry", $"imp_cost_of_carry_aux")
          .withColumn("imp_cost_of_carry_liq", $"imp_cost_of_carry_aux_liq")
          .na.fill(0.0, Seq("imp_cost_of_carry", "imp_cost_of_carry_liq"))

        ret
      case "MENSUAL" =>
        val tableEspeciesAntDFActualizado = tableEspeciesAntRDDActualizado.toDF()
        // MENSUAL keeps every partition up to the load date, because every fec_info of the month
        // is being rebuilt.
        val rightDF = tableEspeciesAntDFActualizado.where(s"data_date_part <= $load_date")
          .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "imp_cost_of_carry_aux",
            "imp_cost_of_carry_aux_liq")

        // Same replacement and zero filling as in the IDA branch, over the wider set of
        // partitions.
        dataframe
          .drop("imp_cost_of_carry")
          .drop("imp_cost_of_carry_liq")
          .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
          .withColumn("imp_cost_of_carry", $"imp_cost_of_carry_aux")
          .withColumn("imp_cost_of_carry_liq", $"imp_cost_of_carry_aux_liq")
          .na.fill(0.0, Seq("imp_cost_of_carry", "imp_cost_of_carry_liq"))
    }

  }

  /**
   * Join con las especies anteriores para conseguir el importe neto de mes de mercado (concertacion y liquidacion).
   * Juntamos por fec_info, cod_sis_origen, cod_especie, cod_cartera y cod_disponibilidad; si no hay importe del
   * mes anterior nos quedamos con el importe neto del dia.
   */
  def joinWithImp_Neto_Mes_Merc(): EspeciesDsl = {

    // Maxima data_date_part del calendario
    val max_data_date_part = getMaxDataDatePart(database + ".calendario", properties.loadDate)(sqlContext)

    // Same ranking placeholders as in joinWithImp_Cost_Of_Carry, with the same line-comment rule.
    // ${max_data_date_part} also pins the calendar partition the template reads. Any idaVuelta
    // other than the two cases throws a MatchError.
    val tableEspeciesAntQry = idaVuelta match {
      case "IDA" =>
        properties.tableEspeciesAnt2
          .replaceAllLiterally("${max_data_date_part}", max_data_date_part)
          .replaceAllLiterally("${rnk2}", "rnk2 = 2 --NOS QUEDAMOS CON LA DATA_DATE_PART INMEDIATAMENTE ANTERIOR1 A LA DE HOY")
          .replaceAllLiterally("${rnk3}", "rnk3 = 1 --NOS QUEDAMOS CON LA FEC_INFO MÁXIMA DENTRO DE LA DATA_DATE_PART INMEDIATAMENTE ANTERIOR")
      case "MENSUAL" =>
        properties.tableEspeciesAnt2
          .replaceAllLiterally("${max_data_date_part}", max_data_date_part)
          .replaceAllLiterally("${rnk2}", "rnk2 >= 2 --NOS QUEDAMOS CON LA DATA_DATE_PART ANTERIORES A LA DE HOY")
          .replaceAllLiterally("${rnk3}", "rnk3 <= 30 --NOS QUEDAMOS CON LAS FEC_INFOS DENTRO DEL MES")
    }

    prettyLog
      .log("+++ QUERY IMP_NETO_MES_MERC DIA -1 +++")
      .log(tableEspeciesAntQry)
      .log("+++++++++++++++++++++++++++++++")

    // The result is read into EspecieOpt2, which adds the daily and monthly net amounts, the day
    // numbers and the four calendar markers that ajusteMensual compares with fec_info.
    val tableEspeciesAntDF: DataFrame = sqlContext.sql(tableEspeciesAntQry)

    // These five parameters reach coefCartera inside ajusteMensual, where they choose the
    // indexation factor of the previous date.
    val trd = param("P_s_Cartera")
    val err  = param("P_s_Cartera_ERR")
    val alco = param("P_s_Cartera_Alco")
    val inv  = param("P_s_Cartera_INV")
    val divisa = param("P_s_Codigo_Divisa")

    // Recorremos la fuente para manejar los nulos con valores opcionales
    val tableEspeciesAntRDD: RDD[EspecieOpt2] = tableEspeciesAntDF.map(t =>
      EspecieOpt2(
        data_date_part = Option(t.getAs[String]("data_date_part")),
        fec_info = Option(t.getAs[String]("fec_info")),
        cod_sis_origen = Option(t.getAs[String]("cod_sis_origen")),
        cod_especie = Option(t.getAs[String]("cod_especie")),
        cod_cartera = Option(t.getAs[String]("cod_cartera")),
        cod_disponibilidad = Option(t.getAs[String]("cod_disponibilidad")),
        cod_moneda_emision = Option(t.getAs[String]("cod_moneda_emision")),
        imp_cost_of_carry_aux = Option(t.getAs[java.math.BigDecimal]("imp_cost_of_carry_aux")).map(_.doubleValue()),
        imp_cost_of_carry_aux_liq = Option(t.getAs[java.math.BigDecimal]("imp_cost_of_carry_aux_liq")).map(_.doubleValue()),
        coef_factor_indexacion_especies = Option(t.getAs[java.math.BigDecimal]("coef_factor_indexacion_especies")).map(_.doubleValue()),
        coef_factor_indexacion_especies_alco_mnac = Option(t.getAs[java.math.BigDecimal]("coef_factor_indexacion_especies_alco_mnac")).map(_.doubleValue()),
        coef_factor_indexacion_especies_alco_mext = Option(t.getAs[java.math.BigDecimal]("coef_factor_indexacion_especies_alco_mext")).map(_.doubleValue()),
        imp_neto_dia_merc_aux = Option(t.getAs[java.math.BigDecimal]("imp_neto_dia_merc_aux")).map(_.doubleValue()),
        imp_neto_dia_merc_aux_liq = Option(t.getAs[java.math.BigDecimal]("imp_neto_dia_merc_aux_liq")).map(_.doubleValue()),
        imp_neto_mes_merc_aux = Option(t.getAs[java.math.BigDecimal]("imp_neto_mes_merc_aux")).map(_.doubleValue()),
        imp_neto_mes_merc_aux_liq = Option(t.getAs[java.math.BigDecimal]("imp_neto_mes_merc_aux_liq")).map(_.doubleValue()),
        dia = Option(t.getAs[java.lang.Integer]("dia")).map(_.intValue()),
        dia_ant = Option(t.getAs[java.lang.Integer]("dia_ant")).map(_.intValue()),
        primer_lab_anio_fec_info = Option(t.getAs[String]("primer_lab_anio_fec_info")),
        primer_lab_mes_natural = Option(t.getAs[String]("primer_lab_mes_natural")),
        primer_lab_mes_nonatural = Option(t.getAs[String]("primer_lab_mes_nonatural")),
        no_primer_lab_ant_si_lab = Option(t.getAs[String]("no_primer_lab_ant_si_lab"))
      )
    )

    // The rows are grouped by the same four-part key as the cost of carry step. ajusteMensual then
    // runs the monthly accumulation in date order inside each group, using the previous date's
    // result, and returns every row.
    val tableEspeciesAntRDDActualizado = tableEspeciesAntRDD
      .groupBy( t =>
        (
          t.cod_sis_origen,
          t.cod_especie,
          t.cod_cartera,
          t.cod_disponibilidad
        )
      )
      .mapValues(ajusteMensual(trd, err, alco, inv, divisa))
      .values
      .flatMap(identity)

    idaVuelta match {
      case "IDA" =>
        val tableEspeciesAntDFActualizado = tableEspeciesAntRDDActualizado.toDF()
        // IDA joins back only today's recomputed monthly amounts.
        val rightDF = tableEspeciesAntDFActualizado.where(s"data_date_part = $load_date")
          .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "imp_neto_mes_merc_aux",
            "imp_neto_mes_merc_aux_liq")

        // When no previous history matched, or the fold produced None, the monthly amount falls
        // back to today's imp_neto_dia_merc; otherwise it is the accumulated value.
        val queryConcer = s"case when imp_neto_mes_merc_aux is null then imp_neto_dia_merc else imp_neto_mes_merc_aux end"
        val queryLiq = s"case when imp_neto_mes_merc_aux_liq is null then imp_neto_dia_merc_liq else imp_neto_mes_merc_aux_liq end"

        // imp_neto_dia_merc and imp_neto_dia_merc_liq must already be on the DataFrame, because
        // the two fallback expressions read them.
        val ret = dataframe
          .drop("imp_neto_mes_merc")
          .drop("imp_neto_mes_merc_liq")
          .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
          .withColumn("imp_neto_mes_merc", expr(queryConcer))
          .withColumn("imp_neto_mes_merc_liq", expr(queryLiq))

        ret
      case "MENSUAL" =>
        val tableEspeciesAntDFActualizado = tableEspeciesAntRDDActualizado.toDF()
        // MENSUAL keeps every recomputed partition up to the load date, with the same fallback to
        // the daily amount.
        val rightDF = tableEspeciesAntDFActualizado.where(s"data_date_part <= $load_date")
          .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "imp_neto_mes_merc_aux",
            "imp_neto_mes_merc_aux_liq")

        val queryConcer = s"case when imp_neto_mes_merc_aux is null then imp_neto_dia_merc else imp_neto_mes_merc_aux end"
        val queryLiq = s"case when imp_neto_mes_merc_aux_liq is null then imp_neto_dia_merc_liq else imp_neto_mes_merc_aux_liq end"

        dataframe
          .drop("imp_neto_mes_merc")
          .drop("imp_neto_mes_merc_liq")
          .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
          .withColumn("imp_neto_mes_merc", expr(queryConcer))
          .withColumn("imp_neto_mes_merc_liq", expr(queryLiq))
    }
  }

  /**
   * Datos del dia anterior: fec_info_ant, precio de mercado, precio devengado y precio contable anteriores
   */
  def withPreciosDiaAnt(): EspeciesDsl = {

    // Maxima data_date_part del calendario
    val max_data_date_part = getMaxDataDatePart(s"${database}.calendario", properties.loadDate)(sqlContext)
    // The placeholder pins the calendar partition from which the previous-day query takes
    // fec_info_ant.
    val queryFecInfoAnt = properties.tableFecInfoAnt
      .replaceAllLiterally("${max_data_date_part}", max_data_date_part)

    prettyLog
      .log("+++ QUERY FEC_INFO DIA-1 +++")
      .log(queryFecInfoAnt)
      .log("+++++++++++++++++++++++++++++++")

    // The query has to output fec_info and fec_info_ant; the first join below uses it to add
    // fec_info_ant to each row.
    val tableFecInfoAnt = sqlContext.sql(queryFecInfoAnt)

    val key = Seq("fec_data", "cod_sis_origen", "cod_especie")
    val selectCols = key ++ Seq("cod_especie_ac", "precio_mercado", "cod_tip_instrumento")
    // The snapshot is registered under the shared temporary name so that the market price union
    // query reads it, as in withPrecioMercado.
    val relacionEspecieAliasPrecio = getCurrentSnapshotFromIncTable(s"$database.relacion_especie_alias_precio",
      properties.loadDate, primaryKeys = key, selectCols = selectCols)

    relacionEspecieAliasPrecio.registerTempTable("relacionEspecieAliasPrecio")
    val queryPrecioMercado = properties.tableUnionAssetControl

    prettyLog
      .log("+++ QUERY PRECIO_MERCADO DIA-1 +++")
      .log(queryPrecioMercado)
      .log("+++++++++++++++++++++++++++++++")

    // The renames turn today's price into the previous day's price: the query result is joined on
    // fec_info_ant instead of fec_info.
    val precioMercado = sqlContext.sql(queryPrecioMercado)
      .withColumnRenamed("fec_info", "fec_info_ant")
      .withColumnRenamed("precio_mercado", "precio_mercado_ant")

    sqlContext.dropTempTable("relacionEspecieAliasPrecio")

    val queryPrecioDevengado = properties.tablePreciosDevengadosBonos

    prettyLog
      .log("+++ QUERY PRECIOS_DEVENGADOS_BONOS +++")
      .log(queryPrecioDevengado)
      .log("+++++++++++++++++++++++++++++++")

    // The renames line up the accrued-price keys with fec_info_ant and cod_especie, so a plain
    // Seq-based join works and no duplicate key columns are left.
    val precioDevengado = sqlContext.sql(queryPrecioDevengado)
      .withColumnRenamed("fec_dato", "fec_info_ant")
      .withColumnRenamed("cod_especie_sam", "cod_especie")
      .withColumnRenamed("precio_devengado", "precio_devengado_ant")

    // The joins must stay in this order. The first adds fec_info_ant, which the next two use as a
    // key. The market price join also needs cod_especie_ac from withCodEspecieACAire.
    val res1 = dataframe
      .join(tableFecInfoAnt, Seq("fec_info"), "left_outer")
      .join(precioMercado, Seq("fec_info_ant", "cod_especie_ac"), "left_outer")
      .join(precioDevengado, Seq("fec_info_ant", "cod_especie"), "left_outer")

    val param_cartera = param("P_s_Cartera")

    // Same rule as precio_contable, applied to the previous day: P_s_Cartera takes the previous
    // market price and every other cartera the previous accrued price.
    val query_precio_contable_ant = s"case when cod_cartera='$param_cartera' then precio_mercado_ant else precio_devengado_ant end"

    // precio_devengado_ant is dropped after it has been used, while precio_mercado_ant is kept for
    // the revaluation and clean P&L steps.
    res1
    .withColumn("precio_contable_ant", expr(query_precio_contable_ant))
    .drop("precio_devengado_ant")
  }

  /**
   * Writes the revaluation UDF's result into the column named by columna. precio_mercado names the
   * price column to read, so one method serves both the market and accounting variants.
   */
  def withImp_Revaluo_Dia_X(columna: String, precio_mercado: String, liq: Boolean) : EspeciesDsl = {
   // liq chooses between the trade-date position, quantity and price columns and their settlement
   // counterparts ending in _liq; the price column named by precio_mercado is the same in both
   // cases.
   liq match {
      case false => // df de entrada no compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_revaluo_dia_x_udf($"num_posicion_inicial", $"num_posicion_final", $"precio_compra", $"precio_venta", $"$precio_mercado"
            , $"num_cantidad_comprada", $"num_cantidad_vendida"))
      case true => // df de entrada compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_revaluo_dia_x_udf($"num_posicion_inicial_liq", $"num_posicion_final_liq", $"precio_compra_liq", $"precio_venta_liq", $"$precio_mercado"
            , $"num_cantidad_comprada_liq", $"num_cantidad_vendida_liq"))
    }
  }

  /**
   * Uses the previous-day revaluation UDF; both price columns are named by the caller, and liq
   * chooses between trade-date and settlement positions and quantities.
   */
  def withImp_Revaluo_Dia_Ant_X(columna: String, precio_mercado: String, precio_mercado_ant: String, liq: Boolean) : EspeciesDsl = {
   liq match {
      case false => // df de entrada no compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_revaluo_dia_ant_merc_udf($"num_posicion_inicial", $"num_posicion_final", $"$precio_mercado", $"$precio_mercado_ant"
            , $"num_cantidad_comprada", $"num_cantidad_vendida"))
      case true => // df de entrada compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_revaluo_dia_ant_merc_udf($"num_posicion_inicial_liq", $"num_posicion_final_liq", $"$precio_mercado", $"$precio_mercado_ant"
            , $"num_cantidad_comprada_liq", $"num_cantidad_vendida_liq"))
    }
  }

  /**
   * Writes the realized-result UDF's output into columna, valued against the previous price column
   * named by precio_mercado_ant.
   */
  def withImp_Realizado_X(columna: String, precio_mercado_ant: String, liq: Boolean) : EspeciesDsl = {
   liq match {
      case false => // df de entrada no compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_realizado_x_udf($"num_posicion_inicial", $"num_posicion_final", $"precio_compra", $"precio_venta", $"$precio_mercado_ant"
            , $"num_cantidad_comprada", $"num_cantidad_vendida"))
      // In the settlement variant only the positions and quantities switch to _liq; the buy and
      // sell prices passed to the UDF are the trade-date ones.
      case true => // df de entrada compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_realizado_x_udf($"num_posicion_inicial_liq", $"num_posicion_final_liq", $"precio_compra", $"precio_venta", $"$precio_mercado_ant"
            , $"num_cantidad_comprada_liq", $"num_cantidad_vendida_liq"))
    }
  }

  /**
   * Builds one of four daily net amounts from a single template whose placeholder names are
   * replaced by text. Any columna other than the four cases throws a MatchError.
   */
  def withImp_Neto_Dia_X(columna: String) : EspeciesDsl = {
    // Calculo de imp_neto_dia_merc, imp_neto_dia_contable, imp_neto_dia_merc_liq, imp_neto_dia_contable_liq
    val sqlexpr =
      // When both positions and both traded quantities are zero, the daily net is just the cost of
      // carry. Otherwise it is the sum of the six components, so a null in any of them makes the
      // whole sum null.
      s"""
         | case when num_posicion_inicial = 0 and num_posicion_final = 0 and num_cantidad_comprada = 0 and num_cantidad_vendida = 0 then
         | imp_cost_of_carry
         | else
         | imp_revaluo_dia_ant_x + imp_revaluo_dia_x + imp_realizado_x + imp_intermediacion + imp_cost_of_carry + imp_cupones_nvl
         | end
         |""".stripMargin

    // replaceAllLiterally rewrites every occurrence, so a new placeholder must not be a substring
    // of another name in the template. Placeholders are chosen so that imp_revaluo_dia_x does not
    // occur inside imp_revaluo_dia_ant_x.
    columna match {
      case "imp_neto_dia_merc" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_merc").replaceAllLiterally("imp_revaluo_dia_x"
              , "imp_revaluo_dia_merc").replaceAllLiterally("imp_realizado_x", "imp_realizado_merc")))
      case "imp_neto_dia_contable" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_contable").replaceAllLiterally("imp_revaluo_dia_x"
              , "imp_revaluo_dia_contable").replaceAllLiterally("imp_realizado_x", "imp_realizado_contable")))
      // The settlement variants also rename the positions, quantities, intermediation, carry and
      // coupon columns to their _liq forms, which must all exist by then.
      case "imp_neto_dia_merc_liq" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("num_posicion_inicial", "num_posicion_inicial_liq")
              .replaceAllLiterally("num_posicion_final", "num_posicion_final_liq")
              .replaceAllLiterally("num_cantidad_comprada", "num_cantidad_comprada_liq")
              .replaceAllLiterally("num_cantidad_vendida", "num_cantidad_vendida_liq")
              .replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_merc_liq")
              .replaceAllLiterally("imp_revaluo_dia_x", "imp_revaluo_dia_merc_liq")
              .replaceAllLiterally("imp_realizado_x", "imp_realizado_merc_liq")
              .replaceAllLiterally("imp_intermediacion", "imp_intermediacion_liq")
              .replaceAllLiterally("imp_cost_of_carry", "imp_cost_of_carry_liq")
              .replaceAllLiterally("imp_cupones_nvl", "imp_cupones_liq_nvl")))
      case "imp_neto_dia_contable_liq" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("num_posicion_inicial", "num_posicion_inicial_liq")
              .replaceAllLiterally("num_posicion_final", "num_posicion_final_liq")
              .replaceAllLiterally("num_cantidad_comprada", "num_cantidad_comprada_liq")
              .replaceAllLiterally("num_cantidad_vendida", "num_cantidad_vendida_liq")
              .replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_contable_liq")
              .replaceAllLiterally("imp_revaluo_dia_x", "imp_revaluo_dia_contable_liq")
              .replaceAllLiterally("imp_realizado_x", "imp_realizado_contable_liq")
              .replaceAllLiterally("imp_intermediacion", "imp_intermediacion_liq")
              .replaceAllLiterally("imp_cost_of_carry", "imp_cost_of_carry_liq")
              .replaceAllLiterally("imp_cupones_nvl", "imp_cupones_liq_nvl")))
    }
  }

  /**
   * Runs the clean P&L UDF with the position, price pair and coupons that columna selects. Market
   * variants use the market prices, accounting variants the accounting prices, and the _liq
   * variants the settlement position and coupons. Any other columna throws a MatchError.
   */
  def withImp_Clean_Pl_X(columna: String) : EspeciesDsl = {
    columna match {
      case "imp_clean_pl_merc" =>
        dataframe
          .withColumn(columna
            , get_imp_clean_pl_x_udf($"num_posicion_inicial", $"precio_mercado", $"precio_mercado_ant", $"imp_cupones_nvl"))
      case "imp_clean_pl_contable" =>
        dataframe
          .withColumn(columna
            , get_imp_clean_pl_x_udf($"num_posicion_inicial", $"precio_contable", $"precio_contable_ant", $"imp_cupones_nvl"))
      case "imp_clean_pl_merc_liq" =>
        dataframe
          .withColumn(columna
            , get_imp_clean_pl_x_udf($"num_posicion_inicial_liq", $"precio_mercado", $"precio_mercado_ant", $"imp_cupones_liq_nvl"))
      case "imp_clean_pl_contable_liq" =>
        dataframe
          .withColumn(columna
            , get_imp_clean_pl_x_udf($"num_posicion_inicial_liq", $"precio_contable", $"precio_contable_ant", $"imp_cupones_liq_nvl"))
    }
  }

  /**
   * Writes the position amount UDF's result into columna from the final position, trade-date or
   * settlement by liq, and the price column named by the caller.
   */
  def withImp_Posicion_X(columna: String, precio_mercado: String, liq: Boolean) : EspeciesDsl = {
   liq match {
      case false => // df de entrada no compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_posicion_x_udf($"num_posicion_final", $"$precio_mercado"))
      case true => // df de entrada compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn(columna, get_imp_posicion_x_udf($"num_posicion_final_liq", $"$precio_mercado"))
    }
  }

  /**
   * Same textual template scheme as withImp_Neto_Dia_X, but without the cost of carry term, and a
   * flat position with no trading gives 0 instead of the carry.
   */
  def withImp_Bruto_Dia_X(columna: String) : EspeciesDsl = {
    // Calculo de imp_bruto_dia_merc, imp_bruto_dia_contable, imp_bruto_dia_merc_liq, imp_bruto_dia_contable_liq
    val sqlexpr =
      """
        | case when num_posicion_inicial = 0 and num_posicion_final = 0 and num_cantidad_comprada = 0 and num_cantidad_vendida = 0 then
        | 0
        | else
        | imp_revaluo_dia_ant_x + imp_revaluo_dia_x + imp_realizado_x + imp_intermediacion + imp_cupones_nvl
        | end
        |""".stripMargin

    // Same four cases and renaming as in withImp_Neto_Dia_X, minus the carry column. Any other
    // columna throws a MatchError.
    columna match {
      case "imp_bruto_dia_merc" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_merc").replaceAllLiterally("imp_revaluo_dia_x"
              , "imp_revaluo_dia_merc").replaceAllLiterally("imp_realizado_x", "imp_realizado_merc")))
      case "imp_bruto_dia_contable" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_contable").replaceAllLiterally("imp_revaluo_dia_x"
              , "imp_revaluo_dia_contable").replaceAllLiterally("imp_realizado_x", "imp_realizado_contable")))
      case "imp_bruto_dia_merc_liq" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("num_posicion_inicial", "num_posicion_inicial_liq")
              .replaceAllLiterally("num_posicion_final", "num_posicion_final_liq")
              .replaceAllLiterally("num_cantidad_comprada", "num_cantidad_comprada_liq")
              .replaceAllLiterally("num_cantidad_vendida", "num_cantidad_vendida_liq")
              .replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_merc_liq")
              .replaceAllLiterally("imp_revaluo_dia_x", "imp_revaluo_dia_merc_liq")
              .replaceAllLiterally("imp_realizado_x", "imp_realizado_merc_liq")
              .replaceAllLiterally("imp_intermediacion", "imp_intermediacion_liq")
              .replaceAllLiterally("imp_cupones_nvl", "imp_cupones_liq_nvl")))
      case "imp_bruto_dia_contable_liq" =>
        dataframe
          .withColumn(columna
            , expr(sqlexpr.replaceAllLiterally("num_posicion_inicial", "num_posicion_inicial_liq")
              .replaceAllLiterally("num_posicion_final", "num_posicion_final_liq")
              .replaceAllLiterally("num_cantidad_comprada", "num_cantidad_comprada_liq")
              .replaceAllLiterally("num_cantidad_vendida", "num_cantidad_vendida_liq")
              .replaceAllLiterally("imp_revaluo_dia_ant_x", "imp_revaluo_dia_ant_contable_liq")
              .replaceAllLiterally("imp_revaluo_dia_x", "imp_revaluo_dia_contable_liq")
              .replaceAllLiterally("imp_realizado_x", "imp_realizado_contable_liq")
              .replaceAllLiterally("imp_intermediacion", "imp_intermediacion_liq")
              .replaceAllLiterally("imp_cupones_nvl", "imp_cupones_liq_nvl")))
    }
  }

  /**
   * Calculo de la TIR (solo cartera ALC con vencimiento posterior a fec_info)
   */
  def withTIR(): EspeciesDsl = {
    // A null, empty or '--' maturity gives 0. Rows outside cartera ALC, or already at or past
    // maturity, give 0. DTSC computes (1/price)^(base/days) - 1, so price 0.9 over 730 days on
    // base 365 gives about 0.0541. DTAJ computes (base/days) times ln of the CER ratio over price.
    // Any other flow type gives 0.
    val sqlExpr =
      s"""
         |case when (fec_vencimiento is null) or (fec_vencimiento = '') or (fec_vencimiento = '--') then 0
         |  else
         |  case when cod_cartera='ALC' and fec_vencimiento > fec_info then
         |        case when cod_tip_flujo='DTSC' then
         |            pow(1 / precio_mercado, pow(datediff(from_unixtime(unix_timestamp(fec_vencimiento, 'yyyy-MM-dd')), from_unixtime(unix_timestamp(fec_info, 'yyyy-MM-dd'))) / num_dias_anio, -1)) - 1
         |        else
         |        case when cod_tip_flujo='DTAJ' then
         |           ln(pow((coef_cer_fec_emision / coef_cer_fec_vencimiento) / precio_mercado, 1 / (datediff(from_unixtime(unix_timestamp(fec_vencimiento, 'yyyy-MM-dd')), from_unixtime(unix_timestamp(fec_info, 'yyyy-MM-dd'))) / num_dias_anio)))
         |        else 0
         |        end
         |        end
         |  else 0
         |  end
         |end
      """.stripMargin

    // Needs precio_mercado, num_dias_anio, cod_tip_flujo and both CER coefficients from earlier
    // steps; a null among them yields a null rate in the branch that uses it.
    dataframe
      .withColumn("tir", expr(sqlExpr))
  }

  /**
   * The trade-date variant writes imp_intermediacion and the settlement variant writes
   * imp_intermediacion_liq, the column the _liq net and gross templates read.
   */
  def withImp_Intermediacion(liq: Boolean) : EspeciesDsl = {
   liq match {
      case false => // df de entrada no compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn("imp_intermediacion", get_imp_intermediacion_udf($"num_cantidad_comprada", $"num_cantidad_vendida", $"precio_compra", $"precio_venta"))
      case true => // df de entrada compuesto por liquidaciones propias y de terceros
        // The settlement variant passes settlement quantities with trade-date buy and sell prices
        // to the UDF.
        dataframe
          .withColumn("imp_intermediacion_liq", get_imp_intermediacion_udf($"num_cantidad_comprada_liq", $"num_cantidad_vendida_liq", $"precio_compra", $"precio_venta"))
    }
  }

  /**
   * Same split as withImp_Intermediacion, writing imp_cash or imp_cash_liq from the cash UDF with
   * trade-date prices in both cases.
   */
  def withImp_Cash(liq: Boolean) : EspeciesDsl = {
    liq match {
      case false => // df de salida no compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn("imp_cash", get_imp_cash_udf($"num_cantidad_comprada", $"num_cantidad_vendida", $"precio_compra", $"precio_venta"))
      case true => // df de salida compuesto por liquidaciones propias y de terceros
        dataframe
          .withColumn("imp_cash_liq", get_imp_cash_udf($"num_cantidad_comprada_liq", $"num_cantidad_vendida_liq", $"precio_compra", $"precio_venta"))
    }
  }

  /**
   * Join con los cupones de bonos del dia (imp_cupones) y del dia anterior (imp_cupones_ant), con nulos a 0
   */
  def withImp_Cupones() : EspeciesDsl = {
    // A single coupon template is used twice: once keyed on fec_info_ant to produce
    // imp_cupones_ant, and once on fec_info to produce imp_cupones.
    val queryAnt = properties.tableCuponesBonos
      .replaceAllLiterally("${fecha_info}", "fec_info_ant")
      .replaceAllLiterally("${col_imp_cupones}", "imp_cupones_ant")

    val query = properties.tableCuponesBonos
      .replaceAllLiterally("${fecha_info}", "fec_info")
      .replaceAllLiterally("${col_imp_cupones}", "imp_cupones")

    prettyLog
      .log("+++ QUERY CUPONES BONOS +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    // Only the current-day query is logged; the previous-day one is run without being logged.
    val rightDFAnt = sqlContext.sql(queryAnt)
    val rightDF = sqlContext.sql(query)

    // imp_cupones is dropped first so that the joined value replaces it. The previous-day join
    // needs fec_info_ant from withPreciosDiaAnt. The _nvl copies are filled with 0.0 while
    // imp_cupones and imp_cupones_ant keep their nulls.
    dataframe.drop("imp_cupones")
      .join(rightDFAnt, Seq("fec_info_ant", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_portafolio", "cod_disponibilidad"), "left_outer")
      .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "cod_portafolio"), "left_outer")
      .withColumn("imp_cupones_nvl", $"imp_cupones")
      .withColumn("imp_cupones_ant_nvl", $"imp_cupones_ant")
      .na.fill(0.0, Seq("imp_cupones_nvl"))
      .na.fill(0.0, Seq("imp_cupones_ant_nvl"))
  }

  /**
   * Calcula el coeficiente de carry indexado (concertacion y liquidacion):
   *   ((compras * precio compra) - (ventas * precio venta) - cupones) / coeficiente de factor acumulado
   *   segun la cartera y la moneda de emision.
   * Fuentes:
   *    - Tabla de especies total: snapshot por fec_info_ant, cod_sis_origen, cod_especie, cod_cartera y cod_disponibilidad
   *    - Calendario de mercado: coeficientes del dia anterior (renombrados a *_ant) y del dia
   */
  def withCoef_Carry_Indexado() : EspeciesDsl = {
    // The configured query has to output the five snapshot key columns and the selected carry and
    // position columns listed below.
    val tableEspeciesTotal = sqlContext.sql(properties.tableEspeciesTotal)

    prettyLog
      .log("+++ QUERY ESPECIES TOTAL +++")
      .log(properties.tableEspeciesTotal)
      .log("+++++++++++++++++++++++++++++++")

    val key = Seq("fec_info_ant", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad")
    val selectCols = key ++ Seq("coef_carry_indexado_ant", "coef_carry_indexado_ant_liq", "num_posicion_final_ant")

    // The query result has no table of its own, so it is registered under a temporary name that
    // the snapshot helper can take as a table name; the name is dropped right after.
    tableEspeciesTotal.registerTempTable("tableEspeciesTotal")
    val snapshotEspecies = getCurrentSnapshotFromIncTable("tableEspeciesTotal",
      properties.loadDate, primaryKeys = key, selectCols = selectCols)

    sqlContext.dropTempTable("tableEspeciesTotal")

    // Adds the previous day's indexed carry and final position, keyed on fec_info_ant, so
    // withPreciosDiaAnt must have run before.
    val res = dataframe.join(snapshotEspecies, Seq("fec_info_ant", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")

    val query = properties.tableCalendarioMercado
    val rightDF = sqlContext.sql(query)

    prettyLog
      .log("+++ QUERY CALENDARIO MERCADO +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    // The calendar is joined twice. The first join, on fec_info_ant, brings the previous day's
    // coefficients, which are renamed with an _ant suffix and lose their fec_info copy. The second
    // join, on fec_info, brings today's coefficients under the plain names that the expressions
    // read.
    val res1 = res.join(rightDF, res("fec_info_ant") === rightDF("fec_info"), "left_outer")
      .withColumnRenamed("coef_factor_acumulado_especies", "coef_factor_acumulado_especies_ant")
      .withColumnRenamed("coef_factor_indexacion_especies", "coef_factor_indexacion_especies_ant")
      .withColumnRenamed("coef_factor_acumulado_especies_alco_mnac", "coef_factor_acumulado_especies_alco_mnac_ant")
      .withColumnRenamed("coef_factor_acumulado_especies_alco_mext", "coef_factor_acumulado_especies_alco_mext_ant")
      .withColumnRenamed("coef_factor_indexacion_especies_alco_mnac", "coef_factor_indexacion_especies_alco_mnac_ant")
      .withColumnRenamed("coef_factor_indexacion_especies_alco_mext", "coef_factor_indexacion_especies_alco_mext_ant")
      .drop(rightDF("fec_info"))
      .join(rightDF, Seq("fec_info"), "left_outer")

    // Net traded amount minus coupons, divided by the accumulated factor of the cartera. For
    // example, buying 10 at 100 with no sales and 0 coupons, with a factor of 1.25, gives 1000 /
    // 1.25 = 800. A cartera outside the four parameters has a null divisor, which makes the result
    // null.
    val sqlexpr =
      s"""
         | ((num_cantidad_comprada * precio_compra) - (num_cantidad_vendida * precio_venta) - imp_cupones_nvl) /
         | (
         | case when cod_cartera='${param("P_s_Cartera")}' or cod_cartera='${param("P_s_Cartera_ERR")}' then coef_factor_acumulado_especies
         | else
         | case when cod_cartera='${param("P_s_Cartera_Alco")}' or cod_cartera='${param("P_s_Cartera_INV")}' then
         |   case when cod_moneda_emision='${param("P_s_Codigo_Divisa")}' then coef_factor_acumulado_especies_alco_mnac else coef_factor_acumulado_especies_alco_mext
         |   end
         | end
         | end
         | )
         | """.stripMargin

    // Same formula on settlement quantities, prices and coupons; the divisor is the same
    // accumulated factor, chosen by cartera and currency.
    val sqlexprliq =
      s"""
         | ((num_cantidad_comprada_liq * precio_compra_liq) - (num_cantidad_vendida_liq * precio_venta_liq) - imp_cupones_liq_nvl) /
         | (
         | case when cod_cartera='${param("P_s_Cartera")}' or cod_cartera='${param("P_s_Cartera_ERR")}' then coef_factor_acumulado_especies
         | else
         | case when cod_cartera='${param("P_s_Cartera_Alco")}' or cod_cartera='${param("P_s_Cartera_INV")}' then
         |   case when cod_moneda_emision='${param("P_s_Codigo_Divisa")}' then coef_factor_acumulado_especies_alco_mnac else coef_factor_acumulado_especies_alco_mext
         |   end
         | end
         | end
         | )
         | """.stripMargin

    // Adds coef_carry_indexado and coef_carry_indexado_liq; the intermediate calendar columns,
    // _ant and current alike, stay on the DataFrame.
    res1
    .withColumn("coef_carry_indexado"
               , expr(sqlexpr))
    .withColumn("coef_carry_indexado_liq"
               , expr(sqlexprliq))
 }

  /**
   * Join con el staging de Modellica: final_stage y provision_amount
   */
  def withArg_Staging(): EspeciesDsl = {

    // The placeholder in the staging query is replaced with the table name held in the parameter
    // of the same name.
    val query = properties.tableArgStaging
      .replaceAllLiterally("${P_s_Modellica_Modellica_Staging_Tablename}", param("P_s_Modellica_Modellica_Staging_Tablename"))

    prettyLog
      .log("+++    QUERY ARG_STAGING    +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(query)

    // The joined fi_st takes the place of any existing final_stage. provision_amount is dropped so
    // that the UDF below can write it again, starting from a literal 0 as the staging amount.
    val res = dataframe
      .join(rightDF, Seq("cod_sis_origen", "cod_especie", "cod_cartera"), "left_outer")
      .drop("final_stage")
      .withColumnRenamed("fi_st", "final_stage")
      .withColumn("arg_staging_provision_amount", lit(0))
      .drop("provision_amount")

    // The UDF reads the initial position, the 0 literal and sum_posi_non_neg_agrup, which must
    // come from the staging query. Both helper columns are dropped afterwards.
    res.withColumn("provision_amount", get_provision_amount_udf($"num_posicion_inicial", $"arg_staging_provision_amount", $"sum_posi_non_neg_agrup"))
      .drop("arg_staging_provision_amount").drop("sum_posi_non_neg_agrup")
  }

  /*
   * Obtencion de pd_lt_ifrs9_temporal:
   * - cargaOrigPD = TRUE => de la tabla pd_originacion_bonos (maxima data_date_part)
   * - cargaOrigPD = FALSE => de la consulta IFRS9 con el ultimo dia laborable del mes anterior
   */
  def withModellicaUltLaborableMesAnterior(): EspeciesDsl = {
    // cargaOrigPD chooses the source of pd_lt_ifrs9_temporal. In both branches the existing column
    // is dropped first, so the joined query supplies the new value.
    val res = cargaOrigPD match {
      case "TRUE" =>
        val max_data_date_part = getMaxDataDatePart(database + ".pd_originacion_bonos", properties.loadDate)(sqlContext)
        // The origination PD query is pinned to the latest pd_originacion_bonos partition, as
        // found by getMaxDataDatePart for the load date.
        val query = properties.tablePDOrigBonos.replaceAllLiterally("${max_data_date_part}", max_data_date_part)
        prettyLog.log("+++ QUERY PD_ORIGINACION_BONOS +++").log(query).log("++++++++++++++++++++++++++++++++++")

        val rightDF = sqlContext.sql(query)

        val res = dataframe.drop("pd_lt_ifrs9_temporal")
          .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")

        res
      case "FALSE" =>
        // The IFRS9 query receives the date returned by getLastWeekDayMonthBefore for the calendar
        // and the load date.
        val ultDiaMesAnt = getLastWeekDayMonthBefore(database + ".calendario", load_date)
        val query = properties.tableIFRS9tmp.replaceAllLiterally("${ultDiaMesAnt}", ultDiaMesAnt)
        val rightDF = sqlContext.sql(query)
        // Joined on the full five-column key; rows with no match keep a null pd_lt_ifrs9_temporal.
        dataframe.drop("pd_lt_ifrs9_temporal")
          .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
    }
    res
  }

  /**
   * Join con la expected loss de Modellica y actualizacion de pd_lt_ifrs9_temporal si procede
   */
  def withArgExpectedLoss(): EspeciesDsl = {

    // The placeholder in the expected-loss query is replaced with the table name held in the
    // parameter of the same name.
    val query = properties.tableArgExpectedLoss
      .replaceAllLiterally("${P_s_Modellica_Modellica_ExpectedLoss_Tablename}", param("P_s_Modellica_Modellica_ExpectedLoss_Tablename"))

    prettyLog
      .log("+++ QUERY ARG_EXPECTED_LOSS +++")
      .log(query)
      .log("+++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(query)

    // The threshold is parsed once here; a parameter that is not an integer throws
    // NumberFormatException before the join.
    val num_meses_vigencia_target = param("P_s_Meses_Vigencia_PD").toInt

    // portfolio_ifrs9 is dropped so the query supplies it. The UDF then decides between the
    // current and post-modification PD from num_meses_vigencia and the threshold, which means
    // withNum_Meses must run first. Helper columns left by earlier steps are dropped afterwards.
    dataframe
      .drop("portfolio_ifrs9")
      .join(rightDF, Seq("cod_sis_origen", "cod_especie", "cod_cartera"), "left_outer")
      .withColumn("pd_lt_ifrs9_temporal"
        , updateExpectedLossIfRequiredUdf($"pd_lt_ifrs9_temporal", $"pd_lt_ifrs9_temporal_post_mod", $"num_meses_vigencia", lit(num_meses_vigencia_target)))
      .drop("pd_lt_ifrs9_temporal_post_mod")
      .drop("arg_staging_provision_amount")
      .drop("sum_posi_non_neg_agrup")
  }

  /* Meses transcurridos desde la fecha de emision hasta fec_info (num_meses_vigencia)
   * y desde fec_info hasta el vencimiento (num_plazo_remanente)
   */
  def withNum_Meses(): EspeciesDsl = {
    // The same UDF is called with the later date first both times: fec_info against the issue
    // start date, and the maturity against fec_info.
    dataframe
      .withColumn("num_meses_vigencia", get_num_meses_udf($"fec_info", $"fec_inicio_emision"))
      .withColumn("num_plazo_remanente", get_num_meses_udf($"fec_vencimiento", $"fec_info"))
  }

  /**
   * Calcula el importe neto del mes de mercado (concertacion y liquidacion):
   *  - Si es el primer dia laborable del año o es el primer día natural del mes => importe neto del dia
   *  - Si es el primer día laborable del mes (no coincide con el primer día natural del mes) => importe neto del dia
   *    mas el cost of carry indexado
   *  - Si el dia anterior tambien es laborable => importe neto del mes anterior + importe neto del dia
   *  - Resto de días => ademas se suma el cost of carry anterior indexado por los dias no laborables
   * Fuentes:
   *  - Calendario para calcular los primeros dias
   */
  def withImp_Neto_Mes_Merc() : EspeciesDsl = {

    // Pins every calendar query below to the latest calendar partition.
    val max_data_date_part = getMaxDataDatePart(database + ".calendario", properties.loadDate)(sqlContext)

    // The DataFrame is registered as df so that the four calendar queries can join it in SQL; the
    // name is dropped once all four DataFrames have been built.
    dataframe.registerTempTable("df")
    // Matches working days whose previous working day falls in an earlier year, within fec_info's
    // year. Each df row therefore gets the first working day of its year as primer_lab_anio.
    val query_primer_lab_anio =
      s"""select fec_info, cod_sis_origen, cod_especie, cod_cartera, cod_disponibilidad,
         |fec_yyyy_mm_dd as primer_lab_anio
         |from $database.calendario cal, df
         |where (substr(laborable_anterior_yyyymmdd,1,4)) < (substr(fec_yyyymmdd,1,4)) and substr(fec_info, 1, 4) = substr(fec_yyyymmdd, 1, 4)
         |and flag_laborable=1 and cal.data_date_part = '$max_data_date_part'""".stripMargin

    // Matches working days that fall on day 1 of fec_info's month and whose previous working day
    // equals the laborable_mes_anterior_yyyymmdd column.
    val query_primer_lab_mes_natural =
      s"""select fec_info, cod_sis_origen, cod_especie, cod_cartera, cod_disponibilidad,
         |fec_yyyy_mm_dd as primer_lab_mes_natural
         |from $database.calendario cal, df
         |where laborable_anterior_yyyymmdd=laborable_mes_anterior_yyyymmdd and substr(fec_info, 1, 7) = substr(fec_yyyy_mm_dd, 1, 7)
         |and flag_laborable=1 and cal.dia=1 and cal.data_date_part = '$max_data_date_part'""".stripMargin

    // Same test as the natural case, but the working day falls after day 1, so the month started
    // on a non-working day.
    val query_primer_lab_mes_nonatural =
      s"""select fec_info, cod_sis_origen, cod_especie, cod_cartera, cod_disponibilidad,
         |fec_yyyy_mm_dd as primer_lab_mes_nonatural
         |from $database.calendario cal, df
         |where laborable_anterior_yyyymmdd=laborable_mes_anterior_yyyymmdd and substr(fec_info, 1, 7) = substr(fec_yyyy_mm_dd, 1, 7)
         |and flag_laborable=1 and cal.dia>1 and cal.data_date_part = '$max_data_date_part'""".stripMargin

    // Matches only when fec_info is itself a working day whose previous working day is exactly one
    // calendar day earlier, compared by the day digits at positions 7-8 of yyyyMMdd.
    val query_no_primer_lab_ant_si_lab =
      s"""select fec_info, cod_sis_origen, cod_especie, cod_cartera, cod_disponibilidad,
         |fec_yyyy_mm_dd as no_primer_lab_ant_si_lab
         |from $database.calendario cal, df
         |where laborable_anterior_yyyymmdd<>laborable_mes_anterior_yyyymmdd and fec_info=fec_yyyy_mm_dd
         |and (cast(substr(fec_yyyymmdd,7,2) as int) - cast(substr(laborable_anterior_yyyymmdd,7,2) as int) = 1)
         |and flag_laborable=1 and cal.data_date_part = '$max_data_date_part'""".stripMargin

    prettyLog
      .log("+++++ QUERIES CALENDARIO +++++")
      .log(query_primer_lab_anio)
      .log(query_primer_lab_mes_natural)
      .log(query_primer_lab_mes_nonatural)
      .log(query_no_primer_lab_ant_si_lab)
      .log("+++++++++++++++++++++++++++++++")

    // All four DataFrames are built while df is still registered, which is why the drop comes
    // after them.
    val rightDF1 = sqlContext.sql(query_primer_lab_anio)
    val rightDF2 = sqlContext.sql(query_primer_lab_mes_natural)
    val rightDF3 = sqlContext.sql(query_primer_lab_mes_nonatural)
    val rightDF4 = sqlContext.sql(query_no_primer_lab_ant_si_lab)

    sqlContext.dropTempTable("df")

    // Each join adds one marker column that is null when its calendar condition does not hold for
    // that row; the case expressions below compare these markers with fec_info.
    val res = dataframe
      .join(rightDF1, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
      .join(rightDF2, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
      .join(rightDF3, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
      .join(rightDF4, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")

    // Evaluated in order: first working day of the year or a natural month start gives the daily
    // net. A non-natural month start adds the indexed carry. A working previous day adds the
    // previous monthly net. Otherwise the previous carry is indexed over the non-working days, so
    // daily 50, previous 400, carry 3, factor 2, dia 10 and dia_ant 7 give 50 + 400 + 3*2^2/1 =
    // 462.
    val query_imp_neto_mes_merc =
      s"""--Si es el primer día laborable del año o es el primer día natural del mes
          case when (primer_lab_anio = fec_info) or (primer_lab_mes_natural = fec_info)
          then
            imp_neto_dia_merc
          else
            --Caso primer día laborable del mes no coincidente con primer día natural del mes
            case when (primer_lab_mes_nonatural = fec_info)
            then
               imp_neto_dia_merc + imp_cost_of_carry * pow((1 - coef_factor_indexacion_especie_ant), -(dia - 1)) / (coef_factor_indexacion_especie_ant - 1)
            else
              case when (no_primer_lab_ant_si_lab = fec_info) --No es primer día laborale del mes y día anterior también es laborable
              then
                imp_neto_dia_merc + imp_neto_mes_merc_ant
              else -- Caso no es primer día laborable del mes y día anterior no es laborable
                imp_neto_dia_merc + imp_neto_mes_merc_ant + imp_cost_of_carry_ant * pow(coef_factor_indexacion_especie_ant, ( (dia - dia_ant ) - 1 ) )/ (coef_factor_indexacion_especie_ant - 1 )
              end
            end
          end
      """

    // Settlement twin of the expression above, reading the _liq daily, monthly and carry columns
    // with the same indexation factor.
    val query_imp_neto_mes_merc_liq =
      s"""--Si es el primer día laborable del año o es el primer día natural del mes
          case when (primer_lab_anio = fec_info) or (primer_lab_mes_natural = fec_info)
          then
            imp_neto_dia_merc_liq
          else
            --Caso primer día laborable del mes no coincidente con primer día natural del mes
            case when (primer_lab_mes_nonatural = fec_info)
            then
               imp_neto_dia_merc_liq + imp_cost_of_carry_liq * pow((1 - coef_factor_indexacion_especie_ant), -(dia - 1)) / (coef_factor_indexacion_especie_ant - 1)
            else
              case when (no_primer_lab_ant_si_lab = fec_info) --No es primer día laborale del mes y día anterior también es laborable
              then
                imp_neto_dia_merc_liq + imp_neto_mes_merc_ant_liq
              else -- Caso no es primer día laborable del mes y día anterior no es laborable
                imp_neto_dia_merc_liq + imp_neto_mes_merc_ant_liq + imp_cost_of_carry_ant_liq * pow(coef_factor_indexacion_especie_ant, ( (dia - dia_ant ) - 1 ) )/ (coef_factor_indexacion_especie_ant - 1 )
              end
            end
          end
      """

    prettyLog
      .log("+++ LOGICA IMP_NETO_MES_MERC +++")
      .log(query_imp_neto_mes_merc)
      .log(query_imp_neto_mes_merc_liq)
      .log("+++++++++++++++++++++++++++++++")

    // Both monthly columns are written with withColumn, so any earlier values under those names
    // are replaced.
    res
      .withColumn("imp_neto_mes_merc", expr(query_imp_neto_mes_merc))
      .withColumn("imp_neto_mes_merc_liq", expr(query_imp_neto_mes_merc_liq))
  }

  /**
   * Join con el cubo BAM de concertacion (precios y cantidades compradas/vendidas), con nulos a 0
   */
  def joinWithCuboBamConcertacion: EspeciesDsl = {
    // The trade-date cube query has to output the five join keys plus the buy and sell prices and
    // quantities.
    val tableCuboBamConcertacionQry = properties.tableCuboBamConcertacion

    prettyLog
      .log("+++ QUERY CUBO BAM CONCERTACION +++")
      .log(tableCuboBamConcertacionQry)
      .log("+++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(tableCuboBamConcertacionQry)

    // Rows with no trade that day get 0.0 in the four price and quantity columns, so the
    // arithmetic in later steps does not turn null.
    dataframe
      .join(rightDF, Seq("fec_info", "cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "left_outer")
      .na.fill(0.0, Seq("precio_compra", "precio_venta", "num_cantidad_comprada", "num_cantidad_vendida"))
  }

  /**
   * Join con el cubo BAM de liquidacion para la fecha de carga, con nulos a 0
   */
  def joinWithCuboBamLiquidacion: EspeciesDsl = {
    // ${fecha} becomes the load date, so the settlement query is taken as of today's run.
    val tableCuboBamLiquidacionQry = properties.tableCuboBamLiquidacion
      .replaceAllLiterally("${fecha}", properties.loadDate)

    prettyLog
      .log("+++ QUERY CUBO BAM LIQUIDACION +++")
      .log(tableCuboBamLiquidacionQry)
      .log("+++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(tableCuboBamLiquidacionQry)

    // Same zero filling as the trade-date join, applied to the _liq prices and quantities.
    dataframe
      .join(rightDF, Seq("fec_info", "cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "left_outer")
      .na.fill(0.0, Seq("precio_compra_liq", "precio_venta_liq", "num_cantidad_comprada_liq", "num_cantidad_vendida_liq"))
  }

  /**
   * Posiciones de liquidacion a partir de la ultima fecha de liquidacion del cubo BAM anterior o igual a fec_info
   */
  def joinWithCuboBamLiquidacionPosicionesOLD: EspeciesDsl = {
    // When a settlement falls on fec_info, the initial settlement position is that settlement's
    // initial position. An earlier settlement contributes its final position. Without any
    // settlement the position is 0.
    val num_posicion_inicial_liq_expr =
      s"""
         | case
         | when fec_liquidacion_cbam is NULL then 0
         | when fec_info = fec_liquidacion_cbam then num_posicion_inicial_liq_cbam
         | when fec_liquidacion_cbam < fec_info then num_posicion_final_liq_cbam
         | else 0
         | end as num_posicion_inicial_liq
      """.stripMargin

    // The final settlement position is the settlement's final position when the dates match. Any
    // other case, including an earlier settlement, gives 0, because the ranked rows keep only
    // dates on or before fec_info and the third branch needs a later one.
    val num_posicion_final_liq_expr =
      s"""
         | case
         | when fec_liquidacion_cbam is NULL then 0
         | when fec_info = fec_liquidacion_cbam then num_posicion_final_liq_cbam
         | when fec_info < fec_liquidacion_cbam then num_posicion_final_liq_cbam
         | else 0
         | end as num_posicion_final_liq
      """.stripMargin

    val tableCuboBamLiquidacionPosicionesQry = properties.tableCuboBamLiquidacionPosiciones

    prettyLog
      .log("+++ QUERY CUBO BAM LIQUIDACION POSICIONES +++")
      .log(tableCuboBamLiquidacionPosicionesQry)
      .log("+++++++++++++++++++++++++++++++")

    val tableCuboBamLiquidacionPosiciones = sqlContext.sql(tableCuboBamLiquidacionPosicionesQry)

    // Partitioning leaves out fec_info, so each position key keeps a single latest settlement,
    // paired with the fec_info of the row it came from. The result is persisted with
    // MEMORY_AND_DISK_SER before the back join.
    val rightDF = dataframe
      .join(tableCuboBamLiquidacionPosiciones, Seq("cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "inner")
      .where("fec_liquidacion_cbam <= fec_info")
      .withColumn("rank",
        row_number().over(Window.partitionBy("cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen").orderBy($"fec_liquidacion_cbam".desc)))
      .filter("rank = 1")
      .withColumn("num_posicion_inicial_liq", expr(num_posicion_inicial_liq_expr))
      .withColumn("num_posicion_final_liq", expr(num_posicion_final_liq_expr))
      .select("fec_info", "cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen", "num_posicion_inicial_liq", "num_posicion_final_liq")
      .persist(StorageLevel.MEMORY_AND_DISK_SER)

    // The back join fills positions only where the key and that fec_info match; every other row
    // gets 0.0 in both columns.
    dataframe
      .join(rightDF, Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
      .na.fill(0.0, Seq("num_posicion_inicial_liq", "num_posicion_final_liq"))
  }

  /**
   * Posiciones de liquidacion: por cada fec_info nos quedamos con la ultima liquidacion del cubo BAM
   * anterior o igual a fec_info (flt_rnk = 1); si no la hay, posiciones a 0
   */
  def joinWithCuboBamLiquidacionPosiciones: EspeciesDsl = {
    // flt_rnk is 1 only when a settlement exists on or before fec_info. Without a settlement, or
    // with only later ones, the initial position is 0. A same-day settlement gives its initial
    // position and an earlier one its final position.
    val num_posicion_inicial_liq_expr =
      s"""
         | case
         | when (flt_rnk is null OR flt_rnk = 0) and fec_liquidacion_cbam is NULL then 0
         | when flt_rnk = 1 and fec_info = fec_liquidacion_cbam then num_posicion_inicial_liq_cbam
         | when flt_rnk = 1 and fec_liquidacion_cbam < fec_info then num_posicion_final_liq_cbam
         | else 0
         | end as num_posicion_inicial_liq
      """.stripMargin

    // With flt_rnk 1, a same-day or earlier settlement gives its final position; every other case
    // gives 0.
    val num_posicion_final_liq_expr =
      s"""
         | case
         | when (flt_rnk is null OR flt_rnk = 0) and fec_liquidacion_cbam is NULL then 0
         | when flt_rnk = 1 and fec_info = fec_liquidacion_cbam then num_posicion_final_liq_cbam
         | when flt_rnk = 1 and fec_liquidacion_cbam < fec_info then num_posicion_final_liq_cbam
         | else 0
         | end as num_posicion_final_liq
      """.stripMargin

    val tableCuboBamLiquidacionPosicionesQry = properties.tableCuboBamLiquidacionPosiciones

    prettyLog
      .log("+++ QUERY CUBO BAM LIQUIDACION POSICIONES +++")
      .log(tableCuboBamLiquidacionPosicionesQry)
      .log("+++++++++++++++++++++++++++++++")

    val tableCuboBamLiquidacionPosiciones = sqlContext.sql(tableCuboBamLiquidacionPosicionesQry)

    // The left outer join keeps rows that have no settlement. Ordering by flt_rnk first puts the
    // latest settlement on or before fec_info ahead of any later one. rank 1 keeps one row per
    // fec_info and position key, and the joined cube columns stay on the result.
    dataframe
      .join(tableCuboBamLiquidacionPosiciones, Seq("cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "left_outer")
      .withColumn("flt_rnk", expr("case when fec_liquidacion_cbam <= fec_info then 1 else 0 end as flt_rnk"))
      .withColumn("rank",
        row_number().over(Window.partitionBy("fec_info", "cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen")
          .orderBy($"flt_rnk".desc, $"fec_liquidacion_cbam".desc)))
      .filter("rank = 1")
      .withColumn("num_posicion_inicial_liq", expr(num_posicion_inicial_liq_expr))
      .withColumn("num_posicion_final_liq", expr(num_posicion_final_liq_expr))
  }

  /**
   * Join con el cubo BAM de liquidacion del dia anterior (columnas renombradas a *_ant_liq)
   */
  def joinWithCuboBamLiquidacionAnt: EspeciesDsl = {
    // The previous day comes from the calendar through getDayBefore and replaces ${fecha} in the
    // query below.
    val diaAnt = getDayBefore(s"$database.calendario", properties.loadDate)

    // The renames are plain text replacements in the settlement template. The two quantity names
    // gain an alias so that the source column is still read. The price names are replaced
    // outright, so the template's price columns must resolve under the new names.
    val tableCuboBamLiquidacionQry = properties.tableCuboBamLiquidacion
      .replaceAllLiterally("precio_compra_liq", "precio_compra_ant_liq")
      .replaceAllLiterally("precio_venta_liq", "precio_venta_ant_liq")
      .replaceAllLiterally("num_cantidad_comprada_liq", "num_cantidad_comprada_liq as num_cantidad_comprada_ant_liq")
      .replaceAllLiterally("num_cantidad_vendida_liq", "num_cantidad_vendida_liq as num_cantidad_vendida_ant_liq")
      .replaceAllLiterally("${fecha}", diaAnt)

    prettyLog
      .log("+++ QUERY CUBO BAM LIQUIDACION DIA - 1 +++")
      .log(tableCuboBamLiquidacionQry)
      .log("+++++++++++++++++++++++++++++++")

    val rightDF = sqlContext.sql(tableCuboBamLiquidacionQry)

    // Joined on today's fec_info even though the query is taken as of the previous day; the four
    // _ant_liq columns default to 0.0.
    dataframe
      .join(rightDF, Seq("fec_info", "cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "left_outer")
      .na.fill(0.0, Seq("precio_compra_ant_liq", "precio_venta_ant_liq", "num_cantidad_comprada_ant_liq", "num_cantidad_vendida_ant_liq"))
  }

  /**
   * Fecha minima de informacion de liquidaciones: primer laborable del mes en curso o del mes anterior,
   * segun el parametro P_s_num_dias_cubo_bam_mes_siguiente
   */
  def min_fec_info(data_date_part: String): String = {
    // data_date_part must be yyyyMMdd: the year comes from characters 0-4 and the month from 4-6,
    // and toInt throws on anything else.
    val fec_en_curso_anio = data_date_part.slice(0, 4).toInt
    val fec_en_curso_mes = data_date_part.slice(4, 6).toInt
    val fec_en_curso_menos_1_mes = dataDatePartMinusMonths(data_date_part, 1)
    val mes_anterior_anio = fec_en_curso_menos_1_mes.slice(0, 4).toInt
    val mes_anterior_mes = fec_en_curso_menos_1_mes.slice(4, 6).toInt
    // The month before is obtained through dataDatePartMinusMonths, so a January load date reads
    // December of the previous year.
    val primer_laborable_mes_anterior = nLaborableMes(database, data_date_part, 1, mes_anterior_anio, mes_anterior_mes)
    val primer_laborable_mes_en_curso = nLaborableMes(database, data_date_part, 1, fec_en_curso_anio, fec_en_curso_mes)
    val num_dias_cubo_bam_mes_siguiente = param("P_s_num_dias_cubo_bam_mes_siguiente").toInt
    // With P_s_num_dias_cubo_bam_mes_siguiente at 3, a load date up to and including the third
    // working day of its month gives the first working day of the previous month, and any later
    // load date gives that of its own month. At 0 it always gives the current month.
    val ret =
      if (num_dias_cubo_bam_mes_siguiente == 0)
        primer_laborable_mes_en_curso
      else {
        // Hasta el n-esimo laborable del mes en curso seguimos tomando el mes anterior
        val n_laborable_mes_en_curso = nLaborableMes(properties.database, data_date_part, num_dias_cubo_bam_mes_siguiente, fec_en_curso_anio, fec_en_curso_mes)
        // The comparison is between yyyyMMdd strings, so lexical order matches date order.
        if (data_date_part <= n_laborable_mes_en_curso)
          primer_laborable_mes_anterior
        else
          primer_laborable_mes_en_curso
      }
    ret
  }

  /**
   * Join con los cupones de bonos de liquidacion entre la fecha minima de liquidaciones y la fecha de carga
   */
  def joinWithCuponesBonosLiq: EspeciesDsl = {
    // Both bounds are turned into yyyy-MM-dd before being pasted into the query, which matches the
    // fec_info format the output DataFrame carries.
    val minFecDatoCupLiq = yyyyMMdd_TO_yyyy_MM_dd(min_fec_info(properties.loadDate))
    val maxFecDatoCupLiq = yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate)

    // ${imp_cupones_liq} names the output column, and the two bounds limit the coupon dates to the
    // window from min_fec_info up to the load date.
    val tableCuponesBonosLiqQry = properties.tableCuponesBonosLiq
      .replaceAllLiterally("${imp_cupones_liq}", "imp_cupones_liq")
      .replaceAllLiterally("${min_fec_info}", minFecDatoCupLiq)
      .replaceAllLiterally("${max_fec_info}", maxFecDatoCupLiq)

    prettyLog
      .log("+++ QUERY CUPONES_BONOS_LIQ +++")
      .log(tableCuponesBonosLiqQry)
      .log("+++++++++++++++++++++++++++++++")

    val tableCuponesBonosLiq = sqlContext.sql(tableCuponesBonosLiqQry)

    // imp_cupones_liq is dropped first so that the joined value takes its place. The _nvl copy
    // defaults to 0.0 while imp_cupones_liq keeps its null.
    dataframe
      .drop("imp_cupones_liq")
      .join(tableCuponesBonosLiq, Seq("fec_info", "cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "left_outer")
      .withColumn("imp_cupones_liq_nvl", $"imp_cupones_liq")
      .na.fill(0.0, Seq("imp_cupones_liq_nvl"))
  }

  /**
   * Join con los cupones de bonos de liquidacion del dia anterior por fec_info_ant
   */
  def joinWithCuponesBonosLiqAnt: EspeciesDsl = {
    // The window is recomputed for the previous day: min_fec_info runs on diaAnt, so its month
    // boundary may fall in a different month than today's.
    val diaAnt = getDayBefore(s"$database.calendario", properties.loadDate)
    val minFecDatoCupLiqAnt = yyyyMMdd_TO_yyyy_MM_dd(min_fec_info(diaAnt))
    val maxFecDatoCupLiqAnt = yyyyMMdd_TO_yyyy_MM_dd(diaAnt)

    // The output column becomes imp_cupones_ant_liq, and the window bounds come from the previous
    // day.
    val tableCuponesBonosLiqAntQry = properties.tableCuponesBonosLiq
      .replaceAllLiterally("${imp_cupones_liq}", "imp_cupones_ant_liq")
      .replaceAllLiterally("${fecha}", diaAnt)
      .replaceAllLiterally("${min_fec_info}", minFecDatoCupLiqAnt)
      .replaceAllLiterally("${max_fec_info}", maxFecDatoCupLiqAnt)

    prettyLog
      .log("+++ QUERY CUPONES BONOS LIQ DIA -1 +++")
      .log(tableCuponesBonosLiqAntQry)
      .log("+++++++++++++++++++++++++++++++")

    val tableCuponesBonosLiqAnt = sqlContext.sql(tableCuponesBonosLiqAntQry)

    // The previous-day query is matched on fec_info_ant with explicit equalities, and every
    // right-side key is dropped by reference so that the DataFrame's own keys remain.
    dataframe
      .join(tableCuponesBonosLiqAnt,
        dataframe("fec_info_ant") === tableCuponesBonosLiqAnt("fec_info") &&
          dataframe("cod_sis_origen") === tableCuponesBonosLiqAnt("cod_sis_origen") &&
          dataframe("cod_especie") === tableCuponesBonosLiqAnt("cod_especie") &&
          dataframe("cod_cartera") === tableCuponesBonosLiqAnt("cod_cartera") &&
          dataframe("cod_disponibilidad") === tableCuponesBonosLiqAnt("cod_disponibilidad"),
        "left_outer")
      .drop(tableCuponesBonosLiqAnt("fec_info"))
      .drop(tableCuponesBonosLiqAnt("cod_sis_origen"))
      .drop(tableCuponesBonosLiqAnt("cod_especie"))
      .drop(tableCuponesBonosLiqAnt("cod_cartera"))
      .drop(tableCuponesBonosLiqAnt("cod_disponibilidad"))
      .withColumn("imp_cupones_ant_liq_nvl", $"imp_cupones_ant_liq")
      .na.fill(0.0, Seq("imp_cupones_ant_liq_nvl"))
  }

  /**
   * Suma a las posiciones de liquidacion las acumuladas en la tabla de especies: ultimo registro disponible
   * con fec_info <= fecha tope calculada a partir de P_s_num_dias_cubo_bam_mes_siguiente
   */
  def joinWithNumPosicionesLiqAcumuladas: EspeciesDsl = {
    import sqlContext.implicits._

    // Picks the species partition to snapshot. At 0 it is the last working day of the previous
    // month. Otherwise, up to the nth working day of this month it is the nth working day of the
    // previous month, and after that the nth working day of this month.
    def max_data_date_part_especies(data_date_part: String): String = {
      val fec_en_curso_anio = data_date_part.slice(0,4).toInt
      val fec_en_curso_mes = data_date_part.slice(4,6).toInt
      val fec_en_curso_menos_1_mes = dataDatePartMinusMonths(data_date_part, 1)
      val mes_anterior_anio = fec_en_curso_menos_1_mes.slice(0,4).toInt
      val mes_anterior_mes = fec_en_curso_menos_1_mes.slice(4,6).toInt
      val ultimo_laborable_mes_anterior = ultimoLaborableMes(database, data_date_part, mes_anterior_anio, mes_anterior_mes)
      val num_dias_cubo_bam_mes_siguiente = param("P_s_num_dias_cubo_bam_mes_siguiente").toInt
      val ret =
        if (num_dias_cubo_bam_mes_siguiente == 0)
          ultimo_laborable_mes_anterior
        else {
          // Utilizamos num_dias_cubo_bam_mes_siguiente para saber si tenemos que quedarnos con la imagen del mes en curso o del mes anterior
          val n_laborable_mes_en_curso = nLaborableMes(database, data_date_part, num_dias_cubo_bam_mes_siguiente, fec_en_curso_anio, fec_en_curso_mes)
          val n_laborable_mes_anterior = nLaborableMes(database, data_date_part, num_dias_cubo_bam_mes_siguiente, mes_anterior_anio, mes_anterior_mes)
          if (data_date_part <= n_laborable_mes_en_curso)
            n_laborable_mes_anterior
          else
            n_laborable_mes_en_curso
        }
      ret
    }

    // Picks the latest fec_info to accept. At 0 it is the last working day one month back.
    // Otherwise it is two months back up to the nth working day of this month, and one month back
    // after it.
    def max_fec_info_especies(data_date_part: String): String = {
      val fec_en_curso_anio = data_date_part.slice(0,4).toInt
      val fec_en_curso_mes = data_date_part.slice(4,6).toInt
      val fec_en_curso_menos_1_mes = dataDatePartMinusMonths(data_date_part, 1)
      val un_mes_atras_anio = fec_en_curso_menos_1_mes.slice(0,4).toInt
      val un_mes_atras_mes = fec_en_curso_menos_1_mes.slice(4,6).toInt
      val fec_en_curso_menos_2_mes = dataDatePartMinusMonths(data_date_part, 2)
      val dos_meses_atras_anio = fec_en_curso_menos_2_mes.slice(0,4).toInt
      val dos_meses_atras_mes = fec_en_curso_menos_2_mes.slice(4,6).toInt
      val ultimo_laborable_un_mes_atras = ultimoLaborableMes(database, data_date_part, un_mes_atras_anio, un_mes_atras_mes)
      val ultimo_laborable_dos_meses_atras = ultimoLaborableMes(database, data_date_part, dos_meses_atras_anio, dos_meses_atras_mes)
      val num_dias_cubo_bam_mes_siguiente = param("P_s_num_dias_cubo_bam_mes_siguiente").toInt
      val ret =
        if (num_dias_cubo_bam_mes_siguiente == 0)
          ultimo_laborable_un_mes_atras
        else {
          val n_laborable_mes_en_curso = nLaborableMes(database, data_date_part, num_dias_cubo_bam_mes_siguiente, fec_en_curso_anio, fec_en_curso_mes)
          if (data_date_part <= n_laborable_mes_en_curso)
            ultimo_laborable_dos_meses_atras
          else
            ultimo_laborable_un_mes_atras
        }
      ret
    }

    // The snapshot is keyed on fec_info as well, so each date of each position stays a separate
    // row until the ranking below.
    val especiesKey = Seq("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad")
    val especiesSelectCols = especiesKey ++ Seq("num_posicion_inicial_liq", "num_posicion_final_liq")

    val data_date_part_tope = max_data_date_part_especies(properties.loadDate)

    prettyLog
      .log("+++ joinWithNumPosicionesLiqAcumuladas: data_date_part_tope  +++")
      .log(s">>> Max data_date_part calculada para especies_liquidaciones: $data_date_part_tope")
      .log("+++++++++++++++++++++++++++++++")

    // Only the query text is built here, using the partition cap; it is logged and then run
    // through sqlContext.sql.
    val snapshotEspeciesQry = getCurrentSnapshotFromIncTableQry(s"$database.$table", data_date_part_tope, especiesKey, especiesSelectCols)

    prettyLog
      .log("+++ joinWithNumPosicionesLiqAcumuladas: snapshotEspeciesQry  +++")
      .log(snapshotEspeciesQry)
      .log("+++++++++++++++++++++++++++++++")

    val snapshotEspecies = sqlContext.sql(snapshotEspeciesQry)

    // Turned into yyyy-MM-dd so that the string comparison with fec_info below orders by date.
    val fec_info_tope = yyyyMMdd_TO_yyyy_MM_dd(max_fec_info_especies(properties.loadDate))

    prettyLog
      .log("+++ joinWithNumPosicionesLiqAcumuladas: fec_info_tope  +++")
      .log(s">>> Max fec_info calculada para especies liquidaciones: $fec_info_tope")
      .log("+++++++++++++++++++++++++++++++")

    // Keeps the latest row on or before the cap for each position key, renames its two positions
    // to the _acumulada columns and drops fec_info, so the join goes by the four-column key only.
    val ultFecInfoEspecies = snapshotEspecies
      .filter($"fec_info" <= fec_info_tope)
      .withColumn("rank",
        row_number().over(Window.partitionBy("cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad").orderBy($"fec_info".desc)))
      .filter("rank = 1")
      .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "num_posicion_inicial_liq", "num_posicion_final_liq")
      .withColumnRenamed("num_posicion_inicial_liq", "num_posicion_inicial_liq_acumulada")
      .withColumnRenamed("num_posicion_final_liq", "num_posicion_final_liq_acumulada")
      .drop("fec_info")

    // Each position becomes the current value plus the accumulated one, with nulls counted as 0.
    // Current 5 and accumulated 20 give 25; a key with no history keeps its current value.
    dataframe
      .join(ultFecInfoEspecies, Seq("cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), "left_outer")
      .withColumn("num_posicion_inicial_liq", expr("nvl(num_posicion_inicial_liq,0) + nvl(num_posicion_inicial_liq_acumulada,0)"))
      .withColumn("num_posicion_final_liq", expr("nvl(num_posicion_final_liq,0) + nvl(num_posicion_final_liq_acumulada,0)"))
  }

  def withImp_Rof_Dia_Alco() : EspeciesDsl = {

    // The whole expression comes from the settings and is logged before being applied as a column.
    val query_imp_rof_dia_alco = properties.query_imp_rof_dia_alco

    prettyLog
      .log("+++ QUERY IMP_ROF_DIA_ALCO  +++")
      .log(query_imp_rof_dia_alco)
      .log("+++++++++++++++++++++++++++++++")

     dataframe
       .withColumn("imp_rof_dia_alco", expr(query_imp_rof_dia_alco))
  }

  def withImp_Margen_Dia_Alco() : EspeciesDsl = {

    val query_imp_margen_dia_alco = properties.query_imp_margen_dia_alco

    prettyLog
      .log("+++ QUERY IMP_MARGEN_DIA_ALCO  +++")
      .log(query_imp_margen_dia_alco)
      .log("+++++++++++++++++++++++++++++++")

     // imp_cupones_nvl is rebuilt from imp_cupones with nulls at 0.0 before the configured margin
     // expression runs, replacing the value that withImp_Cupones set.
     dataframe
     .withColumn("imp_cupones_nvl", $"imp_cupones")
     .na.fill(0.0, Seq("imp_cupones_nvl"))
     .withColumn("imp_margen_dia_alco", expr(query_imp_margen_dia_alco))
  }

  /**
   * Overloads the name withColumn with a literal value of any type, so callers write
   * withColumn("periodicidad", "DIARIO") on the wrapper itself.
   */
  def withColumn(nombre_columna: String, valor: Any): EspeciesDsl = {
    dataframe.withColumn(nombre_columna, lit(valor))
  }

  // Añade a nulo las columnas de la tabla destino que no estan en el dataframe
  def completeWithNulls(targetTable: String): EspeciesDsl = {
    // The column names on both sides are compared as sets, so their order and letter case play no
    // part beyond exact string equality.
    val currentCols = dataframe.columns.toSet
    // Only the column names of this query are used. The data_date_part filter keeps Spark from
    // reading data for a schema lookup.
    val targetCols = sqlContext.sql(s"select * from $targetTable where data_date_part = 'DONT-CARE'").columns.toSet
    val diffCols = targetCols diff currentCols
    // Each missing column is added as a literal null, so the result has every column of the target
    // table. For example, with target columns a, b, c and current a, b, only c is added.
    diffCols.foldLeft(dataframe){ (df, col) =>
      df.withColumn(col, lit(null))
    }
  }

  // Metodo para forzar la materializacion del dataframe
  def checkpoint: EspeciesDsl = {
    // RDD.checkpoint needs a checkpoint directory on the SparkContext and throws otherwise.
    // The RDD's count triggers the job that writes the checkpoint.
    dataframe.cache()
    // Marks the RDD that sits under the cached DataFrame for checkpointing.
    dataframe.rdd.checkpoint()
    dataframe.rdd.count()
    // Rebuilding the DataFrame from the checkpointed RDD and the same schema gives later steps a
    // plan that starts at the checkpoint rather than at every earlier join.
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  // Metodo de muestreo para conocer la traza
  def traza(valor: String): EspeciesDsl = {
    // Prints the message to standard output and passes the DataFrame through unchanged.
    println(valor)
    dataframe
  }

  def count(texto: String): EspeciesDsl = {
    // count runs a full Spark job each time it is called; the total is printed after the label.
    println(texto + dataframe.count())
    dataframe
  }

  def select_especies: EspeciesDsl = {
    // Fixes the output schema and its column order. Every listed column must exist by now,
    // otherwise select fails. The result is repartitioned into 50 partitions.
    dataframe
    .select(
      // Dimensiones de negocio
        "fec_info",
        "cod_sis_origen",
        "cod_especie",
        "cod_cartera",
        "cod_portafolio",
        "cod_disponibilidad",
        "cod_especie_ac",
        "cod_especie_aire",
        "cod_especie_mae",
        "cod_entidad",
        "cod_tip_instrumento",
        "cod_moneda_emision",
        "cod_moneda_pago",
        "cod_tip_flujo",
        "fec_inicio_emision",
        "fec_vencimiento",
        "num_dias_anio",
        "num_dia_mes",
        "coef_cer_fec_emision",
        "coef_cer_fec_vencimiento",
        "imp_cotizacion_usd",
        "coef_tasa_carry",
      // Métricas de negocio Concertación
        "precio_venta", "precio_compra" , "precio_mercado", "precio_devengado", "precio_contable"
       , "num_cantidad_comprada", "num_cantidad_vendida", "tir", "num_posicion_inicial", "num_posicion_final"
       , "tip_emisor" , "cod_emisor"
       , "imp_revaluo_dia_merc", "imp_revaluo_dia_ant_merc", "imp_realizado_merc"
       , "imp_neto_dia_merc" , "imp_clean_pl_merc" , "imp_posicion_merc" , "imp_bruto_dia_merc"
       , "imp_revaluo_dia_contable" , "imp_revaluo_dia_ant_contable" , "imp_realizado_contable"
       , "imp_neto_dia_contable" , "imp_clean_pl_contable" , "imp_posicion_contable" , "imp_bruto_dia_contable"
       , "imp_intermediacion" , "imp_cost_of_carry" , "imp_cupones" , "imp_cash" , "coef_carry_indexado"
       // Agrupacion_producto_para_proyecciones
       , "cod_portafolio_seg"
       , "provision_amount"
       , "pd_lt_ifrs9_temporal"
       , "final_stage"
       , "num_meses_vigencia"
       , "portfolio_ifrs9"
       , "num_plazo_remanente"
       , "imp_neto_mes_merc"
       // Métricas de negocio Liquidacion
       , "precio_venta_liq", "precio_compra_liq"
       , "num_cantidad_comprada_liq", "num_cantidad_vendida_liq"
       , "imp_revaluo_dia_merc_liq", "imp_revaluo_dia_ant_merc_liq", "imp_realizado_merc_liq"
       , "imp_neto_dia_merc_liq", "imp_clean_pl_merc_liq", "imp_posicion_merc_liq", "imp_bruto_dia_merc_liq"
       , "imp_revaluo_dia_contable_liq", "imp_revaluo_dia_ant_contable_liq", "imp_realizado_contable_liq"
       , "imp_neto_dia_contable_liq", "imp_clean_pl_contable_liq", "imp_posicion_contable_liq", "imp_bruto_dia_contable_liq"
       , "imp_intermediacion_liq", "imp_cost_of_carry_liq", "imp_cash_liq", "coef_carry_indexado_liq", "imp_neto_mes_merc_liq"
       , "num_posicion_final_liq"
       , "imp_cupones_liq", "num_posicion_inicial_liq"
       // Tasa ROF y margen
       , "imp_rof_dia_alco", "imp_margen_dia_alco"
       , "periodicidad"
      ).repartition(50)
  }

  /**
   * Same list and order as select_especies, plus the reason column before periodicidad, for the
   * rows set apart as inconsistent.
   */
  def select_especies_incons: EspeciesDsl = {
      dataframe.select(
      // Dimensiones de negocio
        "fec_info",
        "cod_sis_origen",
        "cod_especie",
        "cod_cartera",
        "cod_portafolio",
        "cod_disponibilidad",
        "cod_especie_ac",
        "cod_especie_aire",
        "cod_especie_mae",
        "cod_entidad",
        "cod_tip_instrumento",
        "cod_moneda_emision",
        "cod_moneda_pago",
        "cod_tip_flujo",
        "fec_inicio_emision",
        "fec_vencimiento",
        "num_dias_anio",
        "num_dia_mes",
        "coef_cer_fec_emision",
        "coef_cer_fec_vencimiento",
        "imp_cotizacion_usd",
        "coef_tasa_carry",
      // Métricas de negocio Concertación
        "precio_venta", "precio_compra" , "precio_mercado", "precio_devengado", "precio_contable"
       , "num_cantidad_comprada", "num_cantidad_vendida", "tir", "num_posicion_inicial", "num_posicion_final"
       , "tip_emisor" , "cod_emisor"
       , "imp_revaluo_dia_merc", "imp_revaluo_dia_ant_merc", "imp_realizado_merc"
       , "imp_neto_dia_merc" , "imp_clean_pl_merc" , "imp_posicion_merc" , "imp_bruto_dia_merc"
       , "imp_revaluo_dia_contable" , "imp_revaluo_dia_ant_contable" , "imp_realizado_contable"
       , "imp_neto_dia_contable" , "imp_clean_pl_contable" , "imp_posicion_contable" , "imp_bruto_dia_contable"
       , "imp_intermediacion" , "imp_cost_of_carry" , "imp_cupones" , "imp_cash" , "coef_carry_indexado"
       // Agrupacion_producto_para_proyecciones
       , "cod_portafolio_seg"
       , "provision_amount"
       , "pd_lt_ifrs9_temporal"
       , "final_stage"
       , "num_meses_vigencia"
       , "portfolio_ifrs9"
       , "num_plazo_remanente"
       , "imp_neto_mes_merc"
       // Métricas de negocio Liquidacion
       , "precio_venta_liq", "precio_compra_liq"
       , "num_cantidad_comprada_liq", "num_cantidad_vendida_liq"
       , "imp_revaluo_dia_merc_liq", "imp_revaluo_dia_ant_merc_liq", "imp_realizado_merc_liq"
       , "imp_neto_dia_merc_liq", "imp_clean_pl_merc_liq", "imp_posicion_merc_liq", "imp_bruto_dia_merc_liq"
       , "imp_revaluo_dia_contable_liq", "imp_revaluo_dia_ant_contable_liq", "imp_realizado_contable_liq"
       , "imp_neto_dia_contable_liq", "imp_clean_pl_contable_liq", "imp_posicion_contable_liq", "imp_bruto_dia_contable_liq"
       , "imp_intermediacion_liq", "imp_cost_of_carry_liq", "imp_cash_liq", "coef_carry_indexado_liq", "imp_neto_mes_merc_liq"
       , "num_posicion_final_liq"
       , "imp_cupones_liq", "num_posicion_inicial_liq"
       // Tasa ROF y margen
       , "imp_rof_dia_alco", "imp_margen_dia_alco"
       , "reason"
       , "periodicidad"
      ).repartition(50)
  }

  /**
   * Metodo de salvado de la tabla de salida
   */
  def save(tablename: String):  Unit = {
    // Writes the DataFrame for the load date through DataframeWriter, with 50 as the partition
    // argument; defrag then runs on the same table and date, so the write has to come first.
    DataframeWriter.writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
    defrag(dataframe, sqlContext, tablename, properties.loadDate)
  }

  /**
   * Separacion el conjunto de datos analizando la ambigüedad utilizando como identificador la clave de join con la tabla de especies
   * @return Tupla de 2 dataframes separando en "dataset sin ambigüedad" y "dataset con ambigüedad"
   */
  def smartGroup: (EspeciesDsl, EspeciesDsl) = {
    // The rows are split by the five-column species key with pfIsAmbiguous, and the label string
    // goes to splitByFunc; each half is wrapped again as a DSL.
    val (ok, ko) = SmartDFOperations(dataframe)
      .splitByFunc(Set("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad"), false, pfIsAmbiguous, "ambigüedad en algun(os) campo(s)")
    (DFToespecies(ok), DFToespecies(ko))
  }

  /**
   * Método para generar duplicados en el flujo
   */
  def addDuplicates(): EspeciesDsl = {

    // Copies the rows of one fixed species and cartera and drops their cod_especie_ac.
    val duplicatedRow = dataframe
      .filter("cod_especie='BONA14'")
      .filter("cod_cartera='ALC'")
      .drop("cod_especie_ac")

    // withColumn puts cod_especie_ac back at the end, and unionAll matches columns by position.
    // The select restores the original column order before the union, and the copies carry 'XXXX'
    // as their alias.
    dataframe.unionAll(
      duplicatedRow.withColumn("cod_especie_ac", lit("XXXX")).select(dataframe.columns.map(col): _*))
  }

  /**
   * Método para testeos
   */
  def testing(): EspeciesDsl = {

    // Copies one fixed species and cartera with fec_info replaced by a fixed literal date. The
    // select below lists the same columns in the same order as the main select, because unionAll
    // matches columns by position.
    val duplicatedRow = dataframe
      .filter("cod_especie='BONA24'")
      .filter("cod_cartera='TRD'")
      .drop("fec_info")
      .withColumn("fec_info", lit("2024-05-07"))
      .select(
        // Dimensiones de negocio
        "fec_info",
        "cod_sis_origen",
        "cod_especie",
        "cod_cartera",
        "cod_portafolio",
        "cod_disponibilidad",
        "cod_especie_ac",
        "cod_especie_aire",
        "cod_especie_mae",
        "cod_entidad",
        "cod_tip_instrumento",
        "cod_moneda_emision",
        "cod_moneda_pago",
        "cod_tip_flujo",
        "fec_inicio_emision",
        "fec_vencimiento",
        "num_dias_anio",
        "num_dia_mes",
        "coef_cer_fec_emision",
        "coef_cer_fec_vencimiento",
        "imp_cotizacion_usd",
        "coef_tasa_carry",
        // Métricas de negocio Concertación
        "precio_venta", "precio_compra" , "precio_mercado", "precio_devengado", "precio_contable"
        , "num_cantidad_comprada", "num_cantidad_vendida", "tir", "num_posicion_inicial", "num_posicion_final"
        , "tip_emisor" , "cod_emisor"
        , "imp_revaluo_dia_merc", "imp_revaluo_dia_ant_merc", "imp_realizado_merc"
        , "imp_neto_dia_merc" , "imp_clean_pl_merc" , "imp_posicion_merc" , "imp_bruto_dia_merc"
        , "imp_revaluo_dia_contable" , "imp_revaluo_dia_ant_contable" , "imp_realizado_contable"
        , "imp_neto_dia_contable" , "imp_clean_pl_contable" , "imp_posicion_contable" , "imp_bruto_dia_contable"
        , "imp_intermediacion" , "imp_cost_of_carry" , "imp_cupones" , "imp_cash" , "coef_carry_indexado"
        // Agrupacion_producto_para_proyecciones
        , "cod_portafolio_seg"
        , "provision_amount"
        , "pd_lt_ifrs9_temporal"
        , "final_stage"
        , "num_meses_vigencia"
        , "portfolio_ifrs9"
        , "num_plazo_remanente"
        , "imp_neto_mes_merc"
        // Métricas de negocio Liquidacion
        , "precio_venta_liq", "precio_compra_liq"
        , "num_cantidad_comprada_liq", "num_cantidad_vendida_liq"
        , "num_posicion_final_liq", "imp_cupones_liq", "num_posicion_inicial_liq"
        , "imp_revaluo_dia_merc_liq", "imp_revaluo_dia_ant_merc_liq", "imp_realizado_merc_liq"
        , "imp_neto_dia_merc_liq", "imp_clean_pl_merc_liq", "imp_posicion_merc_liq", "imp_bruto_dia_merc_liq"
        , "imp_revaluo_dia_contable_liq", "imp_revaluo_dia_ant_contable_liq", "imp_realizado_contable_liq"
        , "imp_neto_dia_contable_liq", "imp_clean_pl_contable_liq", "imp_posicion_contable_liq", "imp_bruto_dia_contable_liq"
        , "imp_intermediacion_liq", "imp_cost_of_carry_liq", "imp_cash_liq", "coef_carry_indexado_liq", "imp_neto_mes_merc_liq"
      )

    // Reduces the DataFrame to the same column list and order as duplicatedRow, then appends the
    // copies.
    dataframe
      .select(
        // Dimensiones de negocio
        "fec_info",
        "cod_sis_origen",
        "cod_especie",
        "cod_cartera",
        "cod_portafolio",
        "cod_disponibilidad",
        "cod_especie_ac",
        "cod_especie_aire",
        "cod_especie_mae",
        "cod_entidad",
        "cod_tip_instrumento",
        "cod_moneda_emision",
        "cod_moneda_pago",
        "cod_tip_flujo",
        "fec_inicio_emision",
        "fec_vencimiento",
        "num_dias_anio",
        "num_dia_mes",
        "coef_cer_fec_emision",
        "coef_cer_fec_vencimiento",
        "imp_cotizacion_usd",
        "coef_tasa_carry",
        // Métricas de negocio Concertación
        "precio_venta", "precio_compra" , "precio_mercado", "precio_devengado", "precio_contable"
        , "num_cantidad_comprada", "num_cantidad_vendida", "tir", "num_posicion_inicial", "num_posicion_final"
        , "tip_emisor" , "cod_emisor"
        , "imp_revaluo_dia_merc", "imp_revaluo_dia_ant_merc", "imp_realizado_merc"
        , "imp_neto_dia_merc" , "imp_clean_pl_merc" , "imp_posicion_merc" , "imp_bruto_dia_merc"
        , "imp_revaluo_dia_contable" , "imp_revaluo_dia_ant_contable" , "imp_realizado_contable"
        , "imp_neto_dia_contable" , "imp_clean_pl_contable" , "imp_posicion_contable" , "imp_bruto_dia_contable"
        , "imp_intermediacion" , "imp_cost_of_carry" , "imp_cupones" , "imp_cash" , "coef_carry_indexado"
        // Agrupacion_producto_para_proyecciones
        , "cod_portafolio_seg"
        , "provision_amount"
        , "pd_lt_ifrs9_temporal"
        , "final_stage"
        , "num_meses_vigencia"
        , "portfolio_ifrs9"
        , "num_plazo_remanente"
        , "imp_neto_mes_merc"
        // Métricas de negocio Liquidacion
        , "precio_venta_liq", "precio_compra_liq"
        , "num_cantidad_comprada_liq", "num_cantidad_vendida_liq"
        , "num_posicion_final_liq", "imp_cupones_liq", "num_posicion_inicial_liq"
        , "imp_revaluo_dia_merc_liq", "imp_revaluo_dia_ant_merc_liq", "imp_realizado_merc_liq"
        , "imp_neto_dia_merc_liq", "imp_clean_pl_merc_liq", "imp_posicion_merc_liq", "imp_bruto_dia_merc_liq"
        , "imp_revaluo_dia_contable_liq", "imp_revaluo_dia_ant_contable_liq", "imp_realizado_contable_liq"
        , "imp_neto_dia_contable_liq", "imp_clean_pl_contable_liq", "imp_posicion_contable_liq", "imp_bruto_dia_contable_liq"
        , "imp_intermediacion_liq", "imp_cost_of_carry_liq", "imp_cash_liq", "coef_carry_indexado_liq", "imp_neto_mes_merc_liq"
      )
      .unionAll(duplicatedRow)
  }
}

/**
 * Holds the row types and the history folds used by the cost of carry and monthly net steps. It
 * also has the loaders that start a chain and the implicit conversion that lets every step return
 * a DataFrame where an EspeciesDsl is declared.
 */
object EspeciesDsl {

  /**
   * Clase con valores opcionales para poder manejar los null
   */
  case class EspecieOpt(
                         data_date_part: Option[String],
                         fec_info: Option[String],
                         cod_sis_origen: Option[String],
                         cod_especie: Option[String],
                         cod_cartera: Option[String],
                         cod_disponibilidad: Option[String],
                         cod_moneda_emision: Option[String],
                         num_posicion_final_aux: Option[Double],
                         coef_carry_indexado_aux: Option[Double],
                         imp_cost_of_carry_aux: Option[Double],
                         num_posicion_final_aux_liq: Option[Double],
                         coef_carry_indexado_aux_liq: Option[Double],
                         imp_cost_of_carry_aux_liq: Option[Double],
                         coef_factor_acumulado_especies: Option[Double],
                         coef_factor_indexacion_especies: Option[Double],
                         coef_factor_acumulado_especies_alco_mnac: Option[Double],
                         coef_factor_indexacion_especies_alco_mnac: Option[Double],
                         coef_factor_acumulado_especies_alco_mext: Option[Double],
                         coef_factor_indexacion_especies_alco_mext: Option[Double],
                         imp_posicion_merc_aux: Option[Double],
                         imp_posicion_merc_aux_liq: Option[Double]
                       )

  /**
   * Clase con valores opcionales para poder manejar los null para el calculo de imp_neto_mes_merc
   */
  case class EspecieOpt2(
                        data_date_part: Option[String],
                        fec_info: Option[String],
                        cod_sis_origen: Option[String],
                        cod_especie: Option[String],
                        cod_cartera: Option[String],
                        cod_disponibilidad: Option[String],
                        cod_moneda_emision: Option[String],
                        imp_cost_of_carry_aux: Option[Double],
                        imp_cost_of_carry_aux_liq: Option[Double],
                        coef_factor_indexacion_especies: Option[Double],
                        coef_factor_indexacion_especies_alco_mnac: Option[Double],
                        coef_factor_indexacion_especies_alco_mext: Option[Double],
                        imp_neto_dia_merc_aux: Option[Double],
                        imp_neto_dia_merc_aux_liq: Option[Double],
                        imp_neto_mes_merc_aux: Option[Double],
                        imp_neto_mes_merc_aux_liq: Option[Double],
                        dia: Option[Int],
                        dia_ant: Option[Int],
                        primer_lab_anio_fec_info: Option[String],
                        primer_lab_mes_natural: Option[String],
                        primer_lab_mes_nonatural: Option[String],
                        no_primer_lab_ant_si_lab: Option[String]
                        )

  /**
   * Coeficiente de la cartera: las de trading (P_s_Cartera, P_s_Cartera_ERR) usan el de especies; las de Alco e INV el
   * de Alco en moneda nacional o extranjera segun la moneda de emision. Otra cartera no tiene coeficiente.
   */
  def coefCartera(cartera: Option[String], moneda: Option[String], especies: Option[Double], mnac: Option[Double],
                  mext: Option[Double], trd: String, err: String, alco: String, inv: String, divisa: String): Option[Double] =
    // The trading carteras take especies, and the Alco and INV ones take mnac when the currency
    // equals divisa and mext otherwise, a missing currency included. Any other or missing cartera
    // gives None. If two parameters share a value, the first matching case wins.
    cartera match {
      case Some(c) if c == trd || c == err => especies
      case Some(c) if c == alco || c == inv => if (moneda.contains(divisa)) mnac else mext
      case _ => None
    }

  /**
   * Cost of carry (concertacion y liquidacion) de cada fecha de la historia de una especie: el carry indexado de la
   * fecha anterior por su factor acumulado, crecido con el factor de indexacion del dia. En el primer dia laborable
   * del año el factor acumulado de la fecha anterior y el de indexacion son los del ultimo dia del año anterior. La
   * primera fecha de la historia, o una cartera sin coeficiente, se queda con el importe que trae.
   */
  def ajusteAnioAnterior(primer_lab_anio: String, acum_anio_ant: Double, index_anio_ant: Double, acum_mnac_anio_ant: Double,
                         acum_mext_anio_ant: Double, index_mnac_anio_ant: Double, index_mext_anio_ant: Double,
                         trd: String, err: String, alco: String, inv: String, divisa: String)
                        (especies: Iterable[EspecieOpt]): Iterable[EspecieOpt] = {
    // Sorts by fec_info and then data_date_part. None sorts before any value, so rows missing a
    // date come first in the history.
    val ordenadas = especies.toSeq.sortBy(e => (e.fec_info, e.data_date_part))
    // The first row is passed through unchanged. Every later row is paired with the row before it
    // as it was read, not as it was adjusted, so each result depends only on two adjacent input
    // rows and the output has the same size as the input.
    ordenadas.headOption ++ ordenadas.zip(ordenadas.drop(1)).map { case (ant, e) =>
      // The coefficient is chosen from the current row's cartera and currency, even when the
      // values come from the previous row.
      def coef(especie: Option[Double], mnac: Option[Double], mext: Option[Double]) =
        coefCartera(e.cod_cartera, e.cod_moneda_emision, especie, mnac, mext, trd, err, alco, inv, divisa)
      // On the first working day of the year, both factors come from the previous year's closing
      // values. On any other day, the accumulated factor comes from the previous row and the
      // indexation factor from the current row.
      val (acumulado, indexacion) =
        if (e.fec_info.contains(primer_lab_anio))
          (coef(Some(acum_anio_ant), Some(acum_mnac_anio_ant), Some(acum_mext_anio_ant)),
            coef(Some(index_anio_ant), Some(index_mnac_anio_ant), Some(index_mext_anio_ant)))
        else
          (coef(ant.coef_factor_acumulado_especies, ant.coef_factor_acumulado_especies_alco_mnac, ant.coef_factor_acumulado_especies_alco_mext),
            coef(e.coef_factor_indexacion_especies, e.coef_factor_indexacion_especies_alco_mnac, e.coef_factor_indexacion_especies_alco_mext))
      // Indexed carry times accumulated factor times the daily rate. With 200, 1.5 and 1.0002 that
      // is 200 * 1.5 * 0.0002 = 0.06. If any of the three is missing, the row keeps the cost of
      // carry it came with.
      def carry(indexado: Option[Double], importe: Option[Double]) =
        (for (i <- indexado; a <- acumulado; x <- indexacion) yield i * a * (x - 1)).orElse(importe)
      // Trade-date and settlement carry are recomputed independently, each from its own indexed
      // carry on the previous row.
      e.copy(imp_cost_of_carry_aux = carry(ant.coef_carry_indexado_aux, e.imp_cost_of_carry_aux),
        imp_cost_of_carry_aux_liq = carry(ant.coef_carry_indexado_aux_liq, e.imp_cost_of_carry_aux_liq))
    }
  }

  /**
   * Importe neto del mes de mercado (concertacion y liquidacion) acumulado por fechas de la historia de una especie:
   *  - primer dia laborable del año o primer dia natural del mes: el neto del dia;
   *  - primer dia laborable del mes que no es el primero natural: el neto del dia mas el cost of carry indexado;
   *  - el dia anterior tambien es laborable: el neto del mes anterior mas el neto del dia;
   *  - resto de dias: ademas el cost of carry anterior indexado por los dias no laborables.
   * El coeficiente de indexacion es el de la fecha anterior segun la cartera. La primera fecha de la historia se queda
   * con el importe que trae.
   */
  def ajusteMensual(trd: String, err: String, alco: String, inv: String, divisa: String)
                   (especies: Iterable[EspecieOpt2]): Iterable[EspecieOpt2] = {
    // Same date order as ajusteAnioAnterior, with rows missing a date first.
    val ordenadas = especies.toSeq.sortBy(e => (e.fec_info, e.data_date_part))
    // scanLeft passes each row's adjusted result on as the previous row of the next, so the
    // monthly amount builds up over the history. The first row seeds the scan unchanged, and
    // flatten removes the empty seed when the group has no rows.
    ordenadas.drop(1).scanLeft(ordenadas.headOption) { (anterior, e) =>
      anterior.map { ant =>
        // The indexation factor comes from the previous row's own factors, chosen by the previous
        // row's cartera and currency.
        val index = coefCartera(ant.cod_cartera, ant.cod_moneda_emision, ant.coef_factor_indexacion_especies,
          ant.coef_factor_indexacion_especies_alco_mnac, ant.coef_factor_indexacion_especies_alco_mext, trd, err, alco, inv, divisa)
        // One rule set serves trade-date and settlement amounts. Inside the for expressions any
        // missing input gives None, and that None then becomes the previous monthly amount of the
        // next row, so the chain stays empty until a month start resets it.
        def mes(dia: Option[Double], mesAnt: Option[Double], carry: Option[Double], carryAnt: Option[Double]) =
          // A first working day of the year or a natural month start takes the daily net alone and
          // drops the carried-over amount.
          if (e.primer_lab_anio_fec_info == e.fec_info || e.primer_lab_mes_natural == e.fec_info) dia
          else if (e.primer_lab_mes_nonatural == e.fec_info)
            // For a month start that is not day 1, the carry is indexed by the factor raised to
            // the power of day number minus one. The last branch adds the previous carry indexed
            // over the days between dia_ant and dia: daily 50, previous 400, carry 3, factor 2,
            // dia 10 and dia_ant 7 give 462.
            for (d <- dia; c <- carry; i <- index; n <- e.dia) yield d + c * math.pow(1 - i, -(n - 1)) / (i - 1)
          else if (e.no_primer_lab_ant_si_lab == e.fec_info) for (d <- dia; m <- mesAnt) yield d + m
          else for (d <- dia; m <- mesAnt; c <- carryAnt; i <- index; n <- e.dia; a <- e.dia_ant)
            yield d + m + c * math.pow(i, (n - a) - 1) / (i - 1)
        // Only the two monthly amounts change; every other field, the markers included, is copied
        // from the current row.
        e.copy(imp_neto_mes_merc_aux = mes(e.imp_neto_dia_merc_aux, ant.imp_neto_mes_merc_aux, e.imp_cost_of_carry_aux,
          ant.imp_cost_of_carry_aux),
          imp_neto_mes_merc_aux_liq = mes(e.imp_neto_dia_merc_aux_liq, ant.imp_neto_mes_merc_aux_liq, e.imp_cost_of_carry_aux_liq,
            ant.imp_cost_of_carry_aux_liq))
      }.orElse(Some(e))
    }.flatten
  }

  /**
   * Carga de las posiciones de bonos y renta variable.
   * En IDA se filtran las posiciones por la minima fec_info de liquidacion (o la fecha de carga) y
   * la periodicidad es DIARIO; en MENSUAL se cargan completas con periodicidad MENSUAL.
   */
  def loadTablesPosiciones(idaVuelta: String)
                          (implicit sqlContext: SQLContext
                           , properties: TablonEspeciesSettings
                           , param: Map[String, String]
                           , prettyLog: PrettyTrace): EspeciesDsl = {

    // Same window rule as min_fec_info, written here because the companion has no instance to call
    // it on.
    def fec_info_liquidacion_minima(data_date_part: String): String = {
      val fec_en_curso_anio = data_date_part.slice(0, 4).toInt
      val fec_en_curso_mes = data_date_part.slice(4, 6).toInt
      val fec_en_curso_menos_1_mes = dataDatePartMinusMonths(data_date_part, 1)
      val mes_anterior_anio = fec_en_curso_menos_1_mes.slice(0, 4).toInt
      val mes_anterior_mes = fec_en_curso_menos_1_mes.slice(4, 6).toInt
      val primer_laborable_mes_en_curso = nLaborableMes(properties.database, data_date_part, 1, fec_en_curso_anio, fec_en_curso_mes)
      val primer_laborable_mes_anterior = nLaborableMes(properties.database, data_date_part, 1, mes_anterior_anio, mes_anterior_mes)
      val num_dias_cubo_bam_mes_siguiente = param("P_s_num_dias_cubo_bam_mes_siguiente").toInt
      val ret =
        if (num_dias_cubo_bam_mes_siguiente == 0)
          primer_laborable_mes_en_curso
        else {
          val n_laborable_mes_en_curso = nLaborableMes(properties.database, data_date_part, num_dias_cubo_bam_mes_siguiente, fec_en_curso_anio, fec_en_curso_mes)
          if (data_date_part <= n_laborable_mes_en_curso)
            primer_laborable_mes_anterior
          else
            primer_laborable_mes_en_curso
        }
      ret
    }

    // The yyyyMMdd load date is turned into yyyy-MM-dd in each filter, to match fec_info.
    val loadDate = properties.loadDate

    // ${P_s_Origen_Especies} is replaced with the parameter value before the bond positions query
    // runs.
    val tablePosicionesBonosQry: String = properties.tablePosicionesBonos
      .replaceAllLiterally("${P_s_Origen_Especies}", param("P_s_Origen_Especies"))

    prettyLog
      .log("+++ QUERY LOAD POSICIONES_BONOS +++")
      .log(tablePosicionesBonosQry)
      .log("+++++++++++++++++++++++++++++++")

    val tablePosicionesRVQry: String = properties.tablePosicionesRV

    prettyLog
      .log("+++ QUERY LOAD POSICIONES_RV +++")
      .log(tablePosicionesRVQry)
      .log("+++++++++++++++++++++++++++++++")

    // IDA trims positions to the settlement window and tags them DIARIO. MENSUAL loads them whole
    // and tags them with the idaVuelta value. Any other value throws a MatchError.
    val tablesPosiciones =
      idaVuelta match {
        case "IDA" =>
          // Nos quedamos con fec_info >= minima fec_info de bonos/rv (por cod_especie, cod_disponibilidad,
          // cod_cartera y cod_sis_origen) o con fec_info igual a la fecha de carga
          val fecInfoLiquidacionMinima = yyyyMMdd_TO_yyyy_MM_dd(fec_info_liquidacion_minima(loadDate))

          // The minimum-date query receives the window start in yyyy-MM-dd and has to output, per
          // position key, minima_fec_info_bonos and minima_fec_info_rv.
          val tableMinimaFecInfoBonosRVQry = properties.tableMinimaFecInfoBonosRV
            .replaceAllLiterally("${fec_info_liquidacion_minima}", fecInfoLiquidacionMinima)

          prettyLog
            .log("+++ QUERY MINIMA FEC_INFO BONOS_RV +++")
            .log(tableMinimaFecInfoBonosRVQry)
            .log("+++++++++++++++++++++++++++++++")

          // Persisted because both the bond and the renta variable joins below read it.
          val tableMinimaFecInfoBonosRV = sqlContext.sql(tableMinimaFecInfoBonosRVQry)
            .persist()

          // A position with no minimum-date match has a null minimum, so the comparison is not
          // true and the row survives only if its fec_info is the load date.
          val tablePosicionesBonos = sqlContext.sql(tablePosicionesBonosQry)
            .join(tableMinimaFecInfoBonosRV, Seq("cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "left_outer")
            .filter(s"fec_info >= minima_fec_info_bonos OR fec_info = '${yyyyMMdd_TO_yyyy_MM_dd(loadDate)}'")

          // Same filter for renta variable, against minima_fec_info_rv.
          val tablePosicionesRV = sqlContext.sql(tablePosicionesRVQry)
            .join(tableMinimaFecInfoBonosRV, Seq("cod_especie", "cod_disponibilidad", "cod_cartera", "cod_sis_origen"), "left_outer")
            .filter(s"fec_info >= minima_fec_info_rv OR fec_info = '${yyyyMMdd_TO_yyyy_MM_dd(loadDate)}'")

          // unionAll matches by position, so both sides select the same eleven columns in the same
          // order, including both minimum-date columns.
          val tablesPosiciones = tablePosicionesBonos
              .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "cod_entidad", "num_posicion_inicial", "num_posicion_final","data_date", "minima_fec_info_bonos", "minima_fec_info_rv")
            .unionAll(
              tablePosicionesRV
                .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "cod_entidad", "num_posicion_inicial", "num_posicion_final", "data_date", "minima_fec_info_bonos", "minima_fec_info_rv")
            )

          // periodicidad IDA = DIARIO
          DFToespecies(tablesPosiciones).withColumn("periodicidad", "DIARIO")

        // MENSUAL skips the window filter and the minimum-date join, so its union has nine
        // columns.
        case "MENSUAL" =>
          val tablePosicionesBonos = sqlContext.sql(tablePosicionesBonosQry)
          val tablePosicionesRV = sqlContext.sql(tablePosicionesRVQry)

          val tablesPosiciones = tablePosicionesBonos
            .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "cod_entidad", "num_posicion_inicial", "num_posicion_final", "data_date")
            .unionAll(
              tablePosicionesRV
                .select("fec_info", "cod_sis_origen", "cod_especie", "cod_cartera", "cod_disponibilidad", "cod_entidad", "num_posicion_inicial", "num_posicion_final", "data_date")
            )

          // periodicidad MENSUAL
          DFToespecies(tablesPosiciones).withColumn("periodicidad", idaVuelta)

      }

    // The chain starts from this position set; the calling code adds the remaining columns step by
    // step.
    tablesPosiciones
  }

  /**
   * Lectura de la tabla de especies
   */
  def loadTableEspecies()(implicit sqlContext: SQLContext
                         , properties: TablonEspeciesSettings
                         , param: Map[String, String]
                         , prettyLog: PrettyTrace): EspeciesDsl = {

    // Wraps the configured species query as the start of a chain, with the implicit settings
    // passed along.
    new EspeciesDsl(sqlContext.sql(properties.tableEspecies))
  }

  /**
   *  Casting del DataFrame ==> Dsl
   */
  implicit def DFToespecies(dataframe: DataFrame)(implicit sqlContext: SQLContext
                                                  , properties: TablonEspeciesSettings
                                                  , param: Map[String, String]
                                                  , prettyLog: PrettyTrace): EspeciesDsl =
     // Every step builds a DataFrame and declares an EspeciesDsl, and this conversion, imported at
     // the top of the class, bridges the two. It needs the four implicits in scope wherever a
     // DataFrame is returned.
     new EspeciesDsl(dataframe)
}
