/*
 * Builds every SQL string the job runs from its config section, replacing placeholders with the
 * command-line values that loadParams wrote into it. Read queries get ${loadDate} then ${DBName},
 * the parameters query also ${stagingDB}, and the create statements only
 * ${fullQualifiedTableName}; the column lists are split into names.
 */
package com.calnono.tablon.portafolio.curva.sens

import com.typesafe.config.Config

/**
  * Reads the job settings and SQL statements from the configuration, with their placeholders resolved.
  */
class PropertiesManager(config: Config) {

  // These settings stay above the queries: vals initialise in declaration order and replace reads them.
  val loadDate = config.getString("load_date")
  /**
   * Serves both as the output database and as the value of ${DBName} in every read query.
   */
  val outputDatabase = config.getString("database")
  val outputTable = config.getString("table")
  val stagingDB = config.getString("stagingDB")
  /**
   * For database datalake and table portafolio_curva_sens this is datalake.portafolio_curva_sens.
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"
  val checkpointdir = config.getString("checkpointdir")

  //SQLs to extract data
  val tableAireSensmap: String = replace(config.getString("queries.tableAireSensmap"))
  val tableRelacionSensPosBonos: String = replace(config.getString("queries.tableRelacionSensPosBonos"))
  val tableAssetControlManualCurves: String = replace(config.getString("queries.tableAssetControlManualCurves"))
  val tableAireSensmapAgg: String = replace(config.getString("queries.tableAireSensmapAgg"))
  val tableAireSensmapTriggers: String = replace(config.getString("queries.tableAireSensmapTriggers"))
  val tableAssetControlFxSpot: String = replace(config.getString("queries.tableAssetControlFxSpot"))
  val tableCurvasBidAsk: String = replace(config.getString("queries.tableCurvasBidAsk"))
  val tablonPortafolios: String = replace(config.getString("queries.tablonPortafolios"))

  // The DSL calls it with (); only this query also has ${stagingDB} resolved.
  def parametersTable(): String = replaceStagingDB(replace(config.getString("queries.parametersTable")))

  /**
   * prepareColumns removes newlines but not spaces, so "a,\n b" gives "a" and " b"; names keep any
   * indentation the config has.
   */
  val selectColumns: Seq[String] = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsInc: Seq[String] = prepareColumns(config.getString("queries.selectColumnsInc"))

  //SQLs to create table
  val createTablonPortafolioCurvaSens: String =
    // Only ${fullQualifiedTableName} is resolved here; any other placeholder stays as written.
    replaceFullQualifiedTableName(config.getString("queries.createTablonPortafolioCurvaSens"))
  val createTablonPortafolioCurvaSensInconsistencias: String =
    replaceFullQualifiedTableName(config.getString("queries.createTablonPortafolioCurvaSensInconsistencias"))

  /**
   * replaceAllLiterally matches plain text, so no regex escaping applies; a misspelt placeholder
   * in the config stays in the SQL unchanged.
   */
  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  def replaceLoadDate(sql: String) = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql: String) = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql: String) = sql.replaceAllLiterally("${DBName}", outputDatabase)

  def replaceStagingDB(sql: String) = sql.replaceAllLiterally("${stagingDB}", stagingDB)

}
