/*
 * Builds a portfolio-level Spark DataFrame in chained steps, each wrapping its result in a new
 * PortafolioBasicoDSL. startPortafolioBasico loads the base table from a configured query. The
 * compute and withLM steps left-outer join further tables on fec_info and cod_portafolio and add
 * metric columns. smartGroup splits rows into two sets; rearrangeColumns, rearrangeColumnsInc,
 * save and saveInc select the final columns and write them. Every step shares the implicit
 * SQLContext, PropertiesManager, PrettyTrace and parameters map, and reads parameters with apply,
 * so a missing key throws NoSuchElementException when that step runs.
 */
package com.calnono.tablon.portafolio.basico

import com.calnono.arda.extensions.DataframeWriter
import com.calnono.arda.extensions.HdfsDefrag
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import com.calnono.arda.extensions.ArdaExtensions._
import org.apache.spark.sql.functions.{coalesce, expr, lit, when,signum,abs}
import org.apache.spark.sql.{DataFrame, SQLContext}

/**
 * Holds one DataFrame and never mutates it: every transforming method returns a fresh wrapper, so
 * a caller must keep the returned value to see the new columns.
 */
class PortafolioBasicoDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace,parameters: Map[String,String]) {

  /**
   * Read once at construction and interpolated into the hand-built SQL below as the partition
   * filter and the schema prefix.
   */
  val data_date_part = properties.loadDate
  val database = properties.outputDatabase

  /**
   * Marks the RDD for checkpointing and then runs count, because a Spark checkpoint is only
   * written by the next action on that RDD; the returned wrapper rebuilds a DataFrame from that
   * RDD with the original schema.
   */
  def checkpoint: PortafolioBasicoDSL = {
    dataframe.rdd.checkpoint
    dataframe.count
    new PortafolioBasicoDSL(sqlContext.createDataFrame(dataframe.rdd, dataframe.schema))
  }

  /**
   * Placeholders are replaced as exact text with replaceAllLiterally, so each template must
   * contain the literal token, e.g. ${P_s_Codigo_Divisa}; a missing token leaves the query
   * unchanged.
   */
  def computeMr00016(): PortafolioBasicoDSL = {

    import org.apache.spark.sql.functions._
    import sqlContext.implicits._

    // Prints every resolved parameter as "key => value", sorted as text, before any query runs.
    prettyLog
      .log("+++ RESOLVED PARAMETERS +++").log(parameters.toSeq.map(t => t._1 + " => " + t._2).sorted.mkString("\n"))
      .log("\n+++++++++++++++++++++++++++")

    // The logged queries repeat the substitutions used below; a change to one substitution has to
    // be made in both places or the log shows a different query from the one executed.
    prettyLog
      .log("Vamos a calcular la metrica mr_00016")
      .log("Cargamos el tablon portafolio curva sens 3 veces para traer los campos necesarios para la metrica mr_00016 (ve_ars, ve_cer, ve_me) y hacemos join con cada una")
      .log("\n+++++++++++++++++++++++++++")
      .log("Query 1: " + properties.tablonPortafolioCurvaSensVEArs
        .replaceAllLiterally("${P_s_Codigo_Divisa}", parameters("P_s_Codigo_Divisa")))
      .log("\n+++++++++++++++++++++++++++")
      .log("Query 2: " + properties.tablonPortafolioCurvaSensVECer
        .replaceAllLiterally("${P_s_Codigo_Divisa_CER}", parameters("P_s_Codigo_Divisa_CER")))
      .log("\n+++++++++++++++++++++++++++")
      .log("Query 3: " + properties.tablonPortafolioCurvaSensVEMe
        .replaceAllLiterally("${divisa_CER_y_codigo_divisa}", parameters("P_s_Codigo_Divisa") + "," + parameters("P_s_Codigo_Divisa_CER")))
      .log("\n+++++++++++++++++++++++++++")

    val tablonPortafolioCurvaSensVEArs = sqlContext.sql(properties.tablonPortafolioCurvaSensVEArs
      .replaceAllLiterally("${P_s_Codigo_Divisa}", parameters("P_s_Codigo_Divisa")))

    val tablonPortafolioCurvaSensVECer = sqlContext.sql(properties.tablonPortafolioCurvaSensVECer
      .replaceAllLiterally("${P_s_Codigo_Divisa_CER}", parameters("P_s_Codigo_Divisa_CER")))

    // Here the placeholder gets both currency codes joined by a comma, e.g. "ARS,CER" style input
    // becomes "X,Y", with no quotes added by this code.
    val tablonPortafolioCurvaSensVEMe = sqlContext.sql(properties.tablonPortafolioCurvaSensVEMe
      .replaceAllLiterally("${divisa_CER_y_codigo_divisa}", parameters("P_s_Codigo_Divisa") + "," + parameters("P_s_Codigo_Divisa_CER")))

    // Left outer joins keep every base row; a base row with no match gets nulls in the ve_*
    // columns, and a right table with several rows for one key repeats that base row once per
    // match.
    val dataframeJoined = dataframe
      .join(tablonPortafolioCurvaSensVEArs, Seq("fec_info", "cod_portafolio"), "left_outer")
      .join(tablonPortafolioCurvaSensVECer, Seq("fec_info", "cod_portafolio"), "left_outer")
      .join(tablonPortafolioCurvaSensVEMe, Seq("fec_info", "cod_portafolio"), "left_outer")
      .na.fill(0, Seq("ve_ars", "ve_cer", "ve_me")) //Rellenamos con 0 los resultados en caso de que no se hayan encontrado correspondencias en el join

    // Euclidean norm of the three sensitivities: ve_ars=3, ve_cer=4, ve_me=0 gives sqrt(9+16+0)=5.
    // The zero fill above keeps a missing value from turning the whole result null.
    new PortafolioBasicoDSL(dataframeJoined
      .withColumn("valor_mr_00016", sqrt(pow($"ve_ars", 2)+pow($"ve_cer", 2)+pow($"ve_me", 2)))
    )
  }

