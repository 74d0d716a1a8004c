/*
 * Reads the job's settings from a Typesafe Config and exposes the ready-to-run SQL texts and
 * column lists. Query templates get their ${...} placeholders replaced literally with the load
 * date, output database, staging database or qualified table name. Column lists are turned into
 * sequences for selectExpr.
 */
package com.calnono.tablon.expediente

import com.typesafe.config.Config

class PropertiesManager(config:Config) {
  val loadDate = config.getString("load_date")
  val outputDatabase: String = config.getString("database")
  val outputTable: String = config.getString("table")
  val stagingDB: String = config.getString("stagingDB")

  val fullQualifiedTableName: String = outputDatabase + "." + outputTable
  /**
   * With checkpointdir "/ck", table "t" and loadDate "L", this yields "/ck/t/L".
   */
  val checkpointdir : String = config.getString("checkpointdir") + "/" + outputTable + "/"+loadDate

  /**
   * Vals are initialized top to bottom. fullQualifiedTableName, loadDate and the database names
   * must stay declared above the vals that substitute them, or those values would still be null
   * during substitution.
   */
  val createTablonExpediente : String = replaceFullQualifiedTableName(config.getString("queries.createTablonExpediente"))
  val createTablonExpedienteInconsistencias : String = replaceFullQualifiedTableName(config.getString("queries.createTablonExpedienteInconsistencias"))

  val selectColumns : Seq[String] = prepareColumns(config.getString("queries.selectColumns"))

  val tableExpedientes: String = replaceBDDate(config.getString("queries.tableExpedientes"))
  val tableResolucionAlcance: String = replaceBDDate(config.getString("queries.tableResolucionAlcance"))
  val tableExpedientesPendiente: String = replaceBDDate(config.getString("queries.tableExpedientesPendiente"))
  val tablePrimerExpedientesPendiente: String = replaceBDDate(config.getString("queries.tablePrimerExpedientesPendiente"))
  val parametersTable: String = replaceDBSta(config.getString("queries.parametersTable"))
  val selectColumnsIncons: Seq[String] = prepareColumns(config.getString("queries.selectColumnsIncons"))

  /**
   * The load date is substituted first, then ${DBName} is replaced with the output database.
   */
  def replaceBDDate(sql:String): String = replaceDBName(replaceLoadDate((sql)))

  /**
   * For "a,\nb" this gives Seq("a","b"). Spaces around entries are kept, and an empty string
   * yields a single empty entry.
   */
  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  def replaceLoadDate(sql:String): String = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql:String): String = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql:String): String =sql.replaceAllLiterally("${DBName}", outputDatabase)

  def replaceDBSta(sql:String): String = sql.replaceAllLiterally("${stagingDB}", stagingDB)


}
