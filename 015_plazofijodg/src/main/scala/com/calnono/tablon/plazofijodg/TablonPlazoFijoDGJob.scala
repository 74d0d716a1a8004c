package com.calnono.tablon.plazofijodg

import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.plazofijodg.config.TablonPlazoFijoDGSettings
import com.calnono.tablon.plazofijodg.PlazoFijoDGDsl._
import com.calnono.arda.extensions.ArdaExtensions
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

/** Main builder for the Spark application 'Tablon Plazo Fijo Desglose Garantizado'.
  */
object TablonPlazoFijoDGJob extends SQLSparkJob {

  /** Executes job
    *
    * @param config     configuration needed to run the job
    * @param sqlContext object for entering Spark SQL
    */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    val logger: Logger = Logger.getLogger(getClass.getName)

    implicit val properties = new TablonPlazoFijoDGSettings(config)

    import sqlContext.implicits._

    val database = properties.database
    // The inconsistencies table name is this name plus "_inconsistencias", in the same database.
    val table = properties.table

    val (parameters_new) = ArdaExtensions getParameters s"${properties.stg_database}.parameters"

    // Create table if not exists TABLON_PLAZO_FIJO_DG
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijoDG)

    // Create table if not exists TABLON_PLAZO_FIJO_DG_INCONSISTENCIAS
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijoDGInconsistencias)

    // smartGroup yields a pair. The first element is saved to the main table and the second to the
    // inconsistencies table. Both tables are created above, before either save.
    val (plazofijoDGOK, plazofijoDGInc) =
      loadTablesPlazoFijoDG()
        .withIndGarantizado()
        .withCotizacionMoneda()
        .withImpTotDepoGarandMNAC()
        .withImporte("imp_int_repreciacion_mnac")
        .withImporte("imp_capital_morig")
        .withImporte("imp_capital_mnac")
        .withImporte("imp_int_morig")
        .withImporte("imp_int_mnac")
        .withImporte("imp_aju_cap")
        .withImporte("imp_int_dev")
        .select_plazofijodg
        .smartGroup

    // Saving data of PLAZOFIJO in TABLON_PLAZO_FIJO_DG
    plazofijoDGOK.select_plazofijodg
      .save(s"$database.$table")

    // Saving data of PLAZOFIJO in TABLON_PLAZO_FIJO_DG_INCONSISTENCIAS
    plazofijoDGInc.select_plazofijodg_incons
      .save(s"$database.${table}_inconsistencias")

    // This is logged only after both saves have completed.
    logger info s"CREATION FINISHED"

  }

}
