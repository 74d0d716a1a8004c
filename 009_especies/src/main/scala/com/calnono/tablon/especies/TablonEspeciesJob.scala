/*
 * Builds a partitioned table of "especies" for one load date with Spark SQL and keeps a readable
 * trace of the run in a separate log file. Settings from the Config give the target database,
 * table, load date and mode, and the mode chooses the build path: IDA and MENSUAL run three
 * chained passes and then split rows into a main table and an inconsistencies table, while VUELTA
 * adds two column groups to what is already loaded. Any other mode raises an
 * IllegalArgumentException. A PrettyTrace collects lines in order and is saved to a file once the
 * build finishes.
 */
package com.calnono.tablon.especies

import com.calnono.arda.extensions.{ArdaExtensions, PrettyTrace}
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.especies.config.TablonEspeciesSettings
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

/**
  * Main job to create tablon de especies
  *
  */
object TablonEspeciesJob extends SQLSparkJob {

  /**
   * The steps run in a fixed order: read settings, write the log header, resolve parameters,
   * create tables, build for the mode, then log the timing and save the trace.
   */
  override def run(config: Config)(implicit sqlContext: SQLContext) {

    import sqlContext.implicits._
    // It is declared implicit, so any call in run that takes an implicit PrettyTrace receives this
    // same instance and adds to one trace.
    implicit val prettyLog = new PrettyTrace(sqlContext)

    val logger = Logger.getLogger(this.getClass.getName)
    // Like prettyLog and param, it is implicit, so calls in run that need a TablonEspeciesSettings
    // take this instance without it being passed by name.
    implicit val properties = new TablonEspeciesSettings(config)

    val database = properties.database
    val table = properties.table
    val load_date = properties.loadDate
    val pdOrig = properties.cargaOrigPD
    // The branches below compare this derived value, not the raw argument. Only the error message
    // uses properties.idaVuelta.
    val idaVuelta = Helper.tipoTablon(properties.idaVuelta, database, load_date)
    // The same start time feeds both the timestamp in the log file name and the elapsed time
    // measured at the end.
    val startTime = System.currentTimeMillis()
    val timestamp = ArdaExtensions.localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId

    /***************************************************************************************************
      *** pretty log trace file: ira apareciendo poco a poco toda la trazabilidad del job para usuario fin
      ***************************************************************************************************/

    val prettyLogFileName = s"${timestamp}_${database}_${table}_${idaVuelta}_${pdOrig}_${load_date}_${sparkJobId}.log"
    // replaceAllLiterally swaps every literal "checkpointdir" in the checkpoint path for
    // "/pretty_logs/". Because the application id is in the file name, each Spark run writes its
    // own file.
    val prettyLogFullFileName = properties.checkpointdir.replaceAllLiterally("checkpointdir","/pretty_logs/") + prettyLogFileName

    // These header lines record the inputs of the run, so a saved trace can be matched to its
    // table, mode and load date.
    prettyLog
      .log(s"   TABLON : ${database}.${table}")
      .log(s"   IDA_VUELTA: ${idaVuelta}")
      .log(s"   CARGA_PD_ORIGINACION: ${pdOrig}")
      .log(s"   DATA_DATE_PART: ${load_date}")
      .log(s"   TIMESTAMP: ${timestamp}")
      .log(s"   APPLICATION ID: ${sparkJobId}")
      .log("++++++++++++++++++++")

    /****************************************************
                 RESOLVE PARAMETERS (VALUES)
     ****************************************************/
    implicit val param: Map[String, String] = ArdaExtensions.getParameters(s"${properties.stg_database}.parameters")

    // Each parameter becomes a "key => value" line, and the lines are sorted as strings, so the
    // order does not depend on the map's iteration order.
    prettyLog
      .log("+++ RESOLVED PARAMETERS +++")
      .log(param.toSeq.map(t => s"${t._1} => ${t._2}").sorted.mkString("\n"))
      .log("+++++++++++++++++++++++++++")

    /****************************************************
                CREATE IF NOT EXISTS & CLEAN
     ****************************************************/
    sqlContext.sql(properties.createIfNotExistsTablonEspecies)
    // Both tables are created in every mode, before the mode is checked. An invalid mode therefore
    // still leaves them in place.
    sqlContext.sql(properties.createIfNotExistsTablonEspeciesInconsistencias)
    // Clearing this load date's inconsistencies first means a rerun replaces the old rows instead
    // of piling up next to them. Only IDA and MENSUAL, which write them again, drop the partition.
    if (idaVuelta == "IDA" || idaVuelta == "MENSUAL")
      sqlContext.sql(s"alter table ${database}.${table}_inconsistencias drop if exists partition(data_date_part='${load_date}')")

    /***********************************************************************************
     * TABLON ESPECIES BUILDING PROCESS [START]                                        *
     ***********************************************************************************/
    if (idaVuelta == "IDA" || idaVuelta == "MENSUAL") {

      // This is the first of three passes that each end with a save to database.table. The next
      // pass starts from a fresh EspeciesDsl.loadTableEspecies and does not reuse this chain, so
      // the passes run strictly one after another. Each param("...") lookup here is Map.apply,
      // which throws NoSuchElementException if the key is missing from the parameters table.
      EspeciesDsl.loadTablesPosiciones(idaVuelta).

        //JOINS
        joinWithCuboBamConcertacion.
        joinWithCuboBamLiquidacion.
        joinWithCuboBamLiquidacionPosiciones.

        //CALCULATED FIELDS
        withCodEspeciesSAM.
        withCodEspeciesSAM_RV.
        withCodPortafolio.
        withCodEspecieACAire.
        withCONTROL_FX_SPOT("coef_cer_fec_emision", "fec_inicio_emision", param("P_s_Especie_Spot")).
        withCONTROL_FX_SPOT("coef_cer_fec_vencimiento", "fec_vencimiento", param("P_s_Especie_Spot")).
        withCONTROL_FX_SPOT("imp_cotizacion_usd", "fec_info", param("P_s_Especie_Spot_Bimoneda")).
        withCoef_Tasa_Carry.
        withPrecioMercado.
        withPreciosDevengados.
        withPrecioContable.
        withPreciosDiaAnt.
        withImp_Cupones.
        joinWithCuponesBonosLiq.
        withCoef_Carry_Indexado.
        completeWithNulls(s"${database}.${table}").

        select_especies.save(s"${database}.${table}")

      // The metrics are built in pairs of market and accounting prices. The boolean argument is
      // false for the non-settled set and true for the settled set, which matches the "_liq"
      // suffix on the column names.
      EspeciesDsl.loadTableEspecies.
        joinWithImp_Cost_Of_Carry.
        checkpoint.
        joinWithCuponesBonosLiq.
        withPreciosDiaAnt.
        joinWithNumPosicionesLiqAcumuladas.

        //CALCULATED FIELDS ||  METRICAS:   MERCADO (NO LIQUIDADO + LIQUIDADO)    ******************************************************
        //  METRICAS           MERCADO (NO LIQUIDADO)
        withImp_Revaluo_Dia_X("imp_revaluo_dia_merc", "precio_mercado", false).
        withImp_Revaluo_Dia_Ant_X("imp_revaluo_dia_ant_merc", "precio_mercado", "precio_mercado_ant", false).
        withImp_Realizado_X("imp_realizado_merc", "precio_mercado_ant", false).
        withImp_Cupones.
        withImp_Intermediacion(false).
        withImp_Cash(false).
        joinWithCuboBamLiquidacionAnt.
        joinWithCuponesBonosLiqAnt.
        checkpoint.
        withImp_Neto_Dia_X("imp_neto_dia_merc").
        withImp_Clean_Pl_X("imp_clean_pl_merc").
        withImp_Posicion_X("imp_posicion_merc", "precio_mercado", false).
        withImp_Bruto_Dia_X("imp_bruto_dia_merc").

        //  METRICAS           CONTABLE (NO LIQUIDADA)
        withImp_Revaluo_Dia_X("imp_revaluo_dia_contable", "precio_contable", false).
        withImp_Revaluo_Dia_Ant_X("imp_revaluo_dia_ant_contable", "precio_contable", "precio_contable_ant", false).
        withImp_Realizado_X("imp_realizado_contable", "precio_contable_ant", false).
        withImp_Neto_Dia_X("imp_neto_dia_contable").
        withImp_Clean_Pl_X("imp_clean_pl_contable").
        withImp_Posicion_X("imp_posicion_contable", "precio_contable", false).
        withImp_Bruto_Dia_X("imp_bruto_dia_contable").

        //CALCULATED FIELDS ||  METRICAS: LIQUIDADO                               ******************************************************
        withTIR.
        withColumn("cod_portafolio_seg", null: org.apache.spark.sql.Column).
        withNum_Meses.
        withColumn("provision_amount", null: org.apache.spark.sql.Column). //TODO: Realizar cuadre con ARDA
        withModellicaUltLaborableMesAnterior.
        checkpoint.

        //TODO: calculos de staging y coberturas para pdte s2p
        withColumn("final_stage", null:org.apache.spark.sql.Column).
        withColumn("portfolio_ifrs9", null:org.apache.spark.sql.Column).

        //  METRICAS          MERCADO (LIQUIDADO)
        withImp_Intermediacion(true).
        withImp_Cash(true).
        withImp_Revaluo_Dia_X("imp_revaluo_dia_merc_liq", "precio_mercado", true).
        withImp_Revaluo_Dia_Ant_X("imp_revaluo_dia_ant_merc_liq", "precio_mercado", "precio_mercado_ant", true).
        withImp_Realizado_X("imp_realizado_merc_liq", "precio_mercado_ant", true).
        withImp_Neto_Dia_X("imp_neto_dia_merc_liq").
        withImp_Clean_Pl_X("imp_clean_pl_merc_liq").
        withImp_Posicion_X("imp_posicion_merc_liq", "precio_mercado", true).
        withImp_Bruto_Dia_X("imp_bruto_dia_merc_liq").

        //  METRICAS          CONTABLE (LIQUIDADO)
        withImp_Revaluo_Dia_X("imp_revaluo_dia_contable_liq", "precio_contable", true).
        withImp_Revaluo_Dia_Ant_X("imp_revaluo_dia_ant_contable_liq", "precio_contable", "precio_contable_ant", true).
        withImp_Realizado_X("imp_realizado_contable_liq", "precio_contable_ant", true).
        withImp_Neto_Dia_X("imp_neto_dia_contable_liq").
        withImp_Clean_Pl_X("imp_clean_pl_contable_liq").
        withImp_Posicion_X("imp_posicion_contable_liq", "precio_contable", true).
        withImp_Bruto_Dia_X("imp_bruto_dia_contable_liq").

        select_especies.save(s"${database}.${table}")

      //VALIDACIONES Y CALCULOS EXTRA: separa registros correctos e inconsistentes
      val (especiesOK, especiesInc) = EspeciesDsl.loadTableEspecies.
        joinWithImp_Neto_Mes_Merc.
        withImp_Rof_Dia_Alco.
        withImp_Margen_Dia_Alco.
        smartGroup

      // smartGroup returns a pair. The first element goes back to the main table through
      // select_especies.
      especiesOK.

        select_especies.save(s"${database}.${table}")

      // Inconsistent rows get their own projection and land in the "_inconsistencias" table, whose
      // partition for this load date was dropped above.
      especiesInc.

        select_especies_incons.
        save(s"${database}.${table}_inconsistencias")
    } else if (idaVuelta == "VUELTA") {

      // VUELTA recomputes no prices or metrics. It loads the table, adds the staging and
      // expected-loss columns, and saves again. It does not touch the inconsistencies partition.
      EspeciesDsl.loadTableEspecies.

        //CALCULATED FIELDS
        withArg_Staging.
        withArgExpectedLoss.

        select_especies.save(s"${database}.${table}")

    } else {
      // This throw leaves run before the final save, so a run with an unknown mode writes no
      // pretty log file.
      val exceptionStr = s"Valor para el argumento -l no válido. Se esperaba: IDA | MENSUAL | VUELTA. Se obtuvo: ${properties.idaVuelta}"
      throw new IllegalArgumentException(exceptionStr)
    }

    /***********************************************************************************
      * TABLON ESPECIES BUILDING PROCESS [END]                                          *
      **********************************************************************************/
    val endTime = System.currentTimeMillis()
    // The elapsed time covers everything from startTime through the last table write, but not the
    // log save that follows.
    val elapsedTime = ArdaExtensions.millisToHHmmss(endTime - startTime)

     // These closing lines are added to the trace just before it is saved.
     prettyLog
      .log("+++ FINISHED +++")
      .log(s"Elapsed Time: $elapsedTime")
      .log("++++++++++++++++")

    //SAVE PRETTY LOG
    prettyLog.save(prettyLogFullFileName)

  }
}