  /**
   * Substitutes the portfolio list after removing every space, so "A, B" becomes "A,B". It only
   * joins the columns from the template query and adds no computed column.
   */
  def computeMr00017Old(): PortafolioBasicoDSL = {

    prettyLog
      .log("Vamos a calcular la metrica mr_00017")
      .log("Cargamos el tablon portafolio curva sens para traer los campos necesarios para la metrica mr_00017 y hacemos join")
      .log("\n+++++++++++++++++++++++++++")
      .log("Query: " + properties.tablonPortafolioCurvaSensImpProvXLiquidez
        .replaceAllLiterally("${P_s_portafolios_metrica_MR_00017}", parameters("P_s_portafolios_metrica_MR_00017").replaceAllLiterally(" ", "")))
      .log("\n+++++++++++++++++++++++++++")

    val tablonPortafolioCurvaSensImpProvXLiquidez = sqlContext.sql(properties.tablonPortafolioCurvaSensImpProvXLiquidez
      .replaceAllLiterally("${P_s_portafolios_metrica_MR_00017}", parameters("P_s_portafolios_metrica_MR_00017").replaceAllLiterally(" ", "")))

    new PortafolioBasicoDSL(dataframe
      .join(tablonPortafolioCurvaSensImpProvXLiquidez, Seq("fec_info", "cod_portafolio"), "left_outer")
    )
  }

  /**
   * Turns a comma list into a quoted SQL IN list: " A, B " gives "('A','B')". Trailing empty
   * pieces are dropped by split, so "A," gives "('A')", while an empty input gives "('')".
   */
  def stringificar(input: String) : String = {
    input
      .split(',').map(_.trim)
      .map( "'"+_+"'" )
      .mkString("(",",",")")
  }

