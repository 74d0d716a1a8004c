/*
 * Reads a Spark job's settings from a Typesafe Config and builds from them the SQL text of every
 * query the job runs. Plain values come first; `pars` then holds the rows fetched with
 * `getParameters` from the staging database's `parameters` table. Each query is then read from the
 * `queries` block and passed through `replace`, which fills in `${...}` placeholders. Because a
 * Scala class body runs top to bottom, the query fields must stay below the values `replace`
 * reads, or they would see null.
 */
package com.calnono.tablon.especies.config

import com.calnono.arda.extensions.ArdaExtensions._
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

/**
 * The implicit SQLContext is in scope for the `getParameters` call that fills `pars`.
 */
class TablonEspeciesSettings(config: Config)(implicit sqlCtxt: SQLContext){
  /**
   * `getString` throws ConfigException.Missing when a key is absent, so construction fails on the
   * first missing setting.
   */
  val loadDate=config.getString("load_date")
  val database=config.getString("database")
  val table= config.getString("table")
  val stg_database=config.getString("stg_database")
  val ifrs9_database=config.getString("ifrs9_database")
  val cargaOrigPD=config.getString("cargaOrigPD")
  val idaVuelta=config.getString("idaVuelta")
  /**
   * For example, checkpointdir "/chk", table "t" and loadDate "L" give "/chk/t/L".
   */
  val checkpointdir=s"${config.getString("checkpointdir")}/${table}/${loadDate}"
  val pars=getParameters(s"${stg_database}.parameters")

  // Substitutes the ${...} placeholders in a query with the settings above and with the parameters whose key contains '$'
  private def replace (sql:String) = {

    // Only parameter entries whose key contains '$' are kept, so that keys such as "${x}" can act
    // as placeholders in queries.
    val queryPars= pars filter(_._1 contains '$')

    // With `++`, a parameter whose key matches a built-in placeholder overrides that value. The
    // fold then replaces each key literally, without regex, so '$' and braces need no escaping.
    val replaceMap: Map[String, String] = Map(
      "${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}"->stg_database,
      "${ifrs9_database}" ->ifrs9_database
    )++queryPars
    (sql /: replaceMap) {case (acc, m)=>acc.replaceAllLiterally(m._1, m._2)}
  }

  /**
   * Every query is resolved once, at construction, and each field holds the finished string.
   */
  val tableEspecies= replace(config.getString("queries.selectTablonEspecies"))
  val tablePosicionesBonos=replace(config.getString("queries.tablePosicionesBonos"))
  val tablePosicionesRV=replace(config.getString("queries.tablePosicionesRV"))
  val tableEspeciePortafolio=replace(config.getString("queries.tableEspeciePortafolio"))
  val tableAliasEspecies=replace(config.getString("queries.tableAliasEspecies"))
  val tableEspecieSAM=replace(config.getString("queries.tableEspecieSAM"))
  val tableEspecieSAM_RV=replace(config.getString("queries.tableEspecieSAM_RV"))
  val tableAssetControlFxSpot=replace(config.getString("queries.tableAssetControlFxSpot"))
  val tableCalMercado=replace(config.getString("queries.tableCalMercado"))
  val tableUnionAssetControl=replace(config.getString("queries.tableUnionAssetControl"))
  val tablePreciosDevengadosBonos=replace(config.getString("queries.tablePreciosDevengadosBonos"))
  val tableCuponesBonos=replace(config.getString("queries.tableCuponesBonos"))
  val tableEspeciesTotal=replace(config.getString("queries.tableEspeciesTotal"))
  val tableFecInfoAnt=replace(config.getString("queries.tableFecInfoAnt"))
  val tableCalendarioMercado=replace(config.getString("queries.tableCalendarioMercado"))
  val tableCalendarioMercadoAnioAnt=replace(config.getString("queries.tableCalendarioMercadoAnioAnt"))
  val tableArgStaging=replace(config.getString("queries.tableArgStaging"))
  val tablePDOrigBonos=replace(config.getString("queries.tablePDOrigBonos"))
  val tableIFRS9tmp=replace(config.getString("queries.tableIFRS9tmp"))
  val tableArgExpectedLoss=replace(config.getString("queries.tableArgExpectedLoss"))
  val tableMinimaFecInfoBonosRV=replace(config.getString("queries.tableMinimaFecInfoBonosRV"))
  val tableCuboBamConcertacion=replace(config.getString("queries.tableCuboBamConcertacion"))
  val tableCuboBamLiquidacion=replace(config.getString("queries.tableCuboBamLiquidacion"))
  val tableCuboBamLiquidacionPosiciones=replace(config.getString("queries.tableCuboBamLiquidacionPosiciones"))
  val tableCuponesBonosLiq=replace(config.getString("queries.tableCuponesBonosLiq"))

  val query_imp_rof_dia_alco=replace(config.getString("queries.query_imp_rof_dia_alco"))
  val query_imp_margen_dia_alco=replace(config.getString("queries.query_imp_margen_dia_alco"))

  /**
   * The table-creation statements get the same substitution, so their database and table names
   * come from this config.
   */
  val createIfNotExistsTablonEspecies=replace(config.getString("queries.createTablonEspecies"))
  val createIfNotExistsTablonEspeciesInconsistencias=replace(config.getString("queries.createTablonEspeciesInconsistencias"))

  val tableEspeciesAnt =replace(config.getString("queries.tableEspeciesAnt"))
  val tableEspeciesAnt2 =replace(config.getString("queries.tableEspeciesAnt2"))
}
