/*
 * Reads the job's settings from a Config and fills in SQL text by replacing literal placeholders
 * with those settings. The query vals go through replace, which fills in the load date and the
 * output database. parametersTable also gets the staging database. The create statements get only
 * the qualified table name. Column lists become sequences of names.
 */
package com.calnono.tablon.alertas

import com.typesafe.config.Config

/**
 * Every value is resolved once, in the constructor, and getString throws if a key is missing. loadDate, outputDatabase,
 * stagingDB and fullQualifiedTableName stay above the query vals, which read them.
 */
class PropertiesManager(config: Config) {

  val loadDate = config.getString("load_date")
  val outputDatabase = config.getString("database")
  val outputTable = config.getString("table")
  val stagingDB = config.getString("stagingDB")
  /**
   * For example, database "datalake" and table "tablon_alertas" give "datalake.tablon_alertas".
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"
  val checkpointdir = config.getString("checkpointdir")

  /**
   * Only ${loadDate} and ${DBName} are filled in here, so any other placeholder in these five
   * queries stays as written.
   */
  val tableAlertasWLM = replace(config.getString("queries.tableAlertasWLM"))
  val tableCambioEstados = replace(config.getString("queries.tableCambioEstados"))
  val tableAlertasGala = replace(config.getString("queries.tableAlertasGala"))
  val tableAlertasAML = replace(config.getString("queries.tableAlertasAML"))
  val tableAlertasWLMOnline = replace(config.getString("queries.tableAlertasWLMOnline"))

  /**
   * This is the only query where ${stagingDB} is filled in.
   */
  val parametersTable = replaceStagingDB(replace(config.getString("queries.parametersTable")))

  /**
   * Newlines are removed before splitting, but spaces are not: "a,\n b" gives Seq("a", " b"), and
   * an empty string gives Seq("").
   */
  val selectColumns = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsIncons = prepareColumns(config.getString("queries.selectColumnsIncons"))
  val createTablonAlertas = replaceFullQualifiedTableName(config.getString("queries.createTablonAlertas"))
  val createTablonAlertasInconsistencias = replaceFullQualifiedTableName(config.getString("queries.createTablonAlertasInconsistencias"))

  /**
   * The load date is replaced first, then the database name.
   */
  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  def prepareColumns(string: String) = string.replaceAll("\n", "").split(",").toSeq

  /**
   * This is a plain-text match, not a regex, and it replaces every occurrence.
   */
  def replaceLoadDate(sql: String): String = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql: String): String = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql: String): String = sql.replaceAllLiterally("${DBName}", outputDatabase)

  def replaceStagingDB(sql: String): String = sql.replaceAllLiterally("${stagingDB}", stagingDB)

}