  /**
   * The portfolio named in P_s_portafolio_arg_corporate takes its summed valor_mr_00077; every
   * other portfolio takes its summed imp_prov_x_liquidez, or 0 when that sum is null. Portfolios
   * outside the P_s_portafolios_metrica_MR_00017 list have no pfcs row, so they get 0.
   */
  def computeMr00017(): PortafolioBasicoDSL = {
    prettyLog.log("Vamos a calcular la metrica mr_00017")

    val sqlExpr = s"""
         |case
         |   when cod_portafolio = '${parameters("P_s_portafolio_arg_corporate")}' then valor_mr_00077
         |   else nvl(imp_prov_x_liquidez,0)
         |end as valor_mr_00017
         |""".stripMargin

    val p_s_portafolios_metrica_MR_00017_STR = stringificar(parameters("P_s_portafolios_metrica_MR_00017"))

    // Grouping by fec_info and cod_portafolio leaves one row per key, so the joins below cannot
    // multiply base rows.
    val pf_qry = s"""
         |select fec_info,cod_portafolio,sum(valor_mr_00077) as valor_mr_00077
         |from $database.portafolios where data_date_part = '$data_date_part'
         |and desc_risk_group = '${parameters("P_s_Grupo_Riesgo_Total")}'
         |group by fec_info,cod_portafolio
         |""".stripMargin

    val pfcs_qry = s"""
        |select fec_info, cod_portafolio, sum(imp_prov_x_liquidez) as imp_prov_x_liquidez
        |from $database.portafolio_curva_sens where data_date_part='$data_date_part' and
        |cod_portafolio in $p_s_portafolios_metrica_MR_00017_STR
        |group by fec_info, cod_portafolio
        |""".stripMargin

    prettyLog
      .log("Cruzamos con portafolios").log(pf_qry).log("\n+++++++++++++++++++++++++++++")
    prettyLog
      .log("Cruzamos con portafolios_curva_sens").log(pfcs_qry).log("\n++++++++++++++++++++++++++++++++++++++++")
    prettyLog
      .log("computeMr00017 sqlExpr").log(sqlExpr).log("\n+++++++++++++++++++++++++++")

    val pf = sqlContext.sql(pf_qry)
    val pfcs = sqlContext.sql(pfcs_qry)

    // The helper columns are dropped after use. Without that, running computeLm00095 afterwards
    // would join a second valor_mr_00077 and imp_prov_x_liquidez, and its expression would meet
    // ambiguous names.
    val ret = dataframe
      .join(pf, Seq("fec_info", "cod_portafolio"), "left_outer")
      .join(pfcs, Seq("fec_info", "cod_portafolio"), "left_outer")
      .withColumn("valor_mr_00017", expr(sqlExpr))
      .drop("valor_mr_00077")
      .drop("imp_prov_x_liquidez")

    new PortafolioBasicoDSL(ret)
  }

  /**
   * Same derivation as computeMr00017, but the portfolio list comes from
   * P_s_portafolios_metrica_LM_00095 and the result goes to valor_lm_00095; the corporate
   * portfolio again takes valor_mr_00077.
   */
  def computeLm00095() : PortafolioBasicoDSL = {
    prettyLog.log("Vamos a calcular la metrica lm_00095")

    val sqlExpr = s"""
         |case
         |   when cod_portafolio = '${parameters("P_s_portafolio_arg_corporate")}' then valor_mr_00077
         |   else nvl(imp_prov_x_liquidez,0)
         |end as valor_lm_00095
         |""".stripMargin

    val p_s_portafolios_metrica_LM_00095_STR = stringificar(parameters("P_s_portafolios_metrica_LM_00095"))

    val pf_qry = s"""
         |select fec_info,cod_portafolio,sum(valor_mr_00077) as valor_mr_00077
         |from $database.portafolios where data_date_part = '$data_date_part'
         |and desc_risk_group = '${parameters("P_s_Grupo_Riesgo_Total")}'
         |group by fec_info,cod_portafolio
         |""".stripMargin

    val pfcs_qry = s"""
         |select fec_info, cod_portafolio, sum(imp_prov_x_liquidez) as imp_prov_x_liquidez
         |from $database.portafolio_curva_sens where data_date_part='$data_date_part' and
         |cod_portafolio in $p_s_portafolios_metrica_LM_00095_STR
         |group by fec_info, cod_portafolio
         |""".stripMargin

    prettyLog
      .log("Cruzamos con portafolios").log(pf_qry).log("\n+++++++++++++++++++++++++++++")
    prettyLog
      .log("Cruzamos con portafolios_curva_sens").log(pfcs_qry).log("\n++++++++++++++++++++++++++++++++++++++++")
    prettyLog
      .log("computeLm00095 sqlExpr").log(sqlExpr).log("\n+++++++++++++++++++++++++++")

    val pf = sqlContext.sql(pf_qry)
    val pfcs = sqlContext.sql(pfcs_qry)

    val ret = dataframe
      .join(pf, Seq("fec_info", "cod_portafolio"), "left_outer")
      .join(pfcs, Seq("fec_info", "cod_portafolio"), "left_outer")
      .withColumn("valor_lm_00095", expr(sqlExpr))
      .drop("valor_mr_00077")
      .drop("imp_prov_x_liquidez")

    new PortafolioBasicoDSL(ret)
  }

