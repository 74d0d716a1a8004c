/*
 * Reads job settings from a Typesafe Config and prepares SQL text and column lists from them once,
 * when the object is built. Plain keys give the load date, output database and table, staging
 * database and checkpoint directory. Each query under queries has its placeholders (${loadDate},
 * ${DBName}, ${fullQualifiedTableName}, ${stagingDB}) replaced as literal text, and the result is
 * held in a val; column lists are split into sequences instead. Vals initialize top to bottom and
 * the helper methods read them, so the plain settings must stay declared above every query val
 * that uses them.
 */
package com.calnono.tablon.derivados

import com.typesafe.config.Config

/**
 * getString throws if a key read here is absent, so construction fails rather than leaving a field
 * empty.
 */
class PropertiesManager(config: Config) {

  val loadDate = config.getString("load_date")

  val outputDatabase = config.getString("database")
  val outputTable = config.getString("table")
  val stagingDB = config.getString("stagingDB")
  /**
   * Joined as database.table, e.g. database "db" and table "t" give "db.t"; this value fills
   * ${fullQualifiedTableName} in the tablon queries below.
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"
  val checkpointdir = config.getString("checkpointdir")

  // Sql query configuration

  val tableDerivadosNdf = replace(config.getString("queries.tableDerivadosNdf"))
  val tableDerivadosSwap = replace(config.getString("queries.tableDerivadosSwap"))
  val tableRelacionEspeciePortafolio = replace(config.getString("queries.tableRelacionEspeciePortafolio"))
  val tableDerivadosRfxMaeMtmBco = replace(config.getString("queries.tableDerivadosRfxMaeMtmBco"))
  val tableDerivadosNdfMtmBco = replace(config.getString("queries.tableDerivadosNdfMtmBco"))
  val tableDerivadosCcsMtmBco = replace(config.getString("queries.tableDerivadosCcsMtmBco"))
  val tableDerivadosIrsMtmBco = replace(config.getString("queries.tableDerivadosIrsMtmBco"))
  val tableDerivadosRfxMaeMtmCli = replace(config.getString("queries.tableDerivadosRfxMaeMtmCli"))
  val tableDerivadosNdfMtmCli = replace(config.getString("queries.tableDerivadosNdfMtmCli"))
  val tableDerivadosCcsMtmCli = replace(config.getString("queries.tableDerivadosCcsMtmCli"))
  val tableDerivadosIrsMtmCli = replace(config.getString("queries.tableDerivadosIrsMtmCli"))

  /**
   * These three substitute the full output table name first and then the load date; ${DBName} is
   * left untouched in them.
   */
  val tablonAnteriorImpMtm = replaceLoadDate(replaceFullQualifiedTableName(config.getString("queries.tablonAnteriorImpMtm")))
  val tablonAnteriorImpPastCash = replaceLoadDate(replaceFullQualifiedTableName(config.getString("queries.tablonAnteriorImpPastCash")))
  val tablonAnteriorImpFinancing = replaceLoadDate(replaceFullQualifiedTableName(config.getString("queries.tablonAnteriorImpFinancing")))

  val tableDerivadosNdf2 = replace(config.getString("queries.tableDerivadosNdf2"))
  val tableDerivadosResultados = replace(config.getString("queries.tableDerivadosResultados"))
  val tableDerivadosResultados2 = replace(config.getString("queries.tableDerivadosResultados2"))

  val tableCalendarioMercadoFecInfo = replace(config.getString("queries.tableCalendarioMercadoFecInfo"))
  val tableCalendarioMercadoFecConcertacion = replace(config.getString("queries.tableCalendarioMercadoFecConcertacion"))
  val tableCalendarioMercadoFecMesAnterior = replace(config.getString("queries.tableCalendarioMercadoFecMesAnterior"))

  val tableRelacionDerivadoCurva = replace(config.getString("queries.tableRelacionDerivadoCurva"))

  val tableAssetControlFxSpot = replace(config.getString("queries.tableAssetControlFxSpot"))
  val tableDerivadosNdf3 = replace(config.getString("queries.tableDerivadosNdf3"))
  val tableRelacionDerivadoCurva2 = replace(config.getString("queries.tableRelacionDerivadoCurva2"))
  val tableDerivadosFactorDescuento = replace(config.getString("queries.tableDerivadosFactorDescuento"))

