/*
 * Reads the load date, database names and SQL templates from a Typesafe Config, and fetches a
 * parameter map for the staging database with getParameters. Each query string has its
 * placeholders filled once, at construction.
 */
package com.calnono.tablon.plazofijo.flujo.config

import com.typesafe.config.Config
import com.calnono.arda.extensions.ArdaExtensions._
import org.apache.spark.sql.SQLContext

class TablonPlazoFijoFlujoSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  val loadDate = config.getString("load_date")
  val database: String = config.getString("database")
  val table = config.getString("table")
  val stg_database: String  = config.getString("stg_database")
  /**
   * Keep this above the query vals: class vals initialize in declaration order, and replace reads
   * pars and the settings above.
   */
  val pars: Map[String,String] = getParameters(s"$stg_database.parameters")

  /**
   * Removes newlines, then splits on commas, so "a,\nb" gives Seq("a", "b"); spaces around names
   * are kept.
   */
  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n","").split(",").toSeq

  val tablePlazoFijoFlujo: String = replace(config.getString("queries.tablePlazoFijoFlujo"))
  val tableBucketLiquidez: String = replace(config.getString("queries.tableBucketLiquidez"))

  val createIfNotExistsTablonPlazoFijoFlujo: String = replace(config.getString("queries.createTablonPlazoFijoFlujo"))
  val createIfNotExistsTablonPlazoFijoFlujoInconsistencias: String = replace(config.getString("queries.createTablonPlazoFijoFlujoInconsistencias"))

  val selectColumns: Seq[String] = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsIncons: Seq[String] = prepareColumns(config.getString("queries.selectColumnsIncons"))

  // Substitutes the ${...} placeholders with the settings and with the parameters whose keys contain '$'
  private def replace(sql: String) = {

    val queryPars = pars.filter(t => t._1.contains('$'))

    // On a duplicate key, ++ keeps the parameter's value over the setting's.
    val replaceMap = Map("${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database) ++ queryPars

    // Each substitution runs on the text left by the earlier ones.
    replaceMap.foldLeft(sql)((acc, map) => acc.replaceAllLiterally(map._1, map._2))
  }

}