  /**
   * Counterpart of computeMr00017Old on the tablonPortafolioCurvaSensImpProvXLiquidez2 template:
   * spaces are removed from the list and only the joined columns are added.
   */
  def computeLm00095Old(): PortafolioBasicoDSL = {

    prettyLog.log("Vamos a calcular la metrica lm_00095")
      .log("Cargamos el tablon portafolio curva sens para traer los campos necesarios para la metrica lm_00095 y hacemos join")
      .log("\n+++++++++++++++++++++++++++")
      .log("Query: " + properties.tablonPortafolioCurvaSensImpProvXLiquidez2
        .replaceAllLiterally("${P_s_portafolios_metrica_LM_00095}", parameters("P_s_portafolios_metrica_LM_00095").replaceAllLiterally(" ", "")))
      .log("\n+++++++++++++++++++++++++++")

    val tablonPortafolioCurvaSensImpProvXLiquidez = sqlContext.sql(properties.tablonPortafolioCurvaSensImpProvXLiquidez2
      .replaceAllLiterally("${P_s_portafolios_metrica_LM_00095}", parameters("P_s_portafolios_metrica_LM_00095").replaceAllLiterally(" ", "")))

    new PortafolioBasicoDSL(dataframe
      .join(tablonPortafolioCurvaSensImpProvXLiquidez, Seq("fec_info", "cod_portafolio"), "left_outer")
    )
  }

  /**
   * Flags daily P&L breaches like computeMr00128, but the earlier-day data comes from the
   * tablonPortafoliosDia template keyed by P_s_Escenario.
   */
  def computeMr00128OLD(): PortafolioBasicoDSL = {

    import org.apache.spark.sql.functions._
    import sqlContext.implicits._

    prettyLog.log("Vamos a calcular la metrica mr_00128")
        .log("Cargamos el tablon portafolio curva sens del dia para traer los campos necesarios para la metrica mr_00128 ")
      .log("\n+++++++++++++++++++++++++++")
      .log("Query: " + properties.tablonPortafoliosDia
        .replaceAllLiterally("${P_s_Escenario}", parameters("P_s_Escenario")))
      .log("\n+++++++++++++++++++++++++++")

    val tablonPortafoliosDia = sqlContext.sql(properties.tablonPortafoliosDia
      .replaceAllLiterally("${P_s_Escenario}", parameters("P_s_Escenario")))

    prettyLog.log("Cargamos el tablon portafolio curva sens del dia para traer los campos necesarios para la metrica mr_00128 ")
      .log("\n+++++++++++++++++++++++++++")
      .log("Query: " + properties.tablonPortafoliosDiaMr00128
        .replaceAllLiterally("${P_s_Grupo_Riesgo_Total}", parameters("P_s_Grupo_Riesgo_Total")))
      .log("\n+++++++++++++++++++++++++++")

    val tablonPortafoliosDiaAnt = sqlContext.sql(properties.tablonPortafoliosDiaMr00128
      .replaceAllLiterally("${P_s_Grupo_Riesgo_Total}", parameters("P_s_Grupo_Riesgo_Total")))

    prettyLog.log("Hacemos join con ambos tablones ").log("\n+++++++++++++++++++++++++++")

    // The two daily tables are joined on cod_portafolio alone; fec_info is matched only in the
    // following join against the base rows.
    val tablonPortafoliosDiaYDiaAnt = tablonPortafoliosDia.join(tablonPortafoliosDiaAnt, Seq("cod_portafolio"), "left_outer")

    val dataframeJoined = dataframe
      .join(tablonPortafoliosDiaYDiaAnt, Seq("fec_info", "cod_portafolio"), "left_outer")
      .na.fill(0, Seq("vae", "var"))

    // Losses (signum -1) are compared with var, everything else with vae. pl=-120 and var=100
    // gives signum(120-100)=1, so the flag is 1. pl=50 and vae=80 gives a negative difference, so
    // 0. An exact tie gives signum 0, so 0.
    new PortafolioBasicoDSL(dataframeJoined
      .withColumn("valor_mr_00128", when(signum($"pl_limpio_diario_cf") === lit(-1),

        when(signum(abs($"pl_limpio_diario_cf") - $"var") === lit(1), lit(1)).otherwise(lit(0))
        ).otherwise(
          when(signum(abs($"pl_limpio_diario_cf") - $"vae") === lit(1), lit(1)).otherwise(lit(0))
      ))
    )
  }

