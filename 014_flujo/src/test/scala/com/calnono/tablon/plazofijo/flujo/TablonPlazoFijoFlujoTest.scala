/*
 * Runs the flow job end to end on a test Hive store: it seeds interest flows and liquidity
 * buckets, calls the driver's main with every required option, then reads both output tables back.
 * A second test checks the ambiguity rule against the column list in the job's config.
 */
package com.calnono.tablon.plazofijo.flujo

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.junit.Assert._
import org.junit.Test

class TablonPlazoFijoFlujoTest {

  /**
   * Builds one positional input row in which only the contract, payment date, precancel date and
   * interest vary; precancel is passed both as null and as an empty string.
   */
  def flujo(contrato: String, pago: String, precancel: String, interes: String) =
    Seq("2024-01-10", "PF", "1", "1", contrato, "1", "1", "ARS", pago, precancel, interes)

  /** K1 pays in 30 and 90 days, K2 was cancelled early, K3's payment is past, K4 twice with two amounts (ambiguous). */
  @Test def plazoFijoFlujoJobPutsEachFlowInItsLiquidityBucket(): Unit = {
    TestHive { implicit hive =>
      datalake("014_flujo")
      insert("datalake.plazo_fijo_flujo", "20240110", flujo("K1", "2024-02-09", null, "5"), flujo("K1", "2024-04-09", "", "6"),
        flujo("K2", "2024-03-10", "2024-01-05", "7"), flujo("K3", "2024-01-05", null, "8"), flujo("K4", "2024-02-09", null, "5"),
        flujo("K4", "2024-02-09", null, "6"))
      insert("datalake.bucket_liquidez", null, Seq("0", "30", "1M"), Seq("30", "90", "3M"))
    }
    TablonPlazoFijoFlujoDriver.main(Array("-c", "tablonplazofijoflujo.conf", "-d", "20240110", "-s", "datalake",
      "-j", "tablon_plazo_fijo_flujo", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select cod_contrato, fec_pago_interes, imp_interes, v_dias, banda_liq from datalake.tablon_plazo_fijo_flujo")
      // By these expectations, with load date 2024-01-10, K1's 2024-02-09 payment is 30 days out
      // in bucket 1M and 2024-04-09 is 90 days in 3M, while K2 (precancelled) and K3 (past date)
      // both get v_dias 1.
      assertEquals(Set(Seq("K1", "2024-02-09", "5.00", 30, "1M"), Seq("K1", "2024-04-09", "6.00", 90, "3M"),
        Seq("K2", "2024-03-10", "7.00", 1, "1M"), Seq("K3", "2024-01-05", "8.00", 1, "1D")),
        ok.map(r => Seq(r("cod_contrato"), r("fec_pago_interes"), r("imp_interes").toString, r("v_dias"), r("banda_liq"))).toSet)
      // The set comparison would hide duplicates, so the count pins the main table to exactly
      // these four rows.
      assertEquals(4, ok.size)
      val ko = rows("select cod_contrato, imp_interes, reason from datalake.tablon_plazo_fijo_flujo_inconsistencias")
      assertEquals(Set(Seq("K4", "5.00", "ambigüedad en algun(os) campo(s)"), Seq("K4", "6.00", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_contrato"), r("imp_interes").toString, r("reason"))).toSet)
    }
  }

  @Test def pfIsAmbiguousOnAnyOutputColumn(): Unit = {
    val columns = com.typesafe.config.ConfigFactory.load("tablonplazofijoflujo.conf")
      .getString("tablonPlazoFijoFlujo.queries.selectColumns").replaceAll("\\s", "").split(",").toSeq
    val row = columns.map(_ -> Set[Any]("x")).toSet
    assertFalse(Helper.pfIsAmbiguous(row + ("time_bucket" -> Set[Any]("1M", "3M"))))
    assertTrue(Helper.pfIsAmbiguous(row - ("banda_liq" -> Set[Any]("x")) + ("banda_liq" -> Set[Any]("1M", "3M"))))
  }
}
