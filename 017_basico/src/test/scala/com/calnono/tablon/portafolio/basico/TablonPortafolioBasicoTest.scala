/*
 * Seeds a local Hive datalake for the 017_basico job, runs its driver end to end for load date
 * 20240131, then reads the output tables back and compares them with expected values; two more
 * tests call TableOperations helpers directly. Inputs are written in one TestHive block and
 * checked in a second block after main returns, so the job runs between them on the same
 * warehouse.
 */
package com.calnono.tablon.portafolio.basico

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonPortafolioBasicoTest {

  /**
   * On the month's last working day (2024-01-31): ARG-DERIVADOS with sensitivities in pesos and CER, ARG-CORPORATE,
   * ARG-TOTAL with the VaR weights around 1 that give lm_00111, and OTRO with two base-scenario P&Ls the day before, one
   * over its VaR limit (ambiguous).
   */
  @Test def portafolioBasicoJobComputesTheMetricsOfTheMonthsLastWorkingDay(): Unit = {
    TestHive { implicit hive =>
      datalake("017_basico")
      // Two calendar rows in partition 20240101: one for 20240131 that names 20240130, the
      // partition used below for the earlier P&L rows, and one for 20240201 that names 20240131 in
      // two columns.
      insert("datalake.calendario", "20240101", Seq("20240131", "2024-01-31", "20240130", "20231229", null, "2024", "01", "1"),
        Seq("20240201", "2024-02-01", "20240131", "20240131", null, "2024", "02", "1"))
      // Writes one sensitivity row by column name into partition 20240131; ARG-DERIVADOS gets two
      // rows, one per currency, so the job has to combine them.
      def sens(p: String, divisa: String, imp: String, prov: String) = insertNamed("datalake.portafolio_curva_sens", "20240131",
        "fec_info" -> "2024-01-31", "cod_portafolio" -> p, "cod_divisa" -> divisa, "imp_sens_pos_diaria" -> imp, "imp_prov_x_liquidez" -> prov)
      sens("ARG-DERIVADOS", "ARS", "3", "10"); sens("ARG-DERIVADOS", "CER", "4", "5"); sens("ARG-CORPORATE", "ARS", "1", "7")
      sens("OTRO", "USD", "2", "1"); sens("ARG-TOTAL", "ARS", "6", "0")
      // fec_info stays 2024-01-31 and the risk group TOTAL even for rows placed in partition
      // 20240130; only the named metric columns vary.
      def pf(date: String, p: String, values: (String, String)*) = insertNamed("datalake.portafolios", date, Seq("fec_info" -> "2024-01-31",
        "cod_portafolio" -> p, "desc_risk_group" -> "TOTAL") ++ values: _*)
      pf("20240131", "ARG-DERIVADOS", "valor_mr_00077" -> "100", "valor_mr_00066" -> "80")
      pf("20240131", "OTRO", "valor_mr_00077" -> "100", "valor_mr_00066" -> "80")
      pf("20240131", "ARG-CORPORATE", "valor_mr_00077" -> "33")
      pf("20240131", "ARG-TOTAL", "ind_var_est" -> "1", "perc_pond_var_est" -> "0.9", "valor_pl_diario" -> "-100")
      pf("20240131", "ARG-TOTAL", "ind_var_est" -> "1", "perc_pond_var_est" -> "1.1", "valor_pl_diario" -> "-140")
      pf("20240130", "ARG-DERIVADOS", "desc_escenario" -> "BASE", "valor_mr_00001" -> "-50")
      pf("20240130", "OTRO", "desc_escenario" -> "BASE", "valor_mr_00001" -> "-120")
      pf("20240130", "OTRO", "desc_escenario" -> "BASE", "valor_mr_00001" -> "50")
    }
    TablonPortafolioBasicoDriver.main(Array("-c", "tablonportafoliobasico.conf", "-d", "20240131", "-t", "20240131120000",
      "-s", "datalake", "-j", "portafolio_basico", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val columns = Seq("valor_mr_00016", "valor_mr_00017", "valor_lm_00095", "valor_mr_00128", "valor_lm_00111", "valor_lm_00114")
      // Keys each output row by portfolio and keeps the six metrics in the order of columns; toMap
      // would keep only the last row if a portfolio appeared twice.
      val ok = rows("select * from datalake.portafolio_basico where data_date_part = '20240131'").map(r => r("cod_portafolio") -> columns.map(r)).toMap
      // OTRO is absent here because its rows go only to the inconsistencies table.
      assertEquals(Map(
        "ARG-DERIVADOS" -> Seq(5.0, 15.0, 15.0, 0, 0.0, 0.0),
        "ARG-CORPORATE" -> Seq(1.0, 33.0, 33.0, 0, 0.0, 0.0),
        "ARG-TOTAL" -> Seq(6.0, 0.0, 0.0, 0, 120.0, 0.0)), ok)
      val ko = rows("select cod_portafolio, valor_mr_00128, reason from datalake.portafolio_basico_inconsistencias")
      // The two OTRO rows differ in valor_mr_00128, 1 and 0, and both carry the ambiguity reason;
      // comparing as a set ignores their order.
      assertEquals(Set(Seq("OTRO", 1, "ambigüedad en algun(s) campo(s)"), Seq("OTRO", 0, "ambigüedad en algun(s) campo(s)")),
        ko.map(r => Seq(r("cod_portafolio"), r("valor_mr_00128"), r("reason"))).toSet)
    }
  }

  /** The tenor multiplier is the square root of the years from the information date to the maturity. */
  @Test def numMultiTenorIsTheRootOfTheYearsToMaturity(): Unit = {
    // f is the plain Scala function inside the UDF, so it can be called without Spark; the cast
    // throws at once if f is not a two-argument function.
    val tenor = TableOperations.computeNumMultiTenor.f.asInstanceOf[(String, String) => Double]
    // The dates are day-month-year: 10 Jan 2024 to 10 Jul 2025 is 366 + 181 = 547 days, divided by
    // a 365-day year before the square root.
    assertEquals(math.sqrt(547 / 365.0), tenor("10-01-2024", "10-07-2025"), 1e-12)
  }

  @Test def pfIsAmbiguousOnTheMetrics(): Unit = {
    // Every checked metric, including the A, B and C parts of lm_00111 and lm_00114, holds exactly
    // one value, 0.0.
    val row = Set("valor_mr_00016", "valor_mr_00017", "valor_lm_00095", "valor_mr_00128", "valor_lm_00111", "valor_lm_00114",
      "valor_lm_00111_A", "valor_lm_00111_B", "valor_lm_00111_C", "valor_lm_00114_A", "valor_lm_00114_B", "valor_lm_00114_C")
      .map(_ -> Set[Any](0.0))
    // Two values in ve_ars, a column outside the checked set, leave the row unambiguous.
    assertFalse(TableOperations.pfIsAmbiguous(row + ("ve_ars" -> Set[Any](1.0, 2.0))))
    // Swapping one checked column for a two-value set is enough to make the row ambiguous.
    assertTrue(TableOperations.pfIsAmbiguous(row - ("valor_lm_00114_C" -> Set[Any](0.0)) + ("valor_lm_00114_C" -> Set[Any](0.0, 1.0))))
  }
}
