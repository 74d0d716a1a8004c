/*
 * Reads the load date and table names from the configuration, loads parameters from the staging
 * database, and turns each configured SQL text into a ready statement by literal placeholder
 * substitution at construction time.
 */
package com.calnono.tablon.plazofijomayordg.config

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

class TablonPlazoFijoMayorDGSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  // Substitutes the ${...} placeholders with the settings and with the parameters whose key contains '$'
  private def replace(sql: String): String = {
    // Only parameters whose key contains '$' act as placeholders; the rest are not used here.
    val queryPars = pars.filter(t => t._1.contains('$'))

    // Parameter entries come last, so one keyed exactly like "${table}" replaces the setting's
    // value.
    val replaceMap = Map("${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database) ++ queryPars

    // Each substitution runs on the output of the previous one, in the map's iteration order.
    replaceMap.foldLeft(sql)((acc, map) => acc.replaceAllLiterally(map._1, map._2))
  }

  val loadDate: String = config.getString("load_date")
  val database: String = config.getString("database")
  val table: String = config.getString("table")
  val stg_database: String = config.getString("stg_database")

  import com.calnono.arda.extensions.ArdaExtensions._

  val pars: Map[String, String] = getParameters(s"$stg_database.parameters")
  // replace reads pars and the four values above, so these lines stay below them.
  val tablePlazoFijoMayorDG: String = replace(config.getString("queries.selectTablonPlazoFijoMayorDG"))
  val tablePlazoFijoMayoristaOrigen: String = replace(config.getString("queries.tablePlazoFijoMayoristaOrigen"))
  val tableFinanciacion: String = replace(config.getString("queries.tableFinanciacion"))
  val tableAssetControlFxSpot: String = replace(config.getString("queries.tableAssetControlFxSpot"))

  val createIfNotExistsTablonPlazoFijoMayorDG: String =
    replace(config.getString("queries.createTablonPlazoFijoMayorDG"))
  val createIfNotExistsTablonPlazoFijoMayorDGInconsistencias: String =
    replace(config.getString("queries.createTablonPlazoFijoMayorDGInconsistencias"))

}
