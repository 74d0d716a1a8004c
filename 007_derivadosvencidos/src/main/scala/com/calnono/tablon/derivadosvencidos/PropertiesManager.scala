/*
 * Turns configuration keys into job settings and ready-to-run SQL text. The plain settings are
 * read first, and the query fields are built from them in declaration order. Each query text
 * passes through literal placeholder substitutions. Column lists are split into sequences.
 */
package com.calnono.tablon.derivadosvencidos

import com.typesafe.config.Config

/**
  * Reads the job settings and SQL statements from the configuration, with their placeholders resolved.
  */
class PropertiesManager(config: Config) {

  /**
   * Declared above the query fields because vals initialise top to bottom, and replace reads
   * loadDate and outputDatabase; moved below, they would still be null.
   */
  val loadDate = config.getString("load_date")

  val outputDatabase = config.getString("database")

  val outputTable = config.getString("table")

  val stagingDB = config.getString("stagingDB")

  /**
   * For example, database "db" and table "t" give "db.t", which the CREATE statements substitute.
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"

  val checkpointdir = config.getString("checkpointdir")

  //SQLs to extract data
  val tableDerivados: String = replace(config.getString("queries.tableDerivados"))
  val tableDerivadosResultados: String = replace(config.getString("queries.tableDerivadosResultados"))

  val tableDerivadosVencidosAnterior: String = replace(config.getString("queries.tableDerivadosVencidosAnterior"))
  val tableAssetControlFuturesRFX: String = replace(config.getString("queries.tableAssetControlFuturesRFX"))
  val tableAssetControlFuturesMAE: String = replace(config.getString("queries.tableAssetControlFuturesMAE"))
  val tableCalendarioMercado: String = replace(config.getString("queries.tableCalendarioMercado"))

  val getLaborableAnterior: String = replace(config.getString("queries.getLaborableAnterior"))
  val getMaxDataDatePartCalendario: String = replace(config.getString("queries.getMaxDataDatePartCalendario"))

  val getLaborableAnterior_fec_yyyy_mm_dd: String = replace(config.getString("queries.getLaborableAnterior_fec_yyyy_mm_dd"))

  /**
   * Gets the usual load date and database substitution first, then ${stagingDB} as well.
   */
  val parametersTable: String = replaceStagingDB(replace(config.getString("queries.parametersTable")))

  val selectColumns: Seq[String] =
    prepareColumns(config.getString("queries.selectColumns"))

  val selectColumnsIncons: Seq[String] =
    prepareColumns(config.getString("queries.selectColumnsIncons"))

  //SQLs to create table
  val createTablonDerivadosVencidos: String = replaceFullQualifiedTableName(config.getString("queries.createTablonDerivadosVencidos"))

  val createTablonDerivadosVencidosInconsistencias: String = replaceFullQualifiedTableName(config.getString("queries.createTablonDerivadosVencidosInconsistencias"))

  /**
   * The load date is substituted before ${DBName}; each substitution is literal, not a regex, and
   * replaces every occurrence.
   */
  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  /**
   * Newlines are dropped but spaces are kept, so "a,\n b" yields Seq("a", " b").
   */
  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  def replaceLoadDate(sql: String) = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql: String) = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql: String) = sql.replaceAllLiterally("${DBName}", outputDatabase)

  def replaceTableName(sql: String) = sql.replaceAllLiterally("${tableName}", outputTable)

  def replaceStagingDB(sql: String) = sql.replaceAllLiterally("${stagingDB}", stagingDB)

}
