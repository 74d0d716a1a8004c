/*
 * Runs the loan-flows driver end to end on seeded Hive tables and checks the rows it writes. It
 * then calls the functions behind the two band UDFs directly. Seeding and reading happen in
 * separate TestHive blocks placed around the driver call.
 */
package com.calnono.tablon.prestamosflujos

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonPrestamosFlujosTest {

  /** A row of datalake.prestamos (020's shape) for loan num_cuenta in currency divisa at rate type tasa. */
  def prestamo(cuenta: String, divisa: String, tasa: String)(implicit hive: HiveContext): Seq[String] = {
    val given = Map("fec_data" -> "20240110", "aplicativo" -> "PR", "cod_entidad" -> "1", "cod_sucursal" -> "1",
      "num_cuenta" -> cuenta, "cod_divisa" -> divisa, "cod_tip_producto" -> "PR", "tipo_tasa" -> tasa,
      "fec_prox_rep_tasa" -> "20240301", "ind_facturado" -> "S", "porc_ajuste_cap" -> "0.1")
    // Values follow the table's column order with its last column dropped, and any column not in
    // given is null.
    hive.table("datalake.prestamos").schema.dropRight(1).map(c => given.getOrElse(c.name, null))
  }

  /**
   * L1 in pesos at a fixed rate, one instalment pending and one past due; L2 in dollars at a variable rate that
   * reprices on 2024-03-01, before its instalment; L3 with two capitals for one instalment (ambiguous).
   */
  @Test def prestamosFlujosJobBuildsInstalmentsAndSplitsAmbiguousOnes(): Unit = {
    TestHive { implicit hive =>
      datalake("021_prestamosflujos")
      // The load date is 20240110, so L1's second instalment (2024-01-05) is already past due
      // while its first is 60 days ahead. L3's two rows share account and receipt number but
      // differ in capital, 10 and 20.
      insert("datalake.prestamos_cuotas", "20240110", Seq("20240110", "1", "1", "L1", "1", "2024-03-10", "N", "1000", "100", "0"),
        Seq("20240110", "1", "1", "L1", "2", "2024-01-05", "V", "500", "50", "5"),
        Seq("20240110", "1", "1", "L2", "1", "2024-06-10", "N", "10", "1", "0"),
        Seq("20240110", "1", "1", "L3", "1", "2024-06-10", "N", "10", "1", "0"),
        Seq("20240110", "1", "1", "L3", "1", "2024-06-10", "N", "20", "1", "0"))
      insert("datalake.prestamos", "20240110", prestamo("L1", "ARS", "F"), prestamo("L2", "USD", "V"), prestamo("L3", "ARS", "F"))
      insert("datalake.prestamos_alm", "20240110", Seq("L1", "L2", "L3").map(c =>
        Seq("20240110", "1", "1", c, "PP", s"N$c", "RC1", "RI1", "RI2", "RI3", "RA1")): _*)
      // There is a single USD spot rate of 800, so L2's capital of 10 becomes 8000.0 and its
      // interest of 1 becomes 800.0 in the assertions below.
      insert("datalake.asset_control_fx_spot", "20240110", Seq("2024-01-10", "FX-USDARS-SPOT", "800"))
      insert("datalake.plan_cuentas", "20240110", Seq("RC1", "RC1R", "2"), Seq("RI3", "RI3R", "1"))
      insert("datalake.jerarquia_palm", "20240110", Seq("PR", "PR", "F", "", "G1", "GP1"), Seq("PR", "PR", "V", "", "G2", "GP2"))
      insert("datalake.bucket_liquidez", null, Seq("0", "30", "1M"), Seq("30", "90", "3M"), Seq("90", "400", "1Y"))
      insert("datalake.bucket_tasa", null, Seq("0", "30", "1M"), Seq("31", "90", "3M"), Seq("91", "400", "1Y"))
    }
    TablonPrestamosFlujosDriver.main(Array("-c", "tablonprestamosflujos.conf", "-d", "20240110", "-t", "20240110120000",
      "-s", "datalake", "-j", "tablon_prestamos_flujos", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.tablon_prestamos_flujos where data_date_part = '20240110'")
        .map(r => (r("num_cuenta"), r("num_recibo")) -> r).toMap
      // L3 is absent here because its rows with two capitals go to the inconsistencies table
      // instead.
      assertEquals(Set(("L1", 1), ("L1", 2), ("L2", 1)), ok.keySet)
      val columns = Seq("fec_cobro_pago", "imp_capital_mnac", "cod_rubro_cap_mnac", "imp_capital_orig_resid", "imp_interes_mnac",
        "cod_rubro_int_mnac", "imp_int_repreciacion_mnac", "imp_aju_cap", "cod_palm", "cod_palm_padre", "banda_liq", "banda_tasa")
      // The 60 days from 2024-01-10 to 2024-03-10 fall in both the 30–90 liquidity bucket and the
      // 31–90 rate bucket, hence "3M" twice.
      assertEquals(Seq("2024-03-10", 1000.0, "RC1", 900.0, 100.0, null, 100.0, 100.0, "G1", "GP1", "3M", "3M"), columns.map(ok(("L1", 1))))
      assertEquals(Seq("2024-01-05", 500.0, "RC1", 500.0, 50.0, "RI3", 50.0, 5.0, "GDEFOVS", "GDEFLTS", "1D", "NIB"),
        columns.map(ok(("L1", 2))))
      // The payment date is the repricing date 2024-03-01, 51 days out, which gives rate band 3M.
      // The liquidity band 1Y matches the 152 days to the instalment's own date, 2024-06-10.
      assertEquals(Seq("2024-03-01", 8000.0, "RC1R", 9.0, 800.0, null, 0.0, 800.0, "G2", "GP2", "1Y", "3M"),
        columns.map(ok(("L2", 1))))
      val ko = rows("select num_cuenta, imp_capital_morig, reason from datalake.tablon_prestamos_flujos_inconsistencias")
      assertEquals(Set(Seq("L3", 10.0, "Ambigüedad en algun(os) campo(s)"), Seq("L3", 20.0, "Ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("num_cuenta"), r("imp_capital_morig"), r("reason"))).toSet)
    }
  }

  /** The liquidity band excludes its lower bound, the rate band includes it; past-due or unbilled flows get 1D / NIB. */
  @Test def bandsTakeTheFirstBucketHoldingTheDays(): Unit = {
    // The UDFs' underlying Scala functions are pulled out and cast to their arity, so they can be
    // called without Spark.
    val liq = TableOperations.withBandaLiq.f.asInstanceOf[(String, Int, String) => String]
    val tasa = TableOperations.withBandaTasa.f.asInstanceOf[(String, Int, String, String) => String]
    val buckets = "0:30:1M#30:90:3M"
    // 30 sits in the first bucket and 31 in the second. 91 matches no bucket, so the result is
    // null. Zero days with flag "S", or flag "N" with 10 days, both yield 1D.
    assertEquals(Seq("1M", "3M", null, "1D", "1D"), Seq(liq(buckets, 30, "S"), liq(buckets, 31, "S"), liq(buckets, 91, "S"),
      liq(buckets, 0, "S"), liq(buckets, 10, "N")))
    // 30 and 1 both fall in 0–30. A "V" fourth argument, an "N" third argument or negative days
    // each give NIB.
    assertEquals(Seq("1M", "1M", "NIB", "NIB", "NIB"), Seq(tasa(buckets, 30, "S", "N"), tasa(buckets, 1, "S", "N"),
      tasa(buckets, 10, "S", "V"), tasa(buckets, 10, "N", "N"), tasa(buckets, -1, "S", "N")))
  }
}
