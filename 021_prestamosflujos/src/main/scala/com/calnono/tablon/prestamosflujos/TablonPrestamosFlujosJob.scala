/*
 * Builds the loan-flows table for one load date. Instalments are loaded and passed through a chain
 * of DSL steps, each adding columns built from earlier ones. smartGroup then splits the result in
 * two: the first part is written by save and the second by saveIncons. The implicit properties and
 * prettyLog are picked up by those DSL calls, and the trace file is written only after both saves.
 */
package com.calnono.tablon.prestamosflujos

import com.calnono.supra.core.spark.util._
import com.calnono.arda.extensions._
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext
import com.calnono.tablon.prestamosflujos.PrestamosFlujosDSL._

object TablonPrestamosFlujosJob extends SQLSparkJob {

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    implicit val properties = new PropertiesManager(config)

    val database: String = properties.outputDatabase
    val table: String = properties.outputTable
    val load_date: String = properties.loadDate

    val startTime = System.currentTimeMillis()
    val timestamp = ArdaExtensions.localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId

    // Creamos nuestro gestor de trazas y fijamos el nombre del fichero "pretty_trace"
    implicit val prettyLog = new PrettyTrace(sqlContext)
    val prettyLogFileName = timestamp + "_" + database + "_" + table + "__" + load_date + "_" + sparkJobId + ".log"
    // Every literal "checkpointdir" in the checkpoint path is replaced. For example,
    // "target/checkpointdir" with table "t" gives "target//pretty_logs/t/" before the file name. A
    // path without that word gets the file name appended unchanged.
    val prettyLogFullFileName = properties.checkpointdir.replaceAllLiterally("checkpointdir", "/pretty_logs/" + table + "/") + prettyLogFileName
    prettyLog.log("   TABLON : " + database + "." + table)
    prettyLog.log("   DATA_DATE_PART: " + load_date)
    prettyLog.log("   TIMESTAMP: " + timestamp)
    prettyLog.log("   APPLICATION ID: " + sparkJobId)
    prettyLog.log("\n+++++++++++++++++++++++++++")

    // Cuotas de los préstamos, en el orden en que cada paso usa las columnas de los anteriores
    val (pfOK, pfKO) = loadPrestamosCuotas()
      .joinPrestamos
      .computeFecCobroPago
      .computeImpCapitalMNAC
      .computeRubroCapital
      .computeCapitalOrig
      .computeRubroMorig
      .computeInteresMnac
      .computeRubroMnac
      .computeRepreciacion
      .computeAjusteCapital
      .computePalm
      .computeBucketLiq
      .computeBucketTasa
      .smartGroup

    pfOK
      .rearrangeColumns
      .save()

    pfKO
      .rearrangeColumnsIncons
      .saveIncons()

    val endTime = System.currentTimeMillis()
    val elapsedTime = ArdaExtensions.millisToHHmmss(endTime - startTime)
    prettyLog.log("+++ FINISHED +++")
    prettyLog.log("Elapsed Time: " + elapsedTime)
    prettyLog.log("++++++++++++++++")

    // This runs only when both saves return, so a failed write leaves no trace file.
    prettyLog.save(prettyLogFullFileName)
  }

}
