/*
 * Builds a position-level sensitivity table for portfolios and curves as a chain of Spark steps.
 * The companion object loads the base table, and each compute method joins a lookup table or adds
 * a derived column, returning a DataFrame that the implicit conversion at the bottom wraps again
 * so the next step can be called on it. Later steps read columns made by earlier ones:
 * coef_trigger needs coef_liquidez_max, coef_exc_1_dia needs coef_trigger, and imp_prov_x_liquidez
 * needs the spread and both multipliers, so call order matters. Lookup queries come from
 * PropertiesManager, and named parameters come from a key/value table that is read again each time
 * an instance is built. The result can be split into unambiguous and ambiguous rows by smartGroup,
 * trimmed to the configured columns and written to the main table or the inconsistencies table.
 */
package com.calnono.tablon.portafolio.curva.sens

import com.calnono.arda.extensions.DataframeWriter
import com.calnono.arda.extensions.HdfsDefrag
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.tablon.portafolio.curva.sens.TableOperations._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DecimalType

class PortafolioCurvaSensDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext
                                                   , properties: PropertiesManager
                                                   , prettyLog: PrettyTrace) {
  import sqlContext.implicits._

  val parametersTable = sqlContext.sql(properties.parametersTable())
  /**
   * Collects the first two string columns of every parameter row into a map on the driver. A
   * lookup such as parameters("P_s_Moneda_USD") throws NoSuchElementException when the key is
   * absent, and a duplicated key keeps only one of its values.
   */
  val parameters = parametersTable.map(
    row => (row.getString(0), row.getString(1))
  ).collectAsMap()

  /**
   * Spark throws unless a checkpoint directory is set on the SparkContext. count runs an action so
   * the marked RDD is actually written, and the new DataFrame built from that RDD and the original
   * schema is wrapped by the implicit conversion through the type ascription.
   */
  def checkpoint : PortafolioCurvaSensDSL = {
    dataframe.rdd.checkpoint()
    dataframe.count()
    // Se genera un nuevo DF a partir del RDD
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema) : PortafolioCurvaSensDSL
  }

  /**
   * Logs the resolved parameters, sorted, before the first join. The left outer join keeps every
   * position even without a match, but a key that matches several relation rows repeats the
   * position once per match.
   */
  def computeCodCurvaSensBono1y10pb() = {
    prettyLog.log("+++ RESOLVED PARAMETERS +++")
      .log(parameters.toSeq.map(t => t._1 + " => " + t._2).sorted.mkString("\n"))
      .log("\n+++++++++++++++++++++++++++")

    prettyLog.log("Calculamos el campo cod_curva_sens_bono_1y_10pb")
    prettyLog.log("Cruzamos con la tabla relacion sens pos bonos")
      .log("Query: " + properties.tableRelacionSensPosBonos)
      .log("\n+++++++++++++++++++++++++++")

    val tableRelacionSensPosBonos = sqlContext.sql(properties.tableRelacionSensPosBonos)

    dataframe
      .join(
        tableRelacionSensPosBonos,
        Seq("cod_curva_sens_posicion_10pb"),
        "left_outer"
      )
  }

  def computeCoefSensBono1y10pb() ={
    prettyLog.log("Calculamos el campo coef_sens_bono_1y_10pb")
    prettyLog.log("Cruzamos con la tabla asset control manual curves")
      .log("Query: " + properties.tableAssetControlManualCurves)
      .log("\n+++++++++++++++++++++++++++")

    val tableAssetControlManualCurves = sqlContext.sql(properties.tableAssetControlManualCurves)

    // A row matches only when both the curve code and the date agree. cod_especie_ac is dropped so
    // that the FX spot join in computeCoefLiquidezMax, which brings its own cod_especie_ac, does
    // not leave two columns with that name.
    dataframe
      .join(
        tableAssetControlManualCurves,
        dataframe("cod_curva_sens_bono_1y_10pb") === tableAssetControlManualCurves("cod_especie_ac") && dataframe("fec_info") === tableAssetControlManualCurves("fec_curva"),
        "left_outer"
      )
      .drop($"cod_especie_ac")
  }

  def computeImpSensPosDiaria() ={
    prettyLog.log("Calculamos el campo imp_sens_pos_diaria")
      .log("\n+++++++++++++++++++++++++++")

    // Example: a coef_sens_posicion_10pb of 250 gives an imp_sens_pos_diaria of 25.
    dataframe
      .withColumn(
        "imp_sens_pos_diaria",
        $"coef_sens_posicion_10pb" / 10
      )
  }

  def computeImpTotalSensArgArs2() ={
    prettyLog.log("Calculamos el campo pimp_total_sens_arg_ars2")
    prettyLog.log("Cruzamos con la tabla aire sens map agregada")
      .log("Query: " + properties.tableAireSensmapAgg)
      .log("\n+++++++++++++++++++++++++++")

    val tableAireSensmapAgg = sqlContext.sql(properties.tableAireSensmapAgg)

    // Only rows of the portfolio named by P_s_portafolio_arg_derivados take the aggregated
    // sum_tasa_sens; every other portfolio gets 0. That portfolio gets null when the aggregate has
    // no row for its date. The helper column is dropped afterwards.
    dataframe
      .join(
        tableAireSensmapAgg,
        Seq("cod_portafolio", "fec_info"),
        "left_outer"
      )
      .withColumn(
        "imp_total_sens_arg_ars2",
        when(
          $"cod_portafolio" === parameters("P_s_portafolio_arg_derivados"),
          $"sum_tasa_sens"
        ).otherwise(0)
      )
      .drop($"sum_tasa_sens")
  }

  def computePorcDistribucionArgArs2():DataFrame ={
    prettyLog.log("Calculamos el campo porc_distribucion_arg_ars2")
    prettyLog.log("Cruzamos con la tabla relacion sens pos bonos")
      .log("Query: " + properties.tableRelacionSensPosBonos)
      .log("\n+++++++++++++++++++++++++++")

    // Gives each derivatives-portfolio row its share of the portfolio total. Example: 25 out of a
    // total of 100 gives 0.25. Other portfolios get 0. Needs computeImpSensPosDiaria and
    // computeImpTotalSensArgArs2 to have run first.
    dataframe
      .withColumn(
        "porc_distribucion_arg_ars2",
        when(
          $"cod_portafolio" === parameters("P_s_portafolio_arg_derivados"),
          $"imp_sens_pos_diaria" / $"imp_total_sens_arg_ars2"
        ).otherwise(0)
      )
  }
  /**
   * Earlier form of computeCoefLiquidezMax. It joins the FX spot table on fec_info exactly as
   * stored and wraps nothing in nvl, so a missing quote or trigger leaves coef_liquidez_max null.
   */
  def computeCoefLiquidezMaxOld(): DataFrame ={
    prettyLog.log("Calculamos el campo coef_liquidez_max")
    prettyLog.log("Cruzamos con la tabla aire sens map trigger")
      .log("Query: " + properties.tableAireSensmapTriggers)
      .log("\n+++++++++++++++++++++++++++")
    prettyLog.log("Cruzamos con la tabla asset control fx spot")
      .log("Query: " + properties.tableAssetControlFxSpot)
      .log("\n+++++++++++++++++++++++++++")

    val tableAireSensmapTriggers = sqlContext.sql(properties.tableAireSensmapTriggers)
    val tableAssetControlFxSpot  = sqlContext.sql(properties.tableAssetControlFxSpot)

    val dataframeWithCodMoneda = dataframe
      .join(
        tableAireSensmapTriggers,
        Seq("cod_portafolio", "cod_curva_sens_posicion_10pb", "cod_tenor"),
        "left_outer"
      )
      .withColumn(
        "cod_moneda_cruce",
        lit("FX-" + parameters("P_s_Moneda_USD") + parameters("P_s_Codigo_Divisa") + "-SPOT" )
      )

    val dataframeJoined = dataframeWithCodMoneda
      .join(
        tableAssetControlFxSpot,
        dataframeWithCodMoneda("fec_info") === tableAssetControlFxSpot("fec_precio") && dataframeWithCodMoneda("cod_moneda_cruce") === tableAssetControlFxSpot("cod_especie_ac"),
        "left_outer"
      )
      .drop($"fec_precio")
      .drop($"cod_especie_ac")

    dataframeJoined.withColumn(
      "coef_liquidez_max",
      when(
        $"cod_portafolio" === "ARG-DERIVADOS",
        ($"porc_distribucion_arg_ars2" * parameters("P_s_maxima_liquidez_diaria_ARS").toDouble / $"cotizacion_moneda")
      ).otherwise(
        $"suma_tasa_sens"
      )
    )
  }

  def computeCoefLiquidezMax(): DataFrame ={
    prettyLog.log("Calculamos el campo coef_liquidez_max")

    val qry_tableAireSensmapTriggers = properties.tableAireSensmapTriggers
    val qry_tableAssetControlFxSpot  = properties.tableAssetControlFxSpot

    prettyLog.log("Cruzamos con la tabla aire sens map trigger")
      .log(qry_tableAireSensmapTriggers)
      .log("\n+++++++++++++++++++++++++++")
    prettyLog.log("Cruzamos con la tabla asset control fx spot")
      .log(qry_tableAssetControlFxSpot)
      .log("\n+++++++++++++++++++++++++++")

    val tableAireSensmapTriggers = sqlContext.sql(qry_tableAireSensmapTriggers)
    val tableAssetControlFxSpot  = sqlContext.sql(qry_tableAssetControlFxSpot)

    // The parameter value is pasted into the SQL text and cast to DECIMAL(20,2). Example: a share
    // of 0.4, a limit of 1000000 and a cotizacion_moneda of 100 give 4000. nvl turns the null that
    // an unmatched left join produces into 0, which computeCoefExc1Dia and computeImpProvXLiquidez
    // then treat as "no limit".
    val sqlExpr =
      s"""
        |nvl(
        |case
        | when cod_portafolio = 'ARG-DERIVADOS' then porc_distribucion_arg_ars2 * cast(${parameters("P_s_maxima_liquidez_diaria_ARS")} as DECIMAL(20,2)) / cotizacion_moneda
        | else suma_tasa_sens
        |end
        |,0) as coef_liquidez_max
        |""".stripMargin

    // The currency key is the same literal for every row, built from two parameters.
    // fec_info_cruce rearranges a dd?mm?yyyy text, with any single-character separators, into
    // yyyy-mm-dd by taking characters 7-10, 4-5 and 1-2, so it can be compared with fec_precio.
    val dataframeWithCodMoneda = dataframe
      .join(
        tableAireSensmapTriggers,
        Seq("cod_portafolio", "cod_curva_sens_posicion_10pb", "cod_tenor"),
        "left_outer"
      )
      .withColumn(
        "cod_moneda_cruce",
        lit("FX-" + parameters("P_s_Moneda_USD") + parameters("P_s_Codigo_Divisa") + "-SPOT" )
      )
      .withColumn(
        "fec_info_cruce",
          concat_ws("-" , substring($"fec_info", 7,4), substring($"fec_info", 4,2), substring($"fec_info", 1,2))
      )

    // A quote matches only on both the reformatted date and the currency key. fec_precio and
    // cod_especie_ac are dropped so that only cotizacion_moneda, plus any other quote columns,
    // remains from the FX table.
    val dataframeJoined = dataframeWithCodMoneda
      .join(
        tableAssetControlFxSpot,
        dataframeWithCodMoneda("fec_info_cruce") === tableAssetControlFxSpot("fec_precio") && dataframeWithCodMoneda("cod_moneda_cruce") === tableAssetControlFxSpot("cod_especie_ac"),
        "left_outer"
      )
      .drop($"fec_precio")
      .drop($"cod_especie_ac")

    prettyLog.log(s"coef_liquidez_max sqlExpr")
      .log(s"$sqlExpr")
      .log("\n+++++++++++++++++++++++++++")

    dataframeJoined.withColumn( //expr interpreta sqlExpr como expresion SQL
      "coef_liquidez_max",
      expr(sqlExpr)
    )
  }

  def computeCoefTrigger() : DataFrame ={
    prettyLog.log("Calculamos el campo coef_trigger")
      .log("\n+++++++++++++++++++++++++++")

    // Because coef_liquidez_max has already passed through nvl, the trigger is a non-negative
    // number rather than null.
    dataframe
      .withColumn(
        "coef_trigger",
        abs($"coef_liquidez_max")
      )
  }

  def computeCoefExc1Dia() ={
    prettyLog.log("Calculamos el campo coef_exc_1_dia")
      .log("\n+++++++++++++++++++++++++++")

    // Returning 0 when coef_liquidez_max is 0 also avoids dividing by a trigger of 0, since the
    // trigger is its absolute value. Example: an imp_sens_pos_diaria of -150 with a trigger of 100
    // gives (150-100)/100 = 0.5. A position of 80 would give 0.
    dataframe
      .withColumn(
        "coef_exc_1_dia",
        when($"coef_liquidez_max"===0, 0)
          .otherwise(
          when(
            abs($"imp_sens_pos_diaria") > $"coef_trigger",
            (abs($"imp_sens_pos_diaria") - $"coef_trigger") / $"coef_trigger"
          ).otherwise(0)
        )
      )
  }

  def computePorcSensBidYAsk() ={
    prettyLog.log("Calculamos el campo porc_sens_bid_y_ask")
      .log("\n+++++++++++++++++++++++++++")

    // Picks the newest data_date_part not later than loadDate and substitutes it for the literal
    // ${max_data_date_part} placeholder in the configured query text; the string is not
    // interpolated by Scala.
    val max_data_date_part = getMaxDataDatePart(properties.outputDatabase + s".curvas_bid_ask", properties.loadDate)
    val tableCurvasBidAsk = sqlContext.sql(properties.tableCurvasBidAsk.replaceAllLiterally("${max_data_date_part}", max_data_date_part))

    dataframe
      .join(
        tableCurvasBidAsk,
        Seq("cod_tenor", "cod_curva_sens_posicion_10pb"),
        "left_outer"
      )
  }

  def computeCoefPuntosBasicos() ={
    prettyLog.log("Calculamos el campo coef_puntos_basicos")
      .log("\n+++++++++++++++++++++++++++")

    // Example: an ask of 0.0125 and a bid of 0.0100 give |0.0025| * 100 = 0.25, stored as
    // DECIMAL(18,8).
    dataframe
      .withColumn(
        "coef_puntos_basicos",
        (abs($"porc_sens_ask" - $"porc_sens_bid") * 100).cast(DecimalType(18, 8))
      )
  }

  def computeCoefBidaskSpread()={
    prettyLog.log("Calculamos el campo coef_bidask_spread")
      .log("\n+++++++++++++++++++++++++++")

    // Continuing the example, 0.25 points times |25| divided by 2 gives a spread of 3.125.
    dataframe
      .withColumn(
        "coef_bidask_spread",
        ($"coef_puntos_basicos" * abs($"imp_sens_pos_diaria") / 2).cast(DecimalType(18, 8))
      )
  }

  def computeFecMaturity()={
    prettyLog.log("Calculamos el campo fec_maturity")
      .log("\n+++++++++++++++++++++++++++")

    val dataframeWithCodTenor = dataframe
      .withColumn(
        "cod_tenor_en_dias",
        computeCodTenorEnDias($"cod_tenor")
      )
      .withColumn(
        "cod_tenor_en_meses",
        computeCodTenorEnMeses($"cod_tenor")
      )

    // The name is qualified because inside this class an unqualified computeFecMaturity would
    // resolve to this method rather than to the TableOperations helper.
    dataframeWithCodTenor
      .withColumn(
        "fec_maturity",
        TableOperations.computeFecMaturity($"fec_info", $"cod_tenor", $"cod_tenor_en_dias", $"cod_tenor_en_meses")
      )
  }

  def computeNumMultiTenor() ={
    prettyLog.log("Calculamos el campo num_mult_tenor")
      .log("\n+++++++++++++++++++++++++++")

    // Both dates are rearranged from dd?mm?yyyy to yyyy-mm-dd before datediff. Example: 730 days
    // to maturity gives sqrt(2) ≈ 1.414. An unparseable date yields null.
    dataframe
      .withColumn(
        "num_mult_tenor",
        sqrt(
          datediff(
            concat_ws("-" , substring($"fec_maturity", 7,4), substring($"fec_maturity", 4,2), substring($"fec_maturity", 1,2)),
            concat_ws("-" , substring($"fec_info", 7,4), substring($"fec_info", 4,2), substring($"fec_info", 1,2))
          ) / 365
        )
      )
  }

  def computeNumMultVolumen() ={
    prettyLog.log("Calculamos el campo num_mult_volumen")
      .log("\n+++++++++++++++++++++++++++")

    // Example: a coef_exc_1_dia of 0.5 gives about 0.707; 0 gives 0.
    dataframe
      .withColumn(
        "num_mult_volumen",
        sqrt($"coef_exc_1_dia")
      )
  }

  def computeImpProvXLiquidezOld() ={
    prettyLog.log("Calculamos el campo imp_prov_x_liquidez")
    prettyLog.log("Cruzamos con el tablon portafolios")
      .log("Query: " + properties.tablonPortafolios.replaceAllLiterally("{{P_s_Grupo_Riesgo_Total}}", parameters("P_s_Grupo_Riesgo_Total")))
      .log("\n+++++++++++++++++++++++++++")

    // The {{P_s_Grupo_Riesgo_Total}} placeholder in the query is replaced with the parameter value
    // before running it. The corporate portfolio takes valor_mr_00077 from this join.
    val tablonPortafolio = sqlContext.sql(properties.tablonPortafolios.replaceAllLiterally("{{P_s_Grupo_Riesgo_Total}}", parameters("P_s_Grupo_Riesgo_Total")))
    val dataframeJoined = dataframe
      .join(
        tablonPortafolio,
        Seq("cod_portafolio", "fec_info"),
        "left_outer"
      )

    dataframeJoined
      .withColumn(
        "imp_prov_x_liquidez",
        when(
          $"cod_portafolio" === parameters("P_s_portafolio_arg_corporate"),
          $"valor_mr_00077"
        ).otherwise(
          when(
            $"coef_liquidez_max" === 0.0 || $"coef_puntos_basicos" === 0.0,
            abs($"imp_sens_pos_diaria")
          ).otherwise(
            $"coef_bidask_spread" * $"num_mult_tenor" * $"num_mult_volumen"
          )
        )
      )
  }

  def computeImpProvXLiquidez() ={
    prettyLog.log("Calculamos el campo imp_prov_x_liquidez")

    // The corporate portfolio gets 0.0. Otherwise a zero limit or zero points fall back to the
    // absolute daily sensitivity. Since SQL null = 0.0 is not true, a null in either column goes
    // to the product branch. Example: 3.125 * 1.414 * 0.707 ≈ 3.125.
    val sqlExpr =
      s"""
         |case
         |  when cod_portafolio = '${parameters("P_s_portafolio_arg_corporate")}' then 0.0
         |  else
         |     case
         |        when coef_liquidez_max = 0.0 OR coef_puntos_basicos = 0.0 then abs(imp_sens_pos_diaria)
         |        else coef_bidask_spread * num_mult_tenor * num_mult_volumen
         |     end
         |  end as imp_prov_x_liquidez
         |""".stripMargin

      prettyLog.log(s"computeImpProvXLiquidez sqlExpr")
      .log(s"$sqlExpr")
      .log("\n++++++++++++++++++++++++++++++++++++")

    //con expr se interpreta sqlExpr como expresion SQL
    dataframe.withColumn(
      "imp_prov_x_liquidez",
      expr(sqlExpr)
    )
  }

  def computeCoefFxExposure() ={
    prettyLog.log("Calculamos el campo coef_fx_exposure")
      .log("\n+++++++++++++++++++++++++++")

    // Ratio of the position sensitivity to the one-year bond sensitivity brought by
    // computeCoefSensBono1y10pb; it is null where that join found no curve.
    dataframe
      .withColumn(
        "coef_fx_exposure",
        $"coef_sens_posicion_10pb" / $"coef_sens_bono_1y_10pb"
      )
  }

  /**
   * Keeps the original texts as fec_info_old and fec_maturity_old and replaces both columns with
   * yyyy-mm-dd versions built from the same character positions used elsewhere.
   */
  def reformatFecInfo()={
  dataframe
      .withColumnRenamed("fec_info", "fec_info_old")
      .withColumn("fec_info", concat_ws("-" , substring($"fec_info_old", 7,4), substring($"fec_info_old", 4,2), substring($"fec_info_old", 1,2)) )
      .withColumnRenamed("fec_maturity", "fec_maturity_old")
      .withColumn("fec_maturity", concat_ws("-" , substring($"fec_maturity_old", 7,4), substring($"fec_maturity_old", 4,2), substring($"fec_maturity_old", 1,2)) )
  }

  /**
   * Runs a full count job just for the printed trace and returns the same DataFrame so the chain
   * continues.
   */
  def count(label:String) ={
    println(s">>> Regs after $label: " + dataframe.count())
    dataframe
  }

  /**
    * Rompe el dataframe en 2 segun la clave indicada: los registros sin ambiguedad y los registros
    * que presentan ambiguedad en alguno de sus campos
    *
    * @return
    */
  def smartGroup: (PortafolioCurvaSensDSL, PortafolioCurvaSensDSL) = {
    // The four columns form the grouping key handed to splitByFunc with pfIsAmbiguous. Both halves
    // come back as DataFrames and are wrapped by the implicit conversion.
    prettyLog.log("Ejecutamos el procesado de inconsistencias")
      .log("\n+++++++++++++++++++++++++++")

    val (ok, ko) = dataframe.splitByFunc(Set("fec_info","cod_portafolio", "cod_curva_sens_posicion_10pb", "cod_tenor"), false, pfIsAmbiguous, "ambigüedad en algun(s) campo(s)")
    (ok, ko)
  }

  /**
    * Agrega una copia de los registros de la operacion 3168850D con cod_contrato XXXX
    * @return
    */
  def addDuplicates() = {
    // cod_contrato is dropped and re-added at the end, so the select restores the original column
    // order. unionAll matches columns by position, not by name.
    val duplicatedRow = dataframe.filter("cod_operacion='3168850D'").drop($"cod_contrato")
    dataframe
      .unionAll(
        duplicatedRow
          .withColumn("cod_contrato", lit("XXXX"))
          .select(dataframe.columns.map(col): _*)
      )
  }

  /**
    * Shows the dataframe
    * @return the dataframe
    */
  def show() = {
    // Prints the first rows and returns the same DataFrame so it can sit anywhere in the chain.
    dataframe.show()
    dataframe
  }

  /**
    * Returns the max data_date_part from the table_name table
    * @param schema_table_name
    * @param loadDate
    * @param sqlCtxt
    * @return
    */
  def getMaxDataDatePart(schema_table_name: String, loadDate: String)(implicit sqlCtxt: SQLContext): String = {
    import scala.util.{Try,Success,Failure}

    // Partition values are compared as strings, so the result is the lexicographically largest one
    // not after loadDate.
    val excMsg = s"Existe un valor de data_date_part <= ${loadDate} para la tabla ${schema_table_name}???"
    val qry = s"select max(data_date_part) from ${schema_table_name} where data_date_part <= '${loadDate}'"
    println(qry)

    // A failing query becomes an Exception carrying excMsg. When no partition qualifies, max
    // returns a single null row, which fails the String pattern and raises the same exception.
    Try(
      sqlCtxt.sql(qry)
        .map(t => t.getString(0)).first //puede tirar excepcion si no hay datos en esa tabla
    ) match {
      case Failure(_) => throw new Exception(excMsg)
      case Success(s) => s match {
        case ss:String => ss
        case _ => throw new Exception(excMsg)  //devuelve un null
      }
    }

  }

  def rearrangeColumns()={
    prettyLog.log("Hacemos un select sobre el dataframe para ordenar los campos y filtrar los no desados")
      .log(properties.selectColumns.mkString(", "))
      .log("\n+++++++++++++++++++++++++++")

    // The configured expressions decide both which columns survive and their order, which matters
    // for position-based inserts.
    dataframe.selectExpr(properties.selectColumns:_*)
  }

  def save(): Unit ={
    prettyLog.log("Guardamos el tablon: " + properties.fullQualifiedTableName)
      .log("\n+++++++++++++++++++++++++++")

    // The table name is compared case-insensitively. When the table is absent it is created from
    // the configured DDL first; both branches then write and defragment the loadDate partition.
    if(sqlContext.tableNames(properties.outputDatabase).exists(x => x.equalsIgnoreCase(properties.outputTable))){
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    } else {
      sqlContext.sql(properties.createTablonPortafolioCurvaSens)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
  }

  def rearrangeColumnsInc()={
    prettyLog.log("Hacemos un select sobre el dataframe de inconsistencias para ordenar los campos y filtrar los no desados")
      .log(properties.selectColumnsInc.mkString(", "))
      .log("\n+++++++++++++++++++++++++++")

    dataframe.selectExpr(properties.selectColumnsInc:_*)
  }

  def saveInc(): Unit ={
    prettyLog.log("Guardamos la tabla de inconsistencias: " + properties.fullQualifiedTableName + "_inconsistencias")
      .log("\n+++++++++++++++++++++++++++")

    sqlContext.sql(properties.createTablonPortafolioCurvaSensInconsistencias)
    // The create statement runs on every call. insertInto matches columns by position, so
    // data_date_part must come last as the partition column, after the order set by
    // rearrangeColumnsInc.
    dataframe
      .withColumn("data_date_part", lit(properties.loadDate))
      .write.mode(SaveMode.Overwrite)
      .partitionBy("data_date_part")
      .insertInto(properties.outputDatabase + "." + properties.outputTable + "_inconsistencias")
  }
}

object PortafolioCurvaSensDSL {
  /**
   * Entry point of the chain: runs the base query and wraps its result.
   */
  def startPortafolioCurvaSens()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): PortafolioCurvaSensDSL = {
    prettyLog.log("Iniciamos el tablon y cargamos la tabla aire sensmap")
      .log("Query: " + properties.tableAireSensmap)
      .log("\n+++++++++++++++++++++++++++")

    val tableAireSensmap = sqlContext sql properties.tableAireSensmap
    new PortafolioCurvaSensDSL(tableAireSensmap)
  }

  /**
   * Lets any DataFrame, including each step's result, be used directly as a
   * PortafolioCurvaSensDSL. The implicit context is passed along, and the parameters table is
   * queried again on each wrap.
   */
  implicit def DFToPortafolioCurvaSens(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): PortafolioCurvaSensDSL = new PortafolioCurvaSensDSL(dataframe)
}
