package com.calnono.tablon.plazofijo.flujo

import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.plazofijo.flujo.config.TablonPlazoFijoFlujoSettings
import com.calnono.tablon.plazofijo.flujo.PlazoFijoFlujoDsl._
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

/** Main builder for the Spark application 'Tablon Plazo Fijo Flujo'.
  */
object TablonPlazoFijoFlujoJob extends SQLSparkJob {

  /** Executes job
    *
    * @param config     configuration needed to run the job
    * @param sqlContext object for entering Spark SQL
    */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    val logger: Logger = Logger.getLogger(getClass.getName)

    implicit val properties = new TablonPlazoFijoFlujoSettings(config)

    val database = properties.database
    // The inconsistencies table name is this name plus "_inconsistencias", in the same database.
    val table = properties.table

    // Create table if not exists TABLON_PLAZO_FIJO_FLUJO
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijoFlujo)

    // Create table if not exists TABLON_PLAZO_FIJO_FLUJO_INCONSISTENCIAS
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijoFlujoInconsistencias)

    val (plazofijoFlujoOK, plazofijoFlujoInc) =
      loadTablesPlazoFijoFlujo()
        .withBandaLiq()
        .smartGroup

    // Saving data of PLAZOFIJO FLUJO in TABLON_PLAZO_FIJO_FLUJO
    plazofijoFlujoOK.rearrangeColumns()
      .save(s"$database.$table")

    // Saving data of PLAZOFIJO FLUJO in TABLON_PLAZO_FIJO_FLUJO_INCONSISTENCIAS
    plazofijoFlujoInc.rearrangeColumnsIncons()
      .save(s"$database.${table}_inconsistencias")

    // This is logged only after both saves have completed.
    logger info s"CREATION FINISHED"

  }

}
