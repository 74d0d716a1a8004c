/*
 * Runs a Spark SQL job that builds a basic portfolio table. It reads its settings and a parameters
 * table from the staging database, then runs a chain of PortafolioBasicoDSL steps that ends in a
 * pair of results. Each of the two results is saved with its own column order and save call. A
 * PrettyTrace log is shared with the DSL chain, filled with run details and the elapsed time, and
 * written to a file last.
 */
package com.calnono.tablon.portafolio.basico

import com.calnono.arda.extensions.{ArdaExtensions, PrettyTrace}
import com.calnono.supra.core.spark.util.SQLSparkJob

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

object TablonPortafolioBasicoJob extends SQLSparkJob {
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    import ArdaExtensions._
    val properties = new PropertiesManager(config)

    val database = properties.outputDatabase
    val table = properties.outputTable
    properties.loadDate

    val load_date = properties.loadDate
    val startTime = System.currentTimeMillis
    // The start time in milliseconds is turned into a UTC timestamp, which leads both the trace
    // header and the log file name.
    val timestamp = ArdaExtensions.localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId

    val parameters: Map[String, String] =
      getParameters(s"${properties.stagingDB}.parameters")(sqlContext)

    println(parameters)
    val prettyLog = new PrettyTrace(sqlContext)
    val prettyLogFileName = s"${timestamp}_${database}_${table}__${load_date}_${sparkJobId}.log"
    // Only the literal text "checkpointdir" is replaced, so "/x/checkpointdir" becomes
    // "/x//pretty_logs/<table>/" before the file name is appended.
    val prettyLogFullFileName = properties.checkpointdir.replaceAllLiterally("checkpointdir", s"/pretty_logs/$table/") + prettyLogFileName
    prettyLog
      .log(s"   TABLON : ${database}.${table}")
      .log(s"   DATA_DATE_PART: ${load_date}")
      .log(s"   TIMESTAMP: ${timestamp}")
      .log(s"   APPLICATION ID: ${sparkJobId}")
      .log("\n+++++++++++++++++++++++++++")

    // Each withLM call passes two parameter names and then the name of an output value column;
    // smartGroup yields the tuple split below.
    val portafolioBasico = PortafolioBasicoDSL
      .startPortafolioBasico()(sqlContext, properties, prettyLog, parameters)
      .computeMr00016()
      .computeMr00017()
      .computeLm00095()
      .computeMr00128()
      .withLM("P_s_Grupo_Riesgo_Total", "P_s_Portafolio_Arg_Total", "valor_lm_00111")
      .withLM("P_s_Grupo_Ir", "P_s_Portafolio_Arg_Total", "valor_lm_00114")
      .withLM("P_s_Grupo_Riesgo_Total", "P_s_Portafolio_Ars_Cer", "valor_lm_00111_A")
      .withLM("P_s_Grupo_Riesgo_Total", "P_s_Portafolio_Ars_Usd", "valor_lm_00111_B")
      .withLM("P_s_Grupo_Riesgo_Total", "P_s_Portafolio_Ars_Pesos", "valor_lm_00111_C")
      .withLM("P_s_Grupo_Ir", "P_s_Portafolio_Ars_Cer", "valor_lm_00114_A")
      .withLM("P_s_Grupo_Ir", "P_s_Portafolio_Ars_Usd", "valor_lm_00114_B")
      .withLM("P_s_Grupo_Ir", "P_s_Portafolio_Ars_Pesos", "valor_lm_00114_C")
      .rearrangeColumns()
      .smartGroup

    val (portafolioCurvaSensOK, portafolioCurvaSensInc) = portafolioBasico

    portafolioCurvaSensOK.rearrangeColumns().save()
    portafolioCurvaSensInc.rearrangeColumnsInc().saveInc()

    val endTime = System.currentTimeMillis()
    val elapsedTime = millisToHHmmss(endTime - startTime)
    prettyLog
      .log(s"+++ FINISHED +++")
      .log(s"Elapsed Time: ${elapsedTime}")
      .log(s"++++++++++++++++")

    // Saved after the FINISHED lines so that the file includes the elapsed time.
    prettyLog.save(prettyLogFullFileName)
  }
}