  /**
   * getLaborableAnterior runs its own query while the first template is being filled, before
   * either main query; ${loadDateAnterior} receives its yyyymmdd string as returned.
   */
  def computeMr00128(): PortafolioBasicoDSL = {
    import org.apache.spark.sql.functions._
    import sqlContext.implicits._

    val pfDiaAntMr00001Qry = properties.tablonPortafoliosDiaAntMr00128
      .replaceAllLiterally("${P_s_Escenario}", parameters("P_s_Escenario"))
      .replaceAllLiterally("${loadDateAnterior}", getLaborableAnterior)

    val pfDiaMr00077Mr00066Qry = properties.tablonPortafoliosDiaMr00128
      .replaceAllLiterally("${P_s_Grupo_Riesgo_Total}", parameters("P_s_Grupo_Riesgo_Total"))

    prettyLog.log("+++ computeMr000128: pfDiaAntMr00001Qry +++").log(pfDiaAntMr00001Qry).log("+++++++++++++++++++++++++++++++++++++++++++")
    prettyLog.log("+++ computeMr000128: pfDiaMr00077Mr00066Qry +++").log(pfDiaMr00077Mr00066Qry).log("+++++++++++++++++++++++++++++++++++++++++++++++")

    val pfDiaAntMr00001 = sqlContext.sql(pfDiaAntMr00001Qry)
    val pfDiaMr00077Mr00066 = sqlContext.sql(pfDiaMr00077Mr00066Qry)

    // The day table is the left side, so portfolios present only in the earlier-day result are
    // lost before the join with the base rows.
    val tablonPortafoliosDiaYDiaAnt = pfDiaMr00077Mr00066.join(pfDiaAntMr00001, Seq("cod_portafolio"), "left_outer")

    // Missing thresholds become 0, so a portfolio without vae or var is flagged for any non-zero
    // P&L; a null P&L fails both conditions and yields 0.
    val dataframeJoined = dataframe
      .join(tablonPortafoliosDiaYDiaAnt, Seq("fec_info", "cod_portafolio"), "left_outer")
      .na.fill(0, Seq("vae", "var"))

    val ret = dataframeJoined.withColumn("valor_mr_00128", when(signum($"pl_limpio_diario_cf") === lit(-1),
      when(signum(abs($"pl_limpio_diario_cf") - $"var") === lit(1), lit(1)) otherwise lit(0))
      otherwise (when(signum(abs($"pl_limpio_diario_cf") - $"vae") === lit(1), lit(1)) otherwise lit(0)))

    new PortafolioBasicoDSL(ret)

  }

