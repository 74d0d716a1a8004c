package com.calnono.tablon.plazofijo

import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.plazofijo.config.TablonPlazoFijoSettings
import com.calnono.tablon.plazofijo.PlazoFijoDsl._
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

/** Main builder for the Spark application 'Tablon Plazo Fijo'.
  */
object TablonPlazoFijoJob extends SQLSparkJob {

  /** Executes job
    *
    * @param config     configuration needed to run the job
    * @param sqlContext object for entering Spark SQL
    */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    val logger: Logger = Logger.getLogger(getClass.getName)

    implicit val properties = new TablonPlazoFijoSettings(config)

    val database = properties.database
    // The inconsistencies table name is this name plus "_inconsistencias", in the same database.
    val table = properties.table

    // Create table if not exists TABLON_PLAZO_FIJO
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijo)

    // Create table if not exists TABLON_PLAZO_FIJO_INCONSISTENCIAS
    sqlContext.sql(properties.createIfNotExistsTablonPlazoFijoInconsistencias)

    // smartGroup yields a pair. The first element is saved to the main table and the second to the
    // inconsistencies table. Both tables are created above, before either save.
    val (plazofijoOK, plazofijoInc) =
      loadTablesPlazoFijo()
        .withCodMonedas()
        .withCodPalm_CodPalmPadre()
        .withNumTitularesCotitulares
        .withImpCapitalMorig()
        .withCodRubroCapitalMorig()
        .withCotizacionMoneda()
        .withImpCapitalMNAC()
        .withCodRubroCapitalMNAC()
        .withImpIntMNAC()
        .withCodRubroIntMNAC()
        .withImpAjuCap()
        .withCodRubroAjuCap()
        .withImpIntDev()
        .withValidez()
        .withFechaCobroPago()
        .withBandaLiqTasa()
        .withImpIntRepreciacionMNAC()
        .withImpTotDepositoMNAC
        .withTasaLimite
        .withCodMotivoNoCobertura
        .withIndContratoCubiertoSGD
        .withImpTotDepoGaranbMNAC
        .select_plazofijo
        .smartGroup

    // Saving data of PLAZOFIJO in TABLON_PLAZO_FIJO
    plazofijoOK.select_plazofijo
      .save(s"$database.$table")

    // Saving data of PLAZOFIJO in TABLON_PLAZO_FIJO_INCONSISTENCIAS
    plazofijoInc.select_plazofijo_incons
      .save(s"$database.${table}_inconsistencias")

    // This is logged only after both saves have completed.
    logger info s"CREATION FINISHED"

  }

}
