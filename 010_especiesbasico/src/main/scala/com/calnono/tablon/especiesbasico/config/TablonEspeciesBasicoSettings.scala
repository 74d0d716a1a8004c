/*
 * Reads the load date and database names from the job's section, loads the parameters table of the
 * staging database, and turns each configured SQL text into a query by replacing its placeholders.
 */
package com.calnono.tablon.especiesbasico.config

import com.calnono.arda.extensions.ArdaExtensions.getParameters
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

class TablonEspeciesBasicoSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  val loadDate: String = config.getString("load_date")
  val database: String = config.getString("database")
  val table: String = config.getString("table")
  val stg_database: String = config.getString("stg_database")

  // Must stay above the query vals, which replace reads it for.
  val pars: Map[String, String] = getParameters(s"$stg_database.parameters")

  //queries
  val tableAireSensCurvesARG: String = replace(config.getString("queries.tableAireSensCurvesARG"))
  val tableEspeciesBasico: String = replace(config.getString("queries.selectTablonEspeciesBasico"))
  // creates
  val createIfNotExistsTablonEspeciesBasico: String = replace(config.getString("queries.createTablonEspeciesBasico"))
  val createIfNotExistsEspeciesBasicoIncons: String = replace(config.getString("queries.createTablonEspeciesBasicoIncons"))

  // Substitutes the ${...} placeholders with the settings and with the parameters whose key contains '$'
  private def replace(sql: String): String = {
    // Only parameter keys that contain a '$' act as placeholders, such as one written ${x}.
    val queryPars = pars.filter(t => t._1.contains('$'))

    // Parameters are appended last, so one keyed ${loadDate} would override the setting. For
    // example, loadDate 20240110 turns '${loadDate}' into '20240110'.
    val replaceMap = Map(
      "${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database) ++ queryPars

    replaceMap.foldLeft(sql)((acc, map) => acc.replaceAllLiterally(map._1, map._2))
  }
}
