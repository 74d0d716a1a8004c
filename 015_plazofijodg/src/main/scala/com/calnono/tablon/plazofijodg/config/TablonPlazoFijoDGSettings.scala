/*
 * Reads the load date, the database names and the SQL query templates from a Typesafe Config, then
 * fills the `${...}` placeholders in each query. Building it loads the staging database's
 * parameters table through getParameters. Entries in that table whose keys contain '$' are
 * substituted along with the settings, so construction needs that table to be reachable.
 */
package com.calnono.tablon.plazofijodg.config

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

class TablonPlazoFijoDGSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  // Substitutes the ${...} placeholders with the settings and with the parameters whose key contains '$'
  private def replace(sql: String): String = {
    val queryPars = pars.filter(t => t._1.contains('$'))

    // `++` lets a parameter row override a fixed key: a row keyed `${table}` replaces the table
    // setting.
    val replaceMap = Map("${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database) ++ queryPars

    // Replacements run in map iteration order, and placeholders that have no entry stay in the SQL
    // as literal text.
    replaceMap.foldLeft(sql)((acc, map) => acc.replaceAllLiterally(map._1, map._2))
  }

  val loadDate: String = config.getString("load_date")
  val database: String = config.getString("database")
  val table: String = config.getString("table")
  val stg_database: String = config.getString("stg_database")

  import com.calnono.arda.extensions.ArdaExtensions._

  /**
   * Vals initialize in declaration order, and replace reads pars, loadDate and the other settings.
   * Any query val moved above these lines would meet null values when it is built.
   */
  val pars: Map[String, String] = getParameters(s"$stg_database.parameters")
  /**
   * A missing config key makes getString throw, which fails construction.
   */
  val tablePlazoFijoDG: String = replace(config.getString("queries.selectTablonPlazoFijo"))
  val tablePlazoFijoOrigen: String = replace(config.getString("queries.tablePlazoFijoOrigen"))
  val tableFinanciacion: String = replace(config.getString("queries.tableFinanciacion"))
  val tableAssetControlFxSpot: String = replace(config.getString("queries.tableAssetControlFxSpot"))
  val tableParametrosLiquidez: String = replace(config.getString("queries.tableParametrosLiquidez"))

  val createIfNotExistsTablonPlazoFijoDG: String =
    replace(config.getString("queries.createTablonPlazoFijoDG"))
  val createIfNotExistsTablonPlazoFijoDGInconsistencias: String =
    replace(config.getString("queries.createTablonPlazoFijoDGInconsistencias"))

}
