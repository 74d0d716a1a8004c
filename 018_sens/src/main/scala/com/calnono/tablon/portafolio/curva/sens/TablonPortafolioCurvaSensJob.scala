/*
 * Builds the TABLON_PORTAFOLIO_CURVA_SENS output: a dataset from startPortafolioCurvaSens passes
 * through a fixed chain of DSL steps, is split into two groups, and each group is saved with its
 * own column order. A PrettyTrace log gets a header and an elapsed-time trailer and is written
 * last.
 */
package com.calnono.tablon.portafolio.curva.sens

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.portafolio.curva.sens.PortafolioCurvaSensDSL._
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

/**
  * TABLON_PORTAFOLIO_CURVA_SENS
  */
object TablonPortafolioCurvaSensJob extends SQLSparkJob {

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    // Declared implicit before any DSL call so the compute and save steps below can pick it up.
    implicit val properties = new PropertiesManager(config)

    /**
      * LOG VARS
      */
    val database = properties.outputDatabase
    val table = properties.outputTable
    properties.loadDate
    val loadDate = properties.loadDate
    val startTime = System.currentTimeMillis()
    val timestamp = localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId
    implicit val prettyLog = new PrettyTrace(sqlContext)
    val prettyLogFileName = s"${timestamp}_${database}_${table}__${loadDate}_$sparkJobId.log"
    // Replaces the literal "checkpointdir" in the checkpoint directory with /pretty_logs/<table>/
    // and appends the file name; if the literal is absent, the name is appended to the unchanged
    // directory.
    val prettyLogFullFileName =
      properties
        .checkpointdir
        .replaceAllLiterally("checkpointdir",s"/pretty_logs/$table/") + prettyLogFileName

    prettyLog.log(s"   TABLON : $database.$table")
      .log(s"   DATA_DATE_PART: $loadDate")
      .log(s"   TIMESTAMP: $timestamp")
      .log(s"   APPLICATION ID: $sparkJobId")
      .log("\n+++++++++++++++++++++++++++")

    /**
      * EXECUTION
      */
    val portafolioCurvaSens =
      startPortafolioCurvaSens()
          .computeCodCurvaSensBono1y10pb
          .computeCoefSensBono1y10pb
          .computeImpSensPosDiaria
          .computeImpTotalSensArgArs2
          .computePorcDistribucionArgArs2
          .computeCoefLiquidezMax
          .checkpoint
          .computeCoefTrigger
          .computeCoefExc1Dia
          .computePorcSensBidYAsk
          .computeCoefPuntosBasicos
          .computeCoefBidaskSpread
          .computeFecMaturity
          .checkpoint
          .computeNumMultiTenor
          .computeNumMultVolumen
          .computeImpProvXLiquidez
          .computeCoefFxExposure
          .reformatFecInfo
          .rearrangeColumns

    // The first element is saved as the main output; the second goes through the Inc column order
    // and saveInc.
    val (portafolioCurvaSensOK, portafolioCurvaSensInc) = portafolioCurvaSens.smartGroup

    portafolioCurvaSensOK.rearrangeColumns.save()
    portafolioCurvaSensInc.rearrangeColumnsInc.saveInc

    /**
      * LOG TRAILER
      */
    val endTime = System.currentTimeMillis()
    val elapsedTime = millisToHHmmss(endTime - startTime)
    prettyLog
      .log("+++ FINISHED +++")
      .log(s"Elapsed Time: $elapsedTime")
      .log("++++++++++++++++")

    // Written only after both saves return; nothing here catches an earlier exception, so a
    // failure before this point leaves no log file.
    prettyLog.save(prettyLogFullFileName)
  }
}
