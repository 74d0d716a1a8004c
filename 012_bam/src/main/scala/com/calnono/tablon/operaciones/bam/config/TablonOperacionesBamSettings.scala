/*
 * Reads job settings from a Typesafe Config and a parameters table in the staging database, then
 * resolves every configured SQL query by filling its placeholders. Queries are resolved eagerly
 * while the object is constructed, so replace depends on loadDate, database, table, stg_database
 * and pars, which are declared and initialized before the first query field.
 */
package com.calnono.tablon.operaciones.bam.config

import com.calnono.arda.extensions.ArdaExtensions
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

class TablonOperacionesBamSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  val loadDate: String = config.getString("load_date")
  val database: String = config.getString("database")
  val table: String = config.getString("table")
  val stg_database: String = config.getString("stg_database")

  /**
   * Keys are lowercased, so a placeholder taken from this table matches query text only when
   * written in lowercase there.
   */
  val pars: Map[String, String] = ArdaExtensions.getParameters(s"${stg_database}.parameters")
    .map(t => (t._1.toLowerCase, t._2))

  val fullQualifiedTableName = s"$database.$table"

  println(s"$loadDate - $database - $table - $stg_database - $fullQualifiedTableName")

  /**
   * With base "/chk" and table "t", the directory becomes "/chk/t/" followed by the load date.
   */
  val checkpointdir = s"${config.getString("checkpointdir")}/${table}/${loadDate}"

  val tableInputBam: String =  replace(config.getString("queries.tableInputBam"))

  val tableParameters: String = replace(config.getString("queries.tableParameters"))

  val selectBam: String =  replace(config.getString("queries.selectBam"))

  val selectBamInconsistencias: String =  replace(config.getString("queries.selectBamInconsistencias"))

  val tableAssetControlFxSpot: String =  replace(config.getString("queries.tableAssetControlFxSpot"))

  val tableCotizacionesBcra: String =  replace(config.getString("queries.tableCotizacionesBcra"))

  val tableRelacionEspeciePortafolio: String =  replace(config.getString("queries.tableRelacionEspeciePortafolio"))

  val tableTipoOperaciones: String =  replace(config.getString("queries.tableTipoOperaciones"))

  val createIfNotExistsTablonOperacionesBam: String =  replace(config.getString("queries.createOperacionesBamIfNotExists"))

  val createIfNotExistsTablonOperacionesBamInconsistencias: String =  replace(config.getString("queries.createOperacionesBamInconsistenciasIfNotExists"))

  val tableOperacionesSamAnteriores: String =  replace(config.getString("queries.tableOperacionesSamAnteriores"))

  // Substitutes the ${...} placeholders with the settings and the parameters whose key contains '$'
  private def replace(sql: String): String = {
    // Only parameter keys containing '$' act as placeholders.
    val queryPars = pars.filter(_._1.contains('$'))
    // The parameters are appended last, so a parameter key such as "${database}" overrides the
    // setting with the same key.
    val replaceMap = Map("${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database
    ) ++ queryPars
    // Each key is replaced literally, for example "${database}.x" with database "db" becomes
    // "db.x".
    replaceMap.foldLeft(sql) { (acc, m) => acc.replaceAllLiterally(m._1, m._2) }
  }

}