  /**
   * Prints up to 100 rows of one portfolio to standard output, tagged with nom, and returns a
   * wrapper over the unchanged data so it can sit inside a chain.
   */
  def show(nom: String): PortafolioBasicoDSL = {

    import org.apache.spark.sql.functions._

    dataframe.where("cod_portafolio = 'ARG-BR-FICORPARS'")
      .withColumn("nom", lit(nom))
      .show(100)

    new PortafolioBasicoDSL(dataframe)
  }

  /**
   * Takes the first row of the configured query; an empty result makes head fail, and the column
   * must hold a String for getAs to succeed.
   */
  def getLaborableAnterior() = {
    sqlContext.sql(properties.getLaborableAnterior).head.getAs[String]("laborable_anterior_yyyymmdd")
  }

  /**
   * p_grupo and p_port are parameter keys, not values. Off the last business day of the month the
   * metric is a constant 0. Otherwise it is the P&L at weight exactly 1, or a value interpolated
   * between the nearest weights below and above 1.
   */
  def withLM(p_grupo:String,p_port:String,metrica:String): PortafolioBasicoDSL = {
    // getFlagUltLaborableMes runs its calendar queries on every call, so each withLM call queries
    // the calendar again.
    if(getFlagUltLaborableMes == 1) {
      import sqlContext.implicits._
      prettyLog
        .log(s"Es final de mes, así que calculamos la metrica: ${metrica}")
        .log(s"Con p_port: ${p_port} y p_grupo: ${p_grupo}")
        .log("\n+++++++++++++++++++++++++++")
      // Each piece is trimmed and single-quoted, then comma-joined: "G1" becomes "'G1'". The
      // queries compare these values with =, not IN.
      val formatted_group = parameters(s"${p_grupo}").split(',').map(_.trim).map(t => s"'$t'").mkString(",")
      val formatted_port = parameters(s"${p_port}").split(',').map(_.trim).map(t => s"'$t'").mkString(",")

      val qry =
        s"""
          |SELECT cod_portafolio, fec_info, valor_pl_diario as perc_1
          |FROM ${database}.portafolios
          |WHERE ind_var_est = '1' and perc_pond_var_est = 1 and data_date_part = '${data_date_part}' and
          |      desc_risk_group = ${formatted_group} and cod_portafolio = ${formatted_port}
      """.stripMargin
      prettyLog
        .log(s"Query 1: " + qry)
        .log("\n+++++++++++++++++++++++++++")

      // Picks the largest valor_pl_diario among weights below 1 together with that row's weight;
      // rows tied at the maximum with different weights each give a row, and each repeats the
      // matching base row.
      val qrydos =
        s"""
          |SELECT pl_max, perc_pond_var_est as perc_max, p1.cod_portafolio, p1.fec_info
          |FROM ${database}.portafolios p1 join
          |(
          |   SELECT max(valor_pl_diario) as pl_max, cod_portafolio, fec_info
          |   FROM ${database}.portafolios
          |   WHERE ind_var_est = '1' and perc_pond_var_est < 1 and data_date_part = '${data_date_part}' and
          |         desc_risk_group = ${formatted_group} and cod_portafolio = ${formatted_port}
          |   GROUP BY cod_portafolio, fec_info
          |) p2 on p1.cod_portafolio = p2.cod_portafolio and p1.fec_info = p2.fec_info and p1.valor_pl_diario = pl_max
          |WHERE ind_var_est = '1' and perc_pond_var_est < 1 and data_date_part = '${data_date_part}' and
          |         desc_risk_group = ${formatted_group} and p1.cod_portafolio = ${formatted_port}
      """.stripMargin
      prettyLog
        .log(s"Query 2: " + qrydos)
        .log("\n+++++++++++++++++++++++++++")
      // Mirror of the previous query: the smallest valor_pl_diario among weights above 1, with its
      // weight as perc_min.
      val qrytres =
        s"""
           |SELECT pl_min, perc_pond_var_est as perc_min, p1.cod_portafolio, p1.fec_info
           |FROM ${database}.portafolios p1 join
           |(
           |   SELECT min(valor_pl_diario) as pl_min, cod_portafolio, fec_info
           |   FROM ${database}.portafolios
           |   WHERE ind_var_est = '1' and perc_pond_var_est > 1 and data_date_part = '${data_date_part}' and
           |         desc_risk_group = ${formatted_group} and cod_portafolio = ${formatted_port}
           |   GROUP BY cod_portafolio, fec_info
           |) p2 on p1.cod_portafolio = p2.cod_portafolio and p1.fec_info = p2.fec_info and p1.valor_pl_diario = pl_min
           |WHERE ind_var_est = '1' and perc_pond_var_est > 1 and data_date_part = '${data_date_part}' and
           |         desc_risk_group = ${formatted_group} and p1.cod_portafolio = ${formatted_port}
      """.stripMargin
      prettyLog
        .log(s"Query 3: " + qrytres)
        .log("\n+++++++++++++++++++++++++++")

      val rightDF = sqlContext.sql(qry)
      val rightDFD = sqlContext.sql(qrydos)
      val rightDFT = sqlContext.sql(qrytres)

      prettyLog
        .log("Hacemos join de los 3 resultados")
        .log("\n+++++++++++++++++++++++++++")

      val res = dataframe
        .join(rightDF, Seq("fec_info", "cod_portafolio"), "left_outer")
        .join(rightDFD, Seq("fec_info", "cod_portafolio"), "left_outer")
        .join(rightDFT, Seq("fec_info", "cod_portafolio"), "left_outer")

      // Linear interpolation at weight 1. perc_max=0.5, pl_max=10, perc_min=1.5, pl_min=20 gives
      // |0.5*20 + 0.5*10| / 1.0 = 15. A null in any input makes the result null, which coalesce
      // turns into 0.
      val sqlExpr = s"""
          |case
          |   when perc_1 is not null then perc_1
          |   when perc_1 is null then abs(((1.0 - perc_max) * pl_min + (perc_min - 1.0) * pl_max))/(perc_min - perc_max)
          |end
        """.stripMargin
      prettyLog
        .log("Ejecutamos el siguiente selec sobre el resultado de los join")
        .log("Query: " + sqlExpr)
        .log("\n+++++++++++++++++++++++++++")

      // The helper columns are dropped through references from res, so they are removed by
      // reference rather than by name.
      new PortafolioBasicoDSL(
        res.withColumn(s"${metrica}", coalesce(expr(sqlExpr), lit(0)))
          .drop(res("perc_1"))
          .drop(res("perc_max"))
          .drop(res("perc_min"))
          .drop(res("pl_max"))
          .drop(res("pl_min"))
      )
    }
    else{
      prettyLog
        .log(s"No es final de mes, así que la metrica ${metrica} vale 0")

      new PortafolioBasicoDSL(
        dataframe.withColumn(s"${metrica}",lit(0)))
    }
  }

