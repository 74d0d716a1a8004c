package com.calnono.tablon.clientes

import org.apache.spark.sql.SQLContext
import com.typesafe.config.Config
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.clientes.ClientesDSL._
import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.PrettyTrace

/***************************************************************************************
  * Nombre   : TablonClientesJob.scala
  * Lenguaje : Scala
  * Objetivo : Entry Point del proyecto TablonClientes. Construye la tabla de clientes.
  *
  */
object TablonClientesJob extends SQLSparkJob {

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {

    // Se genera un objeto que lee las properties de la configuración
    implicit val properties = new PropertiesManager(config)

    // Se leen las variables más usadas
    val database  = properties.outputDatabase
    val table     = properties.outputTable
    properties.loadDate

    // Variables auxiliares para la generación de logs, que se escriben con PrettyTrace
    val load_date = properties.loadDate
    val startTime = System.currentTimeMillis()
    val timestamp = localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId

    // Se define el objeto que genera los logs
    implicit val prettyLog = new PrettyTrace(sqlContext)
    // The double underscore before load_date separates the table from the load date. The timestamp
    // and the Spark application id keep names unique across runs of the same date.
    val prettyLogFileName = s"${timestamp}_${database}_${table}__${load_date}_${sparkJobId}.log"
    val prettyLogFullFileName = properties.checkpointdir.replaceAllLiterally("checkpointdir","/pretty_logs/" + table + "/") + prettyLogFileName

    // Comienza el Job.
    prettyLog.log(s"   TABLON : ${database}.${table}")
      .log(s"   DATA_DATE_PART: ${load_date}")
      .log(s"   TIMESTAMP: ${timestamp}")
      .log(s"   APPLICATION ID: ${sparkJobId}")
      .log("\n+++++++++++++++++++++++++++")


    // Exact, case-sensitive comparison: "true" or "True" runs the full load in the else branch.
    if (properties.flagVuelta == "TRUE"){
      // Se carga la vuelta
      loadVuelta()
        .joinWithPersonasValorRgo
        .computeIndClienteRgo
        .rearrangeColumnsVuelta
        .saveVuelta

      // Guardado del pretty log en checkpointdir/pretty_logs
      // Finalizó bien el job. Calculo el tiempo transcurrido y doy mensaje de salida.
      val endTime = System.currentTimeMillis()
      // Elapsed time counts from startTime, taken before any load, so it covers the whole job.
      val elapsedTime = millisToHHmmss(endTime - startTime)
      prettyLog.log("+++ FINISHED +++").log(s"Elapsed Time: ${elapsedTime}").log("++++++++++++++++")
      // The log is written only after the pipeline returns, so an exception in any step leaves no
      // pretty log file.
      prettyLog.save(prettyLogFullFileName)
    }

    else {

      // Se ejecutan todos los join
      var clientes = loadPersonas()
        .joinWithAdicFisicas
        .joinWithSegmento
        .joinWithPersonas
        .joinWithValoracion
        .joinWithMarcaComite
        .joinWithCompFisicas
        .joinWithRelacionContratoCliente
        .joinWithPersonasValorRgo
        .computeIndClienteRgo
        .joinGradoFeve
        .computeCodSectorEconomico
        .checkpoint
        .computeIndAfectadoPorNormativaFatca
        .joinWithClientesFatcaDocumentacion
        .joinEntidadesCredito
        .computeIndEmpleado
        .computeCoefRating
        .computeIndMipyme
        .computeCodSegmentoCorporativo
        .joinScoreComportamiento
        .joinMapaSeguimiento
        .joinMarcaExPas
        .computeCoefRatingEmpresa
        .computeCodGrupoEconomico
        .checkpoint
        .computeCodEstadoSituDeudor
        .computeUcDivision

      // Se añade el campo CodAfip, el último que faltaba
      clientes = clientes.computeCodAfip()


      // Filtrado de inconsistencias
      // smartGroup realiza un filtrado lógico de registros inconsistentes.

      val (clOK, clKO) = clientes.smartGroup

      // Both halves returned by smartGroup are saved, the inconsistent records to their own
      // output.
      clOK.rearrangeColumns.save()
      clKO.rearrangeColumnsIncons.saveIncons()


      // Finalizó bien el job. Calculo el tiempo transcurrido y doy mensaje de salida.
      val endTime = System.currentTimeMillis()
      val elapsedTime = millisToHHmmss(endTime - startTime)
      prettyLog.log("+++ FINISHED +++").log(s"Elapsed Time: ${elapsedTime}").log("++++++++++++++++")
      prettyLog.save(prettyLogFullFileName)
    }


  }
}
