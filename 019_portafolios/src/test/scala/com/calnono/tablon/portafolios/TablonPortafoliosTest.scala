/*
 * Tests the 019_portafolios job with one end-to-end run for 20240110 and one focused test. The
 * end-to-end run loads VaR, limit, clean P&L and scenario rows, then checks the metric columns and
 * the ambiguous rows. The focused test runs only the CVA and DVA steps of PortafoliosDsl on a
 * small DataFrame for two load dates. Settings come from the real tablonportafolios.conf, parsed
 * with the same arguments the driver gets.
 */
package com.calnono.tablon.portafolios

import com.calnono.arda.extensions.ArdaExtensions
import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import com.calnono.tablon.portafolios.PortafoliosDsl._
import com.calnono.tablon.portafolios.config.{Args, ArgsParser, TablonPortafoliosSettings}
import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonPortafoliosTest {

  /**
   * There is no -t option because this job's parser takes no execution date, and scopt rejects
   * unknown options.
   */
  def args(date: String) = Array("-c", "tablonportafolios.conf", "-d", date, "-s", "datalake", "-j", "portafolios", "-v", "staging",
    "-k", "target/checkpointdir")

  /** A result row of portfolio p, risk group TOTAL, on 2024-01-10. */
  def metrica(p: String, interfaz: String, metrica: String, valor: String, pl: String = null, escenario: String = "") =
    // A positional row of fifteen fields shared by all four source tables; fec_info 2024-01-10 and
    // risk group TOTAL are fixed, the value goes in the sixth field and the P&L in the ninth.
    Seq("2024-01-10", p, "TOTAL", "", interfaz, valor, metrica, null, pl, escenario, null, null, null, null, "20240110")

  def calendario(implicit hive: HiveContext): Unit =
    // The row for 20240201 names 20240131, the date the second test treats as the month's last
    // working day; the load-date row 20240111 names 20240110.
    insert("datalake.calendario", "20240101", Seq("20240111", "2024-01-11", "20240110", "20231229", null, "2024", "01", "1"),
      Seq("20240201", "2024-02-01", "20240131", "20240131", null, "2024", "02", "1"))

  /**
   * ARG-TOTAL: VaR percentiles, a limit, a clean P&L of the base scenario and two stress scenarios (ST1 is a stress test,
   * OTRO is not); ARG-X has two limits for one metric (ambiguous). 2024-01-10 is not the month's last working day.
   */
  @Test def portafoliosJobBuildsMetricsAndAverages(): Unit = {
    TestHive { implicit hive =>
      datalake("019_portafolios")
      calendario
      insert("datalake.aire_vartot", "20240110", metrica("ARG-TOTAL", "AIRE_VARTOT", "P1", "-10"),
        metrica("ARG-TOTAL", "AIRE_VARTOT", "WP1", "-12"), metrica("ARG-TOTAL", "AIRE_VARTOT", "P99", "8"),
        metrica("ARG-TOTAL", "AIRE_VARTOT", "WP99", "9"))
      insert("datalake.metricas_limite", "20240110", metrica("ARG-TOTAL", "METRICAS_LIMITE", "C.GGS.MR.00029", "100"),
        metrica("ARG-X", "METRICAS_LIMITE", "C.GGS.MR.00029", "100"), metrica("ARG-X", "METRICAS_LIMITE", "C.GGS.MR.00029", "200"))
      insert("datalake.aire_cleanpl", "20240110", metrica("ARG-TOTAL", "AIRE_CLEANPL", "PL", null, "-15", "BASE"))
      insert("datalake.aire_scenario", "20240110", metrica("ARG-TOTAL", "AIRE_SCENARIO", "PL", null, "5", "ST1"),
        metrica("ARG-TOTAL", "AIRE_SCENARIO", "PL", null, "7", "OTRO"))
    }
    TablonPortafoliosDriver.main(args("20240110"))
    TestHive { implicit hive =>
      val columns = Seq("desc_escenario", "valor_mr_00077", "valor_mr_00066", "valor_mr_00029", "valor_mr_00001", "valor_mr_00055",
        "valor_mr_00118", "valor_mr_00003")
      val ok = rows("select * from datalake.portafolios where data_date_part = '20240110'")
      // ARG-X never reaches the main table, so only ARG-TOTAL rows are left.
      assertEquals(Set("ARG-TOTAL"), ok.map(_("cod_portafolio")).toSet)
      // Compared as a set, so output rows with the same eight projected values count once;
      // valor_mr_00118 is 12.0 and valor_mr_00003 is 0.0 on every row, the latter because
      // 2024-01-10 is not the month's last working day.
      assertEquals(Set(
        Seq(null, 12.0, null, null, null, null, 12.0, 0.0), Seq(null, null, null, null, null, null, 12.0, 0.0),
        Seq(null, null, 9.0, null, null, null, 12.0, 0.0), Seq(null, null, null, 100.0, null, null, 12.0, 0.0),
        Seq("BASE", null, null, null, -15.0, null, 12.0, 0.0), Seq("ST1", null, null, null, null, 5.0, 12.0, 0.0),
        Seq("OTRO", null, null, null, null, null, 12.0, 0.0)), ok.map(r => columns.map(r)).toSet)
      val ko = rows("select cod_portafolio, valor_mr_00029, reason from datalake.portafolios_inconsistencias")
      // Both ARG-X limit rows, 100 and 200, move to the inconsistencies table with the metric
      // ambiguity reason.
      assertEquals(Set(Seq("ARG-X", 100.0, "ambigüedad en alguna(s) métrica(s)"), Seq("ARG-X", 200.0, "ambigüedad en alguna(s) métrica(s)")),
        ko.map(r => Seq(r("cod_portafolio"), r("valor_mr_00029"), r("reason"))).toSet)
    }
  }

  /** On the month's last working day CVA and DVA keep the MTM value of the load date; on other days they are 0. */
  @Test def mr00003AndMr00010TakeTheMtmOnlyOnTheLastWorkingDay(): Unit = TestHive { implicit hive =>
    datalake("019_portafolios")
    calendario
    // Parameters read from staging.parameters, kept implicit for the DSL calls below.
    implicit val pars: Map[String, String] = ArdaExtensions.getParameters("staging.parameters")
    import hive.implicits._
    val df = Seq(("2024-01-31", "CVA", "MTM", 7.0), ("2024-01-31", "DVA", "MTM", 8.0), ("2024-01-31", "CVA", "OTRA", 9.0))
      .toDF("fec_info", "desc_interfaz_origen", "desc_metrica", "val_metrica")
    def mr(date: String) = {
      // Settings are rebuilt for each date from the real config, so the load date is the only
      // input that changes between the two calls; get throws if the arguments fail to parse.
      implicit val properties = new TablonPortafoliosSettings(TablonPortafoliosDriver.loadParams(
        ConfigFactory.load("tablonportafolios.conf"), ArgsParser.parse(args(date), Args()).get))
      // Only these two DSL steps run, on the three-row DataFrame built above.
      new PortafoliosDsl(df).withMr00003.withMr00010.toDataFrame
        .select("desc_interfaz_origen", "desc_metrica", "valor_mr_00003", "valor_mr_00010").collect().map(_.toSeq).toSet
    }
    // On 20240131 only rows whose metric is MTM get a value: the CVA row fills valor_mr_00003 and
    // the DVA row fills valor_mr_00010, each with its own val_metrica; the rest stay null.
    assertEquals(Set(Seq("CVA", "MTM", 7.0, null), Seq("DVA", "MTM", null, 8.0), Seq("CVA", "OTRA", null, null)), mr("20240131"))
    // On 20240130 both columns are 0.0 on every row, whatever the interface or metric.
    assertEquals(Set(Seq("CVA", "MTM", 0.0, 0.0), Seq("DVA", "MTM", 0.0, 0.0), Seq("CVA", "OTRA", 0.0, 0.0)), mr("20240130"))
  }
}
