/*
 * Builds the expediente table and logs its progress through PrettyTrace. It wraps the config in
 * PropertiesManager and logs a header with the target table, load date, timestamp and application
 * id. It then runs the expedientes through the ExpedienteDSL chain, which ends in smartGroup and
 * yields a pair: exOK is saved through save() and exKO through saveIncons. Finally it logs the
 * elapsed time and writes the trace to a file under the checkpoint path.
 */
package com.calnono.tablon.expediente

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.supra.core.spark.util.SQLSparkJob

import ExpedienteDSL._

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

object TablonExpedienteJob extends SQLSparkJob {

  // ---- RUN METHOD -----//

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {

    implicit val prettyLog = new PrettyTrace(sqlContext)

    /* Reading parameter file */
    implicit val properties = new PropertiesManager(config)

    // Settings for the pretty log file
    val database : String = properties.outputDatabase
    val startTime = System.currentTimeMillis
    val timestamp = localMillisToUTCTimestamp(startTime)
    val table : String  = properties.outputTable
    val load_date : String = properties.loadDate
    val sparkJobId : String = sqlContext.sparkContext.applicationId
    val prettyLogFileName = (timestamp+ "_" + database + "_" + table + "_" + load_date + "_" + sparkJobId + ".log")
    // Every literal "checkpointdir" in the path becomes "/pretty_logs/", so "/x/checkpointdir"
    // turns into "/x//pretty_logs/", and the file name is then appended.
    val prettyLogFullFileName : String = properties.checkpointdir.replaceAllLiterally("checkpointdir","/pretty_logs/") + prettyLogFileName

    // write the welcome screen log
    prettyLog
      .log(s"   TABLON : ${database}.${table}")
      .log(s"   DATA_DATE_PART: ${load_date}")
      .log(s"   TIMESTAMP: ${timestamp}")
      .log(s"   APPLICATION ID: ${sparkJobId}")
      .log("++++++++++++++++++++")

    /* ----- WORKFLOW DEFINITION ------ */

    val (exOK, exKO) = loadExpedientes
                        .joinWithGestionAlertas
                        .joinWithPrimerGestionAlertas
                        .joinWithResolucionAlcance
                        .calRegulador
                        .computeDiffDias
                        .computeIndComunicRegulador
                        .joinExpedientePendiente
                        .computeIndPendiente
                        .smartGroup

    exOK.rearrangeColumns.save()
    exKO.rearrangeColumnsIncons.saveIncons

    // write the final log
    val endTime = System.currentTimeMillis
    val elapsedTime = millisToHHmmss(endTime-startTime)

    prettyLog
      .log("+++ FINISHED +++")
      .log(s"Elapsed Time: ${elapsedTime}")
      .log("++++++++++++++++")

    prettyLog.save(prettyLogFullFileName)

  }
}
