/*
 * Turns the job's config section into ready-to-run SQL. Read queries get ${loadDate} and then
 * ${DBName}, the parameters query also gets ${stagingDB}, and the two create statements get only
 * ${fullQualifiedTableName}. The column lists for the main and inconsistencies outputs come from
 * comma-separated strings. Everything is resolved once, when the instance is built, so a missing
 * key makes the constructor throw.
 */
package com.calnono.tablon.prestamosflujos

import com.typesafe.config.Config

/**
  * Parsea e interpreta el fichero de propiedades, resolviendo los placeholders de queries intermedias.
  * @param config fichero con las propiedades de ejecución
  */
class PropertiesManager(config: Config) {
  /**
   * Vals initialise in declaration order: loadDate, outputDatabase and stagingDB stay above the queries that use them.
   */
  val loadDate: String = config.getString("load_date")

  /**
   * Serves as the value of ${DBName} in the read queries and as the first part of the full table
   * name.
   */
  val outputDatabase: String = config.getString("database")
  val outputTable: String = config.getString("table")
  val stagingDB: String = config.getString("stagingDB")
  /**
   * For example, database db and table t give db.t.
   */
  val fullQualifiedTableName: String = outputDatabase + "." + outputTable
  val checkpointdir = config.getString("checkpointdir")

  val tablePrestamosCuotas: String = replace(config.getString("queries.tablePrestamosCuotas"))
  val tablePrestamos: String = replace(config.getString("queries.tablePrestamos"))
  val tableALMPrestamos: String = replace(config.getString("queries.tableALMPrestamos"))
  val tableAssetControlFX: String = replace(config.getString("queries.tableAssetControlFX"))
  val tablePlanCuentas: String = replace(config.getString("queries.tablePlanCuentas"))
  val tablePlanCuentasRegul1: String = replace(config.getString("queries.tablePlanCuentasRegul1"))
  val tablePlanCuentasRegul2: String = replace(config.getString("queries.tablePlanCuentasRegul2"))
  val tablePlanCuentasRegul3: String = replace(config.getString("queries.tablePlanCuentasRegul3"))
  val tableJerarquiaPalm: String = replace(config.getString("queries.tableJerarquiaPalm"))
  val tableClientes: String = replace(config.getString("queries.tableClientes"))
  val tableBucketLiq: String = replace(config.getString("queries.tableBucketLiq"))
  val tableBucketTasa: String = replace(config.getString("queries.tableBucketTasa"))
  /**
   * A val, so it is resolved at construction like the rest; ${stagingDB} is replaced last, after
   * the load date and the database.
   */
  val parametersTable: String = replaceStagingDB(replace(config.getString("queries.parametersTable")))

  /**
   * Splits on commas after removing newlines only; spaces around names stay, and an empty string
   * yields one empty name.
   */
  val selectColumns: Seq[String] = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsIncons: Seq[String] = prepareColumns(config.getString("queries.selectColumnsIncons"))

  /**
   * Only the full table name is substituted here; ${loadDate} or ${DBName} in a create statement
   * would stay as text.
   */
  val createTablonPrestamosFlujos: String = replaceFullQualifiedTableName(config.getString("queries.createTablonPrestamosFlujos"))
  val createTablonPrestamosFlujosInconsistencias: String =
    replaceFullQualifiedTableName(config.getString("queries.createTablonPrestamosFlujosInconsistencias"))

  /**
   * The load date is replaced first, then the database name; both are literal text replacements,
   * so every occurrence is replaced and no regex escaping applies.
   */
  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  /**
   * The match is plain text, so the placeholder must be written exactly as ${loadDate}.
   */
  def replaceLoadDate(sql: String): String = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql: String): String = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql: String): String = sql.replaceAllLiterally("${DBName}", outputDatabase)

  def replaceStagingDB(sql: String): String = sql.replaceAllLiterally("${stagingDB}", stagingDB)
}
