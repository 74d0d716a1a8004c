/*
 * Turns the job's configuration into ready-to-run SQL text and column lists by filling `${...}`
 * placeholders with the load date, output database, staging database and qualified table name. The
 * plain settings are read first, because the query vals below call the substitution helpers, and
 * those helpers read the settings while the constructor is still running. Each query is read from
 * the `queries` subtree and passed through one or more of the helpers. Each helper does literal
 * text substitution, not regex matching.
 */
package com.calnono.tablon.clientes

import com.typesafe.config.Config

class PropertiesManager(config: Config) {

  /**
   * Scala initialises these vals in declaration order. Any query val placed above the setting it
   * substitutes would see null instead of the setting's value.
   */
  val loadDate = config.getString("load_date")
  val outputDatabase = config.getString("database")
  val outputTable = config.getString("table")
  val stagingDB = config.getString("stagingDB")
  /**
   * With database `db` and table `t`, this is `db.t`. It must stay above the two create statements
   * that embed it.
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"
  val checkpointdir = config.getString("checkpointdir")
  val flagVuelta = config.getString("flagVuelta")

  val tablePersona = replace(config.getString("queries.tablePersona"))
  val tableSegmentoCliente = replace(config.getString("queries.tableSegmentoCliente"))
  val tablePersonas = replace(config.getString("queries.tablePersonas"))
  val tableValoracionCliente = replace(config.getString("queries.tableValoracionCliente"))
  val tableMarcaComite = replace(config.getString("queries.tableMarcaComite"))
  val tablePersonasCompFisicas = replace(config.getString("queries.tablePersonasCompFisicas"))
  val tablePersonasAdicFisicas = replace(config.getString("queries.tablePersonasAdicFisicas"))
  val tableRelacionContratoCliente = replace(config.getString("queries.tableRelacionContratoCliente"))
  val tablePersonasValorRgo = replace(config.getString("queries.tablePersonasValorRgo"))
  val tableGradoFeve = replace(config.getString("queries.tableGradoFeve"))
  val tableExpedientes = replace(config.getString("queries.tableExpedientes"))
  val tableGestionAlertasCambioEstado = replace(config.getString("queries.tableGestionAlertasCambioEstado"))
  val tableNumExpedientesCerrados = replace(config.getString("queries.tableNumExpedientesCerrados"))
  val tableNumExpedientesAbiertos = replace(config.getString("queries.tableNumExpedientesAbiertos"))
  val tableNumExpedientesComunicados = replace(config.getString("queries.tableNumExpedientesComunicados"))
  val tableNumAlertasWLMAbiertas = replace(config.getString("queries.tableNumAlertasWLMAbiertas"))
  val tableNumAlertasWLMCerradas = replace(config.getString("queries.tableNumAlertasWLMCerradas"))
  val tableNominaEmpleados = replace(config.getString("queries.tableNominaEmpleados"))
  val tableNumAlertWLMPdte = replace(config.getString("queries.tableNumAlertWLMPdte"))
  val tableNumDiasExpAbiertos = replace(config.getString("queries.tableNumDiasExpAbiertos"))
  val tableClientesFatcaDocumentacion = replace(config.getString("queries.tableClientesFatcaDocumentacion"))
  /**
   * Only `${stagingDB}` is filled here, so a `${loadDate}` or `${DBName}` in this query stays as
   * written.
   */
  val tableParametersSectorEconomico: String = replaceStagingDB(config.getString("queries.tableParametersSectorEconomico"))
  val tableClientesFatca = replace(config.getString("queries.tableClientesFatca"))
  val tableRatingSGE = replace(config.getString("queries.tableRatingSGE"))
  val tableRatingAquaNilo = replace(config.getString("queries.tableRatingAquaNilo"))
  val tableMipymeBcra = replace(config.getString("queries.tableMipymeBcra"))
  val tableEntidadesCredito = replace(config.getString("queries.tableEntidadesCredito"))
  val tableScoreComportamiento = replace(config.getString("queries.tableScoreComportamiento"))
  val tableMapaSeguimiento = replace(config.getString("queries.tableMapaSeguimiento"))
  val tableMarcaExPas = replace(config.getString("queries.tableMarcaExPas"))
  val tableRelacionPersonaGrupoEconomico = replace(config.getString("queries.tableRelacionPersonaGrupoEconomico"))
  val tableClientesVuelta = replace(config.getString("queries.tableClientesVuelta"))
  val tableContratosAdsf = replace(config.getString("queries.tableContratosAdsf"))
  val tableUnidadControl = replace(config.getString("queries.tableUnidadControl"))
  val tableClienteActividadAfip = replace(config.getString("queries.tableClienteActividadAfip"))


  /**
   * This query gets all three substitutions, in this order: load date, output database, then
   * staging database.
   */
  val parametersTable = replaceStagingDB(replace(config.getString("queries.parametersTable")))
  val getLaborableAnterior = replace(config.getString("queries.getLaborableAnterior"))

  /**
   * Produces a sequence of column expressions from one comma-separated string.
   */
  val selectColumns = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsIncons = prepareColumns(config.getString("queries.selectColumnsIncons"))
  val createTablonClientes = replaceFullQualifiedTableName(config.getString("queries.createTablonClientes"))
  val createTablonClientesInconsistencias = replaceFullQualifiedTableName(config.getString("queries.createTablonClientesInconsistencias"))

  /**
   * Fills `${loadDate}` first and `${DBName}` second. A load date of `D` and database `db` turn
   * `select * from ${DBName}.x where d='${loadDate}'` into `select * from db.x where d='D'`.
   */
  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  /**
   * Newlines are removed rather than turned into spaces, so `a,\nb` gives `a` and `b`. Spaces are
   * kept, so `a, b` gives `a` and ` b`. Java's split drops trailing empty strings, so `a,b,` gives
   * `a` and `b`.
   */
  def prepareColumns(string: String) = string.replaceAll("\n", "").split(",").toSeq

  def replaceLoadDate(sql:String) : String = {
    // Literal replacement, so the `$`, `{` and `}` in the placeholder need no escaping. Every
    // occurrence is replaced.
    sql.replaceAllLiterally("${loadDate}", loadDate)
  }
  def replaceFullQualifiedTableName(sql:String) : String = {
    sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)
  }
  def replaceDBName(sql:String) : String = {
    sql.replaceAllLiterally("${DBName}", outputDatabase)
  }
  def replaceTableName(sql:String) : String = {
    sql.replaceAllLiterally("${tableName}", outputTable)
  }

  def replaceStagingDB(sql:String) : String = {
    sql.replaceAllLiterally("${stagingDB}", stagingDB)
  }

}
