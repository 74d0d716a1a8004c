/*
 * Builds the portafolios table in three stages that must run in this order. First, the source
 * inputs are written to PortafoliosTmp. Next, metrics are computed over that temporary table and
 * saved to the target table. Finally, that table is read back, averaged columns are added, and its
 * rows are split into consistent and inconsistent sets. Settings come from the passed Config and
 * from a parameters table in the staging database, and both are held as implicits for the DSL
 * methods.
 */
package com.calnono.tablon.portafolios

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.portafolios.PortafoliosDsl._
import com.calnono.tablon.portafolios.config._
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

object TablonPortafoliosJob extends SQLSparkJob {

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {

    implicit val properties: TablonPortafoliosSettings = new TablonPortafoliosSettings(config)
    import properties._

    // Holds the key-value pairs from the staging parameters table; the lookups below use Map
    // apply, so a missing key such as P_S_PL_MAX throws NoSuchElementException and stops the job.
    implicit val pars: Map[String, String] = getParameters(s"${stg_database}.parameters")
    println(pars)

    // These tables are created only when absent, so repeated runs keep their existing definitions,
    // and all three exist before the saves below.
    sqlContext.sql(createIfNotExistsPortafoliosTmp)
    sqlContext.sql(createIfNotExistsTablonPortafolios)
    // In the metrics stage, valor_mr_00118, valor_mr_00121 and valor_mr_00124 are set to null and
    // then filled by withPromedio in the final stage, which reads back the table the metrics stage
    // has just saved. valor_mr_00077 feeds two of those averages, one with 12 and one with 3 as
    // the last argument.
    sqlContext.sql(createIfNotExistsPortafoliosIncons)

    /**
      * Extracción de la información de los insumos y
      * escritura de la tabla PortafoliosTmp
      */

    loadPortafoliosSourceTables.select_tmp.save(s"$database.PortafoliosTmp")

    /**
      * Lectura y cálculo de Métricas sobre la tabla temporal
      */
    loadPortafoliosTmp
      .withPercentile("valor_mr_00077", "AIRE_VARTOT", pars("P_s_Grupo_Riesgo_Total"), pars("P_s_Metrica_Percentil_1"), pars("P_s_Metrica_Wei_Percentile_1"), "min")
      .withPercentile("valor_mr_00078", "AIRE_VARTOT", pars("P_s_Grupo_Riesgo_Total"), pars("P_s_Metrica_Percentil_5"), pars("P_s_Metrica_Wei_Percentile_5"), "min")
      .withPercentile("valor_mr_00066", "AIRE_VARTOT", pars("P_s_Grupo_Riesgo_Total"), pars("P_s_Metrica_Percentil_99"), pars("P_s_Metrica_Wei_Percentile_99"), "max")
      .withPercentile("valor_mr_00067", "AIRE_VARTOT", pars("P_s_Grupo_Riesgo_Total"), pars("P_s_Metrica_Percentil_95"), pars("P_s_Metrica_WeiPercentil_95"), "max")
      .withMetricasLimite("valor_mr_00029","C.GGS.MR.00029")
      .withMetricasLimite("valor_mr_00031","C.GGS.MR.00031")
      .withMetricasLimite("valor_mr_00037","C.GGS.MR.00037")
      .withMetricasLimite("valor_mr_00038","C.GGS.MR.00038")
      .withMetricasLimite("valor_mr_00039","C.GGS.MR.00039")
      .withMetricasLimite("valor_mr_00045","C.GGS.MR.00045")
      .withMr00058("valor_mr_00058", "AIRE_SVARTOT", pars("P_s_Grupo_Riesgo_Total"), pars("P_s_Metrica_Percentil_1"))
      .withValMetrica("valor_mr_00098", "AIRE_VARTOT", pars("P_S_PL_MAX"), pars("P_s_Metrica_PL_Max"), "***ANY***")
      .withValMetrica("valor_mr_00099", "AIRE_VARTOT", pars("P_S_PL_MAX"), pars("P_s_Metrica_PL_Min"), "***ANY***")
      .withValMetrica("valor_mr_00015", "AIRE_ESTOT", pars("P_S_PL_MAX"), pars("P_s_Metrica_Percentile_25"), "***ANY***")
      .withColumn("valor_lm_00111", null)
      .withColumn("valor_lm_00113", null)
      .withColumn("valor_lm_00114", null)
      .withMr00084
      .withMr00001
      .withMr00055
      .withLm00057
      .withColumn("valor_mr_00118", null)
      .withColumn("valor_mr_00121", null)
      .withColumn("valor_mr_00124", null)
      .withColumn("valor_mr_00123", null)
      .withColumn("valor_mr_00128", null)
      .withMr00003
      .withMr00010
      .withCodTenor
      .withIndVarEst
      .withValorPl
      .withPorcPond
      .withPercPond
      .select_pf
      .save(s"$database.$table")

    /**
      * Promedios sobre el tablón y separación de registros
      * consistentes e inconsistentes
      */
    loadPortafolios
      .withPromedio("valor_mr_00077", "valor_mr_00118", 12)
      .withPromedio("valor_mr_00077", "valor_mr_00121", 3)
      .withPromedio("valor_mr_00058", "valor_mr_00124", 3)
      .withMr00123
      .withMr00128
      .select_pf
        .smartGroup match {
          // smartGroup yields a pair: the first element is saved back to the main table, and the
          // second goes to the table with the _inconsistencias suffix after select_incons shapes
          // it.
          case (pfOK, pfKO) =>
              pfOK.select_pf
                .save(s"$database.$table")
              pfKO.select_incons
                .save(s"$database.${table}_inconsistencias")
        }
  }
}
