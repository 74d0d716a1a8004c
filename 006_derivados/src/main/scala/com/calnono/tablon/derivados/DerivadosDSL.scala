/*
 * Builds a derivatives table by passing one DataFrame through a chain of steps, each returning a
 * new DataFrame that the implicit DFToDerivados wraps again so the next step can be called on it;
 * startDerivados opens the chain from the NDF query. Each wrapper reads a key/value parameters
 * table when it is built. Steps splice those values into Spark SQL expressions or into query text
 * from PropertiesManager, then left-join lookups such as FX quotes, market prices, curves and
 * previous-day figures. Steps read columns that earlier steps add, so their order matters. save
 * and saveInc write to the configured table or its _inconsistencias twin.
 */
package com.calnono.tablon.derivados

import com.calnono.arda.extensions.DataframeWriter
import com.calnono.arda.extensions.HdfsDefrag
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import scala.language.implicitConversions

/**
 * Holds one DataFrame and exposes steps over it. Most steps return a new DataFrame and leave the
 * held one as it is, so a result only carries forward when the caller wraps the returned frame
 * again through DFToDerivados. The three implicits must be in scope at construction, and building
 * an instance immediately runs the parameters query.
 */
class DerivadosDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext,
                                         properties: PropertiesManager,
                                         prettyLog: PrettyTrace){

  import sqlContext.implicits._

  /**
   * The query text comes straight from properties.parametersTable. It runs again for every
   * DerivadosDSL instance, including each one that DFToDerivados creates.
   */
  val parametersTable: DataFrame = sqlContext.sql(properties.parametersTable)
  /**
   * Takes the first two columns of each row as key and value strings and collects them to the
   * driver, which is a Spark action run at construction. If a key repeats, only one of its values
   * survives. Lookups such as parameters("P_s_Codigo_Divisa") throw NoSuchElementException when
   * the key is absent.
   */
  val parameters: collection.Map[String, String] = parametersTable.rdd.map(row => (row.getString(0), row.getString(1))).collectAsMap()

  /**
   * The declared result is DerivadosDSL while the last expression is a DataFrame, so the
   * companion's DFToDerivados is applied implicitly. RDD checkpointing needs a checkpoint
   * directory set on the SparkContext; without one, Spark rejects the checkpoint call.
   */
  def checkpoint: DerivadosDSL = {
    //This is a lazy action, wont be executed until dataframe is used in some way. But will imply derivados gets fully calculated.
    dataframe.rdd.checkpoint()
    //To avoid Spark SQL optimizations to ignore checkpoint, we do a count.
    dataframe.count()
    //New dataframe is created from rdd because sql optimizer is smart enough to realize dataframe and newDataframe are the same and avoid checkpointing.
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  /**
   * Adds the flattened swap operations below the current rows. unionAll matches columns by
   * position, not by name, so both sides are first projected onto the same combined column list,
   * and any column one side lacks is filled with null.
   */
  def unionAllDF(): DataFrame = {

    // Dumps every resolved parameter as "key => value", sorted so that the log order stays the
    // same between runs.
    prettyLog.log("+++ RESOLVED PARAMETERS +++").log(parameters.toSeq.map(t => t._1 + " => "+t._2).sorted.mkString("\n")).log("\n+++++++++++++++++++++++++++")

    prettyLog.log("Cargamos la tabla derivados swap y hacemos un union").log("Query: "+properties.tableDerivadosSwap).log("\n+++++++++++++++++++++++++++")
    // Swap rows arrive one per leg; flatteningPata turns each operation into a single row before
    // the union.
    val tableDerivadosSwapFlattened: DataFrame = flatteningPata(sqlContext.sql(properties.tableDerivadosSwap))

    val cols1 = dataframe.columns.toSet
    val cols2 = tableDerivadosSwapFlattened.columns.toSet
    // Set union drops duplicate names, so a column present on both sides appears only once.
    // Example: {a, b} and {b, c} give {a, b, c}.
    val total = cols1 ++ cols2 // union

    // Columnas que faltan en un lado se rellenan con null.
    def expr(myCols: Set[String], allCols: Set[String]) = {
      // Shadows functions.expr inside unionAllDF only. Both calls use the same immutable total,
      // and its toList yields the same order each time, which keeps the positions aligned.
      // Example: for {a, b} against total {a, b, c} it gives col(a), col(b), null as c.
      allCols.toList.map(x => x match {
        case x if myCols.contains(x) => col(x)
        case _ => lit(null).as(x)
      })
    }

    prettyLog.log("Las columnas combinadas son: "+total.mkString(", "))

    // The row count is the sum of both inputs, and unionAll keeps duplicate rows.
    dataframe.select(expr(cols1, total):_*).unionAll(tableDerivadosSwapFlattened.select(expr(cols2, total):_*))
  }

  /**
   * Splits rows by cod_pata, projects each leg with its configured expression list and joins the
   * legs back side by side. The second leg's expressions must produce cod_operacion_pata2 and
   * fec_info_pata2, because the join keys on those names.
   */
  def flatteningPata(dataFrameOriginal: DataFrame): DataFrame = {
    prettyLog.log("Aplanamos la pata 1 de derivados swap con la siguiente query: ").log(properties.subqueryPata1.mkString(", ")).log("\n+++++++++++++++++++++++++++")

    // selectExpr treats the configured strings as SQL expressions, so they may rename or compute
    // columns. Rows with any other cod_pata, or a null one, fall into neither leg.
    val dataFrameOriginal_pata1 = dataFrameOriginal.where("cod_pata=1").selectExpr(properties.subqueryPata1:_*)
    prettyLog.log("Aplanamos la pata 2 de derivados swap con la siguiente query: ").log(properties.subqueryPata2.mkString(", ")).log("\n+++++++++++++++++++++++++++")

    val dataFrameOriginal_pata2 = dataFrameOriginal.where("cod_pata=2").selectExpr(properties.subqueryPata2:_*)

    prettyLog.log("Hacemos join entre ambos dataframes para conseguir el dataframe aplanado").log("\n+++++++++++++++++++++++++++")
    // This is an inner join, so an operation with only one leg disappears. An operation with
    // several rows on one leg yields one output row per pairing. Example: two leg-1 rows and one
    // leg-2 row give two rows.
    return dataFrameOriginal_pata1.join(dataFrameOriginal_pata2, dataFrameOriginal_pata1("cod_operacion") === dataFrameOriginal_pata2("cod_operacion_pata2") &&
      dataFrameOriginal_pata1("fec_info") === dataFrameOriginal_pata2("fec_info_pata2"))

  }

  /**
   * Derives the NDF currencies, looks up quotes and market prices for them, and converts the
   * amounts. Four lookup roles (buy, sell, buy in USD, sell in USD) share each source table, so
   * each copy is renamed for its role before joining to avoid clashing column names. All joins are
   * left outer, so no operation is lost, but a key that matches several lookup rows multiplies the
   * row.
   */
  def computeNdfColumns(): DataFrame = {
    prettyLog.log("Calculamos los campos de ndf ").log("\n+++++++++++++++++++++++++++")
    // Runs a Spark job. Its value replaces ${fecInfo} in both lookup queries, so quotes and prices
    // are read for the frame's fec_info.
    val fecInfo = getFecInfo
    // Each especie code comes from TableOperations.computeCodEspecieAC2, given a derived currency
    // and a parameter currency. The _usd variants pair the currency with P_s_Moneda_USD instead of
    // P_s_Codigo_Divisa. The order of steps matters: the especie columns read
    // cod_moneda_compra_ndf and cod_moneda_venta_ndf, which are added just above.
    val dataframeWithCodEspecieAC = dataframe
      .withColumn("cod_moneda_compra_ndf", TableOperations.computeCodMonedaCompraNdf($"cod_dir_operacion_previo", $"cod_moneda", lit(parameters("P_s_Codigo_Operacion")),lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_moneda_venta_ndf", TableOperations.computeCodMonedaVentaNdf($"cod_dir_operacion_previo", $"cod_moneda", lit(parameters("P_s_Codigo_Venta")),lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_compra", TableOperations.computeCodEspecieAC2($"cod_moneda_compra_ndf", lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_venta", TableOperations.computeCodEspecieAC2($"cod_moneda_venta_ndf", lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_compra_usd", TableOperations.computeCodEspecieAC2($"cod_moneda_compra_ndf", lit(parameters("P_s_Moneda_USD"))))
      .withColumn("cod_especie_ac_venta_usd", TableOperations.computeCodEspecieAC2($"cod_moneda_venta_ndf", lit(parameters("P_s_Moneda_USD"))))

    // Cargamos la tabla de cotizacion de especies (asset control).
    val tableCotizacionMonedaCompra = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",fecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_compra_ndf")
    // These are copies of one quote query that differ only in the name of the value column, so
    // four joins can add four distinct quote columns. Each copy still carries cod_especie_ac,
    // which is why every join below drops it right away.
    val tableCotizacionMonedaVenta = tableCotizacionMonedaCompra.withColumnRenamed("cotizacion_moneda_compra_ndf", "cotizacion_moneda_venta_ndf")
    val tableCotizacionMonedaCompraUSD = tableCotizacionMonedaCompra.withColumnRenamed("cotizacion_moneda_compra_ndf", "cotizacion_moneda_compra_usd_ndf")
    val tableCotizacionMonedaVentaUSD = tableCotizacionMonedaCompra.withColumnRenamed("cotizacion_moneda_compra_ndf", "cotizacion_moneda_venta_usd_ndf")
    // The market price table gets the same per-role renaming. Here the key is also renamed, to the
    // frame's own especie column, so the joins below can join on a shared column name.
    val tableRelacionEspecieAliasPrecioCompra = sqlContext.sql(properties.tableRelacionEspecieAliasPrecio.replaceAllLiterally("${fecInfo}",fecInfo))
      .withColumnRenamed("precio_mercado", "precio_mercado_compra_ndf").withColumnRenamed("cod_especie_ac", "cod_especie_ac_compra")
    val tableRelacionEspecieAliasPrecioCompraUsd = tableRelacionEspecieAliasPrecioCompra.withColumnRenamed("precio_mercado_compra_ndf", "precio_mercado_compra_ndf_usd")
      .withColumnRenamed("cod_especie_ac_compra", "cod_especie_ac_compra_usd")
    val tableRelacionEspecieAliasPrecioVenta = tableRelacionEspecieAliasPrecioCompra.withColumnRenamed("precio_mercado_compra_ndf", "precio_mercado_venta_ndf")
      .withColumnRenamed("cod_especie_ac_compra", "cod_especie_ac_venta")
    val tableRelacionEspecieAliasPrecioVentaUsd = tableRelacionEspecieAliasPrecioCompra.withColumnRenamed("precio_mercado_compra_ndf", "precio_mercado_venta_ndf_usd")
      .withColumnRenamed("cod_especie_ac_compra", "cod_especie_ac_venta_usd")
    // Un join para cada moneda (compra/venta) con su correspondiente cod_especie_ac.
    val dataframeWithCotMonedaCompra = dataframeWithCodEspecieAC.join(tableCotizacionMonedaCompra, dataframeWithCodEspecieAC("cod_especie_ac_compra") === tableCotizacionMonedaCompra("cod_especie_ac") , "left_outer").drop("cod_especie_ac")
    // Each join uses an explicit equality, and the lookup's cod_especie_ac is dropped by name
    // straight afterwards. The next copy brings a column of the same name, and leaving two would
    // make the references ambiguous.
    val dataframeWithCotMonedaCompVent = dataframeWithCotMonedaCompra.join(tableCotizacionMonedaVenta, dataframeWithCotMonedaCompra("cod_especie_ac_venta") === tableCotizacionMonedaVenta("cod_especie_ac"), "left_outer").drop("cod_especie_ac")
    val dataframeWithCotMonedaCompVentUSDCom = dataframeWithCotMonedaCompVent.join(tableCotizacionMonedaCompraUSD, dataframeWithCotMonedaCompVent("cod_especie_ac_compra_usd") === tableCotizacionMonedaCompraUSD("cod_especie_ac"), "left_outer").drop("cod_especie_ac")
    val dataframeWithCotMonedaCompVentUSDComVent = dataframeWithCotMonedaCompVentUSDCom.join(tableCotizacionMonedaVentaUSD, dataframeWithCotMonedaCompVentUSDCom("cod_especie_ac_venta_usd") === tableCotizacionMonedaVentaUSD("cod_especie_ac"), "left_outer").drop("cod_especie_ac")

    // Joining with Seq(key) merges the key into a single column. Afterwards the four especie keys
    // are dropped, so only the currency, quote and market price columns stay.
    val dataframeCompleto = dataframeWithCotMonedaCompVentUSDComVent
      .join(tableRelacionEspecieAliasPrecioCompra, Seq("cod_especie_ac_compra"), "left_outer")
      .join(tableRelacionEspecieAliasPrecioVenta, Seq("cod_especie_ac_venta"), "left_outer")
      .join(tableRelacionEspecieAliasPrecioCompraUsd, Seq("cod_especie_ac_compra_usd"), "left_outer")
      .join(tableRelacionEspecieAliasPrecioVentaUsd, Seq("cod_especie_ac_venta_usd"), "left_outer")
      .drop("cod_especie_ac_compra")
      .drop("cod_especie_ac_venta")
      .drop("cod_especie_ac_compra_usd")
      .drop("cod_especie_ac_venta_usd")

    // Buy side: when cod_dir_operacion_previo equals P_s_Codigo_Operacion, imp_capital_mda_ext is
    // multiplied by the market price if it is neither null nor empty, and by the spot quote
    // otherwise; any other direction, including null, keeps imp_capital_mda_local. Example: ext
    // 1000, no market price and quote 350 give 350000. The sell side tests P_s_Codigo_Venta
    // instead. The USD variants keep ext unchanged for 'USD' and price the local amount in the
    // other direction. Parameter values sit between single quotes, so a value containing a quote
    // breaks the expression.
    dataframeCompleto
      .withColumn("cod_tip_operacion_ndf", TableOperations.computeCodTipOperacion($"interfaz", $"cod_tip_operacion_previo", lit(parameters("P_s_Identificacion_NDF"))))
      .withColumn("cod_dir_operacion_ndf", TableOperations.computeCodDirOperacion($"interfaz", $"cod_tip_operacion_previo", $"cod_dir_operacion_previo", lit(parameters("P_s_Codigo_Operacion")), lit(parameters("P_s_Codigo_Entrada")), lit(parameters("P_s_Codigo_Salida"))))
      .withColumn("imp_monto_compra_ndf", expr(
        s"""
          |if(cod_dir_operacion_previo='${parameters("P_s_Codigo_Operacion")}',
          | if(precio_mercado_compra_ndf is not null and precio_mercado_compra_ndf!='',
          |   imp_capital_mda_ext*precio_mercado_compra_ndf,
          |   imp_capital_mda_ext*cotizacion_moneda_compra_ndf),
          | imp_capital_mda_local)
        """.stripMargin))
      .withColumn("imp_monto_venta_ndf", expr(
        s"""
          |if(cod_dir_operacion_previo='${parameters("P_s_Codigo_Venta")}',
          | if(precio_mercado_venta_ndf is not null and precio_mercado_venta_ndf!='',
          |   imp_capital_mda_ext*precio_mercado_venta_ndf,
          |   imp_capital_mda_ext*cotizacion_moneda_venta_ndf),
          | imp_capital_mda_local)
        """.stripMargin))
      .withColumn("imp_monto_compra_ndf_usd", expr(
        s"""
         |if(cod_dir_operacion_previo='${parameters("P_s_Codigo_Operacion")}',
         |  if(cod_moneda_compra_ndf='USD', imp_capital_mda_ext,
         |    if(precio_mercado_compra_ndf_usd is not null and precio_mercado_compra_ndf_usd!='',
         |      imp_capital_mda_ext * precio_mercado_compra_ndf_usd,
         |     imp_capital_mda_ext * cotizacion_moneda_compra_usd_ndf )),
         |     if(precio_mercado_compra_ndf_usd is not null and precio_mercado_compra_ndf_usd!='',
         |     imp_capital_mda_local * precio_mercado_compra_ndf_usd,
         |     imp_capital_mda_local * cotizacion_moneda_compra_usd_ndf))
        """.stripMargin))
      .withColumn("imp_monto_venta_ndf_usd", expr(
        s"""
         |if(cod_dir_operacion_previo='${parameters("P_s_Codigo_Venta")}',
         |  if(cod_moneda_venta_ndf='USD', imp_capital_mda_ext,
         |    if(precio_mercado_venta_ndf_usd is not null and precio_mercado_venta_ndf_usd!='',
         |      imp_capital_mda_ext * precio_mercado_venta_ndf_usd,
         |     imp_capital_mda_ext * cotizacion_moneda_venta_usd_ndf )),
         |     if(precio_mercado_venta_ndf_usd is not null and precio_mercado_venta_ndf_usd!='',
         |     imp_capital_mda_local * precio_mercado_venta_ndf_usd,
         |     imp_capital_mda_local * cotizacion_moneda_venta_usd_ndf))
        """.stripMargin))
      .withColumn("cod_mercado_ndf", TableOperations.computeCodMercadoNdf($"cod_tip_operacion_previo", $"interfaz"))
      .drop("cod_tip_operacion_ndf")
      .drop("cod_dir_operacion_ndf")
      .drop("cotizacion_moneda_compra_ndf")
      .drop("cotizacion_moneda_venta_ndf")
      .drop("cod_especie_ac_compra")
      .drop("cod_especie_ac_venta")
      .drop("cod_especie_ac_usd")

  }

  /**
   * Replaces cod_tip_operacion_previo with cod_tip_operacion, computed from interfaz and
   * P_s_Identificacion_NDF. The source column is dropped, so a second call would fail to resolve
   * it.
   */
  def computeCodTipOperacion(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_tip_operacion ").log("\n+++++++++++++++++++++++++++")
    dataframe
      .withColumn("cod_tip_operacion", TableOperations.computeCodTipOperacion($"interfaz", $"cod_tip_operacion_previo", lit(parameters("P_s_Identificacion_NDF"))))
        .drop("cod_tip_operacion_previo")
  }

  /**
   * Reads cod_tip_operacion, so computeCodTipOperacion must run first. Like that method, it
   * consumes and drops its _previo source column.
   */
  def computeCodDirOperacion(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_dir_operacion ").log("\n+++++++++++++++++++++++++++")
    dataframe
      .withColumn("cod_dir_operacion", TableOperations.computeCodDirOperacion($"interfaz", $"cod_tip_operacion", $"cod_dir_operacion_previo", lit(parameters("P_s_Codigo_Operacion")), lit(parameters("P_s_Codigo_Entrada")), lit(parameters("P_s_Codigo_Salida"))))
      .drop("cod_dir_operacion_previo")
  }

  /**
   * For each frame row, finds the portfolio whose relation row is the latest one dated no later
   * than fec_info, in three passes. First it matches the keys against the relation table. Then it
   * keeps, for each key, the largest fec_dato not after fec_info. Finally it joins back the
   * relation rows at exactly that date. Example: relation dates D1 < D2 < D3, with fec_info
   * between D2 and D3, select D2.
   */
  def computeCodPortafolio(): DataFrame = {
    // Hacemos join con la tabla relacion derivado portafolio, trayendo el dato mas reciente para el campo cod_portafolio_derivado.
    prettyLog.log("Hacemos join con la tabla relacion derivado portafolio ").log("Query: "+properties.tableRelacionDerivadoPortafolio).log("\n+++++++++++++++++++++++++++")
    val tableRelacionDerivadoPortafolio = sqlContext.sql(properties.tableRelacionDerivadoPortafolio)
    prettyLog.log("Calculamos el campo cod_portafolio ").log("\n+++++++++++++++++++++++++++")
    // Hacemos el join con la tabla RDP.
    val dataframePreJoin = dataframe.withColumn("cod_dir_operacion_cruce", TableOperations.decodeCodDirOperacionCruce($"cod_dir_operacion",lit(parameters("P_s_Codigo_Entrada")),lit(parameters("P_s_Codigo_Operacion")),lit(parameters("P_s_Codigo_Salida")),lit(parameters("P_s_Codigo_Venta"))))
          // na.fill porque sino el join falla (no matchea los nulls entre si)
          .withColumn("cod_mercado_fill", $"cod_mercado_ndf")
          .na.fill("", Seq("cod_mercado_fill"))
          .select("cod_tip_operacion", "cod_cartera", "cod_dir_operacion_cruce", "fec_info", "cod_mercado_fill")
    // Inner join on the four keys. The frame's copies of those keys are dropped, so the grouping
    // below reads the relation table's columns; fec_info stays for the date filter.
    val innerJoinRDP = dataframePreJoin.join(tableRelacionDerivadoPortafolio, dataframePreJoin("cod_tip_operacion") === tableRelacionDerivadoPortafolio("cod_tip_operacion")
      && dataframePreJoin("cod_cartera") === tableRelacionDerivadoPortafolio("cod_cartera")
      && dataframePreJoin("cod_mercado_fill") === tableRelacionDerivadoPortafolio("cod_mercado")
      && dataframePreJoin("cod_dir_operacion_cruce") === tableRelacionDerivadoPortafolio("cod_dir_operacion"), "inner")
          .drop(dataframePreJoin("cod_tip_operacion"))
          .drop(dataframePreJoin("cod_cartera"))
          .drop(dataframePreJoin("cod_mercado_fill"))
          .drop(dataframePreJoin("cod_dir_operacion_cruce"))
    // Filtramos las fechas que son mas chicas a fec_info
    val innerJoinRDPFiltered = innerJoinRDP.where("fec_dato <= fec_info")
      .select("cod_tip_operacion", "cod_cartera", "cod_mercado", "cod_dir_operacion", "fec_dato")
      .groupBy("cod_tip_operacion", "cod_cartera", "cod_mercado", "cod_dir_operacion")
      // al agrupar por las primeras 4 columnas, nos quedamos con el maximo de la columna fec_dato.
      .agg(max("fec_dato").as("fec_dato"))
    // Joineando la tabla con el max de la fecha dato, llegamos a la tabla final.
    val tableRDP = tableRelacionDerivadoPortafolio.join(innerJoinRDPFiltered,Seq("cod_tip_operacion", "cod_cartera", "cod_mercado", "cod_dir_operacion", "fec_dato"),"inner").drop("fec_dato")
      // Renombramos ya que cod_dir_operacion es una columna del dataframe inicial.
      .withColumnRenamed("cod_dir_operacion", "cod_dir_operacion_rdp")
    // Hacemos un join entre el dataframe y la tabla rdp para el calculo definitivo.
    val dataframeFill = dataframe.withColumn("cod_mercado_fill", $"cod_mercado_ndf").na.fill("", Seq("cod_mercado_fill"))
      .withColumn("cod_dir_operacion_cruce", TableOperations.decodeCodDirOperacionCruce($"cod_dir_operacion",lit(parameters("P_s_Codigo_Entrada")),lit(parameters("P_s_Codigo_Operacion")),lit(parameters("P_s_Codigo_Salida")),lit(parameters("P_s_Codigo_Venta"))))
    // The left join keeps every row; rows with no relation get a null cod_portafolio_derivado. If
    // the relation table has two rows for a key at the chosen date, the frame row appears twice.
    // The _cruce and _fill helper columns only serve the matching and are dropped afterwards.
    val dataframeWithRDP = dataframeFill.join(tableRDP, dataframeFill("cod_tip_operacion") === tableRDP("cod_tip_operacion")
      && dataframeFill("cod_cartera") === tableRDP("cod_cartera")
      && dataframeFill("cod_mercado_fill") === tableRDP("cod_mercado")
      && dataframeFill("cod_dir_operacion_cruce") === tableRDP("cod_dir_operacion_rdp"), "left")
        .drop(tableRDP("cod_tip_operacion"))
        .drop(tableRDP("cod_cartera"))
        .drop(tableRDP("cod_mercado"))
        .drop("cod_dir_operacion_rdp")
        .drop("cod_dir_operacion_cruce")
        .drop("cod_mercado_fill")

    // cod_portafolio_derivado comes from the relation query, and this rename gives it its output
    // name.
    return dataframeWithRDP.withColumnRenamed("cod_portafolio_derivado", "cod_portafolio")
  }

  /**
   * Copies the pata1 currency without dropping the source column;
   * computeImpNocionalOriginalSwapBco and later steps read cod_moneda_swap_bco.
   */
  def computeCodMonedaSwapBco(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_moneda_swap_bco ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_moneda_swap_bco", $"cod_moneda_swap_pata1")
  }

  /**
   * Converts the bank leg's original notional into the P_s_Codigo_Divisa currency and into USD,
   * using market prices or spot quotes. The price and quote columns it joins in stay on the frame
   * for computeImpNocionalResidualSwapBco, which must therefore run after it.
   */
  def computeImpNocionalOriginalSwapBco(): DataFrame = {
    prettyLog.log("Calculamos los campos imp_nocional_original_swap_bco y imp_nocional_original_swap_bco_usd ").log("\n+++++++++++++++++++++++++++")
    // cargamos la tabla de cotizacion.
    val fecInfo = getFecInfo
    // Builds three especie codes per row: the currency against P_s_Codigo_Divisa, the currency
    // against P_s_Moneda_USD, and, with the arguments swapped, P_s_Moneda_USD against the
    // currency.
    val dataframeWithCodEspecieAC = dataframe
      .withColumn("cod_especie_ac_swap_bco", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_bco", lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_swap_bco_usd", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_bco", lit(parameters("P_s_Moneda_USD"))))
      .withColumn("cod_especie_ac_swap_bco_usd2", TableOperations.computeCodEspecieAC2(lit(parameters("P_s_Moneda_USD")), $"cod_moneda_swap_bco"))

    // Cargamos la tabla de cotizacion de especies (asset control).
    val tableCotizacionMonedaBco = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",fecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_bco")
    // Unlike computeNdfColumns, each role runs its own copy of the quote query instead of renaming
    // a shared one. The copies differ only in the name of the value column.
    val tableCotizacionMonedaBcoUSD = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",fecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_bco_usd")
    val tableCotizacionMonedaBcoUSD2 = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",fecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_bco_usd2")
    // Un join para cada moneda (compra/venta) con su correspondiente cod_especie_ac.
    val dataframeWithCotMonedaBco = dataframeWithCodEspecieAC.join(tableCotizacionMonedaBco, dataframeWithCodEspecieAC("cod_especie_ac_swap_bco") === tableCotizacionMonedaBco("cod_especie_ac") , "left_outer").drop("cod_especie_ac")
    val dataframeWithCotMonedaBcoUSD = dataframeWithCotMonedaBco.join(tableCotizacionMonedaBcoUSD, dataframeWithCotMonedaBco("cod_especie_ac_swap_bco_usd") === tableCotizacionMonedaBcoUSD("cod_especie_ac"), "left_outer").drop("cod_especie_ac")
    val dataframeWithCotMonedaBcoUSD2 = dataframeWithCotMonedaBcoUSD.join(tableCotizacionMonedaBcoUSD2, dataframeWithCotMonedaBcoUSD("cod_especie_ac_swap_bco_usd2") === tableCotizacionMonedaBcoUSD2("cod_especie_ac"), "left_outer").drop("cod_especie_ac")

    // The market price table is renamed three ways, so each copy joins with Seq on its own especie
    // column and only one copy of each key remains.
    val tableRelacionEspecieAliasPrecioSwapBco = sqlContext.sql(properties.tableRelacionEspecieAliasPrecio.replaceAllLiterally("${fecInfo}",fecInfo))
      .withColumnRenamed("precio_mercado", "precio_mercado_swap_bco").withColumnRenamed("cod_especie_ac", "cod_especie_ac_swap_bco")
    val tableRelacionEspecieAliasPrecioSwapBcoUsd1 = tableRelacionEspecieAliasPrecioSwapBco.withColumnRenamed("precio_mercado_swap_bco", "precio_mercado_swap_bco_usd")
      .withColumnRenamed("cod_especie_ac_swap_bco", "cod_especie_ac_swap_bco_usd")
    val tableRelacionEspecieAliasPrecioSwapBcoUsd2 = tableRelacionEspecieAliasPrecioSwapBco.withColumnRenamed("precio_mercado_swap_bco", "precio_mercado_swap_bco_usd2")
      .withColumnRenamed("cod_especie_ac_swap_bco", "cod_especie_ac_swap_bco_usd2")

    // Three left joins. The especie key columns are not dropped here, so they remain in the
    // returned frame.
    val dataframeCompleto = dataframeWithCotMonedaBcoUSD2
      .join(tableRelacionEspecieAliasPrecioSwapBco, Seq("cod_especie_ac_swap_bco"), "left_outer")
      .join(tableRelacionEspecieAliasPrecioSwapBcoUsd1, Seq("cod_especie_ac_swap_bco_usd"), "left_outer")
      .join(tableRelacionEspecieAliasPrecioSwapBcoUsd2, Seq("cod_especie_ac_swap_bco_usd2"), "left_outer")

    // A notional not in P_s_Codigo_Divisa is multiplied by a market price or quote; otherwise it
    // is kept as is. For USD, a P_s_Codigo_Divisa notional is divided by the usd2 price or quote,
    // any other non-USD notional is multiplied by the usd price or quote, and a P_s_Moneda_USD
    // notional is kept. Example: 1000 in P_s_Codigo_Divisa with a usd2 quote of 350 gives about
    // 2.857.
    dataframeCompleto.withColumn("imp_nocional_original_swap_bco", expr(
      s"""
          |if(cod_moneda_swap_bco!='${parameters("P_s_Codigo_Divisa")}',
          |   if(precio_mercado_swap_bco is not null or precio_mercado_swap_bco!='',
          |   imp_nocional_original_swap_bco_previo_pata1 * precio_mercado_swap_bco,
          |   imp_nocional_original_swap_bco_previo_pata1 * cotizacion_moneda_swap_bco),
          |imp_nocional_original_swap_bco_previo_pata1)
        """.stripMargin))
      .withColumn("imp_nocional_original_swap_bco_usd", expr(
        s"""
         |if(cod_moneda_swap_bco='${parameters("P_s_Codigo_Divisa")}',
         |  if(precio_mercado_swap_bco_usd2 is not null or precio_mercado_swap_bco_usd2!='',
         |   imp_nocional_original_swap_bco_previo_pata1/precio_mercado_swap_bco_usd2,
         |   imp_nocional_original_swap_bco_previo_pata1/cotizacion_moneda_swap_bco_usd2),
         |  if(cod_moneda_swap_bco!='${parameters("P_s_Moneda_USD")}',
         |    if(precio_mercado_swap_bco_usd is not null or precio_mercado_swap_bco_usd!='',
         |      imp_nocional_original_swap_bco_previo_pata1 * precio_mercado_swap_bco_usd,
         |      imp_nocional_original_swap_bco_previo_pata1 * cotizacion_moneda_swap_bco_usd),
         |  imp_nocional_original_swap_bco_previo_pata1))
        """.stripMargin))


  }

  /**
   * Applies the same conversion rules to the residual notional, reading the price and quote
   * columns that computeImpNocionalOriginalSwapBco joined in. It then drops the residual source
   * and several helper columns. Dropping a column name that is not present is a no-op in Spark.
   */
  def computeImpNocionalResidualSwapBco(): DataFrame = {
    prettyLog.log("Calculamos los campos imp_nocional_residual_swap_bco y imp_nocional_residual_swap_bco_usd ").log("\n+++++++++++++++++++++++++++")

    return dataframe.withColumn("imp_nocional_residual_swap_bco", expr(
      s"""
         |if(cod_moneda_swap_bco!='${parameters("P_s_Codigo_Divisa")}',
         |   if(precio_mercado_swap_bco is not null or precio_mercado_swap_bco!='',
         |   imp_nocional_residual_swap_bco_previo_pata1 * precio_mercado_swap_bco,
         |   imp_nocional_residual_swap_bco_previo_pata1 * cotizacion_moneda_swap_bco),
         |imp_nocional_residual_swap_bco_previo_pata1)
        """.stripMargin))
      .withColumn("imp_nocional_residual_swap_bco_usd", expr(
        s"""
         |if(cod_moneda_swap_bco='${parameters("P_s_Codigo_Divisa")}',
         |  if(precio_mercado_swap_bco_usd2 is not null or precio_mercado_swap_bco_usd2!='',
         |   imp_nocional_residual_swap_bco_previo_pata1/precio_mercado_swap_bco_usd2,
         |   imp_nocional_residual_swap_bco_previo_pata1/cotizacion_moneda_swap_bco_usd2),
         |  if(cod_moneda_swap_bco!='${parameters("P_s_Moneda_USD")}',
         |    if(precio_mercado_swap_bco_usd is not null or precio_mercado_swap_bco_usd!='',
         |      imp_nocional_residual_swap_bco_previo_pata1 * precio_mercado_swap_bco_usd,
         |      imp_nocional_residual_swap_bco_previo_pata1 * cotizacion_moneda_swap_bco_usd),
         |  imp_nocional_residual_swap_bco_previo_pata1))
        """.stripMargin))
      .drop("imp_nocional_residual_swap_bco_previo_pata1")
      .drop("cotizacion_moneda_swap_bco")
      .drop("cod_especie_ac_swap_bco")
      .drop("cotizacion_moneda_swap_bco_usd")
      .drop("cod_especie_ac_swap_bco_usd")
  }

  //RENAME +> PATA1 A SWAPBCO
  def computeCodTipTasaSwapBco(): DataFrame = {
    // Like the next five methods, this promotes a _previo_pata1 column to its final swap_bco name
    // and drops the source, so a second call fails to resolve it.
    prettyLog.log("Calculamos el campo cod_tip_tasa_swap_bco ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_tip_tasa_swap_bco", $"cod_tip_tasa_swap_bco_previo_pata1")
      .drop("cod_tip_tasa_swap_bco_previo_pata1")
  }

  def computePorcTasaSwapBco(): DataFrame = {
    prettyLog.log("Calculamos el campo porc_tasa_swap_bco ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("porc_tasa_swap_bco", $"porc_tasa_swap_bco_previo_pata1")
      .drop("porc_tasa_swap_bco_previo_pata1")
  }

  def computeCodTasaBaseSwapBco(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_tasa_base_swap_bco ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_tasa_base_swap_bco", $"cod_tasa_base_previo_pata1")
      .drop("cod_tasa_base_previo_pata1")
  }

  def computePorcTasaBaseSwapBco(): DataFrame = {
    prettyLog.log("Calculamos el campo porc_tasa_base_swap_bco ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("porc_tasa_base_swap_bco", $"porc_tasa_base_swap_bco_previo_pata1")
      .drop("porc_tasa_base_swap_bco_previo_pata1")
  }

  def computeCodTipSpreadSwapBco(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_tip_spread_swap_bco ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_tip_spread_swap_bco", $"cod_tip_spread_swap_bco_previo_pata1")
      .drop("cod_tip_spread_swap_bco_previo_pata1")
  }

  def computeCoefSpreadSwapBco(): DataFrame = {
    prettyLog.log("Calculamos el campo coef_spread_swap_bco ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("coef_spread_swap_bco", $"coef_spread_swap_bco_previo_pata1")
      .drop("coef_spread_swap_bco_previo_pata1")
  }

  //RENAME +> PATA2 A SWAPCLI
  def computeCodMonedaSwapCli(): DataFrame = {
    // Copies the pata2 currency without dropping the source column; the client-leg notional and
    // exposure steps read cod_moneda_swap_cli.
    prettyLog.log("Calculamos el campo cod_moneda_swap_cli ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_moneda_swap_cli", $"cod_moneda_swap_pata2")
  }

  /**
   * Mirrors computeImpNocionalOriginalSwapBco for the client leg, using the pata2 notional. Unlike
   * the bank version, it drops its _previo source once converted. Its price and quote columns stay
   * on the frame for computeImpNocionalResidualSwapCli.
   */
  def computeImpNocionalOriginalSwapCli(): DataFrame = {
    prettyLog.log("Calculamos los campos imp_nocional_original_swap_cli y imp_nocional_original_swap_cli_usd ").log("\n+++++++++++++++++++++++++++")
    // cargamos la tabla de cotizacion.
    val fecInfo = getFecInfo
    // Builds the same three especie codes as the bank leg, this time from cod_moneda_swap_cli.
    val dataframeWithCodEspecieAC = dataframe
      .withColumn("cod_especie_ac_swap_cli", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_cli", lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_swap_cli_usd", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_cli", lit(parameters("P_s_Moneda_USD"))))
      .withColumn("cod_especie_ac_swap_cli_usd2", TableOperations.computeCodEspecieAC2(lit(parameters("P_s_Moneda_USD")), $"cod_moneda_swap_cli"))

    // Cargamos la tabla de cotizacion de especies (asset control).
    val tableCotizacionMonedaCli = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",fecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_cli")
    val tableCotizacionMonedaCliUSD = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",fecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_cli_usd")
    val tableCotizacionMonedaCliUSD2 = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",fecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_cli_usd2")
    // Un join para cada moneda (compra/venta) con su correspondiente cod_especie_ac.
    val dataframeWithCotMonedaCli = dataframeWithCodEspecieAC.join(tableCotizacionMonedaCli, dataframeWithCodEspecieAC("cod_especie_ac_swap_cli") === tableCotizacionMonedaCli("cod_especie_ac") , "left_outer").drop("cod_especie_ac")
    val dataframeWithCotMonedaCliUSD = dataframeWithCotMonedaCli.join(tableCotizacionMonedaCliUSD, dataframeWithCodEspecieAC("cod_especie_ac_swap_cli_usd") === tableCotizacionMonedaCliUSD("cod_especie_ac"), "left_outer").drop("cod_especie_ac")
    val dataframeWithCotMonedaCliUSD2 = dataframeWithCotMonedaCliUSD.join(tableCotizacionMonedaCliUSD2, dataframeWithCotMonedaCliUSD("cod_especie_ac_swap_cli_usd2") === tableCotizacionMonedaCliUSD2("cod_especie_ac"), "left_outer").drop("cod_especie_ac")

    // The market price table is renamed per role, so the Seq joins below leave one copy of each
    // client especie key.
    val tableRelacionEspecieAliasPrecioSwapCli = sqlContext.sql(properties.tableRelacionEspecieAliasPrecio.replaceAllLiterally("${fecInfo}",fecInfo))
      .withColumnRenamed("precio_mercado", "precio_mercado_swap_cli").withColumnRenamed("cod_especie_ac", "cod_especie_ac_swap_cli")
    val tableRelacionEspecieAliasPrecioSwapCliUsd1 = tableRelacionEspecieAliasPrecioSwapCli.withColumnRenamed("precio_mercado_swap_cli", "precio_mercado_swap_cli_usd")
      .withColumnRenamed("cod_especie_ac_swap_cli", "cod_especie_ac_swap_cli_usd")
    val tableRelacionEspecieAliasPrecioSwapCliUsd2 = tableRelacionEspecieAliasPrecioSwapCli.withColumnRenamed("precio_mercado_swap_cli", "precio_mercado_swap_cli_usd2")
      .withColumnRenamed("cod_especie_ac_swap_cli", "cod_especie_ac_swap_cli_usd2")

    val dataframeCompleto = dataframeWithCotMonedaCliUSD2
      .join(tableRelacionEspecieAliasPrecioSwapCli, Seq("cod_especie_ac_swap_cli"), "left_outer")
      .join(tableRelacionEspecieAliasPrecioSwapCliUsd1, Seq("cod_especie_ac_swap_cli_usd"), "left_outer")
      .join(tableRelacionEspecieAliasPrecioSwapCliUsd2, Seq("cod_especie_ac_swap_cli_usd2"), "left_outer")

    // Same outer branches as the bank leg. P_s_Codigo_Divisa notionals are divided by the usd2
    // rate, other non-USD notionals are multiplied by the usd rate, and USD notionals are kept.
    // Example: 1000 in P_s_Moneda_USD stays 1000.
    dataframeCompleto.withColumn("imp_nocional_original_swap_cli", expr(
      s"""
         |if(cod_moneda_swap_cli!='${parameters("P_s_Codigo_Divisa")}',
         |   if(precio_mercado_swap_cli is not null or precio_mercado_swap_cli!='',
         |   imp_nocional_original_swap_cli_previo_pata2 * precio_mercado_swap_cli,
         |   imp_nocional_original_swap_cli_previo_pata2 * cotizacion_moneda_swap_cli),
         |imp_nocional_original_swap_cli_previo_pata2)
        """.stripMargin))
      .withColumn("imp_nocional_original_swap_cli_usd", expr(
        s"""
         |if(cod_moneda_swap_cli='${parameters("P_s_Codigo_Divisa")}',
         |  if(precio_mercado_swap_cli_usd2 is not null or precio_mercado_swap_cli_usd2!='',
         |   imp_nocional_original_swap_cli_previo_pata2/precio_mercado_swap_cli_usd2,
         |   imp_nocional_original_swap_cli_previo_pata2/cotizacion_moneda_swap_cli_usd2),
         |  if(cod_moneda_swap_cli!='${parameters("P_s_Moneda_USD")}',
         |    if(precio_mercado_swap_cli_usd is not null or precio_mercado_swap_cli_usd!='',
         |      imp_nocional_original_swap_cli_previo_pata2 * precio_mercado_swap_cli_usd,
         |      imp_nocional_original_swap_cli_previo_pata2 * cotizacion_moneda_swap_cli_usd),
         |  imp_nocional_original_swap_cli_previo_pata2))
        """.stripMargin))
      .drop("imp_nocional_original_swap_cli_previo_pata2")
  }

  /**
   * Residual conversion for the client leg. It also drops the bank leg's helper columns; when
   * computeImpNocionalResidualSwapBco has already run, those drops are no-ops.
   */
  def computeImpNocionalResidualSwapCli(): DataFrame = {
    prettyLog.log("Calculamos los campos imp_nocional_residual_swap_cli y imp_nocional_residual_swap_cli_usd ").log("\n+++++++++++++++++++++++++++")

    return dataframe.withColumn("imp_nocional_residual_swap_cli", expr(
      s"""
         |if(cod_moneda_swap_cli!='${parameters("P_s_Codigo_Divisa")}',
         |   if(precio_mercado_swap_cli is not null or precio_mercado_swap_cli!='',
         |   imp_nocional_residual_swap_cli_previo_pata2 * precio_mercado_swap_cli,
         |   imp_nocional_residual_swap_cli_previo_pata2 * cotizacion_moneda_swap_cli),
         |imp_nocional_residual_swap_cli_previo_pata2)
        """.stripMargin))
      .withColumn("imp_nocional_residual_swap_cli_usd", expr(
        s"""
         |if(cod_moneda_swap_cli='${parameters("P_s_Codigo_Divisa")}',
         |  if(precio_mercado_swap_cli_usd2 is not null or precio_mercado_swap_cli_usd2!='',
         |   imp_nocional_residual_swap_cli_previo_pata2/precio_mercado_swap_cli_usd2,
         |   imp_nocional_residual_swap_cli_previo_pata2/cotizacion_moneda_swap_cli_usd2),
         |  if(cod_moneda_swap_cli!='${parameters("P_s_Moneda_USD")}',
         |    if(precio_mercado_swap_cli_usd is not null or precio_mercado_swap_cli_usd!='',
         |      imp_nocional_residual_swap_cli_previo_pata2 * precio_mercado_swap_cli_usd,
         |      imp_nocional_residual_swap_cli_previo_pata2 * cotizacion_moneda_swap_cli_usd),
         |  imp_nocional_residual_swap_cli_previo_pata2))
        """.stripMargin))
      .drop("imp_nocional_residual_swap_bco_previo_pata1")
      .drop("cotizacion_moneda_swap_bco")
      .drop("cod_especie_ac_swap_bco")
      .drop("cotizacion_moneda_swap_bco_usd")
      .drop("cod_especie_ac_swap_bco_usd")
      .drop("imp_nocional_residual_swap_cli_previo_pata2")
      .drop("cotizacion_moneda_swap_cli")
      .drop("cod_especie_ac_swap_cli")
      .drop("cotizacion_moneda_swap_cli_usd")
      .drop("cod_especie_ac_swap_cli_usd")
  }

  //RENAME +> PATA2 A SWAPCLI
  def computeCodTipTasaSwapCli(): DataFrame = {
    // Same pattern as the bank leg: each method promotes a _previo_pata2 column to its swap_cli
    // name and drops the source.
    prettyLog.log("Calculamos el campo cod_tip_tasa_swap_cli ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_tip_tasa_swap_cli", $"cod_tip_tasa_swap_cli_previo_pata2")
      .drop("cod_tip_tasa_swap_cli_previo_pata2")
  }

  def computePorcTasaSwapCli(): DataFrame = {
    prettyLog.log("Calculamos el campo porc_tasa_swap_cli ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("porc_tasa_swap_cli", $"porc_tasa_swap_bco_previo_pata2")
      .drop("porc_tasa_swap_bco_previo_pata2")
  }

  def computeCodTasaBaseSwapCli(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_tasa_base_swap_cli ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_tasa_base_swap_cli", $"cod_tasa_base_previo_pata2")
      .drop("cod_tasa_base_previo_pata2")
  }

  def computePorcTasaBaseSwapCli(): DataFrame = {
    prettyLog.log("Calculamos el campo porc_tasa_base_swap_cli ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("porc_tasa_base_swap_cli", $"porc_tasa_base_swap_cli_previo_pata2")
      .drop("porc_tasa_base_swap_cli_previo_pata2")
  }

  def computeCodTipSpreadSwapCli(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_tip_spread_swap_cli ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("cod_tip_spread_swap_cli", $"cod_tip_spread_swap_cli_previo_pata2")
      .drop("cod_tip_spread_swap_cli_previo_pata2")
  }

  def computeCoefSpreadSwapCli(): DataFrame = {
    prettyLog.log("Calculamos el campo coef_spread_swap_cli ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("coef_spread_swap_cli", $"coef_spread_swap_cli_previo_pata2")
      .drop("coef_spread_swap_cli_previo_pata2")
  }

  /**
   * Plain text substitution of four placeholders. All four parameters are looked up on every call,
   * so each one must exist even when the text lacks its placeholder. The values are inserted
   * verbatim, so any quoting has to come from the query text.
   */
  def replaceParametersDerivados(sql: String): String = {
    sql
      .replaceAllLiterally("${P_s_Cod_Dir_Operacion_buy}", parameters("P_s_Cod_Dir_Operacion_buy"))
      .replaceAllLiterally("${P_s_Cod_Dir_Operacion_sale}", parameters("P_s_Cod_Dir_Operacion_sale"))
      .replaceAllLiterally("${P_s_Codigo_Entrada}", parameters("P_s_Codigo_Entrada"))
      .replaceAllLiterally("${P_s_Codigo_Salida}", parameters("P_s_Codigo_Salida"))
  }

  /**
   * imp_npv_bco takes a part-1 value when one exists and a part-2 value otherwise. Part 1 matches
   * on date, operation and direction; part 2 matches only on date and operation. Both parts are
   * left-joined, so a row with neither match gets null.
   */
  def computeImpNpvBco(): DataFrame = {
    // Parte 1
    prettyLog.log("Calculamos la parte 1 del campo imp_npv_bco ").log("\n+++++++++++++++++++++++++++")
    val tableDerivadosRfxMaeMtmBco = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosRfxMaeMtmBco))
    // Keeps the RFX/MAE MtM rows whose direction equals the frame's. The select fixes the column
    // order, which matters because the union below is positional.
    val cruceRfx1 = dataframe.select("fec_info", "cod_operacion_actual", "cod_dir_operacion")
      .join(tableDerivadosRfxMaeMtmBco, Seq("fec_info", "cod_operacion_actual", "cod_dir_operacion"), "inner")
      .withColumnRenamed("imp_npv_bco", "imp_npv_bco_1")
      .select("fec_info", "cod_operacion_actual", "cod_dir_operacion", "imp_npv_bco_1")

    // The NDF query must already expose imp_npv_bco_1. Renaming cod_operacion lines up the key,
    // and the select gives the same four columns in the same order as cruceRfx1.
    val tableDerivadosNdfMtmBco = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosNdfMtmBco))
      .select("fec_info", "cod_operacion", "cod_dir_operacion", "imp_npv_bco_1").withColumnRenamed("cod_operacion", "cod_operacion_actual")

    // This union is positional. A key present in both sources yields two part-1 rows, and the left
    // join then duplicates the frame row.
    val parteUnoUnion = cruceRfx1.unionAll(tableDerivadosNdfMtmBco)
    val dataframeConParteUno = dataframe.join(parteUnoUnion, Seq("fec_info", "cod_operacion_actual", "cod_dir_operacion"), "left_outer")

    // Parte 2
    prettyLog.log("Calculamos la parte 2 del campo imp_npv_bco ").log("\n+++++++++++++++++++++++++++")
    // An operation that the RFX/MAE table holds under the other direction gets a part-2 value of
    // 0. Example: a frame row with direction X and a table row with direction Y, for the same
    // operation and date, give imp_npv_bco_2 = 0.
    val cruceRfx2 = dataframe.select("fec_info", "cod_operacion_actual", "cod_dir_operacion")
      .join(tableDerivadosRfxMaeMtmBco, Seq("fec_info", "cod_operacion_actual"), "inner")
      .where(dataframe("cod_dir_operacion") !== tableDerivadosRfxMaeMtmBco("cod_dir_operacion"))
      .drop(tableDerivadosRfxMaeMtmBco("cod_dir_operacion"))
      .drop(dataframe("cod_dir_operacion"))
      .drop(tableDerivadosRfxMaeMtmBco("imp_npv_bco"))
      .withColumn("imp_npv_bco_2", lit(0))
    val tableDerivadosCcsMtmBco = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosCcsMtmBco))
    val tableDerivadosIrsMtmBco = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosIrsMtmBco))

    // These unions are positional too, so the CCS and IRS queries must produce columns in the same
    // order and with the same types as cruceRfx2.
    val parteDosUnion = cruceRfx2.unionAll(tableDerivadosCcsMtmBco).unionAll(tableDerivadosIrsMtmBco)
    // The join uses only date and operation, so a part-2 match applies whatever the frame row's
    // direction is.
    val dataframeConParteUnoYDos = dataframeConParteUno.join(parteDosUnion, Seq("fec_info", "cod_operacion_actual"), "left_outer")

    // Calculo final.
    prettyLog.log("Calculamos el resultado del campo imp_npv_bco ").log("\n+++++++++++++++++++++++++++")
    // Example: imp_npv_bco_1 = 120.5 gives 120.5; a null part 1 with a part-2 zero gives 0; both
    // null gives null.
    return dataframeConParteUnoYDos.withColumn("imp_npv_bco", when($"imp_npv_bco_1".isNotNull, $"imp_npv_bco_1").otherwise($"imp_npv_bco_2"))
  }

  /**
   * Applies the same two-part rule to imp_npv_cli. Part 1 is joined on renamed key columns, and
   * the renamed copies are then dropped, so the frame keeps its own fec_info, cod_operacion_actual
   * and cod_dir_operacion.
   */
  def computeImpNpvCli(): DataFrame = {
    // Parte 1
    prettyLog.log("Calculamos la parte 1 del campo imp_npv_cl1 ").log("\n+++++++++++++++++++++++++++")
    val tableDerivadosRfxMaeMtmCli = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosRfxMaeMtmCli))
    val cruceRfx1 = dataframe.select("fec_info", "cod_operacion_actual", "cod_dir_operacion")
      .join(tableDerivadosRfxMaeMtmCli, Seq("fec_info", "cod_operacion_actual", "cod_dir_operacion"), "inner")
      .withColumnRenamed("imp_npv_cli", "imp_npv_cli_1")
      .select("fec_info", "cod_operacion_actual", "cod_dir_operacion", "imp_npv_cli_1")
    val tableDerivadosNdfMtmCli = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosNdfMtmCli))
      .select("fec_info", "cod_operacion", "cod_dir_operacion", "imp_npv_cli_1").withColumnRenamed("cod_operacion", "cod_operacion_actual")

    val parteUnoUnion = cruceRfx1.unionAll(tableDerivadosNdfMtmCli)
      .withColumnRenamed("cod_dir_operacion", "cod_dir_operacion_join")
      .withColumnRenamed("fec_info", "fec_info_join")
      .withColumnRenamed("cod_operacion_actual", "cod_operacion_join")
      .select("fec_info_join", "cod_operacion_join", "cod_dir_operacion_join", "imp_npv_cli_1")

    // The explicit conditions on renamed keys avoid duplicate column names. A null in any key
    // never matches, which leaves imp_npv_cli_1 null for that row.
    val dataframeConParteUno = dataframe.join(parteUnoUnion, dataframe("fec_info") === parteUnoUnion("fec_info_join")
      && dataframe("cod_operacion_actual") === parteUnoUnion("cod_operacion_join")
      && dataframe("cod_dir_operacion") === parteUnoUnion("cod_dir_operacion_join"), "left_outer")
      .drop(parteUnoUnion("fec_info_join"))
      .drop(parteUnoUnion("cod_operacion_join"))
      .drop(parteUnoUnion("cod_dir_operacion_join"))

    // Parte 2
    prettyLog.log("Calculamos la parte 2 del campo imp_npv_cli ").log("\n+++++++++++++++++++++++++++")
    // The final select fixes the order imp_npv_cli_2, fec_info, cod_operacion_actual, which the
    // CCS and IRS client queries must follow in the positional union.
    val cruceRfx2 = dataframe.select("fec_info", "cod_operacion_actual", "cod_dir_operacion")
      .join(tableDerivadosRfxMaeMtmCli, Seq("fec_info", "cod_operacion_actual"), "inner")
      .where(dataframe("cod_dir_operacion") !== tableDerivadosRfxMaeMtmCli("cod_dir_operacion"))
      .drop(tableDerivadosRfxMaeMtmCli("cod_dir_operacion"))
      .drop(dataframe("cod_dir_operacion"))
      .drop(tableDerivadosRfxMaeMtmCli("imp_npv_cli"))
      .withColumn("imp_npv_cli_2", lit(0))
      .select("imp_npv_cli_2", "fec_info", "cod_operacion_actual")
    val tableDerivadosCcsMtmCli = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosCcsMtmCli))
    val tableDerivadosIrsMtmCli = sqlContext.sql(replaceParametersDerivados(properties.tableDerivadosIrsMtmCli))

    val parteDosUnion = cruceRfx2.unionAll(tableDerivadosCcsMtmCli).unionAll(tableDerivadosIrsMtmCli)
    val dataframeConParteUnoYDos = dataframeConParteUno.join(parteDosUnion, Seq("fec_info", "cod_operacion_actual"), "left_outer")

    // Calculo final.
    prettyLog.log("Calculamos el resultado del campo imp_npv_bco ").log("\n+++++++++++++++++++++++++++")
    // Example: a null imp_npv_cli_1 with a CCS part-2 value of -4 gives -4.
    return dataframeConParteUnoYDos.withColumn("imp_npv_cli", when($"imp_npv_cli_1".isNotNull, $"imp_npv_cli_1").otherwise($"imp_npv_cli_2"))
  }

  /**
   * Combines the bank and client NPVs into imp_mtm, converting one side with the spot quote for
   * its currency. imp_npv_bco, imp_npv_cli, cod_mercado_ndf and the NDF and swap currencies must
   * already be on the frame.
   */
  def computeImpMtm(): DataFrame = {
    prettyLog.log("Calculamos la parte 1 del campo imp_mtm ").log("\n+++++++++++++++++++++++++++")

    // Builds four especie codes, all paired with P_s_Codigo_Divisa; each branch of the formula
    // reads only the ones it needs.
    val dataframeWithCodEspecieAC = dataframe
      .withColumn("cod_especie_ac_swap_cli", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_cli", lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_swap_bco", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_bco", lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_compra_ndf", TableOperations.computeCodEspecieAC2($"cod_moneda_compra_ndf", lit(parameters("P_s_Codigo_Divisa"))))
      .withColumn("cod_especie_ac_venta_ndf", TableOperations.computeCodEspecieAC2($"cod_moneda_venta_ndf", lit(parameters("P_s_Codigo_Divisa"))))

    prettyLog.log("Tremos la tabla Asset Control FX Spot para la mayor fec_info dentro del periodo ")
      .log(" Query: "+ properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).log("\n+++++++++++++++++++++++++++")
    // getFecInfo runs a Spark job on each of these five calls, the log call included. The calls
    // return the same string only when the frame has a single non-null fec_info.
    val tableCotizacionMonedaSwapCli = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_cli")
    val tableCotizacionMonedaSwapBco = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_bco")
    val tableCotizacionMonedaCompraNdf = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_compra_ndf")
    val tableCotizacionMonedaVentaNdf = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_venta_ndf")

    // The join conditions refer to dataframeWithCodEspecieAC's columns, which stay resolvable
    // through the chained joins. Each lookup's cod_especie_ac is dropped by name before the next
    // join adds another.
    val dataframeWithCotizacionMoneda = dataframeWithCodEspecieAC
      .join(tableCotizacionMonedaSwapCli, dataframeWithCodEspecieAC("cod_especie_ac_swap_cli") === tableCotizacionMonedaSwapCli("cod_especie_ac") , "left_outer").drop("cod_especie_ac")
      .join(tableCotizacionMonedaSwapBco, dataframeWithCodEspecieAC("cod_especie_ac_swap_bco") === tableCotizacionMonedaSwapBco("cod_especie_ac") , "left_outer").drop("cod_especie_ac")
      .join(tableCotizacionMonedaCompraNdf, dataframeWithCodEspecieAC("cod_especie_ac_compra_ndf") === tableCotizacionMonedaCompraNdf("cod_especie_ac") , "left_outer").drop("cod_especie_ac")
      .join(tableCotizacionMonedaVentaNdf, dataframeWithCodEspecieAC("cod_especie_ac_venta_ndf") === tableCotizacionMonedaVentaNdf("cod_especie_ac") , "left_outer").drop("cod_especie_ac")

    prettyLog.log("Calculamos el resultado del campo imp_mtm ").log("\n+++++++++++++++++++++++++++")
    // NDF rows in the NDF market: entrada gives buy quote × imp_npv_bco + imp_npv_cli, salida uses
    // the sell quote, and any other direction gives null; NDF rows in other markets take
    // imp_npv_bco. Other rows with the bank currency equal to P_s_Codigo_Divisa give imp_npv_bco +
    // imp_npv_cli × client quote, and the rest give bank quote × imp_npv_bco + imp_npv_cli.
    // Example: quote 350, imp_npv_bco 10 and imp_npv_cli -2 give 3498. Any null operand makes the
    // result null.
    return dataframeWithCotizacionMoneda.withColumn("imp_mtm",
      expr(
      s"""
        |if(cod_tip_operacion = '${parameters("P_s_Identificacion_NDF")}',
          |if(cod_mercado_ndf = '${parameters("P_s_Identificacion_NDF")}',
            | case when cod_dir_operacion = '${parameters("P_s_Codigo_Entrada")}' then (cotizacion_moneda_compra_ndf * imp_npv_bco + imp_npv_cli)
            | when cod_dir_operacion = '${parameters("P_s_Codigo_Salida")}' then (cotizacion_moneda_venta_ndf * imp_npv_bco + imp_npv_cli)
            | else null end,
        |imp_npv_bco),
        |if(cod_moneda_swap_bco = '${parameters("P_s_Codigo_Divisa")}',
          | imp_npv_bco + imp_npv_cli * cotizacion_moneda_swap_cli,
          | cotizacion_moneda_swap_bco * imp_npv_bco + imp_npv_cli))
      """.stripMargin))
  }

  /**
   * Brings in each operation's row from the previous business day and exposes its imp_mtm_dia_d1
   * as imp_mtm_ant_diario. Operations absent on that day get 0.0 rather than null, so the daily
   * result formulas still produce a number.
   */
  def computeImpMtmAntDiario(): DataFrame = {
    val fecDiaAnterior = getLaborableAnterior(properties.loadDate)
    prettyLog.log("Calculamos el campo imp_mtm_ant_diario ").log("Fecha día anterior: "+fecDiaAnterior).log("\n+++++++++++++++++++++++++++")
    // ${fecCalculo} receives getLaborableAnterior's yyyymmdd value. Every column the query returns
    // is added to the frame, and later methods read several _d1 columns that must be present by
    // then.
    val tablonDiaAnterior = sqlContext.sql(properties.tablonAnteriorImpMtm.replaceAllLiterally("${fecCalculo}", fecDiaAnterior))
      .withColumn("imp_mtm_ant_diario", $"imp_mtm_dia_d1")
    // Left join on the four operation keys; two previous-day rows for one operation would
    // duplicate that operation.
    dataframe.join(tablonDiaAnterior, Seq("cod_sis_origen", "cod_entidad", "cod_sucursal", "cod_operacion"), "left_outer").na.fill(0.0, Seq("imp_mtm_ant_diario"))
  }

  /**
   * On the first day of the month (loadDate equal to getInicioMes) the monthly value restarts from
   * imp_mtm_dia_d1; on other days it carries imp_mtm_ant_mensual_d1 forward. Null becomes 0.0.
   */
  def computeImpMtmAntMensual(): DataFrame = {
    val fecInicioMes = getInicioMes
    prettyLog.log("Calculamos el campo imp_mtm_ant_mensual ").log("Fecha actual: "+properties.loadDate).log("Fecha inicio mes: "+fecInicioMes).log("\n+++++++++++++++++++++++++++")
    // This is a string comparison, so the calendar query must return the date in loadDate's
    // format; on a format mismatch every day takes the else branch.
    if (properties.loadDate == fecInicioMes) {
      //Primer día del mes
      dataframe.withColumn("imp_mtm_ant_mensual", $"imp_mtm_dia_d1").na.fill(0.0, Seq("imp_mtm_ant_mensual"))
    } else {
      //Resto de los días
      dataframe.withColumn("imp_mtm_ant_mensual", $"imp_mtm_ant_mensual_d1").na.fill(0.0, Seq("imp_mtm_ant_mensual"))
    }
  }

  /**
   * Yearly counterpart: getInicioAnio decides between imp_mtm_dia_d1 on the first day of the year
   * and imp_mtm_ant_anual_d1 on other days.
   */
  def computeImpMtmAntAnual(): DataFrame = {
    val fecInicioAnio = getInicioAnio
    prettyLog.log("Calculamos el campo imp_mtm_ant_anual ").log("Fecha actual: "+properties.loadDate).log("Fecha inicio anio: "+fecInicioAnio).log("\n+++++++++++++++++++++++++++")
    if (properties.loadDate == fecInicioAnio) {
      //Primer día del año
      dataframe.withColumn("imp_mtm_ant_anual", $"imp_mtm_dia_d1").na.fill(0.0, Seq("imp_mtm_ant_anual"))
    } else {
      //Resto de los días
      dataframe.withColumn("imp_mtm_ant_anual", $"imp_mtm_ant_anual_d1").na.fill(0.0, Seq("imp_mtm_ant_anual"))
    }
  }

  /**
   * Left join on six keys, fec_dato included, with the NDF query after
   * ${P_s_Cod_Tip_Operacion_mae} is substituted; every column the query returns is added.
   */
  def computeImpDifFuturoMae(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_dif_futuro_mae cruzando con la tabla derivados ndf").log("Query: "+properties.tableDerivadosNdf2.replaceAllLiterally("${P_s_Cod_Tip_Operacion_mae}",parameters("P_s_Cod_Tip_Operacion_mae"))).log("\n+++++++++++++++++++++++++++")
    val tableDerivadosNdf2 = sqlContext.sql(properties.tableDerivadosNdf2.replaceAllLiterally("${P_s_Cod_Tip_Operacion_mae}",parameters("P_s_Cod_Tip_Operacion_mae")))
    //Unimos a nuestra tabla para tener imp_dif_futuro_mae
      dataframe.join(tableDerivadosNdf2, Seq("fec_dato", "fec_info", "cod_sis_origen", "cod_entidad", "cod_sucursal", "cod_operacion"), "left_outer")

  }

  /**
   * Joins the results by date and operation, then sets imp_past_cash_act. Rows in the ROFEX or MAE
   * market add imp_futurecash_actual, read as 0 when null: 100 past cash with a null future gives
   * 100, and 100 with 25 gives 125. A null cod_mercado_ndf makes the in test null, so the row
   * takes imp_pastcash_actual alone.
   */
  def joinImpPastCashAct(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_past_cash_act cruzando con la tabla derivados resultados").log("Query: "+properties.tableDerivadosResultados).log("\n+++++++++++++++++++++++++++")
    val tableDerivadosResultados = sqlContext.sql(properties.tableDerivadosResultados)
    //Unimos a nuestra tabla para tener imp_past_cash_act
    dataframe.join(tableDerivadosResultados, Seq("fec_info", "cod_operacion_actual"), "left_outer")
      //Para P_s_cod_mercado_ROFEX y P_s_cod_mercado_MAE sumamos imp_futurecash_actual
      .withColumn("imp_past_cash_act", expr(
      s"""
          |if(cod_mercado_ndf in ('${parameters("P_s_cod_mercado_ROFEX")}', '${parameters("P_s_cod_mercado_MAE")}'),
          |   imp_pastcash_actual + nvl(imp_futurecash_actual, 0),
          |   imp_pastcash_actual)
          |""".stripMargin))
  }

  /**
   * Copies the previous day's past cash from imp_past_cash_act_d1, with null read as 0.0.
   * computeImpPastCashAntAnual reads this result on the first day of the year, so this must run
   * before it.
   */
  def computeImpPastCashAntDiario(): DataFrame = {
    dataframe.withColumn("imp_past_cash_diario_ant", $"imp_past_cash_act_d1").na.fill(0.0, Seq("imp_past_cash_diario_ant"))
  }

  /**
   * Same month-start switch as computeImpMtmAntMensual, choosing between imp_past_cash_act_d1 and
   * imp_past_cash_mensual_ant_d1.
   */
  def computeImpPastCashAntMensual(): DataFrame = {
    val fecInicioMes = getInicioMes
    prettyLog.log("Calculamos el campo imp_past_cash_mensual ").log("Fecha actual: "+properties.loadDate).log("Fecha inicio mes: "+fecInicioMes).log("\n+++++++++++++++++++++++++++")
    if (properties.loadDate == fecInicioMes) {
      //Primer día del mes
      dataframe.withColumn("imp_past_cash_mensual_ant", $"imp_past_cash_act_d1").na.fill(0.0, Seq("imp_past_cash_mensual_ant"))
    } else {
      //Resto de los días
      dataframe.withColumn("imp_past_cash_mensual_ant", $"imp_past_cash_mensual_ant_d1").na.fill(0.0, Seq("imp_past_cash_mensual_ant"))
    }
  }

  /**
   * On the first day of the year this copies imp_past_cash_diario_ant rather than a _d1 column, so
   * computeImpPastCashAntDiario has to run first.
   */
  def computeImpPastCashAntAnual(): DataFrame = {
    val fecInicioAnio = getInicioAnio
    prettyLog.log("Calculamos el campo imp_past_cash_anual ").log("Fecha actual: "+properties.loadDate).log("Fecha inicio anio: "+fecInicioAnio).log("\n+++++++++++++++++++++++++++")
    if (properties.loadDate == fecInicioAnio) {
      //Primer día del año
      dataframe.withColumn("imp_past_cash_anual_ant", $"imp_past_cash_diario_ant").na.fill(0.0, Seq("imp_past_cash_anual_ant"))
    } else {
      //Resto de los días
      dataframe.withColumn("imp_past_cash_anual_ant", $"imp_past_cash_anual_ant_d1").na.fill(0.0, Seq("imp_past_cash_anual_ant"))
    }
  }

  /**
   * Left join by date and operation; every column of the second results query is added.
   */
  def joinImpFinancingAct(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_financing_act cruzando con la tabla derivados resultados").log("Query: "+properties.tableDerivadosResultados2).log("\n+++++++++++++++++++++++++++")
    val tableDerivadosResultados2 = sqlContext.sql(properties.tableDerivadosResultados2)
      //Unimos a nuestra tabla para tener imp_financing_act
      dataframe.join(tableDerivadosResultados2, Seq("fec_info", "cod_operacion_actual"), "left_outer")
  }

  /**
   * Null becomes 0.0, so the net formulas do not turn null when the previous day had no value.
   */
  def computeImpFinancingAntDiario(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_financing_ant_diario ").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("imp_financing_diario_ant", $"imp_financing_act_d1").na.fill(0.0, Seq("imp_financing_diario_ant"))
  }

  /**
   * Month-start switch between imp_financing_act_d1 and imp_financing_mensual_ant_d1, with null
   * read as 0.0.
   */
  def computeImpFinancingAntMensual(): DataFrame = {
    val fecInicioMes = getInicioMes
    prettyLog.log("Calculamos el campo imp_financing_mensual ").log("Fecha actual: "+properties.loadDate).log("Fecha inicio mes: "+fecInicioMes).log("\n+++++++++++++++++++++++++++")
    if (properties.loadDate == fecInicioMes) {
      //Primer día del mes
      dataframe.withColumn("imp_financing_mensual_ant", $"imp_financing_act_d1").na.fill(0.0, Seq("imp_financing_mensual_ant"))
    } else {
      //Resto de los días
      dataframe.withColumn("imp_financing_mensual_ant", $"imp_financing_mensual_ant_d1").na.fill(0.0, Seq("imp_financing_mensual_ant"))
    }
  }

  /**
   * Year-start switch between imp_financing_act_d1 and imp_financing_anual_ant_d1, with null read
   * as 0.0.
   */
  def computeImpFinancingAntAnual(): DataFrame = {
    val fecInicioAnio = getInicioAnio
    prettyLog.log("Calculamos el campo imp_financing_anual ").log("Fecha actual: "+properties.loadDate).log("Fecha inicio anio: "+fecInicioAnio).log("\n+++++++++++++++++++++++++++")
    if (properties.loadDate == fecInicioAnio) {
      //Primer día del año
      dataframe.withColumn("imp_financing_anual_ant", $"imp_financing_act_d1").na.fill(0.0, Seq("imp_financing_anual_ant"))
    } else {
      //Resto de los días
      dataframe.withColumn("imp_financing_anual_ant", $"imp_financing_anual_ant_d1").na.fill(0.0, Seq("imp_financing_anual_ant"))
    }
  }

  /**
   * Computes the daily gross result. NDF-market rows and operation types listed in
   * P_s_Tipos_Operacion use the change in mtm plus the change in past cash. MAE and ROFEX rows
   * also value the USD amount against the previous business day's futures prices for the same
   * maturity.
   */
  def computeImpBrutoDiario(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_bruto_diario").log("\n+++++++++++++++++++++++++++")

    val tableAssetControlFuturesRFX= sqlContext.sql(properties.tableAssetControlFuturesRFX)
    val tableAssetControlFuturesMAE= sqlContext.sql(properties.tableAssetControlFuturesMAE)

    // One literal for all rows: the previous business day in yyyy-mm-dd form, matched against the
    // futures tables' fec_precio.
    val dataframeFecFunPrecio = dataframe.withColumn("fec_fun_precio", lit(getLaborableAnterior_fec_yyyy_mm_dd(properties.loadDate)))

    // Left joins, so a missing futures price leaves its price null and the MAE or ROFEX formula
    // null. The futures tables' key columns are dropped by reference, so the frame's
    // fec_vencimiento survives.
    val dataFrameJoinControlFutures1 = dataframeFecFunPrecio.join(tableAssetControlFuturesRFX, (dataframeFecFunPrecio("fec_fun_precio") === tableAssetControlFuturesRFX("fec_precio")) && (dataframeFecFunPrecio ("fec_vencimiento") === tableAssetControlFuturesRFX("fec_vencimiento")), "left_outer")
      .drop(tableAssetControlFuturesRFX("fec_precio"))
      .drop(tableAssetControlFuturesRFX("fec_vencimiento"))

    val dataFrameJoinControlFutures2 = dataFrameJoinControlFutures1.join(tableAssetControlFuturesMAE, (dataFrameJoinControlFutures1("fec_fun_precio") === tableAssetControlFuturesMAE("fec_precio")) && (dataFrameJoinControlFutures1("fec_vencimiento") === tableAssetControlFuturesMAE("fec_vencimiento")), "left_outer")
      .drop(tableAssetControlFuturesMAE("fec_precio"))
      .drop(tableAssetControlFuturesMAE("fec_vencimiento"))

    // find_in_set looks cod_tip_operacion up in a comma-separated list and returns 0 when it is
    // absent. MAE entrada example, off the trade date: amount 1000, precio_actual_ndf 352, MAE
    // price 350, imp_mtm 5 and imp_mtm_ant_diario 3 give 1000 × 2 + 2 = 2002. On the trade date
    // (fec_concertacion = fec_info) MAE uses precio_futuro_ndf instead. The cases are tried in
    // order, so an NDF match wins, and anything unmatched gives null.
    return dataFrameJoinControlFutures2.withColumn("imp_bruto_diario", expr(
      s"""
        |case
        |when (cod_mercado_ndf = '${parameters("P_s_Identificacion_NDF")}' or find_in_set(cod_tip_operacion, '${parameters("P_s_Tipos_Operacion")}')>0) then
        |   (imp_mtm - imp_mtm_ant_diario + imp_past_cash_act - imp_past_cash_diario_ant)
        |when cod_mercado_ndf = '${parameters("P_s_cod_mercado_MAE")}' then
        |   if(cod_dir_operacion = '${parameters("P_s_Codigo_Entrada")}',
        |		    imp_monto_compra_ndf_usd * if(fec_concertacion = fec_info, precio_actual_ndf - precio_futuro_ndf,
        |           precio_actual_ndf - precio_valor_especie_mae) + imp_mtm - imp_mtm_ant_diario,
        |		    imp_monto_venta_ndf_usd * if(fec_concertacion = fec_info, precio_futuro_ndf - precio_actual_ndf,
        |           precio_valor_especie_mae - precio_actual_ndf) + imp_mtm - imp_mtm_ant_diario)
        |when cod_mercado_ndf = '${parameters("P_s_cod_mercado_ROFEX")}' then
        |	  if(cod_dir_operacion = '${parameters("P_s_Codigo_Entrada")}',
        |	      imp_monto_compra_ndf_usd * if(fec_concertacion = fec_info, precio_valor_especie_rfx - precio_futuro_ndf, 0)
        |           + imp_monto_compra_ndf_usd * (precio_actual_ndf - precio_valor_especie_rfx) +  imp_mtm - imp_mtm_ant_diario,
        |	      imp_monto_venta_ndf_usd * if(fec_concertacion = fec_info, precio_futuro_ndf - precio_valor_especie_rfx, 0)
        |           + imp_monto_venta_ndf_usd * (precio_valor_especie_rfx - precio_actual_ndf) +  imp_mtm - imp_mtm_ant_diario
        |) else null
        |END
      """.stripMargin))
  }

  /**
   * Monthly gross: mtm minus its month-start value, plus past cash minus its month-start value.
   * Example: 50 − 40 + 10 − 4 = 16; any null operand gives null.
   */
  def computeImpBrutoMensual(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_bruto_mensual").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("imp_bruto_mensual", $"imp_mtm" - $"imp_mtm_ant_mensual" + $"imp_past_cash_act" - $"imp_past_cash_mensual_ant")
  }

  /**
   * Same as the monthly formula, using the year-start columns.
   */
  def computeImpBrutoAnual(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_bruto_anual").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("imp_bruto_anual", $"imp_mtm" - $"imp_mtm_ant_anual" + $"imp_past_cash_act" - $"imp_past_cash_anual_ant")
  }

  /**
   * The gross value is rounded to 15 decimals before the financing change is added. Example: 16 +
   * 3 − 1 = 18.
   */
  def computeImpNetoDiario(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_neto_diario").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("imp_neto_diario", round($"imp_bruto_diario", 15) + $"imp_financing_act" - $"imp_financing_diario_ant")
  }

  /**
   * Monthly net: monthly gross plus the change in financing since the start of the month; a null
   * operand gives null.
   */
  def computeImpNetoMensual(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_neto_mensual").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("imp_neto_mensual", $"imp_bruto_mensual" + $"imp_financing_act" - $"imp_financing_mensual_ant")
  }

  /**
   * Yearly net: yearly gross plus the change in financing since the start of the year.
   */
  def computeImpNetoAnual(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_neto_anual").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("imp_neto_anual", $"imp_bruto_anual" + $"imp_financing_act" - $"imp_financing_anual_ant")
  }

  /**
   * Attaches accumulated factors for fec_info and for fec_concertacion from two calendar queries,
   * then computes coef_carry in TableOperations.computeCoefCarry with loadDate. The queries must
   * return the factor columns under the names read below.
   */
  def computeCoefCarry(): DataFrame = {
    prettyLog.log("Calculamos el campo coef_carry")

    prettyLog.log("Hacemos join con el calendario mercado para la fec info del tablon").log("Query: "+properties.tableCalendarioMercadoFecInfo).log("\n+++++++++++++++++++++++++++")
    prettyLog.log("Hacemos join con el calendario mercado para la fec concertacion del tablon").log("Query: "+properties.tableCalendarioMercadoFecConcertacion).log("\n+++++++++++++++++++++++++++")
    val calendarioMercadoFecInfo = sqlContext.sql(properties.tableCalendarioMercadoFecInfo)
    val calendarioMercadoFecConcertacion = sqlContext.sql(properties.tableCalendarioMercadoFecConcertacion)
    //Unimos con el tablon, con un left outer join, para mantener todos los registros del tablon.
    val dataframeWithCoef = dataframe.join(calendarioMercadoFecInfo,Seq("fec_info"), "left_outer")
      .join(calendarioMercadoFecConcertacion,Seq("fec_concertacion"), "left_outer")

    prettyLog.log("Hacemos calculo final del campo coef_carry").log("\n+++++++++++++++++++++++++++")
      //En base a los datos anteriores hacemos el calculo y creamos la columna, que contendra lo buscado.
    dataframeWithCoef.withColumn(
      "coef_carry",
      TableOperations.computeCoefCarry(
        $"fec_concertacion",
        $"coef_factor_acumulado_fec_info",
        $"coef_factor_acumulado_concertacion",
        lit(properties.loadDate)
      )
    )
  }
  /**
   * Derives the previous-month date with TableOperations.computeFecMesAnterior, joins its factor
   * from the calendar and computes coef_carry_mes_ant. It also reads
   * coef_factor_acumulado_concertacion, which this method does not add, so the frame or the
   * month-before query must supply it.
   */
  def computeCoefCarryMesAnt(): DataFrame = {

    prettyLog.log("Calculamos el campo coef_carry_mes_ant").log("\n+++++++++++++++++++++++++++")
    //Generar fec_mes_anterior
    val dataframeWithFecMesAnt = dataframe.withColumn("fec_mes_anterior", TableOperations.computeFecMesAnterior($"fec_info"))
    val calendarioMercadoFecMesAnterior = sqlContext.sql(properties.tableCalendarioMercadoFecMesAnterior)
    //LEFT OUTER JOIN para mantener todos los registros del tablón
    val dataframeWithCoef = dataframeWithFecMesAnt.join(calendarioMercadoFecMesAnterior,Seq("fec_mes_anterior"), "left_outer")

    dataframeWithCoef.withColumn(
      "coef_carry_mes_ant",
      TableOperations.computeCoefCarryMesAnt(
        $"fec_info",
        $"fec_concertacion",
        $"coef_factor_acumulado_mes_anterior",
        $"coef_factor_acumulado_concertacion",
        lit(properties.loadDate)
      )
    )
  }

  /**
   * Makes a row-wise call to TableOperations.computeImpCarryMesAnt with the yearly previous
   * values, coef_carry_mes_ant and P_s_Sis_origen_MGBO, so computeCoefCarryMesAnt must run first.
   */
  def computeImpCarryMesAnt(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_carry_mes_anterior").log("\n+++++++++++++++++++++++++++")
    dataframe.withColumn("imp_carry_mes_ant",
      TableOperations.computeImpCarryMesAnt(
        $"cod_sis_origen",
        $"imp_mtm_ant_anual",
        $"imp_past_cash_anual_ant",
        $"imp_financing_anual_ant",
        $"coef_carry_mes_ant",
        lit( parameters("P_s_Sis_origen_MGBO"))
      )
    )
  }

  /**
   * cod_divisa is null for directions other than entrada and salida, and a null key never matches
   * in the join, so those rows get null curve columns.
   */
  def computeCodCurvaDescuento():DataFrame = {
    //Para el cálculo de cod_curva_descuento es necesario traerse cod_moneda_compra_ndf o cod_moneda_venta_ndf (dependiendo de
    //si la operación es de entrada o salida, respectivamente), al que llamaremos cod_divisa
    prettyLog.log("Calculamos el campo cod_curva_descuento").log("\n+++++++++++++++++++++++++++")
    // The expression text goes through replaceParametersDerivados, which fills
    // ${P_s_Codigo_Entrada} and ${P_s_Codigo_Salida}. The "*" keeps all existing columns ahead of
    // cod_divisa.
    val dataframeConDivisa = dataframe.selectExpr(
      "*",
      replaceParametersDerivados("if(cod_dir_operacion='${P_s_Codigo_Entrada}', cod_moneda_compra_ndf, if(cod_dir_operacion='${P_s_Codigo_Salida}', cod_moneda_venta_ndf, null)) as cod_divisa")
    )

    prettyLog.log("Cruzamos con la tabla relacion derivado curva").log("Query: "+properties.tableRelacionDerivadoCurva).log("\n+++++++++++++++++++++++++++")
    // Left join on operation type and cod_divisa; more than one curve row per pair duplicates the
    // operation.
    val tableRelacionDerivadoCurva = sqlContext.sql(properties.tableRelacionDerivadoCurva)
    //Con el join a una tabla auxiliar (tableRelacionDerivadoCurva) conseguimos cod_curva_descuento
    dataframeConDivisa.join(tableRelacionDerivadoCurva,Seq("cod_tip_operacion", "cod_divisa"),"left_outer")
  }

  /**
   * Only operation types listed in P_s_Tipos_Operacion are looked up. Each is matched on type and
   * cartera to relation rows dated no later than fec_info, and the matches are left-joined back by
   * the four operation keys. Every qualifying relation row is kept, not only the latest, so an
   * operation with several such rows appears once per row.
   */
  def computeCodPortafolioSwapCli(): DataFrame = {
    prettyLog.log("Calculamos el campo cod_portafolio_swap_cli cruzando con la tabla relacion derivado portafolio").log("Query: "+properties.tableRelacionDerivadoPortafolio2).log("\n+++++++++++++++++++++++++++")
    val tableRelacionDerivadoPortafolio2 = sqlContext.sql(properties.tableRelacionDerivadoPortafolio2)

    // The filter concatenates the comma-separated parameter into the SQL text for find_in_set.
    // Rows of other types end up with nulls after the final join.
    val dataframeFiltered = dataframe
      .select("cod_tip_operacion", "cod_cartera", "fec_info", "cod_sis_origen", "cod_entidad", "cod_sucursal", "cod_operacion")
      .filter("find_in_set(cod_tip_operacion, '"+parameters("P_s_Tipos_Operacion")+"') > 0")

    // fec_info is renamed so it does not collide with the frame's fec_info in the final join; type
    // and cartera are dropped for the same reason.
    val dataframeInnerJoin = dataframeFiltered.join(tableRelacionDerivadoPortafolio2,Seq("cod_tip_operacion", "cod_cartera"),"inner")
      .withColumnRenamed("fec_info", "fec_info_join")
      .filter("fec_dato_rdp <= fec_info_join")
      .drop("cod_tip_operacion")
      .drop("cod_cartera")

    dataframe.join(dataframeInnerJoin, Seq("cod_sis_origen", "cod_entidad", "cod_sucursal", "cod_operacion"), "left_outer")
  }

  /**
   * Gives every row the same constant, taken from P_s_Tipo_instrumento_Derivados.
   */
  def computeCodTipInstrumento(): DataFrame = {
    prettyLog.log("Calculamos el cod_tip_instrumento").log("\n+++++++++++++++++++++++++++")
    //Este campo se consigue a partir de un parametro
    dataframe.withColumn("cod_tip_instrumento", lit( parameters("P_s_Tipo_instrumento_Derivados")))
  }

  /**
   * First half of the discount factor. It works out p_dias and the discounting currency, picks one
   * curve per key at the latest matching curve date, and reads that curve's rates from two
   * market-data tables at their latest partition. It then attaches a (plazo, tasa) array sorted by
   * plazo, from which computeCoefFactorDescuentoPart2 interpolates.
   */
  def computeCoefFactorDescuentoPart1(): DataFrame = {
    prettyLog.log("Calculamos el coef_factor_descuento").log("\n+++++++++++++++++++++++++++")
    // Calculo de p_dias.
    val dataframeWithPDias = dataframe.withColumn("p_dias", TableOperations.computePDias($"cod_tip_operacion", $"fec_vencimiento", $"fec_info", lit( parameters("P_s_Identificacion_NDF"))))
      .withColumn("moneda_para_fac_desc", TableOperations.computeMonedaFacDesc($"cod_dir_operacion", $"cod_moneda_compra_ndf", $"cod_moneda_venta_ndf", lit(parameters("P_s_Codigo_Entrada")), lit(parameters("P_s_Codigo_Salida"))))
      // tuneado para el join con la tabla curvas
      .withColumn("fec_info_join", concat($"fec_info".substr(1,4), $"fec_info".substr(6,2), $"fec_info".substr(9,2)))

    prettyLog.log("Cruzamos con la tabla relacion derivado curva").log("Query: "+properties.tableRelacionDerivadoCurva3).log("\n+++++++++++++++++++++++++++")
    val tableRelacionDerivadoCurva3 = sqlContext.sql(properties.tableRelacionDerivadoCurva3)

    // fec_info_join is fec_info without dashes: characters 1–4, 6–7 and 9–10 turn YYYY-MM-DD into
    // YYYYMMDD. The <= on fec_dato_curva compares strings, which follows date order only when both
    // sides are digit strings of the same width; every earlier curve date matches.
    val tableRelDerCurvJoin1 = dataframeWithPDias.join(
        tableRelacionDerivadoCurva3
        ,tableRelacionDerivadoCurva3("cod_tip_derivado") === dataframeWithPDias("cod_tip_operacion") &&
        tableRelacionDerivadoCurva3("cod_divisa") === dataframeWithPDias("moneda_para_fac_desc") &&
        tableRelacionDerivadoCurva3("fec_dato_curva") <= dataframeWithPDias("fec_info_join")
      ,"left_outer")
    val tableRelDerCurvJoin = tableRelDerCurvJoin1
      .drop(tableRelacionDerivadoCurva3("cod_divisa"))

    // Gives one value for the whole frame, not one per row: the latest fec_dato_curva among all
    // matches. agg always returns a row, which holds null when nothing matched.
    val tableRelDerCurvJoinMaxFecDato = tableRelDerCurvJoin.agg(max("fec_dato_curva").as("max_fec_dato_curva")).head().getAs[String]("max_fec_dato_curva")

    // Keeps only the rows at that date that have a curve name and, per divisa, derivative type and
    // fec_info_join, the greatest v_curva. cod_divisa here is the frame's column, because the
    // curve table's own was dropped, so the frame must already carry cod_divisa.
    val tableRelDerCurvJoinGrouped = tableRelDerCurvJoin
      .filter("v_curva is not null")
      .select("v_curva", "fec_dato_curva","fec_info_join","cod_divisa","cod_tip_derivado")
      .where(s"fec_dato_curva='$tableRelDerCurvJoinMaxFecDato'")
      .groupBy("cod_divisa", "cod_tip_derivado", "fec_info_join", "fec_dato_curva")
      .agg(max("v_curva").as("v_curva"))

    // Unimos el valor de v_curva con el wildcard para el join.
    val tableRelDerCurvLike = tableRelDerCurvJoinGrouped.withColumn("v_curva_like", concat($"v_curva",lit("%")))

    prettyLog.log("Cruzamos con la tabla asset control curves").log("Query: "+properties.tableAssetControlCurves).log("\n+++++++++++++++++++++++++++")
    prettyLog.log("Cruzamos con la tabla asset control manual curves").log("Query: "+properties.tableAssetControlManualCurves).log("\n+++++++++++++++++++++++++++")
    val tableAssetControlCurves = sqlContext.sql(properties.tableAssetControlCurves)
    val tableAssetControlManualCurves = sqlContext.sql(properties.tableAssetControlManualCurves)

    // Hay que leer de las dos tablas de asset control.
    // Join con control curves.

    val tableJoinwithControlCurves1 = tableRelDerCurvLike
      .join(tableAssetControlCurves,tableRelDerCurvLike("fec_info_join") === tableAssetControlCurves("fec_curva"),"inner")
      .where("cod_especie_aire like v_curva_like")

    // cant_periodos and dias come from TableOperations applied to the instrument name and the
    // curve name. Only partitions dated on or before fec_info_join are kept.
    val tableJoinwithControlCurves2 = tableJoinwithControlCurves1
      .withColumn("cant_periodos", TableOperations.computeCantPeriodos($"cod_especie_aire", $"v_curva"))
      .withColumn("dias", TableOperations.computeDias($"cod_especie_aire", $"v_curva"))
      .where("data_date_part<=fec_info_join")
    // As with the curve date, a single latest partition is taken across all matched rows and
    // applied to every row through the literal below.
    val maxDataDatePart1 = tableJoinwithControlCurves2.select(max($"data_date_part").as("max_data_date_part")).head().getAs[String]("max_data_date_part")

    // Re-applies the date and like conditions together with the partition match.
    val tableJoinwithControlCurves3 = tableJoinwithControlCurves2
      .withColumn("max_data_date_part", lit(maxDataDatePart1))
      .where("fec_curva=fec_info_join and data_date_part=max_data_date_part and cod_especie_aire like v_curva_like")

    // Join con manual curves.
    // Nos quedamos con la ultima fecha.

    val tableJoinwithControlManualCurves1 = tableRelDerCurvLike.join(tableAssetControlManualCurves,tableRelDerCurvLike("fec_info_join") === tableAssetControlManualCurves("fec_curva"),"inner")

    val tableJoinwithControlManualCurves12 = tableJoinwithControlManualCurves1
      .where("cod_especie_aire like v_curva_like")
      .withColumn("cant_periodos", TableOperations.computeCantPeriodos($"cod_especie_aire", $"v_curva"))
      .withColumn("dias", TableOperations.computeDias($"cod_especie_aire", $"v_curva"))
      .where("data_date_part<=fec_info_join")

    val maxDataDatePart2 = tableJoinwithControlManualCurves12.select(max($"data_date_part").as("max_data_date_part")).head().getAs[String]("max_data_date_part")
    // The manual result drops supra_source before the positional unionAll, so both inputs must
    // otherwise match in column order and type.
    val tableJoinwithControlManualCurves2 = tableJoinwithControlManualCurves12
      .drop("supra_source")
      .withColumn("max_data_date_part", lit(maxDataDatePart2))
      .where("fec_curva=fec_info_join and data_date_part=max_data_date_part and cod_especie_aire like v_curva_like")

    // Unimos ambos resultados de las distintas tablas.
    val tableUnionCurves = tableJoinwithControlCurves3.unionAll(tableJoinwithControlManualCurves2)
      .withColumn("plazo", $"cant_periodos"*$"dias")
      .withColumnRenamed("valor", "tasa")

    // plazo is cant_periodos × dias; for example, 6 periods of 30 days give 180. Rows are keyed by
    // curve, currency and derivative type, and each key's (plazo, tasa) pairs are gathered and
    // sorted by plazo, so (180, 0.40), (30, 0.35) become (30, 0.35), (180, 0.40). plazo is read as
    // an Int and tasa as a BigDecimal; a null tasa throws on doubleValue.
    val tableUnionCurvesSelect = tableUnionCurves.select($"v_curva", $"cod_divisa", $"cod_tip_derivado", $"plazo", $"tasa")

    // Por cada curva, array de (plazo, tasa) ordenado por plazo.
    val rdd = tableUnionCurvesSelect.map(
      x => ((x.getAs[String]("v_curva"),x.getAs[String]("cod_divisa"),x.getAs[String]("cod_tip_derivado")),(x.getAs[Int]("plazo"),x.getAs[java.math.BigDecimal]("tasa").doubleValue))
    )
      .groupByKey()
      .mapValues(_.toArray)
      .map(x=>(x._1._1,x._1._2,x._1._3, x._2.sortWith(_._1<_._1)))

    // The join columns get _join names so they can be dropped after the final join without
    // removing the frame's own columns.
    val plazoTasaDF = rdd.toDF("v_curva_join","cod_divisa_join","cod_tip_derivado_join","array_plazo_tasa")
    // cod_tip_derivado becomes cod_tip_operacion, so the curve name joins with Seq on divisa, type
    // and fec_info_join.
    val tableRelDerCurvJoinGrouped2 = tableRelDerCurvJoinGrouped.withColumnRenamed("cod_tip_derivado", "cod_tip_operacion")

    val dataframeWithCurva = dataframeWithPDias
      .join(tableRelDerCurvJoinGrouped2,Seq("cod_divisa","cod_tip_operacion","fec_info_join"),"left_outer")
    // The array is matched on curve, moneda_para_fac_desc and type; rows without a curve or
    // without rates get a null array_plazo_tasa.
    return dataframeWithCurva.join(
        plazoTasaDF,
      dataframeWithCurva("v_curva") === plazoTasaDF("v_curva_join") &&
      dataframeWithCurva("moneda_para_fac_desc") === plazoTasaDF("cod_divisa_join") &&
      dataframeWithCurva("cod_tip_operacion") === plazoTasaDF("cod_tip_derivado_join")
      ,"left_outer")
      .drop("v_curva_join")
      .drop("cod_divisa_join")
      .drop("cod_tip_derivado_join")
  }

  /**
   * Interpolates at p_dias from the sorted array, then turns that rate into coef_factor_descuento
   * using p_dias. Both calls go to TableOperations and need the columns Part1 adds.
   */
  def computeCoefFactorDescuentoPart2(): DataFrame = {
    prettyLog.log("Calculamos el resultado final del campo coef_factor_descuento").log("\n+++++++++++++++++++++++++++")
    dataframe
      .withColumn("interpolacion_coef_factor_descuento",
        TableOperations.computeInterpolacionFactorDescuento($"p_dias", $"array_plazo_tasa")
      )
      .withColumn("coef_factor_descuento",
        TableOperations.computeFactorDescuento($"interpolacion_coef_factor_descuento", $"p_dias")
      )
  }

  /**
   * Computes imp_fx_exposure per operation type, with quotes from three role-renamed copies of the
   * spot query.
   */
  def computeImpFxExposure(): DataFrame = {
    prettyLog.log("Calculamos el campo imp_fx_exposure").log("\n+++++++++++++++++++++++++++")
    val dataframeWithCodEsp = dataframe
      .withColumn("cod_especie_ac_swap_bco_usd", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_bco", lit(parameters("P_s_Moneda_USD"))))
      .withColumn("cod_especie_ac_swap_cli_usd", TableOperations.computeCodEspecieAC2($"cod_moneda_swap_cli", lit(parameters("P_s_Moneda_USD"))))
      .withColumn("cod_especie_ac_swap_usd_bco", TableOperations.computeCodEspecieAC2(lit(parameters("P_s_Moneda_USD")), $"cod_moneda_swap_bco"))

    val tableCotizacionMonedaSwapBco = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_bco_usd")
    val tableCotizacionMonedaSwapCli = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_cli_usd")
    val tableCotizacionMonedaSwapUsdBco = sqlContext.sql(properties.tableAssetControlFxSpot.replaceAllLiterally("${fecInfo}",getFecInfo)).withColumnRenamed("precio_valor_especie", "cotizacion_moneda_swap_usd_bco")
    // Here each lookup's cod_especie_ac is dropped by column reference, and every join condition
    // refers to dataframeWithCodEsp's columns.
    val dataframeWithCotMon = dataframeWithCodEsp
      .join(tableCotizacionMonedaSwapBco, dataframeWithCodEsp("cod_especie_ac_swap_bco_usd") === tableCotizacionMonedaSwapBco("cod_especie_ac"), "left_outer").drop(tableCotizacionMonedaSwapBco("cod_especie_ac"))
      .join(tableCotizacionMonedaSwapCli, dataframeWithCodEsp("cod_especie_ac_swap_cli_usd") === tableCotizacionMonedaSwapCli("cod_especie_ac"), "left_outer").drop(tableCotizacionMonedaSwapCli("cod_especie_ac"))
      .join(tableCotizacionMonedaSwapUsdBco, dataframeWithCodEsp("cod_especie_ac_swap_usd_bco") === tableCotizacionMonedaSwapUsdBco("cod_especie_ac"), "left_outer").drop(tableCotizacionMonedaSwapUsdBco("cod_especie_ac"))

     // Every operand is cast to decimal(21,8), so a value with more than 13 integer digits becomes
     // null. NDF: entrada gives amount × discount factor, other directions its negative, so 1000 ×
     // 0.95 gives 950 or −950. CCS: when the bank currency is not 'ARS', its NPV is used,
     // converted unless it is 'USD'; otherwise the client NPV is used in the same way. IRS:
     // imp_npv_bco divided by the USD-to-bank quote. Other types give null, and a null test falls
     // to otherwise.
     return dataframeWithCotMon.withColumn("imp_fx_exposure",
       when($"cod_tip_operacion" === lit("NDF"),
        when($"cod_dir_operacion" === lit(parameters("P_s_Codigo_Entrada")), $"imp_monto_compra_ndf_usd".cast(DecimalType(21,8)) * $"coef_factor_descuento".cast(DecimalType(21,8)))
        .otherwise($"imp_monto_venta_ndf_usd".cast(DecimalType(21,8)) * $"coef_factor_descuento".cast(DecimalType(21,8)) * lit(-1).cast(DecimalType(21,8)))
       ).otherwise(
         when($"cod_tip_operacion" === lit("CCS"),
           when($"cod_moneda_swap_bco" !== lit("ARS"),
             when($"cod_moneda_swap_bco" === lit("USD"), $"imp_npv_bco".cast(DecimalType(21,8))).otherwise($"imp_npv_bco".cast(DecimalType(21,8)) * $"cotizacion_moneda_swap_bco_usd".cast(DecimalType(21,8)))
           ).otherwise(
             when($"cod_moneda_swap_cli" === lit("USD"), $"imp_npv_cli".cast(DecimalType(21,8))).otherwise($"imp_npv_cli".cast(DecimalType(21,8)) * $"cotizacion_moneda_swap_cli_usd".cast(DecimalType(21,8)))
           )
         ).otherwise(
           when($"cod_tip_operacion" === lit("IRS"), $"imp_npv_bco".cast(DecimalType(21,8)) / $"cotizacion_moneda_swap_usd_bco".cast(DecimalType(21,8))).otherwise(null)
         )
       )
    )
  }

  /**
   * Picks the previous-day futures price that matches the market: the MAE price for MAE, the ROFEX
   * price for ROFEX, and null otherwise. Both price columns must already be on the frame.
   */
  def computePrecioFuturoRFXMAEFechaAnterior(): DataFrame = {
    prettyLog.log("Calculamos el campo precio_futuro_rfx_mae_fecha_anterior").log("\n+++++++++++++++++++++++++++")
    return dataframe.withColumn("precio_futuro_rfx_mae_fecha_anterior", expr(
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
   * Splits the frame with SmartDF's splitByFunc on the six identifying columns, passing
   * TableOperations.pfIsAmbiguous and the message, and wraps each of the two resulting frames.
   */
  def smartGroup: (DerivadosDSL, DerivadosDSL) = {
    prettyLog.log("Ejecutamos el procesado de inconsistencias").log("\n+++++++++++++++++++++++++++")
    //There should be no duplicated rows.
    val (ok, ko) = dataframe.splitByFunc(Set("fec_dato", "fec_info", "cod_sis_origen", "cod_entidad", "cod_sucursal", "cod_operacion"), false, TableOperations.pfIsAmbiguous,"ambigüedad en algun(s) campo(s)")

    return (DerivadosDSL.DFToDerivados(ok), DerivadosDSL.DFToDerivados(ko))
  }

  /**
   * Filters on one fixed cod_operacion, replaces cod_contrato with a literal and reselects into
   * the frame's own column order so the positional unionAll lines up. Matching rows appear twice
   * afterwards.
   */
  def addDuplicates(): DataFrame = {
    //HACK TO ADD DUPLICATE ROWS FROM TEST
    val duplicatedRow = dataframe.filter("cod_operacion='3168850D'").drop($"cod_contrato")
    return dataframe.unionAll(duplicatedRow.withColumn("cod_contrato", lit("XXXX")).select(dataframe.columns.map(col): _*))
  }

  /**
   * Prints rows to stdout, which runs a job, and returns the same frame so the chain can continue.
   */
  def show(): DataFrame = {
    dataframe.show()
    return dataframe
  }

  /**
   * count forces a full evaluation, and sys.exit then stops the JVM. Its type Nothing satisfies
   * the DataFrame result, and nothing after this call ever runs.
   */
  def performanceTest(): DataFrame = {
    //ACCION PARA VER RENDIMIENTO
    println("TEST Rendimiento")
    println(dataframe.count())
    sys.exit
  }

  /**
   * The configured expressions decide both which columns survive and their order; a name missing
   * from the frame fails analysis.
   */
  def rearrangeColumns(): DataFrame = {
    //Alineamos el schema con el resto de las clases
    prettyLog.log("Hacemos un select sobre el dataframe para ordenar los campos y filtrar los no desados")
    prettyLog.log(properties.selectColumns.mkString(", ")).log("\n+++++++++++++++++++++++++++")
    dataframe.selectExpr(properties.selectColumns: _*)
  }

  /**
   * Runs the configured DDL only when outputDatabase has no table with that name, compared
   * ignoring case. Both branches then make the same DataframeWriter.writeHdfs and
   * HdfsDefrag.defrag calls with loadDate.
   */
  def save(): Unit = {
    prettyLog.log("Guardamos el tablon: "+properties.fullQualifiedTableName).log("\n+++++++++++++++++++++++++++")
    if(!sqlContext.tableNames(properties.outputDatabase).exists(properties.outputTable.equalsIgnoreCase)) {
      sqlContext.sql(properties.createTablonDerivados)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
    else {
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
  }

  /**
   * Same column selection as rearrangeColumns, driven by selectColumnsInc.
   */
  def rearrangeColumnsInc(): DataFrame = {
    //Alineamos el schema con el resto de las clases
    prettyLog.log("Hacemos un select sobre el dataframe de inconsistencias para ordenar los campos y filtrar los no desados")
    prettyLog.log(properties.selectColumnsInc.mkString(", ")).log("\n+++++++++++++++++++++++++++")
    dataframe.selectExpr(properties.selectColumnsInc: _*)
  }

  /**
   * Same flow as save, for the table named with an _inconsistencias suffix and using its own DDL.
   */
  def saveInc(): Unit = {
    prettyLog.log("Guardamos la tabla de inconsistencias: "+properties.fullQualifiedTableName+"_inconsistencias").log("\n+++++++++++++++++++++++++++")
    if(!sqlContext.tableNames(properties.outputDatabase).exists((properties.outputTable+"_inconsistencias").equalsIgnoreCase)) {
      sqlContext.sql(properties.createTablonDerivadosInconsistencias)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName+"_inconsistencias", properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName+"_inconsistencias", properties.loadDate)
    }
    else {
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName+"_inconsistencias", properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName+"_inconsistencias", properties.loadDate)
    }
  }

  /**
   * Runs two queries: first the calendar's latest partition, then the month-start query with
   * ${maxDataDate} and ${loadDate} filled in. head throws if the query returns no row.
   */
  def getInicioMes(): String = {
    sqlContext.sql(properties.getInicioMes.replaceAllLiterally("${maxDataDate}", getMaxDataDatePartCalendario).replaceAllLiterally("${loadDate}", properties.loadDate)).head().getAs[String]("inicio_mes")
  }

  /**
   * Year-start counterpart of getInicioMes, reading inicio_anio.
   */
  def getInicioAnio(): String = {
    sqlContext.sql(properties.getInicioAnio.replaceAllLiterally("${maxDataDate}", getMaxDataDatePartCalendario).replaceAllLiterally("${loadDate}", properties.loadDate)).head().getAs[String]("inicio_anio")
  }

  /**
   * Reads max_data_date from the configured query. Every calendar helper calls this first, so each
   * of them costs two Spark jobs.
   */
  def getMaxDataDatePartCalendario(): String = {
    sqlContext.sql(properties.getMaxDataDatePartCalendario).head().getAs[String]("max_data_date")
  }

  def getMaxDataDatePartTipOperacion(): String = {
    sqlContext.sql(properties.getMaxDataDatePartTipoOperaciones).head().getAs[String]("max_data_date")
  }

  /**
   * Returns the previous business day of fecha, read from laborable_anterior_yyyymmdd;
   * computeImpMtmAntDiario passes the result as ${fecCalculo}.
   */
  def getLaborableAnterior(fecha: String): String = {
    sqlContext.sql(properties.getLaborableAnterior.replaceAllLiterally("${fechaCalculo}", fecha).replaceAllLiterally("${maxDataDate}", getMaxDataDatePartCalendario)).head().getAs[String]("laborable_anterior_yyyymmdd")
  }

  /**
   * Same lookup, reading laborable_anterior_yyyy_mm_dd; computeImpBrutoDiario uses it for
   * fec_fun_precio.
   */
  def getLaborableAnterior_fec_yyyy_mm_dd(fecha: String): String = {
    sqlContext.sql(properties.getLaborableAnterior_fec_yyyy_mm_dd.replaceAllLiterally("${fechaCalculo}", fecha).replaceAllLiterally("${maxDataDate}", getMaxDataDatePartCalendario)).head().getAs[String]("laborable_anterior_yyyy_mm_dd")
  }

  def getLaborableMesAnterior(fecha: String): String = {
    sqlContext.sql(properties.getLaborableMesAnterior.replaceAllLiterally("${fechaCalculo}", fecha).replaceAllLiterally("${maxDataDate}", getMaxDataDatePartCalendario)).head().getAs[String]("laborable_mes_anterior_yyyymmdd")
  }

  // Primer fec_info no nula del dataframe.
  def getFecInfo(): String = {
    // distinct and head run a Spark job on every call. With several distinct values, which one
    // head returns is not fixed; with none, head throws.
    dataframe.select("fec_info").where("fec_info is not null").distinct.head().getAs[String]("fec_info")
  }
}

/**
 * Holds the entry point and the implicit conversion that lets each returned DataFrame be used as a
 * DerivadosDSL.
 */
object DerivadosDSL {

  /**
   * Loads the NDF query, derives its NDF columns and wraps the result. Two wrappers are built
   * along the way, and each runs the parameters query.
   */
  def startDerivados()(implicit sqlContext: SQLContext,
                   properties: PropertiesManager,
                   prettyLog: PrettyTrace): DerivadosDSL = {

    prettyLog.log("Iniciamos el tablon y cargamos la tabla derivados ndf").log("Query: "+properties.tableDerivadosNdf).log("\n+++++++++++++++++++++++++++")
    val tableDerivadosNDF = sqlContext.sql(properties.tableDerivadosNdf)

    DFToDerivados(new DerivadosDSL(tableDerivadosNDF).computeNdfColumns())
  }

  /**
   * Because it is implicit, wherever it and the three implicits are in scope, a DataFrame is
   * converted where a DerivadosDSL is expected or where one of its methods is called. checkpoint's
   * declared result type relies on this.
   */
  implicit def DFToDerivados(dataframe: DataFrame)(implicit sqlContext: SQLContext,
                                                     properties: PropertiesManager,
                                                     prettyLog: PrettyTrace): DerivadosDSL = {
    new DerivadosDSL(dataframe)(sqlContext, properties, prettyLog)
  }

}
