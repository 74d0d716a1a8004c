/*
 * Feeds the 018_sens job one day of sensitivities, triggers, bond prices, FX and bid/ask curves in
 * a local Hive datalake, runs its driver for 20240110 and checks the computed columns per
 * portfolio and curve plus the rows set aside as ambiguous. A second test checks the ambiguity
 * rule against the column list of the real config.
 */
package com.calnono.tablon.portafolio.curva.sens

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.junit.Assert._
import org.junit.Test

class TablonPortafolioCurvaSensTest {

  /**
   * Every sensitivity row is dated 10-01-2024 in day-month-year form and in ARS; only portfolio,
   * curve, tenor and coefficient vary.
   */
  def sens(portafolio: String, curva: String, tenor: String, coef: String) = Seq("10-01-2024", portafolio, curva, tenor, coef, "ARS")

  /**
   * ARG-DERIVADOS on two curves shares the daily liquidity limit; OTRO on curve C1 goes over its trigger and has bid/ask
   * prices; OTRO on C3 twice with two sensitivities (ambiguous).
   */
  @Test def portafolioCurvaSensJobComputesLiquidityAndProvision(): Unit = {
    TestHive { implicit hive =>
      datalake("018_sens")
      insert("datalake.aire_sensmap", "20240110", sens("ARG-DERIVADOS", "C1", "3M", "20"), sens("ARG-DERIVADOS", "C2", "1Y", "60"),
        sens("OTRO", "C1", "3M", "-30"), sens("OTRO", "C3", "7D", "1"), sens("OTRO", "C3", "7D", "2"))
      insert("datalake.aire_sensmap_triggers", "20240110", Seq("OTRO", "C1", "3M", "2"))
      insert("datalake.relacion_sens_pos_bonos", "20240110", Seq("C1", "B1"))
      insert("datalake.asset_control_manual_curves", "20240110", Seq("20240110", "B1", "4", "M"))
      insert("datalake.asset_control_fx_spot", "20240110", Seq("2024-01-10", "FX-USDARS-SPOT", "50"))
      // Stored in partition 20240105, earlier than the load date, yet its spread still reaches
      // OTRO on C1, as the provision check below shows.
      insert("datalake.curvas_bid_ask", "20240105", Seq("3M", "C1", "0.1", "0.3"))
    }
    TablonPortafolioCurvaSensDriver.main(Array("-c", "tablonportafoliocurvasens.conf", "-d", "20240110", "-t", "20240110120000",
      "-s", "datalake", "-j", "portafolio_curva_sens", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.portafolio_curva_sens where data_date_part = '20240110'")
        .map(r => (r("cod_portafolio"), r("cod_curva_sens_posicion_10pb")) -> r).toMap
      // OTRO on C3 is missing: both of its rows went to the inconsistencies table.
      assertEquals(Set(("ARG-DERIVADOS", "C1"), ("ARG-DERIVADOS", "C2"), ("OTRO", "C1")), ok.keySet)
      val columns = Seq("fec_info", "fec_maturity", "porc_distribucion_arg_ars2", "coef_liquidez_max", "coef_exc_1_dia", "coef_fx_exposure")
      // 0.25 and 0.75 match 20 and 60 out of ARG-DERIVADOS's total of 80, and the 3M and 1Y tenors
      // put maturity at 2024-04-10 and 2025-01-10.
      assertEquals(Seq("2024-01-10", "2024-04-10", 0.25, 5000.0, 0.0, 5.0), columns.map(ok(("ARG-DERIVADOS", "C1"))))
      assertEquals(Seq("2024-01-10", "2025-01-10", 0.75, 15000.0, 0.0, null), columns.map(ok(("ARG-DERIVADOS", "C2"))))
      // OTRO on C1 is the only pair with a trigger, 2, and its coef_liquidez_max equals that
      // value.
      assertEquals(Seq("2024-01-10", "2024-04-10", 0.0, 2.0, 0.5, -7.5), columns.map(ok(("OTRO", "C1"))))
      assertEquals(0.0, ok(("ARG-DERIVADOS", "C1"))("imp_prov_x_liquidez").asInstanceOf[Double], 1e-9)
      // bid/ask spread 20 * 3 / 2 = 30, times sqrt(91 / 365) for the 3M tenor and sqrt(0.5) for the excess
      assertEquals(30 * math.sqrt(91 / 365.0) * math.sqrt(0.5), ok(("OTRO", "C1"))("imp_prov_x_liquidez").asInstanceOf[Double], 1e-6)
      val ko = rows("select cod_curva_sens_posicion_10pb, coef_sens_posicion_10pb, reason from datalake.portafolio_curva_sens_inconsistencias")
      assertEquals(Set(Seq("C3", 1.0, "ambigüedad en algun(s) campo(s)"), Seq("C3", 2.0, "ambigüedad en algun(s) campo(s)")),
        ko.map(r => Seq(r("cod_curva_sens_posicion_10pb"), r("coef_sens_posicion_10pb"), r("reason"))).toSet)
    }
  }

  @Test def pfIsAmbiguousOnTheComputedColumns(): Unit = {
    val columns = com.typesafe.config.ConfigFactory.load("tablonportafoliocurvasens.conf")
      .getString("tablonPortafolioCurvaSens.queries.selectColumns").replaceAll("\\s", "").split(",").toSeq
    val row = columns.map(_ -> Set[Any]("x")).toSet
    // One value per column, so the row is not ambiguous.
    assertFalse(TableOperations.pfIsAmbiguous(row))
    // Two values in a single computed column are enough to make it ambiguous.
    assertTrue(TableOperations.pfIsAmbiguous(row - ("porc_distribucion_arg_ars2" -> Set[Any]("x")) + ("porc_distribucion_arg_ars2" -> Set[Any](0.25, 0.75))))
  }
}
