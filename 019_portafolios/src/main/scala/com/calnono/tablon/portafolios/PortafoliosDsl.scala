/*
 * Builds and saves a wide portfolio table for one load date from metric rows held in the
 * portafoliostmp table. The companion object unions the configured source queries into one long
 * frame; the class then adds one result column per step. Each step runs a SQL query over
 * portafoliostmp for the load-date partition and left-joins the result back on null-safe keys, or
 * derives a column from ones already present. Because each method returns a DataFrame that the
 * companion's implicit conversion wraps again, the steps chain. The order of the chain matters,
 * since later steps read columns that earlier ones add.
 */
package com.calnono.tablon.portafolios

import com.calnono.tablon.portafolios.Helper._
import com.calnono.tablon.portafolios.config.TablonPortafoliosSettings
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}
import com.calnono.arda.extensions._

import scala.language.implicitConversions

/**
 * Wraps one DataFrame; every transforming method returns a new wrapper and leaves this one
 * untouched. The three implicits must be in scope both to build it and for the conversion that
 * re-wraps each method's DataFrame result.
 */
class PortafoliosDsl (dataframe: DataFrame)
                     (implicit sqlContext: SQLContext,
                      properties : TablonPortafoliosSettings,
                      pars : Map[String,String]) {

  import dataframe.sqlContext.implicits._

  /**
   * Database that every query reads from, both portafoliostmp and the target table used by
   * withPromedio.
   */
  val database  = properties.database
  val table = properties.table
  /**
   * The load date doubles as the data_date_part partition value, so every portafoliostmp query
   * reads only the current load's rows.
   */
  val data_date_part = properties.loadDate

  /**
   * Fixes the column set and its order for output. It matches select_pf except for the extra
   * reason column after valor_mr_00128. Any column missing from the frame makes the select fail at
   * analysis.
   */
  def select_incons: PortafoliosDsl =
    dataframe.select(
      "fec_info",
      "cod_portafolio",
      "desc_risk_group",
      "fec_scenario",
      "desc_escenario",
      "valor_mr_00077",
      "valor_mr_00058",
      "valor_mr_00118",
      "valor_mr_00121",
      "valor_mr_00123",
      "valor_mr_00124",
      "valor_mr_00084",
      "valor_mr_00078",
      "valor_mr_00066",
      "valor_mr_00067",
      "valor_mr_00029",
      "valor_mr_00031",
      "valor_mr_00037",
      "valor_mr_00038",
      "valor_mr_00039",
      "valor_mr_00045",
      "valor_mr_00098",
      "valor_mr_00099",
      "valor_mr_00001",
      "valor_mr_00015",
      "valor_mr_00055",
      "valor_lm_00111",
      "valor_lm_00113",
      "valor_lm_00114",
      "valor_mr_00057",
      "valor_mr_00128",
      "reason",
      "cod_contrapartida",
      "valor_mr_00003",
      "valor_mr_00010",
      "ind_var_est",
      "cod_tenor",
      "valor_vector_4_estructural",
      "valor_pl_diario",
      "porc_pond_var_est",
      "perc_pond_var_est")

  /**
   * Same column order as select_incons but without reason; unionAll pairs columns by position, so
   * the order here must match whatever frame it is unioned with.
   */
  def select_pf: PortafoliosDsl =
    dataframe.select(
      "fec_info",
      "cod_portafolio",
      "desc_risk_group",
      "fec_scenario",
      "desc_escenario",
      "valor_mr_00077",
      "valor_mr_00058",
      "valor_mr_00118",
      "valor_mr_00121",
      "valor_mr_00123",
      "valor_mr_00124",
      "valor_mr_00084",
      "valor_mr_00078",
      "valor_mr_00066",
      "valor_mr_00067",
      "valor_mr_00029",
      "valor_mr_00031",
      "valor_mr_00037",
      "valor_mr_00038",
      "valor_mr_00039",
      "valor_mr_00045",
      "valor_mr_00098",
      "valor_mr_00099",
      "valor_mr_00001",
      "valor_mr_00015",
      "valor_mr_00055",
      "valor_lm_00111",
      "valor_lm_00113",
      "valor_lm_00114",
      "valor_mr_00057",
      "valor_mr_00128",
      "cod_contrapartida",
      "valor_mr_00003",
      "valor_mr_00010",
      "ind_var_est",
      "cod_tenor",
      "valor_vector_4_estructural",
      "valor_pl_diario",
      "porc_pond_var_est",
      "perc_pond_var_est")

  /**
   * Column set for the intermediate long-format rows: origin interface, metric name and value,
   * tenor and counterparty identifiers.
   */
  def select_tmp: PortafoliosDsl =
    dataframe.select(
      "fec_info",
      "cod_portafolio",
      "desc_risk_group",
      "fec_scenario",
      "desc_interfaz_origen",
      "val_metrica",
      "desc_metrica",
      "cod_tenor",
      "valor_pl",
      "desc_escenario",
      "cod_id_portafolio",
      "max_criteria_id",
      "cod_tenor_convertido",
      "cod_contrapartida",
      "cod_id_contrapartida",
      "fec_data")

  /**
   * Writes first and then defragments the same table and load date; defrag runs on what writeHdfs
   * has just produced, so the two calls must stay in this order.
   */
  def save(tablename: String): Unit = {
    DataframeWriter.writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
    HdfsDefrag.defrag(dataframe, sqlContext, tablename, properties.loadDate)
  }

  def toDataFrame = dataframe

  /**
   * Spark's unionAll pairs columns by position, not by name, so both frames need the same columns
   * in the same order, for example both passed through the same select_* method.
   */
  def unionAll(other: PortafoliosDsl): PortafoliosDsl = dataframe.unionAll(other.toDataFrame)

  /**
   * Adds cod_tenor_convertido by passing cod_tenor to cod_tenor_convert. withMr00084 and
   * withPercPond later divide by its square root, so it has to be present before those queries
   * read portafoliostmp.
   */
  def withCodTenorConvertido: PortafoliosDsl = {
    val qry =
      """
        |    case
        |       when substr(reverse(trim(cod_tenor)),1,1) = 'D' then cast(regexp_replace(trim(cod_tenor),'D','') as INT) * 1
        |       when substr(reverse(trim(cod_tenor)),1,1) = 'M' then cast(regexp_replace(trim(cod_tenor),'M','') as INT) * 30
        |       when substr(reverse(trim(cod_tenor)),1,1) = 'Y' then cast(regexp_replace(trim(cod_tenor),'Y','') as INT) * 365
        |       else 1
        |    end as cod_tenor_convertido
      """.stripMargin
    dataframe.withColumn("cod_tenor_convertido", cod_tenor_convert($"cod_tenor"))
  }

  /**
   * Puts a constant in every row. lit returns a Column argument unchanged, so a Column expression
   * such as expr(...) also works here, which the companion object relies on.
   */
  def withColumn(nombre_columna: String, valor: Any): PortafoliosDsl = dataframe.withColumn(nombre_columna, lit(valor))

  /**
   * Pairs, per fec_info, portfolio and counterparty, the row for metric percentile with the row
   * for metric wei_percentile of the same origin and risk group. It then feeds both values and the
   * min_max literal to abs_min_max and stores the result as metrica_resultado.
   */
  def withPercentile(metrica_resultado: String, desc_interfaz_origen: String, desc_risk_group: String,percentile: String, wei_percentile: String, min_max : String): PortafoliosDsl = {
    val qry =
      s"""
         |select t1.fec_info, t1.cod_portafolio, t1.desc_risk_group, t1.desc_interfaz_origen, t1.cod_contrapartida,
         |t1.desc_metrica, t1.val_metrica_t1, t2.val_metrica_t2
         |from
         |(select fec_info, cod_portafolio, desc_risk_group, desc_interfaz_origen, desc_metrica, cod_contrapartida,
         |val_metrica as val_metrica_t1 from ${database}.portafoliostmp
         |where desc_interfaz_origen='$desc_interfaz_origen' and
         |desc_metrica='$percentile' and
         |desc_risk_group='$desc_risk_group' and
         |data_date_part='$data_date_part') t1 inner join
         |(select fec_info, cod_portafolio, desc_risk_group, desc_interfaz_origen, desc_metrica, cod_contrapartida,
         |val_metrica as val_metrica_t2 from ${database}.portafoliostmp
         |where desc_interfaz_origen='$desc_interfaz_origen' and
         |desc_metrica='$wei_percentile' and
         |desc_risk_group='$desc_risk_group' and
         |data_date_part='$data_date_part') t2 on
         |t1.fec_info <=> t2.fec_info and t1.cod_portafolio <=> t2.cod_portafolio and t1.cod_contrapartida <=> t2.cod_contrapartida
       """.stripMargin
    // Only the combined column survives; the two source values are dropped so they do not clash
    // with left-side columns.
    val rightDF = sqlContext.sql(qry).withColumn(metrica_resultado, abs_min_max($"val_metrica_t1",$"val_metrica_t2",lit(min_max))).drop("val_metrica_t1").drop("val_metrica_t2")

    // The right side carries t1's desc_metrica, which is the percentile argument. So only left
    // rows whose desc_metrica equals percentile receive a value, and every other row keeps a null.
    // The null-safe <=> lets rows whose keys are null match. Dropping each right-side key leaves
    // one copy of every column.
    dataframe.join(rightDF,dataframe("fec_info") <=> rightDF("fec_info") && dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen") &&
      dataframe("desc_metrica") <=> rightDF("desc_metrica") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"),
      "left_outer").drop(rightDF("fec_info")).drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("desc_interfaz_origen")).drop(rightDF("desc_metrica"))
      .drop(rightDF("cod_contrapartida"))
  }

  /**
   * Attaches a METRICAS_LIMITE value to the left rows with the same origin and metric. fec_info is
   * not a join key, so one limit row fills every date of a matching portfolio, risk group and
   * counterparty.
   */
  def withMetricasLimite(metrica_resultado: String,desc_metrica: String): PortafoliosDsl = {
    val qry =
      s"""
         |select val_metrica as $metrica_resultado, cod_portafolio, desc_risk_group, desc_interfaz_origen, desc_metrica, cod_contrapartida
         |from ${database}.portafoliostmp
         |where desc_interfaz_origen='METRICAS_LIMITE' and desc_metrica = '$desc_metrica' and
         |data_date_part = '$data_date_part'
       """.stripMargin
    println(qry)
    val rightDF = sqlContext.sql(qry)

    // In a left outer join, two limit rows with identical keys would duplicate the matching left
    // row, so the configured limit query should yield one row per key.
    dataframe.join(rightDF,dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen") &&
      dataframe("desc_metrica") <=> rightDF("desc_metrica") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"),
      "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("desc_interfaz_origen")).drop(rightDF("desc_metrica"))
      .drop(rightDF("cod_contrapartida"))
  }


  /**
   * Like withPercentile but with a single metric: it takes the absolute value of val_metrica, so
   * -12.5 becomes 12.5, and joins it on the six keys, fec_info included.
   */
  def withMr00058(metrica_resultado: String, desc_interfaz_origen: String, desc_risk_group: String, percentile: String): PortafoliosDsl = {
    val qry =
      s"""
         |select fec_info, cod_portafolio, desc_risk_group, desc_interfaz_origen, desc_metrica, cod_contrapartida,
         |abs(val_metrica) as $metrica_resultado from ${database}.portafoliostmp
         |where desc_interfaz_origen='$desc_interfaz_origen' and
         |desc_metrica='$percentile' and
         |desc_risk_group='$desc_risk_group' and
         |data_date_part='$data_date_part'
       """.stripMargin
    val rightDF = sqlContext.sql(qry)
    dataframe.join(rightDF,dataframe("fec_info") <=> rightDF("fec_info") && dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen") &&
      dataframe("desc_metrica") <=> rightDF("desc_metrica") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"),
      "left_outer").drop(rightDF("fec_info")).drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("desc_interfaz_origen")).drop(rightDF("desc_metrica"))
      .drop(rightDF("cod_contrapartida"))
  }



  /**
   * The result comes from qry2: valor_pl divided by the square root of cod_tenor_convertido for
   * ARG-NEGOCIACION rows of origin AIRE_PLTOTNEG. For example, valor_pl 100 with
   * cod_tenor_convertido 4 gives 50.
   */
  def withMr00084: PortafoliosDsl = {
    val qry =
    s"""
           |select t1.cod_portafolio, t1.desc_risk_group, t1.fec_scenario, t1.cod_contrapartida, t1.desc_interfaz_origen
           |t1.valor_pl/sqrt(t1.cod_tenor_convertido) as valor_mr_00084
           |from ${database}.portafoliostmp t1 inner join
           |(
           |select cod_portafolio, desc_risk_group, fec_scenario, cod_contrapartida, desc_interfaz_origen
           |from ${database}.portafoliostmp
           |where cod_portafolio in ${pars("${P_s_Portafolio_Arg_Total_STR}")} and desc_risk_group in ${pars("${P_s_Grupo_Ir_STR}")} and
           |desc_interfaz_origen = 'AIRE_BCE_PLTOT' and
           |data_date_part = '$data_date_part'
           |) t2
           |on t1.cod_portafolio <=> t2.cod_portafolio and t1.desc_risk_group <=> t2.desc_risk_group and
           |t1.fec_scenario <=> t2.fec_scenario and t1.data_date_part = '$data_date_part'
      """.stripMargin

    // The map key includes the literal ${...} text, because string literals inside an
    // interpolation are not interpolated. Its value goes straight after in, so it must already be
    // a parenthesised, quoted list.
    val qry2 =
      s"""
          |select cod_portafolio, desc_risk_group, fec_scenario, cod_contrapartida, desc_interfaz_origen,
          |valor_pl/sqrt(cod_tenor_convertido) as valor_mr_00084
          |from ${database}.portafoliostmp
          |where cod_portafolio = 'ARG-NEGOCIACION' and desc_risk_group in ${pars("${P_s_Grupo_Riesgo_Total_STR}")} and
          |desc_interfaz_origen = 'AIRE_PLTOTNEG' and
          |data_date_part = '$data_date_part'
        """.stripMargin

    println(qry2)

    val rightDF =sqlContext.sql(qry2)

    // Joins on scenario date and counterparty as well as portfolio, group and origin, so each
    // scenario row of the left frame gets its own value.
    dataframe.join(rightDF,dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("fec_scenario") <=> rightDF("fec_scenario") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen"),
      "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group")).drop(rightDF("fec_scenario")).drop(rightDF("cod_contrapartida"))
      .drop(rightDF("desc_interfaz_origen"))
  }

  /**
   * Fills metrica_resultado from val_metrica for one origin and metric, restricted to a
   * comma-separated list of risk groups. The value ***ANY*** for cod_portafolio removes the
   * portfolio filter.
   */
  def withValMetrica(metrica_resultado: String, desc_interfaz_origen: String, desc_risk_group: String, desc_metrica : String, cod_portafolio : String ): PortafoliosDsl = {
    // Turns "IR, FX" into 'IR','FX' for the SQL in-list; each item is trimmed before it is quoted.
    val formatted_desc_risk_group = desc_risk_group.split(',').map(t => s"'${t.trim}'").mkString(",")

    val rightDFQuery =
        // ***ANY*** is compared exactly; any other text, including an empty string, becomes a
        // cod_portafolio equality filter.
        if (cod_portafolio == "***ANY***")
          s"""
         |SELECT cod_portafolio, desc_risk_group, desc_interfaz_origen, desc_metrica, cod_contrapartida,
         |val_metrica as $metrica_resultado
         |FROM ${database}.portafoliostmp
         |WHERE desc_interfaz_origen = '$desc_interfaz_origen' AND
         |desc_risk_group in ($formatted_desc_risk_group) AND
         |desc_metrica = '$desc_metrica' AND
         |data_date_part = '$data_date_part'
       """.stripMargin
        else
          s"""
         |SELECT cod_portafolio, desc_risk_group, desc_interfaz_origen, desc_metrica, cod_contrapartida,
         |val_metrica as $metrica_resultado
         |FROM ${database}.portafoliostmp
         |WHERE desc_interfaz_origen = '$desc_interfaz_origen' AND
         |desc_risk_group in ($formatted_desc_risk_group) AND
         |desc_metrica = '$desc_metrica' AND
         |cod_portafolio = '$cod_portafolio' AND
         |data_date_part = '$data_date_part'
       """.stripMargin

    println(rightDFQuery)
    val rightDF = sqlContext.sql(rightDFQuery)

    // Joined without fec_info or fec_scenario, so the value fills every date and scenario row that
    // shares the five keys.
    dataframe.join(rightDF,dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen") &&
      dataframe("desc_metrica") <=> rightDF("desc_metrica") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"),
      "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("desc_interfaz_origen")).drop(rightDF("desc_metrica"))
      .drop(rightDF("cod_contrapartida"))
  }

  /**
   * Copies valor_pl of AIRE_CLEANPL rows for the single scenario named by P_s_Escenario into
   * valor_mr_00001. Left rows with any other desc_escenario keep a null.
   */
  def withMr00001: PortafoliosDsl = {
    val qry =
      s"""
         |SELECT cod_portafolio, desc_risk_group, desc_interfaz_origen, cod_contrapartida,
         |desc_escenario, valor_pl as valor_mr_00001
         |FROM ${database}.portafoliostmp
         |WHERE desc_interfaz_origen = 'AIRE_CLEANPL' AND
         |desc_escenario = '${pars("P_s_Escenario")}' AND
         |data_date_part = '$data_date_part'
       """.stripMargin

    val rightDF = sqlContext.sql(qry)

    dataframe.join(rightDF,dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen") &&
      dataframe("desc_escenario") <=> rightDF("desc_escenario") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"),
      "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("desc_interfaz_origen")).drop(rightDF("desc_escenario"))
      .drop(rightDF("cod_contrapartida"))
  }

  /**
   * The right side takes the AIRE_SCENARIO rows of the stress tests listed in P_S_STRESS_TEST for
   * the load date. Each left row is matched to its own scenario through desc_escenario in the join.
   */
  def withMr00055: PortafoliosDsl = {
    // Builds the quoted in-list from P_S_STRESS_TEST the same way withValMetrica does, for example
    // "S1, S2" becomes 'S1','S2'.
    val stress_test_formatted = pars("P_S_STRESS_TEST").split(',').map(t => s"'${t.trim}'").mkString(",")
    val rightDF = sqlContext.sql(
      s"""
         |SELECT cod_portafolio, desc_risk_group, desc_interfaz_origen, cod_contrapartida,
         |desc_escenario, valor_pl as valor_mr_00055
         |FROM ${database}.portafoliostmp
         |WHERE desc_interfaz_origen = 'AIRE_SCENARIO' AND
         |desc_escenario in ($stress_test_formatted) AND
         |data_date_part = '$data_date_part'
       """.stripMargin)
    dataframe.join(rightDF,dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen") &&
      dataframe("desc_escenario") <=> rightDF("desc_escenario") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"),
      "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("desc_interfaz_origen")).drop(rightDF("desc_escenario"))
      .drop(rightDF("cod_contrapartida"))
  }

  /**
   * Writes the AIRE_ESTOT_STRESS metric named by P_s_Metrica_Percentile_25 for ARG-NEGOCIACION
   * into a column named valor_mr_00057. Other portfolios and origins keep a null.
   */
  def withLm00057: PortafoliosDsl = {
    val rightDF = sqlContext.sql(
    s"""
         |SELECT cod_portafolio,desc_risk_group,desc_interfaz_origen, desc_metrica, cod_contrapartida,
         |val_metrica as valor_mr_00057
         |FROM ${database}.portafoliostmp
         |WHERE desc_interfaz_origen = 'AIRE_ESTOT_STRESS' AND
         |cod_portafolio = 'ARG-NEGOCIACION' AND
         |desc_metrica = '${pars("P_s_Metrica_Percentile_25")}' AND
         |data_date_part = '$data_date_part'
       """.stripMargin
    )
    dataframe.join(rightDF,dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
      dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
      dataframe("desc_interfaz_origen") <=> rightDF("desc_interfaz_origen") &&
      dataframe("desc_metrica") <=> rightDF("desc_metrica") &&
      dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"),
      "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("desc_interfaz_origen")).drop(rightDF("desc_metrica"))
      .drop(rightDF("cod_contrapartida"))
  }

  /**
   * Needs valor_mr_00121 and valor_mr_00124 filled first. A null on either side gives null; with
   * Spark's default non-ANSI settings a zero divisor also gives null.
   */
  def withMr00123: PortafoliosDsl = dataframe.withColumn("valor_mr_00123", $"valor_mr_00121"/$"valor_mr_00124")

  /**
   * For example, 00001 = 5 with bounds 00077 = 10 and 00066 = 20 gives 1; 15 gives 0. If a
   * comparison is null and the other is false, the or is null, so when falls to otherwise and
   * yields 0.
   */
  def withMr00128: PortafoliosDsl = dataframe.withColumn("valor_mr_00128", when($"valor_mr_00001" < $"valor_mr_00077" or $"valor_mr_00001" > $"valor_mr_00066",1).otherwise(0))

  /**
   * Averages metrica_origen over the saved target table, not portafoliostmp, for dates after the
   * start of the window up to the load date. Only non-null values are counted: values 4, 6 and
   * null average to 5.
   */
  def withPromedio(metrica_origen: String, metrica_resultado: String, meses_anteriores: Int): PortafoliosDsl = {
    val fec_info = yyyyMMdd_TO_yyyy_MM_dd(properties.loadDate)
    // The window start is meses_anteriores months before the load date, and it is excluded by the
    // strict greater-than below.
    val fec_info_prev = fecha_menos_meses(fec_info,meses_anteriores)

    // fec_info is compared as text with the converted dates, which orders correctly only while
    // both use the same fixed-width year-month-day layout.
    val qry =
      s"""
         |select cod_portafolio, desc_risk_group, fec_scenario, sum($metrica_origen)/count(0)
         | as $metrica_resultado, cod_contrapartida
         |from ${database}.${table}
         |where $metrica_origen is not null and fec_info > '$fec_info_prev' and fec_info <= '$fec_info'
         |group by cod_portafolio, desc_risk_group, fec_scenario, cod_contrapartida
       """.stripMargin
    println(qry)
    val rightDF = sqlContext.sql(qry)

    // The left frame must already hold a column named metrica_resultado. Dropping it here lets the
    // averaged right-side column take its place under the same name.
    dataframe.join(rightDF,
      dataframe("cod_portafolio") <=> rightDF("cod_portafolio") and
        dataframe("desc_risk_group") <=> rightDF("desc_risk_group") and
        dataframe("fec_scenario") <=> rightDF("fec_scenario") and
        dataframe("cod_contrapartida") <=> rightDF("cod_contrapartida"), "left_outer")
      .drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
      .drop(rightDF("fec_scenario")).drop(dataframe(metrica_resultado))
      .drop(rightDF("cod_contrapartida"))
  }

  /**
   * Only when the calendar flag is 1 does valor_mr_00003 take VAL_METRICA from CVA rows of the MTM
   * metric dated on the load date; all other rows get null. With any other flag the column is 0.0
   * everywhere.
   */
  def withMr00003: PortafoliosDsl = {
    // The flag is re-queried on each call, running a Spark job every time.
    if( getFlagUltLaborableMes == 1) {
      // fec_info loses its dashes so it can be compared with the dashless load date. The helper
      // column fec_info_aux stays in the frame. DESC_METRICA and VAL_METRICA resolve to the
      // lower-case columns because Spark column names are case-insensitive by default.
      dataframe
        .withColumn("fec_info_aux", regexp_replace(col("fec_info"), "-", ""))
        .withColumn("valor_mr_00003", when($"desc_interfaz_origen" === "CVA" and $"DESC_METRICA" === pars{"P_s_Metrica_MTM"} and $"fec_info_aux" === data_date_part,col("VAL_METRICA")).otherwise(null))
    }
    else
      dataframe.withColumn("valor_mr_00003",lit(0.0))
  }

  /**
   * Mirrors withMr00003 for DVA rows and the valor_mr_00010 column.
   */
  def withMr00010: PortafoliosDsl = {
    if( getFlagUltLaborableMes == 1 ) {
      dataframe
        .withColumn("fec_info_aux", regexp_replace(col("fec_info"), "-", ""))
        .withColumn("valor_mr_00010", when($"desc_interfaz_origen" === "DVA" and $"DESC_METRICA" === pars{"P_s_Metrica_MTM"} and $"fec_info_aux" === data_date_part,col("VAL_METRICA")).otherwise(null))
    }
    else
      dataframe.withColumn("valor_mr_00010", lit(0.0))
  }

  /**
   * When the flag is 1, adds cod_tenor, cod_tenor_num and valor_vector_4_estructural from matched
   * AIRE_BCE_PLTOT, EAR90D and VAR90D rows of the same tenor. Otherwise it sets all three to null
   * so the later steps still find their columns.
   */
  def withCodTenor: PortafoliosDsl = {
    var dsl : PortafoliosDsl = null
    // Each pars entry is a comma list turned into quoted items. The portfolio lists are joined
    // into one in-list, as are the two risk-group lists.
    if( getFlagUltLaborableMes == 1 ) {
      val f_portafolio_total = pars{"P_s_Portafolio_Arg_Total"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_cer = pars{"P_s_Portafolio_Ars_Cer"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_pesos = pars{"P_s_Portafolio_Ars_Pesos"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_usd = pars{"P_s_Portafolio_Ars_Usd"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_grupo_total = pars{"P_s_Grupo_Riesgo_Total"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_grupo_ir = pars{"P_s_Grupo_Ir"}.split(',').map(t => s"'${t.trim}'").mkString(",")

      // valor_vector_4_estructural is p1 + p2 − p3 for each tenor, for example 10 + 4 − 3 = 11.
      // cod_tenor_num strips the last character of the tenor, so 30D becomes 30.
      val rightDF = sqlContext.sql(
        s"""
             |SELECT p1.cod_portafolio, p1.desc_risk_group, p1.fec_info, p1.fec_scenario, p1.cod_tenor, substring(p1.cod_tenor, 1, length(p1.cod_tenor) - 1) as cod_tenor_num,
             |      (p1.valor_pl + p2.valor_pl - p3.valor_pl) as valor_vector_4_estructural
             |FROM ${database}.portafoliostmp p1 join
             |  (SELECT * FROM ${database}.portafoliostmp WHERE desc_interfaz_origen = 'AIRE_BCE_EAR90D_PLTOT') p2 on p1.cod_portafolio = p2.cod_portafolio and p1.desc_risk_group = p2.desc_risk_group and
             |      p1.fec_scenario = p2.fec_scenario and p1.fec_info = p2.fec_info and p1.data_date_part = p2.data_date_part and p1.cod_tenor = p2.cod_tenor join
             |  (SELECT * FROM ${database}.portafoliostmp WHERE desc_interfaz_origen = 'AIRE_VAR90D_PLTOT') p3 on p2.cod_portafolio = p3.cod_portafolio and p2.desc_risk_group = p3.desc_risk_group and
             |      p2.fec_scenario = p3.fec_scenario and p2.fec_info = p3.fec_info and p2.data_date_part = p3.data_date_part and p2.cod_tenor = p3.cod_tenor
             |WHERE p1.desc_interfaz_origen = 'AIRE_BCE_PLTOT' AND
             |p1.cod_portafolio in ($f_portafolio_total, $f_portafolio_cer, $f_portafolio_pesos, $f_portafolio_usd) AND
             |p1.desc_risk_group in ($f_grupo_total, $f_grupo_ir) AND
             |p1.data_date_part = '$data_date_part'
         """.stripMargin)

      // Only left rows of the three origins can match. cod_tenor is not a join key, so one left
      // row yields one output row per tenor of its portfolio, group, date and scenario. The left
      // cod_tenor is dropped so the right-side tenor replaces it.
      val res = dataframe.join(rightDF, dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
        dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
        (dataframe("desc_interfaz_origen") === lit("AIRE_BCE_PLTOT") ||
          dataframe("desc_interfaz_origen") === lit("AIRE_BCE_EAR90D_PLTOT") ||
          dataframe("desc_interfaz_origen") === lit("AIRE_VAR90D_PLTOT")) &&
        dataframe("fec_info").<=>(rightDF("fec_info")) &&
        dataframe("fec_scenario").<=>(rightDF("fec_scenario")),
        "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
        .drop(rightDF("fec_info")).drop(rightDF("fec_scenario")).drop(dataframe("cod_tenor"))
      dsl = res
    }
    else {
      // In this branch cod_tenor is overwritten with null for every row.
      dsl = dataframe.withColumn("cod_tenor", lit(null)).withColumn("valor_vector_4_estructural", lit(null)).withColumn("cod_tenor_num", lit(null))
    }
    dsl
  }

  /**
   * Depends on cod_tenor, so it must run after withCodTenor, whose tenor value it then sees.
   */
  def withIndVarEst: PortafoliosDsl =
    dataframe
      .withColumn("ind_var_est", computeIndVarEst(dataframe("cod_tenor")) )

  /**
   * Reads ind_var_est, cod_tenor_num and valor_vector_4_estructural, so it has to follow
   * withIndVarEst and withCodTenor.
   */
  def withValorPl: PortafoliosDsl =
    dataframe
      .withColumn("valor_pl_diario", computeValorPl(dataframe("ind_var_est"), dataframe("cod_tenor_num"), dataframe("valor_vector_4_estructural") ) )

  /**
   * When the flag is 1, counts the matched tenor triples per portfolio, date and risk group as
   * cuen and passes ind_var_est and cuen to computePorc. Otherwise the column is null.
   */
  def withPorcPond: PortafoliosDsl = {
    var dsl : PortafoliosDsl = null

    if( getFlagUltLaborableMes == 1 ) {
      val f_portafolio_total = pars{"P_s_Portafolio_Arg_Total"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_cer = pars{"P_s_Portafolio_Ars_Cer"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_pesos = pars{"P_s_Portafolio_Ars_Pesos"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_usd = pars{"P_s_Portafolio_Ars_Usd"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_grupo_total = pars{"P_s_Grupo_Riesgo_Total"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_grupo_ir = pars{"P_s_Grupo_Ir"}.split(',').map(t => s"'${t.trim}'").mkString(",")

      // The count covers all scenarios and tenors of the group: three scenarios times four tenors
      // give cuen = 12.
      val rightDF = sqlContext.sql(
        s"""
           |SELECT p1.cod_portafolio, p1.fec_info, p1.desc_risk_group, count(*) as cuen
           |FROM ${database}.portafoliostmp p1 join
           |    (SELECT * FROM ${database}.portafoliostmp WHERE desc_interfaz_origen = 'AIRE_BCE_EAR90D_PLTOT') p2 on p1.cod_portafolio = p2.cod_portafolio and p1.desc_risk_group = p2.desc_risk_group and
           |        p1.fec_scenario = p2.fec_scenario and p1.fec_info = p2.fec_info and p1.data_date_part = p2.data_date_part and p1.cod_tenor = p2.cod_tenor join
           |    (SELECT * FROM ${database}.portafoliostmp WHERE desc_interfaz_origen = 'AIRE_VAR90D_PLTOT') p3 on p2.cod_portafolio = p3.cod_portafolio and p2.desc_risk_group = p3.desc_risk_group and
           |        p2.fec_scenario = p3.fec_scenario and p2.fec_info = p3.fec_info and p2.data_date_part = p3.data_date_part and p2.cod_tenor = p3.cod_tenor
           |WHERE p1.desc_interfaz_origen = 'AIRE_BCE_PLTOT' AND
           |      p1.cod_portafolio in ($f_portafolio_total, $f_portafolio_cer, $f_portafolio_pesos, $f_portafolio_usd) AND
           |      p1.desc_risk_group in ($f_grupo_total, $f_grupo_ir) AND
           |      p1.data_date_part = '$data_date_part'
           |GROUP BY p1.cod_portafolio, p1.fec_info, p1.desc_risk_group
         """.stripMargin)

      val res = dataframe.join(rightDF, dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
        dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
        (dataframe("desc_interfaz_origen") === lit("AIRE_BCE_PLTOT") ||
          dataframe("desc_interfaz_origen") === lit("AIRE_BCE_EAR90D_PLTOT") ||
          dataframe("desc_interfaz_origen") === lit("AIRE_VAR90D_PLTOT")) &&
        dataframe("fec_info").<=>(rightDF("fec_info")),
        "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group")).drop(rightDF("fec_info"))
      // res must already carry ind_var_est, so withIndVarEst has to run earlier in the chain.
      dsl = res.withColumn("porc_pond_var_est", computePorc(res("ind_var_est"), res("cuen")))
    }

    else
      dsl = dataframe.withColumn("porc_pond_var_est", lit(null))
    dsl
  }

  /**
   * When the flag is 1, ranks each scenario within its portfolio, date and risk group and passes
   * that rank to computePerc with ind_var_est and porc_pond_var_est. Otherwise the column is null.
   */
  def withPercPond: PortafoliosDsl = {
    var dsl : PortafoliosDsl = null
    if( getFlagUltLaborableMes == 1 ) {
      val f_portafolio_total = pars{"P_s_Portafolio_Arg_Total"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_cer = pars{"P_s_Portafolio_Ars_Cer"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_pesos = pars{"P_s_Portafolio_Ars_Pesos"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_portafolio_usd = pars{"P_s_Portafolio_Ars_Usd"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_grupo_total = pars{"P_s_Grupo_Riesgo_Total"}.split(',').map(t => s"'${t.trim}'").mkString(",")
      val f_grupo_ir = pars{"P_s_Grupo_Ir"}.split(',').map(t => s"'${t.trim}'").mkString(",")

      // ordinal ranks ascending by (p1 − p3 + p2) / sqrt(cod_tenor_convertido); results −5, 2 and
      // 7 get ordinals 1, 2 and 3. row_number gives ties distinct ranks, in no fixed order between
      // them.
      val rightDF = sqlContext.sql(
        s"""
           |SELECT p1.cod_portafolio, p1.fec_info, p1.desc_risk_group, p1.fec_scenario,
           |       row_number() over(partition by p1.fec_info, p1.cod_portafolio, p1.desc_risk_group order by p1.cod_portafolio, p1.desc_risk_group, ((p1.valor_pl - p3.valor_pl + p2.valor_pl)/sqrt(p1.cod_tenor_convertido)) asc) as ordinal
           |FROM ${database}.portafoliostmp p1 join
           |    (SELECT * FROM ${database}.portafoliostmp WHERE desc_interfaz_origen = 'AIRE_BCE_EAR90D_PLTOT') p2 on p1.cod_portafolio = p2.cod_portafolio and p1.desc_risk_group = p2.desc_risk_group and
           |        p1.fec_scenario = p2.fec_scenario and p1.fec_info = p2.fec_info and p1.data_date_part = p2.data_date_part and p1.cod_tenor = p2.cod_tenor join
           |    (SELECT * FROM ${database}.portafoliostmp WHERE desc_interfaz_origen = 'AIRE_VAR90D_PLTOT') p3 on p2.cod_portafolio = p3.cod_portafolio and p2.desc_risk_group = p3.desc_risk_group and
           |        p2.fec_scenario = p3.fec_scenario and p2.fec_info = p3.fec_info and p2.data_date_part = p3.data_date_part and p2.cod_tenor = p3.cod_tenor
           |WHERE p1.desc_interfaz_origen = 'AIRE_BCE_PLTOT' AND
           |      p1.cod_portafolio in ($f_portafolio_total, $f_portafolio_cer, $f_portafolio_pesos, $f_portafolio_usd) AND
           |      p1.desc_risk_group in ($f_grupo_total, $f_grupo_ir) AND
           |      p1.data_date_part = '$data_date_part'
         """.stripMargin)

      val res = dataframe.join(rightDF, dataframe("cod_portafolio") <=> rightDF("cod_portafolio") &&
        dataframe("desc_risk_group") <=> rightDF("desc_risk_group") &&
        (dataframe("desc_interfaz_origen") === lit("AIRE_BCE_PLTOT") ||
          dataframe("desc_interfaz_origen") === lit("AIRE_BCE_EAR90D_PLTOT") ||
          dataframe("desc_interfaz_origen") === lit("AIRE_VAR90D_PLTOT")) &&
        dataframe("fec_info").<=>(rightDF("fec_info")) &&
        dataframe("fec_scenario").<=>(rightDF("fec_scenario")),
        "left_outer").drop(rightDF("cod_portafolio")).drop(rightDF("desc_risk_group"))
        .drop(rightDF("fec_info")).drop(rightDF("fec_scenario"))
      // Requires porc_pond_var_est, so withPorcPond must run first. ordinal is null for left rows
      // without a matching scenario.
      dsl = res.withColumn("perc_pond_var_est", computePerc(res("ind_var_est"), res("porc_pond_var_est"), res("ordinal")))
    }
    else
      dsl = dataframe.withColumn("perc_pond_var_est", lit(null))
    dsl
  }

  /**
   * Hands splitByFunc the six key columns, the flag true, pfIsAmbiguous and a reason text, and
   * returns its two results as a pair. The type ascriptions give the pair its declared
   * PortafoliosDsl element types.
   */
  def smartGroup: (PortafoliosDsl, PortafoliosDsl) = {
    import com.calnono.arda.extensions.SmartDF._
    val (ok, ko) = dataframe
      .splitByFunc(Set("fec_info", "cod_portafolio", "desc_risk_group", "fec_scenario", "desc_escenario", "cod_contrapartida"), true, pfIsAmbiguous, "ambigüedad en alguna(s) métrica(s)")
    (ok: PortafoliosDsl, ko: PortafoliosDsl)
  }

  /**
   * Takes a partition value from getMaxDataDatePart for the calendario table and the load date,
   * puts it into the configured query, and returns flag_ult_laborable_mes from the first result
   * row. An empty result makes head() throw.
   */
  def getFlagUltLaborableMes() = {
    val max_data_date_part = getMaxDataDatePart(s"$database.calendario",properties.loadDate)(sqlContext)
    // The placeholder is plain text, not Scala interpolation, so the configured query must contain
    // exactly ${max_data_date_part}.
    val qry =  properties.tableCalendarioUltimoLaborableMes.replaceAllLiterally("${max_data_date_part}",max_data_date_part)
    val res = sqlContext.sql(qry).head().getAs[Int]("flag_ult_laborable_mes")
    println(s""">>> getFlagUltLaborableMes\n $qry\n >>> res = $res""")
    res
  }

  /**
   * Counting runs a full Spark job. A mismatch throws an AssertionError that names the id and both
   * counts; otherwise the frame passes on unchanged.
   */
  def assertCount(cntTarget : Long, id : String): PortafoliosDsl = {
    val cntActual = dataframe.count()
    assert(cntActual == cntTarget,s""">>> ASSERT FALLÓ id = $id. expected = $cntTarget. actual = $cntActual""")
    println(s""">>> ASSERT $id pasado con éxito""")
    dataframe
  }

  /**
   * Also a full Spark job, used only to print the row count under the given id.
   */
  def count(id : String): PortafoliosDsl = {
    val cntActual = dataframe.count()
    println(s""">>> COUNT $id = $cntActual""")
    dataframe
  }

  /**
   * Prints up to 100 rows and returns the same frame, so it can sit anywhere in a chain.
   */
  def show: PortafoliosDsl = {
    dataframe.show(100)
    dataframe
  }

  /**
   * Keeps only rows whose given column is non-null.
   */
  def where(nombre_columna: String): PortafoliosDsl = {
    dataframe.where(col(nombre_columna).isNotNull)
  }

  /**
   * Marks the row RDD for checkpointing, and count then runs a job that materialises it. The frame
   * is rebuilt from that RDD and the old schema, so later plans start from the stored rows instead
   * of the full join chain. A checkpoint directory must be set on the SparkContext.
   */
  def checkpoint: PortafoliosDsl = {
    dataframe.rdd.checkpoint()
    dataframe.rdd.count()
    sqlContext.createDataFrame(dataframe.rdd,dataframe.schema)
  }

  /**
   * Ends the JVM with status 0, so nothing chained after it runs.
   */
  def exit: PortafoliosDsl = {
    System.exit(0)
    dataframe
  }

  def drop(nombre_columna : String): PortafoliosDsl = dataframe.drop(nombre_columna)

}

/**
 * Holds the loaders that produce the starting frames and the implicit conversion that lets every
 * DataFrame result become a PortafoliosDsl again.
 */
object PortafoliosDsl {

  /**
   * Runs the thirteen configured source queries and stacks their rows into one long frame, which
   * then gets the converted tenor and nulls in place of empty strings. Every query must return the
   * same columns in the same order, because unionAll matches by position.
   */
  def loadPortafoliosSourceTables()(implicit sqlContext: SQLContext, properties : TablonPortafoliosSettings, pars : Map[String,String]) = {

    val loadDate = properties.loadDate
    // Only the limits and scenario queries carry a partition placeholder; each is filled with the
    // value getMaxDataDatePart returns for its own table up to the load date.
    val metricas_limite_max_data_date_part = getMaxDataDatePart(s"${properties.database}.metricas_limite",loadDate)(sqlContext)
    val aire_scenario_max_data_date_part = getMaxDataDatePart(s"${properties.database}.aire_scenario",loadDate)(sqlContext)

    // sqlContext.sql only plans each query, so no source data is read until an action runs.
    val tableAireVartot =         sqlContext.sql(properties.tableAireVartot)
    val tableMetricasLimite =     sqlContext.sql(properties.tableMetricasLimite.replaceAllLiterally("${metricas_limite_max_data_date_part}",metricas_limite_max_data_date_part))
    val tableAireBcePltot =       sqlContext.sql(properties.tableAireBcePltot)
    val tableAirePltotNeg =       sqlContext.sql(properties.tableAirePltotNeg)
    val tableAireCleanPL =        sqlContext.sql(properties.tableAireCleanPL)
    val tableAireEstot =          sqlContext.sql(properties.tableAireEstot)
    val tableAireScenario =       sqlContext.sql(properties.tableAireScenario.replaceAllLiterally("${max_data_date_part}",aire_scenario_max_data_date_part))
    val tableAireEstotStress =    sqlContext.sql(properties.tableAireEstotStress)
    val tableAireSVartot =        sqlContext.sql(properties.tableAireSVartot)
    val tableCVA =                sqlContext.sql(properties.tableCVA)
    val tableDVA =                sqlContext.sql(properties.tableDVA)
    val tableAireBceEar90dPltot = sqlContext.sql(properties.tableAireBceEar90dPltot)
    val tableAireVar90dPltot =    sqlContext.sql(properties.tableAireVar90dPltot)

    // Union concatenates the partitions of its inputs, so the largest source count is used as the
    // common target; partition counts of 8, 20 and 3 give 20.
    val numPartitions_airevartot = tableAireVartot.rdd.partitions.length
    val numPartitions_metricaslimite = tableMetricasLimite.rdd.partitions.length
    val numPartitions_airebcepltot = tableAireBcePltot.rdd.partitions.length
    val numPartitions_airepltotneg = tableAirePltotNeg.rdd.partitions.length
    val numPartitions_airecleanpl = tableAireCleanPL.rdd.partitions.length
    val numPartitions_aireestot = tableAireEstot.rdd.partitions.length
    val numPartitions_airescenario = tableAireScenario.rdd.partitions.length
    val numPartitions_aireestotstress = tableAireEstotStress.rdd.partitions.length
    val numPartitions_airesvartot = tableAireSVartot.rdd.partitions.length
    val numPartitions_cva = tableCVA.rdd.partitions.length
    val numPartitions_dva = tableDVA.rdd.partitions.length
    val numPartitions_tableAireBceEar90dPltot = tableAireBceEar90dPltot.rdd.partitions.length
    val numPartitions_tableAireVar90dPltot = tableAireVar90dPltot.rdd.partitions.length

    // Repartitioning to this number before each union keeps the partition count at that level;
    // without it, thirteen unions would add every source's partitions together.
    val numPartitions = Array(numPartitions_airevartot, numPartitions_metricaslimite, numPartitions_airebcepltot, numPartitions_airepltotneg, numPartitions_airecleanpl,
      numPartitions_aireestot, numPartitions_airescenario, numPartitions_aireestotstress, numPartitions_airesvartot, numPartitions_cva,
      numPartitions_dva, numPartitions_tableAireBceEar90dPltot, numPartitions_tableAireVar90dPltot).max

    println(s""">>> numPartitions = $numPartitions""")

    // Unificamos en un solo DF todas las consultas  a las tablas sorce.
    val int_pfolio =
      ((((((((((((tableAireVartot.repartition(numPartitions).unionAll(tableMetricasLimite)).repartition(numPartitions).unionAll(tableAireBcePltot)).repartition(numPartitions).unionAll(tableAirePltotNeg)).repartition(numPartitions).unionAll(tableAireCleanPL)).
        repartition(numPartitions).unionAll(tableAireEstot)).repartition(numPartitions).unionAll(tableAireScenario)).
        repartition(numPartitions).unionAll(tableAireEstotStress)).repartition(numPartitions).unionAll(tableAireSVartot)).
        repartition(numPartitions).unionAll(tableCVA)).repartition(numPartitions).unionAll(tableDVA)).
        repartition(numPartitions).unionAll(tableAireBceEar90dPltot)).repartition(numPartitions).unionAll(tableAireVar90dPltot)).
        repartition(numPartitions)
      .withCodTenorConvertido
      .withColumn("fec_scenario", expr("case when length(fec_scenario) = 0 then null else fec_scenario end as fec_scenario"))
      .withColumn("desc_escenario", expr("case when length(desc_escenario) = 0 then null else desc_escenario end as desc_escenario"))
      .withColumn("desc_risk_group", expr("case when length(desc_risk_group) = 0 then null else desc_risk_group end as desc_risk_group"))

    int_pfolio
  }

  /**
   * Runs the configured query for the saved portfolio table; the result is wrapped through
   * DFToportafolio.
   */
  def loadPortafolios()(implicit sqlContext: SQLContext, properties : TablonPortafoliosSettings, pars : Map[String,String]): PortafoliosDsl =
    sqlContext.sql(properties.tablePortafolios)

  /**
   * Same as loadPortafolios but for the configured portafoliostmp query.
   */
  def loadPortafoliosTmp()(implicit sqlContext: SQLContext, properties : TablonPortafoliosSettings, pars : Map[String,String]): PortafoliosDsl =
    sqlContext.sql(properties.tablePortafoliosTmp)

  /**
   * Because it sits in the companion, Scala finds it wherever a PortafoliosDsl is expected. That
   * is how the class methods can return plain DataFrames under a PortafoliosDsl type, provided the
   * three implicits are in scope.
   */
  implicit def DFToportafolio(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties : TablonPortafoliosSettings, pars : Map[String,String]) : PortafoliosDsl = new PortafoliosDsl(dataframe : DataFrame)

}
