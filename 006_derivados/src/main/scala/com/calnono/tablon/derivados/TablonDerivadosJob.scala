package com.calnono.tablon.derivados

import com.calnono.supra.core.spark.util._
import com.calnono.arda.extensions._
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext
import com.calnono.tablon.derivados.DerivadosDSL._

object TablonDerivadosJob extends SQLSparkJob {

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    implicit val properties = new PropertiesManager(config)

    // Recogemos como variables locales los valores de database, table and load_date por que se usaran mas tarde
    val database: String = properties.outputDatabase
    val table: String = properties.outputTable
    val load_date: String = properties.loadDate

    val startTime = System.currentTimeMillis()
    val timestamp = ArdaExtensions.localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId

    // Creamos nuestro gestor de trazas y fijamos el nombre del fichero "pretty_trace"
    implicit val prettyLog = new PrettyTrace(sqlContext)
    val prettyLogFileName = timestamp + "_" + database +"_" + table + "__" + load_date + "_" + sparkJobId + ".log"
    val prettyLogFullFileName= properties.checkpointdir.replaceAllLiterally("checkpointdir", "/pretty_logs/" + table + "/") + prettyLogFileName
    prettyLog.log("   TABLON : " + database + "." + table)
    prettyLog.log("   DATA_DATE_PART: " + load_date)
    prettyLog.log("   TIMESTAMP: " + timestamp)
    prettyLog.log("   APPLICATION ID: " + sparkJobId)
    prettyLog.log("\n+++++++++++++++++++++++++++")

    // tablonAnteriorImpMtm lee la particion anterior de este tablon, que debe existir antes de la carga
    sqlContext.sql(properties.createTablonDerivados)

    // Lanzamos la query y procesamos los datos por tramos; cada checkpoint corta el plan, que de otro modo crece con cada paso
    val operaciones = startDerivados()
      .unionAllDF()
      .computeCodTipOperacion()
      .computeCodDirOperacion()
      .computeCodPortafolio()
      .checkpoint

    val swaps = operaciones.computeCodMonedaSwapBco()
      .computeImpNocionalOriginalSwapBco()
      .computeImpNocionalResidualSwapBco()
      .computeCodTipTasaSwapBco()
      .computePorcTasaSwapBco()
      .computeCodTasaBaseSwapBco()
      .computePorcTasaBaseSwapBco()
      .computeCodTipSpreadSwapBco()
      .computeCoefSpreadSwapBco()
      .computeCodMonedaSwapCli()
      .computeImpNocionalOriginalSwapCli()
      .computeImpNocionalResidualSwapCli()
      .computeCodTipTasaSwapCli()
      .computePorcTasaSwapCli()
      .computeCodTasaBaseSwapCli()
      .computePorcTasaBaseSwapCli()
      .computeCodTipSpreadSwapCli()
      .computeCoefSpreadSwapCli()
      .checkpoint

    val mtm = swaps.computeImpNpvBco()
      .computeImpNpvCli()
      .computeImpMtm()
      .computeImpMtmAntDiario()
      .computeImpMtmAntMensual()
      .computeImpMtmAntAnual()
      .checkpoint

    val resultados = mtm.computeImpDifFuturoMae()
      .joinImpPastCashAct()
      .computeImpPastCashAntDiario()
      .computeImpPastCashAntMensual()
      .computeImpPastCashAntAnual()
      .joinImpFinancingAct()
      .computeImpFinancingAntDiario()
      .computeImpFinancingAntMensual()
      .computeImpFinancingAntAnual()
      .checkpoint

    val carry = resultados.computeImpBrutoDiario()
      .computeImpBrutoMensual()
      .computeImpBrutoAnual()
      .computeImpNetoDiario()
      .computeImpNetoMensual()
      .computeImpNetoAnual()
      .computeCoefCarry()
      .computeCoefCarryMesAnt()
      .computeImpCarryMesAnt()
      .checkpoint

    val descuento = carry.computeCodCurvaDescuento()
      .computeCodPortafolioSwapCli()
      .computeCodTipInstrumento()
      .checkpoint

    val (derivadosOK, derivadosKO) = descuento.computeCoefFactorDescuentoPart1()
      .computeCoefFactorDescuentoPart2()
      .computeImpFxExposure()
      .computePrecioFuturoRFXMAEFechaAnterior()
      .rearrangeColumns() // solo las columnas del tablon llegan a la separacion, sin las auxiliares (array_plazo_tasa...)
      .smartGroup

    derivadosOK
      .rearrangeColumns()
      .save()

    derivadosKO
      .rearrangeColumnsInc()
      .saveInc()

    // Registramos el tiempo final, lo log-amos y lo guardamos
    val endTime = System.currentTimeMillis()
    val elapsedTime = ArdaExtensions.millisToHHmmss(endTime-startTime)
    prettyLog.log("+++ FINISHED +++")
    prettyLog.log("Elapsed Time: " + elapsedTime)
    prettyLog.log("++++++++++++++++")

    prettyLog.save(prettyLogFullFileName)
  }

}
