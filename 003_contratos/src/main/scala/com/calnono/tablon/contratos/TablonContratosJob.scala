/*
 * Builds the contratos table for one load date as a Spark SQL job, in one of two modes chosen by
 * the IDA/VUELTA setting. It reads settings from the Config, resolves parameters from the staging
 * parameters table and creates the output tables when needed. IDA writes dt_cto_ods, evaluates the
 * maestro_atributos query, sends rejected rows to the _inconsistencias table and enriches the rest
 * through a long chain of DSL steps, saving the table several times. VUELTA reloads the saved
 * table and joins expected-loss data. Log lines go to a PrettyTrace that is written to a file only
 * at the end.
 */
package com.calnono.tablon.contratos

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.contratos.ContratosDsl._
import com.calnono.tablon.contratos.config.TablonContratosSettings
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._

/**
  * Tablon Contratos definition
  *
  */
object TablonContratosJob extends SQLSparkJob {

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {

    // Lines logged here stay in the tracer until the save at the end of run, so a run that throws
    // never reaches that save.
    implicit val prettyLog = new PrettyTrace(sqlContext)

    implicit val properties = new TablonContratosSettings(config)

    // definition of variables
    val database: String = properties.database
    val table: String = properties.table
    // fec_data and load_date hold the same load date; fec_data is the one handed to
    // parseMaestroAtributos.
    val fec_data: String = properties.loadDate // for maestro_atributos processing
    val load_date: String = properties.loadDate

    // pretty logs reporting
    val startTime = System.currentTimeMillis()
    val timestamp = localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId
    val diaMes = properties.dailymonthly
    val idaVuelta = properties.idaVuelta
    val pdOrig = properties.cargaOrigPD

    // Six settings plus the timestamp and Spark application id are joined with underscores, giving
    // names like timestamp_db_table_diaMes_idaVuelta_pdOrig_loadDate_appId.log.
    val prettyLogFileName = s"${timestamp}_${database}_${table}_${diaMes}_${idaVuelta}_${pdOrig}_${load_date}_${sparkJobId}.log"
    // Every literal "checkpointdir" in the checkpoint path becomes "/pretty_logs/", so
    // "/data/checkpointdir" turns into "/data//pretty_logs/" before the file name is appended.
    val prettyLogFullFileName = properties.checkpointdir.replaceAllLiterally("checkpointdir","/pretty_logs/") + prettyLogFileName

    prettyLog
      .log(s"   TABLON : ${database}.${table}")
      .log(s"   DIA_MES: ${diaMes}")
      .log(s"   IDA_VUELTA: ${idaVuelta}")
      .log(s"   CARGA_PD_ORIGINACION: ${pdOrig}")
      .log(s"   DATA_DATE_PART: ${load_date}")
      .log(s"   TIMESTAMP: ${timestamp}")
      .log(s"   APPLICATION ID: ${sparkJobId}")
      .log("+"*20)

    // resolving pars
    implicit val pars = getParameters(properties.stg_database + ".parameters")

    // Each resolved parameter is logged as one "key => value" line, sorted alphabetically.
    prettyLog.log("+++ RESOLVED PARAMETERS +++").log(
      pars.toSeq.map(t => s"${t._1} => ${t._2}").sorted.mkString("\n")
    ).log("+"*27)

    // create output tables (if needed)
    sqlContext.sql(properties.createTableDtCtoOds)
    // These statements run before the mode branch, so the output tables are created in both modes.
    sqlContext.sql(properties.createTableContratos)
    sqlContext.sql(properties.createTableContratosInconsistencias)

    // IDA/VUELTA logic
    (properties.idaVuelta: @unchecked) match {
      // dt_cto_ods is saved before the main chain below, which calls joinWithDtCtoOds.
      case "IDA" => // Process for: IDA
        loadContratos
          .joinWithNormalizProductos
          .joinWithRelacionContratoClienteCuentasRecaudadoras
          .withIdCtoSupra
          .joinWithContraVal
          .joinWithRelacionContratoCliente
          .select_dt_cto_ods
          .save(s"${database}.dt_cto_ods")

        // complex query with parameters taken from properties
        val maestro_atributos_df = sqlContext.sql(
          properties.tableMaestroAtributos
            .replaceAllLiterally("${max_data_date_part}", getMaxDataDatePart(s"${database}.maestro_atributos", properties.loadDate))
        )

        // The literal replace also changes any longer name that contains IMP_INI_MO. Replacing
        // ${debug_limit} with nothing drops that placeholder from the query.
        val queryMaestroAtributos = parseMaestroAtributos(maestro_atributos_df, database, fec_data)
          .replaceAllLiterally("IMP_INI_MO","IMP_INI_MO_CONTRAVAL")
          .replaceAllLiterally("${debug_limit}", "")

        prettyLog.log("+++ QUERY MAESTRO ATRIBUTOS +++").log(queryMaestroAtributos).log("+"*31)

        // Rows are repartitioned by idf_cto_supra before validation and the join chain.
        val contratos_ma_df = sqlContext
          .sql(queryMaestroAtributos)
          .repartition(col("idf_cto_supra"))

        // validateMA splits the rows into those kept and those written as inconsistencies.
        val (contratos, contratos_incons_ma) = validateMA(contratos_ma_df)

        contratos_incons_ma
          .select_contratos_incons
          .save(s"${database}.${table}_inconsistencias")

        // The subproduct check receives the inconsistencies already stored, including those just
        // saved from the maestro_atributos check.
        val (contratos2, contratos_incons_subprodu) = contratos.validateSubproducto(loadTableIncons.select_contratos_incons)

        contratos_incons_subprodu
          .select_contratos_incons
          .save(s"${database}.${table}_inconsistencias")

        // The two checkpoints cut the lineage of this long chain partway through and again before
        // the joins that follow.
        contratos2
          .checkpoint
          .appendMoriaAbandonos
          .joinWithDtCtoOds
          .joinWithGestionMoraTardia
          .joinWithContratoGarra
          .joinWithContratosRefinanciados
          .mapCodReesctr
          .joinWithMarcaRefinanciados
          .joinWithGarantiaImpEscritura
          .joinWithGarantiaImpMaxCobertura
          .joinWithMarcaComite
          .joinWithProducto
          .joinWithImportesAdsfPrest
          .checkpoint
          .joinWithGestionGastosHonorarios
          .joinWithGestionContratosCastigados
          .contravalMoria
          .joinWithTarjetasAsdo
          .joinWithPersonas
          .joinWithUnidadControl
          .withDiasParaVcto
          .withCodMarcaDefinitiva
          .withCodSubMarcaDefinitiva
          .withIndMorosoSP1
          .withIndPerforming
          .withIndicadoresDemora
          .withIndRefinanciacion
          .withNullValue("imp_entrada_mora")
          .withNullValue("imp_salida_mora")
          .withNullValue("imp_incremento_mora")
          .withNullValue("imp_decremento_mora")
          .withValue("mes_inact_tdc",0)
          .withNullValue("provision_amount")
          .withNullValue("pd_lt_ifrs9_temporal")
          .withNullValue("final_stage")
          .withNullValue("portfolio_ifrs9")
          .withNumMesesVigencia
          .withNumMesesVencimiento
          .withImpNoDispuesto
          .withIndContingente
          .withNullValue("imp_valor_real")
          .withNullValue("idf_cto_supra_traspasado")
          .withNullValue("idf_cto_supra_original")
          .joinWithPerfilesBP
          .joinWithScoringAdmision
          .joinWithMarcasRiesgo
          .joinWithMarcaExclusion
          .joinVuelcoContratos
          .joinContratosDeudoresAdic
          .joinDetalleContratos
          .select_contratos
          .save(s"${database}.${table}")

        // This and the next pass reload the saved table, add more columns and save back to the
        // same table, so each pass builds on the one before.
        loadTableContratos
          .joinWithImpLimCreditoMlReq4
          .joinWithTasaIntReq4
          .joinWithRelacionCierreSucursalGua
          .select_contratos
          .save(s"${database}.${table}")

        loadTableContratos
          .joinWithDemoraLaborableAnteriorGUA
          // Importes mora basados en demora laborable
          .withImportesMoraGUA
          // TDCs inactivas basado en demora laborable
          .joinWithMesInactTdcGUA
          // ModelLiCa (Laborables/Posiciones) to use at Mes Anterior for restructured contracts
          .joinWithModellicaUltLaborableMesAnteriorGUA
          .select_contratos
          .save(s"${database}.${table}")

        // Duplicates are checked last, after every enrichment pass, and are flagged with the
        // reason "DUPLICADO".
        val contratos_incons_subprodu2 = loadTableIncons
        val (contratos3, contratos_incons_duplis) =
          loadTableContratos.checkForDuplicates(contratos_incons_subprodu2.select_contratos_incons, "DUPLICADO")
        contratos_incons_duplis
          .select_contratos_incons
          .save(s"${database}.${table}_inconsistencias")

        // contratos3 holds the rows left after the duplicate check and is saved over the table
        // once more.
        contratos3
          .select_contratos
          .save(s"${database}.${table}")

        // termino process for: ida

      case "VUELTA" => // Process for: vuelta
        // VUELTA reads only the contratos table already saved, so it needs a finished IDA run for
        // the same table.
        loadTableContratos
          .joinWithArgStaging
          .joinWithArgExpectedLoss
          .updateExpectedLossIfRequired
          .select_contratos
          .save(s"${database}.${table}")

      // Any value other than exactly "IDA" or "VUELTA" lands here, after the output tables have
      // already been created.
      case _ => // error value for IDA_VUELTA
        val exceptionStr = s"Valor para el argumento -l no válido. Se esperaba: IDA | VUELTA. Se obtuvo: ${properties.idaVuelta}"
        throw new IllegalArgumentException(exceptionStr)
    }

    val endTime = System.currentTimeMillis()
    // The elapsed time covers the whole run, from the start of logging to the end of the chosen
    // branch.
    val elapsedTime = millisToHHmmss(endTime - startTime)

    prettyLog.log("+++ FINISHED +++").log(s"Elapsed Time: ${elapsedTime}").log("+"*16)

    prettyLog.save(prettyLogFullFileName)

  }
}
