package com.calnono.tablon.empleadoformacion

import com.typesafe.config.Config

/**
  * load the parameters from the configuration file
  *
  * @param config file.conf parsed
  */
class PropertiesManager(config: Config) {

  // load date parameter
  val loadDate = config getString "load_date"

  // properties to save table in hive
  val outputDatabase = config getString "database"
  val outputTable = config getString "table"

  // properties about database with tables and params
  val stagingDB = config getString "stagingDB"

  // example: raw_rci_prestamos_out.rci_prestamos_porplazo
  val fullQualifiedTableName: String = outputDatabase + "." + outputTable

  /**
   * Separated by table and load date: base "/chk" with table "t" gives "/chk/t/" followed by
   * loadDate.
   */
  val checkpointdir = (config getString "checkpointdir") + s"/$outputTable/$loadDate"

  /**
   * These vals read loadDate, outputDatabase, stagingDB and fullQualifiedTableName through the
   * replace helpers. They must stay below those fields, or the helpers would substitute null.
   */
  val createTablonEmpleadoFormacion: String =
    replaceFullQualifiedTableName(config getString "queries.createTablonEmpleadoFormacion")
  val createTablonEmpleadoFormacionInconsistencias: String =
    replaceFullQualifiedTableName(config getString "queries.createTablonEmpleadoFormacionInconsistencias")
  val tableNominaEmpleados: String = replaceBDDate(config getString "queries.tableNominaEmpleados")
  val tablePuestoPorPlanes: String = replaceBDDate(config getString "queries.tablePuestoPorPlanes")
  val tableCursosPorPlanes: String = replaceBDDate(config getString "queries.tableCursosPorPlanes")
  val tableCursos: String = replaceBDDate(config getString "queries.tableCursos")
  val tableCursosEstado: String = replaceBDDate(config getString "queries.tableCursosEstado")

  /**
   * Only ${stagingDB} is replaced here. Neither the load date nor the output database is
   * substituted.
   */
  val parametersTable: String = replaceStagingDB(config getString "queries.parametersTable")

  // columns used for SELECT clause to have an specific order
  // example: "c1 as ca", "c2 as cb", "c3 as cc", ...
  val selectColumns: Seq[String] =
    prepareColumns(config getString "queries.selectColumns")
  val selectColumnsIncons: Seq[String] =
    prepareColumns(config getString "queries.selectColumnsIncons")

  /**
    * replace ${DBName} and ${LOAD_DATE} with the real values
    *
    * @param sql whith the text to replace
    * @return the text replaced
    */
  def replaceBDDate(sql: String): String =
    // The load date is substituted first and the database name second.
    replaceDBName(replaceLoadDate(sql))

  def prepareColumns(string: String): Seq[String] =
    // Newlines are removed and the string is split on every comma. An expression that itself
    // contains a comma, such as a multi-argument function, would be cut in two. Trailing empty
    // entries are dropped, but an empty string still yields one empty entry.
    string.replaceAll("\n", "").split(",")

  /**
    * replace ${LOAD_DATE} with the real value
    *
    * @param sql whith the text to replace
    * @return the text replaced
    */
  def replaceLoadDate(sql: String) = sql.replaceAllLiterally("${LOAD_DATE}", this.loadDate)

  /**
    * replace ${fullQualifiedTableName} with the value in the config file
    *
    * @param sql with the text to replace
    * @return the text replaced
    */
  def replaceFullQualifiedTableName(sql: String) =
    // The replacement is literal rather than regex, so "$" and braces need no escaping, and every
    // occurrence is replaced.
    sql.replaceAllLiterally("${fullQualifiedTableName}", this.fullQualifiedTableName)

  /**
    * replace ${DBName} with the value in the config file
    *
    * @param sql with the text to replace
    * @return the text replaced
    */
  def replaceDBName(sql: String) =
    sql.replaceAllLiterally("${DBName}", this.outputDatabase)

  /**
    * replace ${stagingDB} with the value in the config file
    *
    * @param sql with the text to replace
    * @return the text replaced
    */
  def replaceStagingDB(sql: String) =
    sql.replaceAllLiterally("${stagingDB}", this.stagingDB)

}
