/*
 * Tests the derivatives load end to end, and some of its row functions on their own. The main test
 * fills the source tables in a test Hive context and runs the driver with the same arguments it
 * parses itself. It then reads the output and inconsistency tables back in a second context and
 * checks chosen columns row by row. The other tests take the plain Scala function behind each UDF
 * in TableOperations and call it directly, and they check pfIsAmbiguous on hand-built maps from
 * column name to the set of values seen.
 */
package com.calnono.tablon.derivados

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import com.calnono.tablon.derivados.config.{Args, ArgsParser}
import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonDerivadosTest {

  /**
   * Every option the parser requires is given, and the load date 20240110 is the partition that
   * the inserts below fill and the assertions read back.
   */
  val args = Array("-c", "tablonderivados.conf", "-d", "20240110", "-t", "20240110120000", "-s", "datalake", "-j", "tablon_derivados",
    "-v", "staging", "-k", "target/checkpointdir")

  /**
   * Extra pairs are appended after the shared defaults, so the overrides for N3 and N4 come later
   * in the sequence than the defaults with the same names.
   */
  def operacion(op: String, cartera: String, values: (String, String)*): Seq[(String, String)] = Seq("fec_dato" -> "20240110",
    "fec_info" -> "2024-01-10", "cod_sis_origen" -> "MGBO", "cod_entidad" -> "1", "cod_sucursal" -> "1", "cod_operacion" -> op,
    "cod_operacion_actual" -> op, "cod_cartera" -> cartera, "cod_dir_operacion_previo" -> "COMPRA", "fec_concertacion" -> "2024-01-02",
    "fec_vencimiento" -> "2024-04-09") ++ values

  /**
   * N1, an OTC NDF buying dollars in 90 days, with its MtM, past cash and financing against the previous day; S1, a CCS
   * whose bank leg is in dollars; N2, an NDF whose portfolio relation gives two portfolios (ambiguous); N3, an NDF selling
   * dollars, discounted on the curve of the currency it sells; N4, buying euros informed the day before, valued in
   * dollars at the euro's dollar price without a peso price, and discounted on that day's manual curve, though the
   * manual curves hold a newer partition (the quotes and prices are those of either day).
   */
  @Test def derivadosJobValuesNdfsAndSwaps(): Unit = {
    TestHive { implicit hive =>
      datalake("006_derivados")
      // The output table is created from the same config and parsed arguments the driver will use,
      // and before any insert, so that its 20240109 partition can hold N1's earlier values further
      // down.
      hive.sql(new PropertiesManager(TablonDerivadosDriver.loadParams(ConfigFactory.load("tablonderivados.conf"),
        ArgsParser.parse(args, Args()).get)).createTablonDerivados)
      insert("datalake.calendario", "20240101", Seq("20240102", "2024-01-02", "20231229", "20231229", null, "2024", "01", "1"),
        Seq("20240109", "2024-01-09", "20240108", "20231229", null, "2024", "01", "1"),
        Seq("20240110", "2024-01-10", "20240109", "20231229", null, "2024", "01", "1"))
      def ndf(op: String, cartera: String, more: (String, String)*) = insertNamed("datalake.derivados_ndf", "20240110",
        operacion(op, cartera, Seq("interfaz" -> "NDF", "cod_tip_operacion_previo" -> "NDF", "cod_moneda" -> "USD",
          "imp_capital_mda_ext" -> "100", "imp_capital_mda_local" -> "35000", "precio_actual_ndf" -> "350",
          "precio_futuro_ndf" -> "360") ++ more: _*): _*)
      // N2 uses cartera K3, which the portfolio relation maps to both PA and PB.
      ndf("N1", "K1"); ndf("N2", "K3"); ndf("N3", "K1", "cod_dir_operacion_previo" -> "VENTA")
      ndf("N4", "K1", "fec_info" -> "2024-01-09", "cod_moneda" -> "EUR")
      def pata(n: String, moneda: String, nocional: String) = insertNamed("datalake.derivados_swap", "20240110", operacion("S1", "K2",
        "cod_pata" -> n, "cod_tip_operacion_previo" -> "CCS", "cod_moneda" -> moneda, "imp_nocional_original" -> nocional,
        "imp_nocional_residual" -> nocional): _*)
      pata("1", "USD", "100"); pata("2", "ARS", "35000")
      insert("datalake.asset_control_fx_spot", "20240110", Seq("2024-01-10", "FX-USDARS-SPOT", "350"),
        Seq("2024-01-09", "FX-USDARS-SPOT", "350"))
      insert("datalake.relacion_especie_alias_precio", "20240110", Seq("2024-01-10", null, null, "FX-EURUSD-SPOT", null, null, "1.1"),
        Seq("2024-01-09", null, null, "FX-EURUSD-SPOT", null, null, "1.1"))
      def rdp(tipo: String, cartera: String, mercado: String, portafolio: String) =
        Seq(tipo, cartera, mercado, "COMPRA", "2024-01-01", portafolio)
      insert("datalake.relacion_derivado_portafolio", "20240110", rdp("NDF", "K1", "NDF", "PNDF"), rdp("CCS", "K2", "", "PSWAP"),
        rdp("NDF", "K3", "NDF", "PA"), rdp("NDF", "K3", "NDF", "PB"))
      // N2 has MtM data here, yet the assertions expect it only among the inconsistencies and not
      // in the main table.
      insert("datalake.derivados_mtm_ndf", "20240110", Seq("2024-01-10", "N1", "B", "10", "2"), Seq("2024-01-10", "N2", "B", "10", "2"))
      insert("datalake.derivados_mtm_ccs", "20240110", Seq("2024-01-10", "S1", "B", "7", "3000"))
      insert("datalake.derivados_resultados", "20240110", Seq("2024-01-10", "N1", "100", "20"), Seq("2024-01-10", "S1", "0", null))
      insert("datalake.derivados_financing", "20240110", Seq("2024-01-10", "N1", "5"))
      insert("datalake.calendario_mercado", "20240110", Seq("2024-01-10", "1.1"), Seq("2024-01-02", "1.0"), Seq("2023-12-31", "1.05"))
      insert("datalake.relacion_derivado_curva", null, Seq("NDF", "USD", "CURVA_USD"))
      insert("datalake.relacion_derivado_curva_descuento", null, Seq("NDF", "USD", "20240101", "CURVA_USD_"),
        Seq("NDF", "EUR", "20240101", "CURVA_EUR_"))
      // With 1M as 30 days and 6M as 180, as in the interpolation test below, 90 days gives 0.05 +
      // (60 / 150) × 0.03 = 0.062.
      insert("datalake.asset_control_curves", "20240110", Seq("20240110", "CURVA_USD_1M", "0.05"), Seq("20240110", "CURVA_USD_6M", "0.08"))
      insert("datalake.asset_control_manual_curves", "20240109", Seq("20240109", "CURVA_EUR_3M", "0.06"))
      // N4's expected factor uses 0.06, so this row's 0.07 must not be the one picked.
      insert("datalake.asset_control_manual_curves", "20240110", Seq("20240109", "CURVA_EUR_3M", "0.07"))
      // N1's values for the previous day are MtM 3000, past cash 80 and financing 4.
      insertNamed("datalake.tablon_derivados", "20240109", "cod_sis_origen" -> "MGBO", "cod_entidad" -> "1", "cod_sucursal" -> "1",
        "cod_operacion" -> "N1", "imp_mtm" -> "3000", "imp_past_cash_act" -> "80", "imp_financing_act" -> "4")
    }
    // The driver runs between the two test contexts, and a failed parse of these arguments would
    // end the process through sys.exit.
    TablonDerivadosDriver.main(args)
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.tablon_derivados where data_date_part = '20240110'").map(r => r("cod_operacion") -> r).toMap
      assertEquals(Set("N1", "N3", "N4", "S1"), ok.keySet)
      val columns = Seq("cod_tip_operacion", "cod_mercado_ndf", "cod_dir_operacion", "cod_portafolio", "cod_moneda_compra_ndf",
        "imp_monto_compra_ndf", "imp_monto_compra_ndf_usd", "imp_npv_bco", "imp_mtm", "imp_bruto_diario", "imp_neto_diario", "coef_carry")
      // The expected 3502 equals 10 × 350 + 2 from N1's MtM row and the spot rate. The 522 equals
      // the MtM change 3502 − 3000 plus the past cash change 100 − 80, and 523 adds the financing
      // change 5 − 4.
      assertEquals(Seq("NDF", "NDF", "E", "PNDF", "USD", 35000.0, 100.0, 10.0, 3502.0, 522.0, 523.0, 1.1), columns.map(ok("N1")))
      // The rate at 90 days lies between the 1M (5%) and 6M (8%) points: 6.2%.
      assertEquals(1 / (1 + 0.062 * 90 / 365), ok("N1")("coef_factor_descuento").asInstanceOf[Double], 1e-9)
      assertEquals(100 / (1 + 0.062 * 90 / 365), ok("N1")("imp_fx_exposure").asInstanceOf[Double], 1e-6)
      assertEquals(1 / (1 + 0.062 * 90 / 365), ok("N3")("coef_factor_descuento").asInstanceOf[Double], 1e-9)
      // N3 sells dollars, so its exposure is the negative of N1's for the same amount and tenor.
      assertEquals(-100 / (1 + 0.062 * 90 / 365), ok("N3")("imp_fx_exposure").asInstanceOf[Double], 1e-6)
      // N4 is informed on 2024-01-09 and matures on 2024-04-09, which is 91 days in leap-year
      // 2024. Its EUR curve has a single 3M point, so the rate is that point's 0.06.
      assertEquals(1 / (1 + 0.06 * 91 / 365), ok("N4")("coef_factor_descuento").asInstanceOf[Double], 1e-9)
      // 100 EUR at the EURUSD price of 1.1 gives 110.
      assertEquals(110.0, ok("N4")("imp_monto_compra_ndf_usd").asInstanceOf[Double], 1e-9)
      // The 5450 equals 7 × 350 + 3000 from S1's CCS MtM row, matching N1's pattern. S1 has no
      // earlier row, so its daily gross equals its MtM.
      assertEquals(Seq("CCS", null, "E", "PSWAP", 35000.0, 7.0, 5450.0, 5450.0, 7.0, "PSWAP"),
        Seq("cod_tip_operacion", "cod_mercado_ndf", "cod_dir_operacion", "cod_portafolio", "imp_nocional_original_swap_bco",
          "imp_npv_bco", "imp_mtm", "imp_bruto_diario", "imp_fx_exposure", "cod_portafolio_swap_cli").map(ok("S1")))
      val ko = rows("select cod_operacion, cod_portafolio, reason from datalake.tablon_derivados_inconsistencias")
      // Each portfolio of the ambiguous relation gives its own inconsistency row, and both rows
      // carry the same reason.
      assertEquals(Set(Seq("N2", "PA", "ambigüedad en algun(s) campo(s)"), Seq("N2", "PB", "ambigüedad en algun(s) campo(s)")),
        ko.map(r => Seq(r("cod_operacion"), r("cod_portafolio"), r("reason"))).toSet)
    }
  }

  @Test def discountFactorInterpolatesBetweenTheCurvePointsAndIsFlatBeyond(): Unit = {
    // .f is the Scala function behind the UDF, and the cast to its arity lets it run without
    // Spark. Boxed Integer and Double allow nulls to be passed.
    val interpola = TableOperations.computeInterpolacionFactorDescuento.f.asInstanceOf[(Integer, Seq[Row]) => Option[Double]]
    // The points are given longest first, and 90 days still gives 0.062.
    val curva = Seq(Row(180, 0.08), Row(30, 0.05))
    assertEquals(0.062, interpola(90, curva).get, 1e-12)
    // Tenors before the first point or after the last take the nearest point's rate, and an empty
    // curve gives None.
    assertEquals(Some(0.05), interpola(7, curva))
    assertEquals(Some(0.08), interpola(365, curva))
    assertEquals(None, interpola(90, Nil))
    val factor = TableOperations.computeFactorDescuento.f.asInstanceOf[(java.lang.Double, Integer) => Option[Double]]
    // 1 / (1 + 0.1 × 365 / 365) = 1 / 1.1.
    assertEquals(1 / 1.1, factor(0.1, 365).get, 1e-12)
  }

  @Test def carryCoefficientsGrowFromTheTradeDate(): Unit = {
    val carry = TableOperations.computeCoefCarry.f.asInstanceOf[(String, java.lang.Double, java.lang.Double, String) => Option[Double]]
    // With index 1.1 at the load date and 1.0 at the trade date, the result is 1.1. A trade made
    // on the load date gets 1.0, and a null index gives None.
    assertEquals(Some(1.1), carry("2024-01-02", 1.1, 1.0, "20240110"))
    assertEquals(Some(1.0), carry("2024-01-10", 1.1, 1.0, "20240110"))
    assertEquals(None, carry("2024-01-02", null, 1.0, "20240110"))
    val mesAnt = TableOperations.computeCoefCarryMesAnt.f.asInstanceOf[(String, String, java.lang.Double, java.lang.Double, String) => Option[Double]]
    // Moving the second date from 2023-11-30 to 2024-01-02 drops the result from 1.05 to 1.0.
    assertEquals(Some(1.05), mesAnt("2024-01-10", "2023-11-30", 1.05, 1.0, "20240110"))
    assertEquals(Some(1.0), mesAnt("2024-01-10", "2024-01-02", 1.05, 1.0, "20240110"))
  }

  @Test def ndfCurrenciesFollowTheDirection(): Unit = {
    val compra = TableOperations.computeCodMonedaCompraNdf.f.asInstanceOf[(String, String, String, String) => String]
    val venta = TableOperations.computeCodMonedaVentaNdf.f.asInstanceOf[(String, String, String, String) => String]
    // The second argument is returned when the direction matches the function's side, and the
    // fourth otherwise.
    assertEquals("USD", compra("COMPRA", "USD", "COMPRA", "ARS"))
    assertEquals("ARS", compra("VENTA", "USD", "COMPRA", "ARS"))
    assertEquals("USD", venta("VENTA", "USD", "VENTA", "ARS"))
    assertEquals("ARS", venta("COMPRA", "USD", "VENTA", "ARS"))
  }

  @Test def pfIsAmbiguousOnTheValuedColumns(): Unit = {
    val row = Set("cod_operacion_actual", "cod_tip_operacion", "cod_dir_operacion", "cod_portafolio", "cod_mercado_ndf", "imp_npv_bco",
      "imp_npv_cli", "imp_mtm", "imp_past_cash_act", "imp_financing_act", "imp_bruto_diario", "imp_neto_diario", "coef_carry",
      "coef_factor_descuento", "imp_fx_exposure").map(_ -> Set[Any]("x"))
    // Two carteras do not make a row ambiguous, because cod_cartera is not among the checked
    // columns. Two values in imp_fx_exposure do.
    assertFalse(TableOperations.pfIsAmbiguous(row + ("cod_cartera" -> Set[Any]("K1", "K2"))))
    assertTrue(TableOperations.pfIsAmbiguous(row - ("imp_fx_exposure" -> Set[Any]("x")) + ("imp_fx_exposure" -> Set[Any](1.0, 2.0))))
  }
}
