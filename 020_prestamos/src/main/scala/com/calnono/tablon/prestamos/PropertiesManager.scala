/*
 * Reads the run settings from a Typesafe Config and turns them into ready-to-run SQL strings and
 * column lists, filling `${...}` placeholders with values read earlier in the same class. Query
 * strings go through `replace`, so `${loadDate}` and then `${DBName}` are filled. The CREATE
 * statements only get `${fullQualifiedTableName}`. Because vals initialize in declaration order,
 * the plain settings must stay above the queries that use them.
 */
package com.calnono.tablon.prestamos

import com.typesafe.config.Config

/**
  * Parsea e interpreta el fichero de propiedades, resolviendo los placeholders de queries intermedias.
  * @param config fichero con las propiedades de ejecución
  */
class PropertiesManager(config: Config) {
  val loadDate: String = config.getString("load_date")

  val outputDatabase: String = config.getString("database")
  val outputTable: String = config.getString("table")
  val stagingDB: String = config.getString("stagingDB")
  val fullQualifiedTableName: String = outputDatabase + "." + outputTable
  val checkpointdir = config.getString("checkpointdir")

  /**
   * Depends on `loadDate` and `outputDatabase` being set above; moved below this line, they would
   * not yet hold their config values here.
   */
  val query1: String = replace(config.getString("queries.query1"))
  val tableRelacionContratoCliente: String = replace(config.getString("queries.tableRelacionContratoCliente"))
  val query2: String = replace(config.getString("queries.query2"))
  val tableGarantia: String = replace(config.getString("queries.tableGarantia"))
  val query3: String = replace(config.getString("queries.query3"))
  val maxDataDatePrestamosADIC:String = replace(config.getString("queries.maxDataDatePrestamosADIC"))
  /**
   * Only this query also has `${stagingDB}` filled.
   */
  val parametersTable:String = replaceStagingDB(replace(config.getString("queries.parametersTable")))

  val selectColumns: Seq[String] = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsIncons: Seq[String] = prepareColumns(config.getString("queries.selectColumnsIncons"))

  val createTablonPrestamos: String = replaceFullQualifiedTableName(config.getString("queries.createTablonPrestamos"))
  val createTablonPrestamosInconsistencias: String = replaceFullQualifiedTableName(config.getString("queries.createTablonPrestamosInconsistencias"))

  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  /**
   * Removes newlines and then splits on commas, so "a,\nb" gives Seq("a", "b"); spaces are kept.
   */
  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  def replaceLoadDate(sql: String): String = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql: String): String = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql: String): String = sql.replaceAllLiterally("${DBName}", outputDatabase)

  def replaceTableName(sql: String): String = sql.replaceAllLiterally("${tableName}", outputTable)

  def replaceStagingDB(sql: String): String = sql.replaceAllLiterally("${stagingDB}", stagingDB)
}
