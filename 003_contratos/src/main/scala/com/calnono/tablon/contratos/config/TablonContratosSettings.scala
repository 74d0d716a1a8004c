/*
 * Builds the settings of the contratos load from a Typesafe Config: a few global names and
 * switches, a parameter map read from the staging database's parameters table, and one SQL string
 * per query key with its placeholders already substituted. Every field is computed eagerly in the
 * constructor, in declaration order, so the scalar values and pars exist before replace is first
 * called by the query fields. Templates that feed both a Dia and a Mes field are read twice and
 * differ only in the value written into ${dia_o_mes}.
 */
package com.calnono.tablon.contratos.config

import com.calnono.arda.extensions.ArdaExtensions
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

/**
 * Each getString below throws a ConfigException when its key is missing or is not a string, so an
 * incomplete config fails construction instead of producing a partly filled object. The implicit
 * SQLContext is handed on explicitly to the parameters lookup.
 */
class TablonContratosSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  // variables globales
  val loadDate: String = config.getString("load_date")
  /**
   * database, table, stg_database, ifrs9_database and loadDate are the five values substituted by
   * replace; dailymonthly, cargaOrigPD and idaVuelta are only exposed as fields here.
   */
  val database: String = config.getString("database")
  val table: String = config.getString("table")
  val stg_database: String = config.getString("stg_database")
  val ifrs9_database: String = config.getString("ifrs9_database")
  val dailymonthly: String = config.getString("dailymonthly")
  val cargaOrigPD: String = config.getString("cargaOrigPD")
  val idaVuelta: String = config.getString("idaVuelta")
  /**
   * Joins the configured base, table and load date with '/': base "/ck", table "tc" and loadDate
   * "L" give "/ck/tc/L". It must stay below table and loadDate, because a val read before its own
   * initialisation is still null.
   */
  val checkpointdir: String = s"${config.getString("checkpointdir")}/$table/$loadDate"

  /**
   * Key-value map read from <stg_database>.parameters, once per construction; its keys that
   * contain '$' later act as extra placeholders in replace.
   */
  val pars: Map[String, String] = ArdaExtensions.getParameters(s"$stg_database.parameters")(sqlCtxt)

  // Prints the whole map to standard output on each construction.
  println(pars) // se imprimen los parametros

  // sustituye en la query los parametros globales y los de la tabla de parametros cuya clave contiene '$'
  private def replace(sql: String): String = {

    // Only keys containing '$' are used as placeholders; other entries stay in pars and never
    // change SQL text.
    val queryPars: Map[String, String] = pars.filter(t => t._1 contains '$')

    // Because queryPars is appended with ++, a parameters-table key equal to one of these five
    // placeholders, for example "${table}", overrides the config value for it.
    val replaceMap: Map[String, String] = Map(
      "${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database,
      "${ifrs9_database}" -> ifrs9_database
    ) ++ queryPars

    // Each pair is a literal, non-regex replace-all on the text left by the previous pair: "select
    // * from ${database}.${table}" with database "rd" and table "tc" becomes "select * from
    // rd.tc". Map iteration order is not fixed, so a value that itself contains another
    // placeholder may or may not have it substituted. A placeholder with no entry, such as
    // ${dia_o_mes}, is left as it is.
    replaceMap.foldLeft(sql) { (acc, map) => acc.replaceAllLiterally(map._1, map._2) }
  }

  // queries de creacion de las tablas
  val tableCtoActivoDiaArf: String = replace(config.getString("queries.tableCtoActivoArf")) replaceAllLiterally("${dia_o_mes}", "DIA")

  /**
   * In each Dia field replace runs first and ${dia_o_mes} is filled with DIA afterwards, so a
   * parameters-table entry keyed "${dia_o_mes}" would be substituted first and leave nothing for
   * DIA to replace.
   */
  val tableCtoActivoDiaCco: String = replace(config.getString("queries.tableCtoActivoCco")) replaceAllLiterally("${dia_o_mes}", "DIA")

  val tableCtoActivoDiaCre: String = replace(config.getString("queries.tableCtoActivoCre")) replaceAllLiterally("${dia_o_mes}", "DIA")

  val tableCtoActivoDiaPre: String = replace(config.getString("queries.tableCtoActivoPre")) replaceAllLiterally("${dia_o_mes}", "DIA")

  val tableCtoPasivoDiaCta: String = replace(config.getString("queries.tableCtoPasivoCta")) replaceAllLiterally("${dia_o_mes}", "DIA")

  val tableCtoPasivoDiaPlz: String = replace(config.getString("queries.tableCtoPasivoPlz")) replaceAllLiterally("${dia_o_mes}", "DIA")

  val tableCtoCtgDia: String = replace(config.getString("queries.tableCtoCtg")) replaceAllLiterally("${dia_o_mes}", "DIA")

  val tableCtoActivoDiaPreP4546: String = replace(config.getString("queries.tableCtoActivoPreP45P46")) replaceAllLiterally("${dia_o_mes}", "DIA")

  /**
   * The Mes fields reread the same keys as the Dia fields and differ only in writing MES into
   * ${dia_o_mes}; a template without that placeholder gives identical Dia and Mes text.
   */
  val tableCtoActivoMesArf: String = replace(config.getString("queries.tableCtoActivoArf")) replaceAllLiterally("${dia_o_mes}", "MES")

  val tableCtoActivoMesCco: String = replace(config.getString("queries.tableCtoActivoCco")) replaceAllLiterally("${dia_o_mes}", "MES")

  val tableCtoActivoMesCre: String = replace(config.getString("queries.tableCtoActivoCre")) replaceAllLiterally("${dia_o_mes}", "MES")

  val tableCtoActivoMesPre: String = replace(config.getString("queries.tableCtoActivoPre")) replaceAllLiterally("${dia_o_mes}", "MES")

  val tableCtoPasivoMesCta: String = replace(config.getString("queries.tableCtoPasivoCta")) replaceAllLiterally("${dia_o_mes}", "MES")

  val tableCtoPasivoMesPlz: String = replace(config.getString("queries.tableCtoPasivoPlz")) replaceAllLiterally("${dia_o_mes}", "MES")

  val tableCtoCtgMes: String = replace(config.getString("queries.tableCtoCtg")) replaceAllLiterally("${dia_o_mes}", "MES")

  val tableCtoActivoMesPreP4546: String = replace(config.getString("queries.tableCtoActivoPreP45P46")) replaceAllLiterally("${dia_o_mes}", "MES")

  /**
   * From here on templates get only the replace substitutions, so any ${dia_o_mes} in them stays
   * as literal text.
   */
  val tableContratoGarra: String = replace(config.getString("queries.tableContratoGarra"))

  val tableContratosRefinanciados: String = replace(config.getString("queries.tableContratosRefinanciados"))

  val tableGestionGastosHonorarios: String = replace(config.getString("queries.tableGestionGastosHonorarios"))

  val tableGestionMoraTardia: String = replace(config.getString("queries.tableGestionMoraTardia"))

  val tableGestionMoraTardiaCodEstado30: String = replace(config.getString("queries.tableGestionMoraTardiaCodEstado30"))

  val tableMoriaAbandonos: String = replace(config.getString("queries.tableMoriaAbandonos"))

  val tableRelacionContratoCliente: String = replace(config.getString("queries.tableRelacionContratoCliente"))

  val tableRelacionContratoClienteCuentasRecaudadoras: String = replace(config.getString("queries.tableRelacionContratoClienteCuentasRecaudadoras"))

  val tableMarcaComite: String = replace(config.getString("queries.tableMarcaComite"))

  val tablePersonas: String = replace(config.getString("queries.tablePersonas"))

  val tableUnidadControl: String = replace(config.getString("queries.tableUnidadControl"))

  val tableSegmentoCliente: String = replace(config.getString("queries.tableSegmentoCliente"))

  val tableProducto: String = replace(config.getString("queries.tableProducto"))

  val tableGarantia: String = replace(config.getString("queries.tableGarantia"))

  val tableBienGarantia: String = replace(config.getString("queries.tableBienGarantia"))

  val tableTipoBienRaiz: String = replace(config.getString("queries.tableTipoBienRaiz"))

  val tableContratosAdsf: String = replace(config.getString("queries.tableContratosAdsf"))

  val tableMaestroAtributos: String = replace(config.getString("queries.tableMaestroAtributos"))

  val tableCotizacion: String = replace(config.getString("queries.tableCotizacion"))

  val tableSubproducto: String = replace(config.getString("queries.tableSubproducto"))

  /**
   * The create strings are built the same way; this class only substitutes their text and runs
   * none of them.
   */
  val createTableDtCtoOds: String = replace(config.getString("queries.createTableDtCtoOds"))

  val createTableContratos: String = replace(config.getString("queries.createTableContratos"))

  val createTableContratosInconsistencias: String = replace(config.getString("queries.createTableContratosInconsistencias"))


  // tablas auxiliares modelos ifrs9

  val tableContratos: String = replace(config.getString("queries.tableContratos"))

  val tableCalendarioLabAnterior: String = replace(config.getString("queries.tableCalendarioLabAnterior"))

  val tableCalendarioUltLabMesAnterior: String = replace(config.getString("queries.tableCalendarioUltLabMesAnterior"))

  val tableDemoraLabAnterior: String = replace(config.getString("queries.tableDemoraLabAnterior"))

  val tableDemoraLabAnteriorGUA: String = replace(config.getString("queries.tableDemoraLabAnteriorGUA"))

  val tableModellicaUltLabMesAnterior: String = replace(config.getString("queries.tableModellicaUltLabMesAnterior"))

  val tableModellicaUltLabMesAnteriorGUA: String = replace(config.getString("queries.tableModellicaUltLabMesAnteriorGUA"))

  val tablePDOriginacion: String = replace(config.getString("queries.tablePDOriginacion"))

  val tablePDOriginacionGUA: String = replace(config.getString("queries.tablePDOriginacionGUA"))

  val tableArgExpectedLoss: String = replace(config.getString("queries.tableArgExpectedLoss"))

  val tableArgStaging: String = replace(config.getString("queries.tableArgStaging"))

  val tableImportes: String = replace(config.getString("queries.tableImportes"))

  val tableMesesInactividadTarjeta: String = replace(config.getString("queries.tableMesesInactividadTarjeta"))

  val tableMesesInactividadTarjetaGUA: String = replace(config.getString("queries.tableMesesInactividadTarjetaGUA"))

  val tableCtoActivoCreReq3Caso1: String = replace(config.getString("queries.tableCtoActivoCreReq3Caso1"))

  val tableCtoActivoCreReq3Caso2: String = replace(config.getString("queries.tableCtoActivoCreReq3Caso2"))

  val tableMaestroCuentasAuxiliarReq4: String = replace(config.getString("queries.tableMaestroCuentasAuxiliarReq4"))

  val tableAcuerdosEspecialesReq4: String = replace(config.getString("queries.tableAcuerdosEspecialesReq4"))

  val tablePromocionesReq4: String = replace(config.getString("queries.tablePromocionesReq4"))

  val tableAcuerdosImpLim: String = replace(config.getString("queries.tableAcuerdosImpLim"))

  val tableAcuerdosTasaInt: String = replace(config.getString("queries.tableAcuerdosTasaInt"))

  val tableGestionContratosCastigados: String = replace(config.getString("queries.tableGestionContratosCastigados"))

  val tableContratosMorosidadMes: String = replace(config.getString("queries.tableContratosMorosidadMes"))

  val tableContratosMorosidadMesGUA: String = replace(config.getString("queries.tableContratosMorosidadMesGUA"))

  val tableGarantiaImpMaxCobertura: String = replace(config.getString("queries.tableGarantiaImpMaxCobertura"))

  val tableContratosDuplicados: String = replace(config.getString("queries.tableContratosDuplicados"))

  val tableContratosDuplicadosCogerUno: String = replace(config.getString("queries.tableContratosDuplicadosCogerUno"))

  val tableRelacionCierreSucursal: String = replace(config.getString("queries.tableRelacionCierreSucursal"))

  val tableIdfCtoSupraDiaAnterior: String = replace(config.getString("queries.tableIdfCtoSupraDiaAnterior"))

  val tableMarcaRefinanciados: String = replace(config.getString("queries.tableMarcaRefinanciados"))

  val tableMarcaContingente: String = replace(config.getString("queries.tableMarcaContingente"))

  val tablePerfilesBP: String = replace(config.getString("queries.tablePerfilesBP"))

  val tablePrest: String = replace(config.getString("queries.tablePrest"))

  val tableMarcasRiesgo: String = replace(config.getString("queries.tableMarcasRiesgo"))

  val tableMarcaExclusion: String = replace(config.getString("queries.tableMarcaExclusion"))

  val tableVuelcoContratos: String = replace(config.getString("queries.tableVuelcoContratos"))

  val tableDetalleContratosContingente: String = replace(config.getString("queries.tableDetalleContratosContingente"))

  val tableDetalleContratosBanktrade: String = replace(config.getString("queries.tableDetalleContratosBanktrade"))

  val tableContratosDeudoresAdic: String = replace(config.getString("queries.tableContratosDeudoresAdic"))

  /**
   * If this or any earlier key is missing, construction stops there, after the parameters lookup
   * and print have already run.
   */
  val tableDtCtoOds: String = replace(config.getString("queries.tableDtCtoOds"))

}
