/*
 * Resolves job settings and SQL text once, at construction. Extraction queries get ${loadDate} and
 * then ${DBName}, the latter filled with the output database; create statements get only
 * ${fullQualifiedTableName}; column lists are split into names. A missing key makes construction
 * fail with the Config library's exception.
 */
package com.calnono.tablon.portafolio.basico

import com.typesafe.config.Config

/**
  * Reads the job settings and SQL statements from the configuration, with their placeholders resolved.
  */
class PropertiesManager(config: Config) {

  // These settings stay above the queries: vals initialise in declaration order and replace reads them.
  val loadDate = config.getString("load_date")
  val outputDatabase = config.getString("database")
  val outputTable = config.getString("table")
  val stagingDB = config.getString("stagingDB")
  /**
   * For example, database "d" and table "t" give "d.t".
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"
  val checkpointdir = config.getString("checkpointdir")

  //SQLs to extract data
  val tablonPortafolioCurvaSensBase: String = replace(config.getString("queries.tablonPortafolioCurvaSensBase"))
  val tablonPortafolioCurvaSensVEArs: String = replace(config.getString("queries.tablonPortafolioCurvaSensVEArs"))
  val tablonPortafolioCurvaSensVECer: String = replace(config.getString("queries.tablonPortafolioCurvaSensVECer"))
  val tablonPortafolioCurvaSensVEMe: String = replace(config.getString("queries.tablonPortafolioCurvaSensVEMe"))
  val tablonPortafolioCurvaSensImpProvXLiquidez: String = replace(config.getString("queries.tablonPortafolioCurvaSensImpProvXLiquidez"))
  val tablonPortafolioCurvaSensImpProvXLiquidez2: String = replace(config.getString("queries.tablonPortafolioCurvaSensImpProvXLiquidez2"))
  val tablonPortafoliosDia: String = replace(config.getString("queries.tablonPortafoliosDia"))
  val tablonPortafoliosDiaMr00128: String = replace(config.getString("queries.tablonPortafoliosDiaMr00128"))
  val tablonPortafoliosDiaAntMr00128: String = replace(config.getString("queries.tablonPortafoliosDiaAntMr00128"))
  val getLaborableAnterior: String = replace(config.getString("queries.getLaborableAnterior"))
  val tableCalendarioUltimoLaborableMes: String = replace(config.getString("queries.tableCalendarioUltimoLaborableMes"))

  val selectColumns: Seq[String] = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsInc: Seq[String] = prepareColumns(config.getString("queries.selectColumnsInc"))

  //SQLs to create table
  val createTablonPortafolioBasico: String =
    // Only ${fullQualifiedTableName} is replaced in create statements; any ${loadDate} or
    // ${DBName} there stays as written.
    replaceFullQualifiedTableName(config.getString("queries.createTablonPortafolioBasico"))
  val createTablonPortafolioBasicoInconsistencias: String =
    replaceFullQualifiedTableName(config.getString("queries.createTablonPortafolioBasicoInconsistencias"))

  /**
   * For example, with database "d" and date "20240110", "from ${DBName}.x where f='${loadDate}'"
   * becomes "from d.x where f='20240110'".
   */
  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  /**
   * Removes newlines and splits on commas without trimming, so "a,\n b" gives "a" and " b", and an
   * empty string gives one empty name.
   */
  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  def replaceLoadDate(sql: String) = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql: String) = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql: String) = sql.replaceAllLiterally("${DBName}", outputDatabase)

}
