package com.calnono.tablon.contratosmorosidad

import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.contratosmorosidad.config.ContratosMorosidadSettings
import com.calnono.tablon.contratosmorosidad.ContratosMorosidadDsl._
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

/** Main builder for the Spark application 'Tablon Contratos Morosidad'.
  */
object TablonContratosMorosidadJob extends SQLSparkJob {

  /** Executes job
    *
    * @param config     configuration needed to run the job
    * @param sqlContext object for entering Spark SQL
    */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    val logger: Logger = Logger.getLogger(getClass.getName)

    implicit val properties = new ContratosMorosidadSettings(config)

    val database = properties.database
    // The inconsistencies table name is this name plus "_inconsistencias", in the same database.
    val table = properties.table

    // Create table if not exists TABLON_CONTRATOS_MOROSIDAD
    sqlContext.sql(properties.createIfNotExistsTablonContratosMorosidad)

    // Create table if not exists TABLON_CONTRATOS_MOROSIDAD_INCONSISTENCIAS
    sqlContext.sql(properties.createIfNotExistsTablonContratosMorosidadInconsistencias)

    // smartGroup yields a pair. The first element is saved to the main table and the second to the
    // inconsistencies table. Both tables are created above, before either save.
    val (contratosMorosidadOK, contratosMorosidadInc) =
      loadTablesContratosMorosidad()
        .withImportes()
        .withImpAcumulados()
        .select_contratosmorosidad
        .smartGroup

    // Saving data of CONTRATOS MOROSIDAD in TABLON_CONTRATOS_MOROSIDAD
    contratosMorosidadOK.select_contratosmorosidad
      .save(s"$database.$table")

    // Saving data of CONTRATOS MOROSIDAD in TABLON_CONTRATOS_MOROSIDAD_INCONSISTENCIAS
    contratosMorosidadInc.select_contratosmorosidad_incons
      .save(s"$database.${table}_inconsistencias")

    // This is logged only after both saves have completed.
    logger info s"CREATION FINISHED"

  }

}
