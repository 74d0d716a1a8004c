/*
 * Reads the load date, database, table and staging database from the job's config section, loads
 * pars from the staging database's parameters table through getParameters, and keeps every SQL
 * text with its placeholders filled. All members are strict vals computed once, in declaration
 * order, when the object is built, so the parameter lookup and each substitution run before the
 * job sends its first query.
 */
package com.calnono.tablon.contratosmorosidad.config

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

class ContratosMorosidadSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  // Substitutes the ${...} placeholders with the settings and with the parameters whose key contains '$'
  private def replace(sql: String): String = {
    // Keys without '$' are ignored here, and ++ lets a parameter with one of the four built-in
    // keys override it: a "${table}" entry wins over the argument.
    val queryPars = pars.filter(t => t._1.contains('$'))

    val replaceMap = Map("${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database) ++ queryPars

    // Each pair is replaced literally, not as a regex, in the text built so far.
    replaceMap.foldLeft(sql)((acc, map) => acc.replaceAllLiterally(map._1, map._2))
  }

  val loadDate: String = config.getString("load_date")
  val database: String = config.getString("database")
  val table: String = config.getString("table")
  val stg_database: String = config.getString("stg_database")

  import com.calnono.arda.extensions.ArdaExtensions._

  val pars: Map[String, String] = getParameters(s"$stg_database.parameters")
  // replace reads pars and the four values above, so these lines stay below them. ${loadDateAnt} is left for the DSL.
  val tableContratosStep1: String = replace(config.getString("queries.tableContratosStep1"))
  val tableContratosStep2: String = replace(config.getString("queries.tableContratosStep2"))
  val tableContratosStep2DayBefore: String = replace(config.getString("queries.tableContratosStep2DayBefore"))
  val tableSubproducto: String = replace(config.getString("queries.tableSubproducto"))
  val tableRefinanciados: String = replace(config.getString("queries.tableRefinanciados"))
  val tableCtosRefinanciados: String = replace(config.getString("queries.tableCtosRefinanciados"))
  val tableContratosMorosidadDiariaAnt: String = replace(config.getString("queries.tableContratosMorosidadDiariaAnt"))
  val tableContratosMorosidad: String = replace(config.getString("queries.tableContratosMorosidad"))

  val createIfNotExistsTablonContratosMorosidad: String =
    replace(config.getString("queries.createTablonContratosMorosidad"))
  val createIfNotExistsTablonContratosMorosidadInconsistencias: String =
    replace(config.getString("queries.createTablonContratosMorosidadInconsistencias"))

}