  val tableDerivadosNdf4 = replace(config.getString("queries.tableDerivadosNdf4"))
  val tableRelacionDerivadoPortafolio = replace(config.getString("queries.tableRelacionDerivadoPortafolio"))
  val tableRelacionDerivadoPortafolio2 = replace(config.getString("queries.tableRelacionDerivadoPortafolio2"))

  val tableTipoOperaciones = replace(config.getString("queries.tableTipoOperaciones"))
  val tableRelacionDerivadoCurva3 = replace(config.getString("queries.tableRelacionDerivadoCurva3"))

  val tableAssetControlCurves = replace(config.getString("queries.tableAssetControlCurves"))
  val tableAssetControlManualCurves = replace(config.getString("queries.tableAssetControlManualCurves"))
  val tableAssetControlFuturesRFX = replace(config.getString("queries.tableAssetControlFuturesRFX"))
  val tableAssetControlFuturesMAE = replace(config.getString("queries.tableAssetControlFuturesMAE"))

  val tableRelacionEspecieAliasPrecio = replace(config.getString("queries.tableRelacionEspecieAliasPrecio"))

  /**
   * Split into column expressions by prepareColumns with no placeholder substitution, so any
   * placeholder in these strings stays as plain text.
   */
  val subqueryPata1 = prepareColumns(config.getString("queries.subqueryPata1"))
  val subqueryPata2 = prepareColumns(config.getString("queries.subqueryPata2"))

  val getLaborableAnterior = replace(config.getString("queries.getLaborableAnterior"))
  val getLaborableAnterior_fec_yyyy_mm_dd = replace(config.getString("queries.getLaborableAnterior_fec_yyyy_mm_dd"))

  val getLaborableMesAnterior = replace(config.getString("queries.getLaborableMesAnterior"))
  val getMaxDataDatePartCalendario = replace(config.getString("queries.getMaxDataDatePartCalendario"))
  val getMaxDataDatePartTipoOperaciones = replace(config.getString("queries.getMaxDataDatePartTipoOperaciones"))

  val getInicioAnio = replace(config.getString("queries.getInicioAnio"))
  val getInicioMes = replace(config.getString("queries.getInicioMes"))

  /**
   * Filled in three passes: load date, then output database, then ${stagingDB}.
   */
  val parametersTable = replaceStagingDB(replace(config.getString("queries.parametersTable")))

  //Tablon configuration

  val selectColumns = prepareColumns(config.getString("queries.selectColumns"))
  val selectColumnsInc = prepareColumns(config.getString("queries.selectColumnsInc"))

  val createTablonDerivados = replaceFullQualifiedTableName(replaceLoadDate(config.getString("queries.createTablonDerivados")))
  val createTablonDerivadosInconsistencias = replaceFullQualifiedTableName(replaceLoadDate(config.getString("queries.createTablonDerivadosInconsistencias")))

  /**
   * Substitutes the load date first, then the output database; e.g. with database "db", "FROM
   * ${DBName}.x" becomes "FROM db.x". Most query vals above call this during construction, so it
   * relies on loadDate and outputDatabase already being set.
   */
  def replace(sql: String): String = replaceDBName(replaceLoadDate(sql))

  /**
   * Drops newlines, then splits on commas without trimming: "a,\nb, c" gives Seq("a","b"," c"). A
   * trailing comma adds no empty entry because split drops trailing empties, but an empty input
   * yields Seq("").
   */
  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  /**
   * replaceAllLiterally treats both the placeholder and the value as plain text, not regex, and
   * replaces every occurrence; a string without the placeholder comes back unchanged.
   */
  def replaceLoadDate(sql: String): String = sql.replaceAllLiterally("${loadDate}", loadDate)

  def replaceFullQualifiedTableName(sql: String): String = sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)

  def replaceDBName(sql: String): String = sql.replaceAllLiterally("${DBName}", outputDatabase)

  def replaceTableName(sql: String): String = sql.replaceAllLiterally("${tableName}", outputTable)

  /**
   * Only parametersTable calls this; stagingDB is declared above that val, so it is already set
   * when this runs.
   */
  def replaceStagingDB(sql: String): String = sql.replaceAllLiterally("${stagingDB}", stagingDB)

}
