package com.calnono.tablon.cuentasdg

import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.cuentasdg.config.TablonCuentasDGSettings
import com.calnono.tablon.cuentasdg.CuentasDGDsl._
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

/** Main builder for the Spark application 'Tablon Cuentas Desglose Garantizado'.
  */
object TablonCuentasDGJob extends SQLSparkJob {

  /** Executes job
    *
    * @param config     configuration needed to run the job
    * @param sqlContext object for entering Spark SQL
    */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    val logger: Logger = Logger.getLogger(getClass.getName)

    implicit val properties = new TablonCuentasDGSettings(config)

    val database = properties.database()
    // The inconsistencies table name is this name plus "_inconsistencias", in the same database.
    val table = properties.table()

    // Create table if not exists TABLON_CUENTAS_DG
    sqlContext.sql(properties.createIfNotExistsTablonCuentasDG())

    // Create table if not exists TABLON_CUENTAS_DG_INCONSISTENCIAS
    sqlContext.sql(properties.createIfNotExistsTablonCuentasDGInconsistencias())

    // smartGroup yields a pair. The first element is saved to the main table and the second to the
    // inconsistencies table. Both tables are created above, before either save.
    val (cuentasDGOK, cuentasDGInc) =
      loadTablesCuentasDG()
        .withIndGarantizado()
        .withCotizacionMoneda()
        .withImpTotDepoGarandMNAC()
        .withImpSaldoMorig()
        .withImpSaldoMNAC()
        .withIntAcrMorig()
        .withIntAcrMNAC()
        .withIndTransaccional()
        .select_cuentasdg
        .smartGroup

    // Saving data of CUENTAS in TABLON_CUENTAS_DG
    cuentasDGOK.select_cuentasdg
      .save(s"$database.$table")

    // Saving data of CUENTAS in TABLON_CUENTAS_DG_INCONSISTENCIAS
    cuentasDGInc.select_cuentasdg_incons
      .save(s"$database.${table}_inconsistencias")

    // This is logged only after both saves have completed.
    logger info s"CREATION FINISHED"

  }

}
