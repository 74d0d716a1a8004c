/*
 * Exposes the job's config values and SQL texts with their placeholders filled, reading the config
 * again on every call. Only pars, the parameters fetched from the staging database's parameters
 * table, is computed once, at construction, and every query def, including the create statements,
 * substitutes from that same pars.
 */
package com.calnono.tablon.cuentasdg.config

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

/**
 * The DSL calls every member with (), so each is a def; the queries are read and filled on each call.
 */
class TablonCuentasDGSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  import com.calnono.arda.extensions.ArdaExtensions._

  // Substitutes the ${...} placeholders with the settings and with the parameters whose key contains '$'
  private def replace(sql: String): String = {
    val queryPars = pars.filter(t => t._1.contains('$'))

    // A parameter with one of these four keys overrides the config value, since ++ keeps the
    // right-hand entry.
    val replaceMap = Map("${loadDate}" -> loadDate(),
      "${database}" -> database(),
      "${table}" -> table(),
      "${stg_database}" -> stg_database()) ++ queryPars

    replaceMap.foldLeft(sql)((acc, map) => acc.replaceAllLiterally(map._1, map._2))
  }

  def loadDate(): String = config.getString("load_date")
  def database(): String = config.getString("database")
  def table(): String = config.getString("table")
  def stg_database(): String = config.getString("stg_database")

  /**
   * This val is set during construction, before any caller can reach replace, so replace never
   * sees it unset.
   */
  val pars: Map[String, String] = getParameters(s"${stg_database()}.parameters")

  def tableCuentasDG(): String = replace(config.getString("queries.selectTablonCuentasDG"))
  def tableCuentasOrigen(): String = replace(config.getString("queries.tableCuentasOrigen"))
  def tableFinanciacion(): String = replace(config.getString("queries.tableFinanciacion"))
  def tableAssetControlFxSpot(): String = replace(config.getString("queries.tableAssetControlFxSpot"))
  def tableAltairCuentas(): String = replace(config.getString("queries.tableAltairCuentas"))

  def createIfNotExistsTablonCuentasDG(): String = replace(config.getString("queries.createTablonCuentasDG"))
  def createIfNotExistsTablonCuentasDGInconsistencias(): String =
    replace(config.getString("queries.createTablonCuentasDGInconsistencias"))

}
