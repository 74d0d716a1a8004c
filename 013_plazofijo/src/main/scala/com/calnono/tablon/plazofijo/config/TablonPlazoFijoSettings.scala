/*
 * Reads a job's settings from a Typesafe Config and builds its SQL texts from them. Plain keys are
 * read first, then a parameter map is loaded from the parameters table of the staging database.
 * Each query string then goes through replace, which fills its placeholders from those values.
 * Scala initializes vals in declaration order, so every query val must stay below loadDate,
 * database, table, stg_database and pars, or replace would see nulls.
 */
package com.calnono.tablon.plazofijo.config

import com.calnono.arda.extensions.ArdaExtensions
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

import scala.util.Try

class TablonPlazoFijoSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  val loadDate: String = config.getString("load_date")

  val database: String = config.getString("database")
  val table: String = config.getString("table")

  val stg_database: String = config.getString("stg_database")
  /**
   * The table name is built from stg_database, which therefore must be declared above.
   */
  val pars: Map[String, String] = ArdaExtensions.getParameters(s"$stg_database.parameters")

  val tablePlazoFijo: String = replace(config.getString("queries.selectTablonPlazoFijo"))

  val tablePlazoFijoCabecera: String = replace(config.getString("queries.tablePlazoFijoCabecera"))

  val tablePlazoFijoCabeceraNumTitulares: String = replace(config.getString("queries.tablePlazoFijoCabeceraNumTitulares"))

  val tableParametrosLiquidez: String = replace(config.getString("queries.tableParametrosLiquidez"))

  val tableJerarquiaPalm: String = replace(config.getString("queries.tableJerarquiaPalm"))

  val tableClientes: String = replace(config.getString("queries.tableClientes"))

  val tablePlanCuentas: String = replace(config.getString("queries.tablePlanCuentas"))

  val tableBucketLiquidez: String = replace(config.getString("queries.tableBucketLiquidez"))

  val tableBucketTasa: String = replace(config.getString("queries.tableBucketTasa"))

  val tableAssetControlFxSpot: String = replace(config.getString("queries.tableAssetControlFxSpot"))

  val tablePlazoFijoFlujo: String = replace(config.getString("queries.tablePlazoFijoFlujo"))

  val tableTasaReferencia: String = replace(config.getString("queries.tableTasaReferencia"))

  val tableMaxTasaReferencia: String = replace(config.getString("queries.tableMaxTasaReferencia"))

  /**
   * Falls back to 0 when the key is missing or is not an integer.
   */
  val coalesceAll: Int = Try(config.getInt("storage.coalesceAll")).getOrElse(0)

  val createIfNotExistsTablonPlazoFijo: String = replace(config.getString("queries.createTablonPlazoFijo"))

  val createIfNotExistsTablonPlazoFijoInconsistencias: String = replace(config.getString("queries.createTablonPlazoFijoInconsistencias"))

  // Substitutes the ${...} placeholders with the settings and with the parameters whose key contains '$'
  private def replace(sql: String): String = {

    // Only parameter keys holding '$' are used, as literal placeholder texts.
    val queryPars = pars.filter(t => t._1.contains('$'))

    // The parameters are added last with ++, so a parameter whose key is, for example,
    // "${database}" overrides the setting of that name.
    val replaceMap = Map(
      "${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database
    ) ++ queryPars

    // Each pair is replaced as literal text, not as a regex. For example, "${database}.t" with
    // database "db" becomes "db.t".
    replaceMap.foldLeft(sql)((acc, m) => acc.replaceAllLiterally(m._1, m._2))

  }

}
