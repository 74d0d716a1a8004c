package com.calnono.tablon.plazofijomayordg

import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.plazofijomayordg.config.TablonPlazoFijoMayorDGSettings
import com.calnono.tablon.plazofijomayordg.PlazoFijoMayorDGDsl._
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

/** Main builder for the Spark application 'Tablon Plazo Fijo Mayorista Desglose Garantizado'.
  */
object TablonPlazoFijoMayorDGJob extends SQLSparkJob {

  /** Executes job
    *
    * @param config     configuration needed to run the job
    * @param sqlContext object for entering Spark SQL
    */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    val logger: Logger = Logger.getLogger(getClass.getName)

    implicit val properties = new TablonPlazoFijoMayorDGSettings(config)

    val database = properties.database
    // The inconsistencies table name is this name plus "_inconsistencias", in the same database.
    val table = properties.table

    // Create table if not exists TABLON_PLAZO_FIJO_MAYOR_DG
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijoMayorDG)

    // Create table if not exists TABLON_PLAZO_FIJO_MAYOR_DG_INCONSISTENCIAS
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijoMayorDGInconsistencias)

    // smartGroup yields a pair. The first element is saved to the main table and the second to the
    // inconsistencies table. Both tables are created above, before either save.
    val (plazofijoMayorDGOK, plazofijoMayorDGInc) =
      loadTablesPlazoFijoMayorDG()
        .withIndGarantizado()
        .withCotizacionMoneda()
        .withImpTotDepoGarandMNAC()
        .withImporte("imp_capital_morig")
        .withImporte("imp_capital_mnac")
        .withImporte("imp_int_dev_morig")
        .withImporte("imp_int_dev_mnac")
        .withImporte("imp_interes_morig")
        .withImporte("imp_interes_mnac")
        .withImporte("imp_aju_cap_morig")
        .withImporte("imp_aju_cap_mnac")
        .select_plazofijomayordg
        .smartGroup

    // Saving data of PLAZOFIJO MAYORISTA in TABLON_PLAZO_FIJO_MAYOR_DG
    plazofijoMayorDGOK.select_plazofijomayordg
      .save(s"$database.$table")

    // Saving data of PLAZOFIJO MAYORISTA in TABLON_PLAZO_FIJO_MAYOR_DG_INCONSISTENCIAS
    plazofijoMayorDGInc.select_plazofijomayordg_incons
      .save(s"$database.${table}_inconsistencias")

    // This is logged only after both saves have completed.
    logger info s"CREATION FINISHED"

  }

}
