/*
 * Runs one Spark load of a target table and its inconsistencies table, driven by settings built
 * from the job config and a parameters table in the staging database. The source loader receives
 * the SQL context, settings, parameters and PrettyTrace logger, and its result passes through a
 * fixed chain of steps ending in smartGroup, which yields an accepted and a rejected set. Both
 * tables are created if absent before any save, and the trace log is written to a file last.
 */
package com.calnono.tablon.operaciones.bam

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.operaciones.bam.OperacionesBamDsl.loadOperacionesBamSourceTables
import com.calnono.tablon.operaciones.bam.config.TablonOperacionesBamSettings
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

object TablonOperacionesBamJob extends SQLSparkJob {
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {

    implicit val prettyLog = new PrettyTrace(sqlContext)

    implicit val properties = new TablonOperacionesBamSettings(config)

    val database = properties.database
    val table = properties.table
    val load_date = properties.loadDate
    val startTime = System.currentTimeMillis()
    val timestamp = localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId
    val prettyLogFileName = s"${timestamp}_${database}_${table}_${load_date}_${sparkJobId}.log"
    // The literal text checkpointdir in the checkpoint path is swapped, so /tmp/checkpointdir
    // becomes /tmp//pretty_logs/, then the log file name is appended.
    val prettyLogFullFileName = properties.checkpointdir.replaceAllLiterally("checkpointdir", "/pretty_logs/") + prettyLogFileName

    prettyLog
      .log(s"   TABLON: $database.$table")
      .log(s"   DATA_DATE_PART: $load_date")
      .log(s"   TIMESTAMP: $timestamp")
      .log(s"   APPLICATION ID: $sparkJobId")
      .log("++++++++++++++++++++")
    // Keys are lowercased, so later lookups need not match the case stored in the parameters
    // table.
    val pars = getParameters(s"${properties.stg_database}.parameters")
      .map(t => (t._1.toLowerCase,t._2))

    prettyLog
      .log("+++ RESOLVED PARAMETERS +++")
      .log(pars.toSeq.map(t => s"${t._1} => ${t._2}").sorted.mkString("\n"))
      .log("+++++++++++++++++++++++++++")

    sqlContext.sql(properties.createIfNotExistsTablonOperacionesBam)
    sqlContext.sql(properties.createIfNotExistsTablonOperacionesBamInconsistencias)

    // The steps run in the order written; the first set goes to the main table and the second to
    // the table with the _inconsistencias suffix.
    val (bamOK, bamKO) =
      loadOperacionesBamSourceTables()(sqlContext, properties, pars, prettyLog)
        .mapCodDirOperacion
        .withCodEspecieAcTransSam
        .joinAssetControlFxSpot
        .joinWithCotizacionesBcra
        .mapPrecioCotizaMneg
        .withImpNegociadoArs
        .joinWithTipoOperaciones
        .mapCodTipInstrumento
        .joinWithRelacionEspeciePortafolio
        .mapCodPortafolio
        .joinWithOperacionesSamAnteriores
        .withFecConcertacionAnterior
        .withIndAfectaResultados
        .cancelarImportes
        .withCodOrigenDato
        .select_bam
        .smartGroup

      bamOK
        .select_bam
        .save(s"$database.$table")

      bamKO
        .select_incons
        .save(s"$database.${table}_inconsistencias")

    val endTime = System.currentTimeMillis()
    val elapsedTime = millisToHHmmss(endTime-startTime)

    prettyLog
      .log("+++ FINISHED +++")
      .log(s"Elapsed Time: $elapsedTime")
      .log("++++++++++++++++")

    // This line is reached only after both saves finish, so the saved log covers the whole run.
    prettyLog.save(prettyLogFullFileName)

  }
}
