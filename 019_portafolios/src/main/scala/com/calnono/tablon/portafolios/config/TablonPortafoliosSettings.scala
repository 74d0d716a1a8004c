/*
 * Builds the SQL text a job needs from a Typesafe Config. Four scalar settings are read first, and
 * a parameter set is fetched from the staging database's parameters table. Every string under
 * "queries" then goes through replace, which swaps ${...} placeholders for those values. All
 * results are plain strings, fixed once the object is built.
 */
package com.calnono.tablon.portafolios.config
import com.calnono.arda.extensions.ArdaExtensions.getParameters
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

/**
 * The implicit SQLContext is taken for getParameters, which runs while the object is constructed.
 */
class TablonPortafoliosSettings
(config: Config)
(implicit sqlCtxt: SQLContext) {

  /**
   * These four vals and pars must stay declared above the query vals. Scala initializes vals in
   * order and replace reads them, so moving them lower would hand it nulls.
   */
  val loadDate = config.getString("load_date")
  val database = config.getString("database")
  val table: String = config.getString("table")
  val stg_database = config.getString("stg_database")

  /**
   * Only entries whose key contains '$' are used by replace as placeholders.
   */
  val pars = getParameters(s"$stg_database.parameters")

    //queries
    val tableAireVartot: String = replace(config.getString ("queries.tableAireVartot"))
    val tableAireSVartot: String = replace(config.getString ("queries.tableAireSVartot"))
    val tableMetricasLimite: String = replace(config.getString ("queries.tableMetricasLimite") )
    val tableAireVartotVstress: String = replace(config.getString ("queries.tableAireVartotVstress") )
    val tableAireBcePltot: String = replace(config.getString ("queries.tableAireBcePltot") )
    val tableAirePltotNeg: String = replace(config.getString ("queries.tableAirePltotNeg") )
    val tableAireCleanPL: String = replace(config.getString ("queries.tableAireCleanPL") )
    val tableAireEstot: String = replace(config.getString ("queries.tableAireEstot") )
    val tableAireScenario: String = replace(config.getString ("queries.tableAireScenario") )
    val tableAireEstotStress: String = replace(config.getString ("queries.tableAireEstotStress") )
    val tableCVA: String = replace(config.getString ("queries.tableCVA") )
    val tableDVA: String = replace(config.getString ("queries.tableDVA") )
    val tableASSET_CONTROL_FX_SPOT: String = replace(config.getString ("queries.tableASSET_CONTROL_FX_SPOT") )
    val tableCalendarioUltimoLaborableMes: String = replace(config.getString ("queries.tableCalendarioUltimoLaborableMes") )
    val tableAireBceEar90dPltot: String = replace(config.getString ("queries.tableAireBceEar90dPltot") )
    val tableAireVar90dPltot: String = replace(config.getString ("queries.tableAireVar90dPltot") )
    val tableParameters: String = replace(config.getString ("queries.tableParameters") )
  // creates
    val createIfNotExistsTablonPortafolios:String =replace(config.getString("queries.createTablonPortafolios"))
    val createIfNotExistsPortafoliosTmp:String =replace(config.getString("queries.createPortafoliosTmp"))
    val createIfNotExistsPortafoliosIncons:String =replace(config.getString("queries.createPortafoliosIncons"))
// inserts
    val tablePortafolios:String =replace(config.getString("queries.tablePortafolios"))
    val tablePortafoliosTmp:String =replace(config.getString("queries.tablePortafoliosTmp"))

  private def replace(sql: String): String = {
    // parametros del sql
    val queryPars = pars.filter(t => t._1.contains('$'))

    // Table parameters are added last, so an entry with the same key as a built-in, such as
    // "${table}", overrides it.
    val replaceMap = Map(
      "${loadDate}" -> loadDate,
      "${database}" -> database,
      "${table}" -> table,
      "${stg_database}" -> stg_database) ++ queryPars

    // Each pair replaces literal text, not a regex. For example, "select * from
    // ${database}.${table}" with database "dw" and table "tp" becomes "select * from dw.tp".
    // Placeholders with no entry stay in the SQL unchanged.
    replaceMap.foldLeft(sql) {
      (acc, map) => acc.replaceAllLiterally(map._1, map._2)
    }

  }
}