  /**
   * Returns the pair from splitByFunc in the order it yields them, each in a new wrapper. The keys
   * fec_info and cod_portafolio and the label text are passed through unchanged.
   */
  def smartGroup : (PortafolioBasicoDSL, PortafolioBasicoDSL) = {

    prettyLog.log("Ejecutamos el procesado de inconsistencias").log("\n+++++++++++++++++++++++++++")

    val (ok, ko) = dataframe.splitByFunc(Set("fec_info", "cod_portafolio"), true, row => TableOperations.pfIsAmbiguous(row), "ambigüedad en algun(s) campo(s)")

    (new PortafolioBasicoDSL(ok), new PortafolioBasicoDSL(ko))

  }

  /**
   * Fills ${max_data_date_part} in the calendar template with the value from getMaxDataDatePart
   * and reads flag_ult_laborable_mes from the first row as an Int. The query and result go to
   * standard output, not prettyLog.
   */
  def getFlagUltLaborableMes() : Int = {
    val max_data_date_part = getMaxDataDatePart(s"${database}.calendario", properties.loadDate)
    val qry = properties.tableCalendarioUltimoLaborableMes
      .replaceAllLiterally("${max_data_date_part}", max_data_date_part)
    val res = sqlContext.sql(qry).head().getAs[Int]("flag_ult_laborable_mes")
    println(s""">>> getFlagUltLaborableMes\n ${qry}\n >>> res = ${res}""")
    res
  }

