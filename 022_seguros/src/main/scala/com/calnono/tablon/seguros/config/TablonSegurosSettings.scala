/*
 * Holds one load's settings, all read from a Typesafe Config when the object is built, and turns
 * the configured SQL templates into ready queries. Each template has its placeholders replaced by
 * the helpers below, using the database, staging database and load date read earlier. A missing
 * key makes getString throw during construction.
 */
package com.calnono.tablon.seguros.config

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

class TablonSegurosSettings(config: Config)(implicit sqlCtxt: SQLContext) {

  val loadDate = config.getString("load_date")
  val executionDate = config.getString("execution_date")
  val outputDatabase = config.getString("database")
  val outputTable = config.getString("table")
  val stagingDB =  config.getString("stagingDB")
  val carga_inicial = config.getString("carga_inicial")

  /**
   * Example: database "db" and table "t" give "db.t".
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"

  /**
   * Example: checkpointdir "/chk", table "t" and load_date "L" give "/chk/t/L/", with a trailing
   * slash.
   */
  val checkpointdir : String = config.getString("checkpointdir") + "/" + outputTable + "/" + loadDate + "/"
  /**
   * These vals are filled in declaration order, so the fields the replace helpers read must stay
   * declared above them; otherwise they would still be null here.
   */
  val createTablonSeguros = replaceFullQualifiedTableName(config.getString("queries.createTablonSeguros"))
  val createTablonSegurosInconsistencias = replaceFullQualifiedTableName(config.getString("queries.createTablonSegurosInconsistencias"))
  val tableSegurosOperaciones = replaceBDDate(config.getString("queries.tableSegurosOperaciones"))
  val tableSegurosOperacionesInicial = replaceBDDate(config.getString("queries.tableSegurosOperacionesInicial"))
  val tableParamRamos = replaceBDDate(config.getString("queries.tableParamRamos"))
  val tablonSeguros = replaceBDDate(config.getString("queries.tablonSeguros"))
  val tableParamCanales = replaceBDDate(config.getString("queries.tableParamCanales"))
  val tableParamSucursales = replaceBDDate(config.getString("queries.tableParamSucursales"))
  val tableParamSegmento = replaceBDDate(config.getString("queries.tableParamSegmento"))
  val tableParamProducto = replaceBDDate(config.getString("queries.tableParamProducto"))
  val tableParamTipProducto = replaceBDDate(config.getString("queries.tableParamTipProducto"))
  val tableParamClaseProducto = replaceBDDate(config.getString("queries.tableParamClaseProducto"))
  val tableParamPlanes = replaceBDDate(config.getString("queries.tableParamPlanes"))
  val tableParamAnulacion = replaceBDDate(config.getString("queries.tableParamAnulacion"))
  val tablePagos = replaceBDDate(config.getString("queries.tablePagos"))
  val tablePagosInicial = replaceBDDate(config.getString("queries.tablePagosInicial"))
  val parametersTable = replaceStagingDB(config.getString("queries.parametersTable"))
  val selectColumns: Seq[String] = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsIncons: Seq[String] = prepareColumns(config.getString("queries.selectColumnsIncons"))

  /**
   * Drops newlines, then splits on commas without trimming spaces: "a,\nb" gives Seq("a", "b"),
   * and an empty string gives Seq("").
   */
  def prepareColumns(string: String): Seq[String] = {
    string.replaceAll("\n","").split(",").toSeq
  }

  /**
   * Fills ${loadDate} first, then ${DBName}. With load date "L" and database "db", "${DBName}.x
   * WHERE d='${loadDate}'" becomes "db.x WHERE d='L'".
   */
  def replaceBDDate(sql: String) : String = {
    replaceDBName(replaceLoadDate(sql))
  }

  /**
   * Replaces each occurrence literally; "$" and braces are not treated as regex.
   */
  def replaceDBName(sql: String) : String = {
    sql.replaceAllLiterally("${DBName}", outputDatabase)
  }
  def replaceStagingDB(sql: String) : String = {
    sql.replaceAllLiterally("${stagingDB}", stagingDB)
  }

  def replaceLoadDate(sql: String) : String = {
    sql.replaceAllLiterally("${loadDate}", loadDate)
  }
  def replaceFullQualifiedTableName(sql: String) : String = {
    sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)
  }
}