  /**
   * Returns a plain DataFrame, not a wrapper. Matching rows are appended again with cod_contrato
   * replaced by a literal. The select restores the original column order, because unionAll pairs
   * columns by position; the dropped column would otherwise be re-added last.
   */
  def addDuplicates() = {

    import org.apache.spark.sql.functions._
    import sqlContext.implicits._

    val duplicatedRow = dataframe
      .filter("cod_operacion='3168850D'")
      .drop($"cod_contrato")

    dataframe.unionAll(duplicatedRow.withColumn("cod_contrato", lit("XXXX")).select(dataframe.columns.map(col): _*)) //Probar con valor
  }

  /**
   * selectExpr accepts expressions as well as names, and the output column order is exactly the
   * order of properties.selectColumns.
   */
  def rearrangeColumns(): PortafolioBasicoDSL = {
    prettyLog
      .log("Hacemos un select sobre el dataframe para ordenar los campos y filtrar los no desados")
      .log(properties.selectColumns.mkString(", "))
      .log("\n+++++++++++++++++++++++++++")
    new PortafolioBasicoDSL(dataframe.selectExpr(properties.selectColumns: _*))
  }

  /**
   * The table lookup ignores case, so a configured name differing only in case still counts as
   * existing. When the table is missing, the CREATE statement runs before the same write and
   * defrag sequence.
   */
  def save(): Unit = {

    prettyLog
      .log("Guardamos el tablon: " + properties.fullQualifiedTableName)
      .log("\n+++++++++++++++++++++++++++")

    if(sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable))){
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }else {
      sqlContext.sql(properties.createTablonPortafolioBasico)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag (dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
  }

  /**
   * Same projection as rearrangeColumns, driven by the separate selectColumnsInc list for the
   * inconsistency rows.
   */
  def rearrangeColumnsInc(): PortafolioBasicoDSL = {
    prettyLog
      .log("Hacemos un select sobre el dataframe de inconsistencias para ordenar los campos y filtrar los no desados")
      .log(properties.selectColumnsInc.mkString(", "))
      .log("\n+++++++++++++++++++++++++++")
    new PortafolioBasicoDSL(dataframe.selectExpr(properties.selectColumnsInc: _*))
  }

  /**
   * Writes to the main table name with the suffix "_inconsistencias", using the same load-date
   * partition and write call as save.
   */
  def saveInc(): Unit = {

    prettyLog
      .log("Guardamos la tabla de inconsistencias: " + properties.fullQualifiedTableName + "_inconsistencias")
      .log("\n+++++++++++++++++++++++++++")

    // Unlike save, the CREATE statement (IF NOT EXISTS) runs every time.
    sqlContext.sql(properties.createTablonPortafolioBasicoInconsistencias)
    DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)

    HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)

  }



}

object PortafolioBasicoDSL {

  /**
   * With PortafolioBasicoDSL._ imported and all four implicits in scope, any DataFrame can call
   * these steps directly.
   */
  implicit def DFToPortafolioBasico(dataframe: DataFrame)
                                   (implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace,parameters: Map[String,String]): PortafolioBasicoDSL = {
    new PortafolioBasicoDSL(dataframe)
  }

  /**
   * Runs the base query exactly as configured, with no placeholder substitution, and wraps it as
   * the start of a chain.
   */
  def startPortafolioBasico()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace,parameters: Map[String,String]): PortafolioBasicoDSL = {
    prettyLog
      .log("Iniciamos el tablon y cargamos la tabla derivados curva sens")
      .log("Query: " + properties.tablonPortafolioCurvaSensBase)
      .log("\n+++++++++++++++++++++++++++")

    val tablonPortafolioCurvaSensBase = sqlContext.sql(properties.tablonPortafolioCurvaSensBase)

    new PortafolioBasicoDSL(tablonPortafolioCurvaSensBase)
  }

}
