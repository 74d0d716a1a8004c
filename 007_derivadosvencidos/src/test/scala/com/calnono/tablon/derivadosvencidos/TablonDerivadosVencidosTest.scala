/*
 * Tests the matured-derivatives load end to end, and also its ambiguity check. The main test fills
 * the sources in a test Hive context, runs the driver, and reads both output tables back in a
 * fresh context. A helper pads rows of the source derivatives table out to its schema width. The
 * second test calls clIsAmbiguous on maps from column name to the set of values seen.
 */
package com.calnono.tablon.derivadosvencidos

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import com.calnono.tablon.derivadosvencidos.config.{Args, ArgsParser}
import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonDerivadosVencidosTest {

  val args = Array("-c", "tablonderivadosvencidos.conf", "-d", "20240201", "-t", "20240201120000", "-s", "datalake",
    "-j", "tablon_derivados_vencidos", "-v", "staging", "-k", "target/checkpointdir")

  /**
   * Built from the same config and parsed arguments the driver uses, so the table it creates
   * matches what the driver writes.
   */
  def properties(implicit hive: HiveContext) = new PropertiesManager(TablonDerivadosVencidosDriver.loadParams(
    ConfigFactory.load("tablonderivadosvencidos.conf"), ArgsParser.parse(args, Args()).get))

  /** A derivative of 006's table on 20240131, maturing on the load date 2024-02-01: its first 23 columns, then nulls. */
  def derivado(op: String, mercado: String, cartera: String)(implicit hive: HiveContext) = {
    val valores = Seq("20240131", "2024-01-31", "SIS", "1", "1", op, op, "FUT", mercado, "E", cartera, "P1", "INS", "2023-06-01",
      "2024-02-01", "100", "90", "20", "0", "3", "1", "5", "7")
    // Nulls fill the row up to one less than the table's schema width.
    valores ++ Seq.fill(hive.table("datalake.tablon_derivados").schema.size - 1 - valores.size)(null)
  }

  /** On the first day of a month: D1 (ROFEX) matures on the load date, D0 (MAE) matured on 2024-01-15 and is carried over, D2 has two portfolios (ambiguous). */
  @Test def derivadosVencidosJobComputesMaturedAmounts(): Unit = {
    TestHive { implicit hive =>
      datalake("007_derivadosvencidos")
      hive.sql(properties.createTablonDerivadosVencidos)
      insert("datalake.calendario", "20240201", Seq("20240201", "2024-02-01", "20240131", null, null, "2024", "02", "1"))
      insert("datalake.calendario_mercado", "20240201", Seq("2024-02-01", "1.05"), Seq("2024-01-15", "1.0"))
      // D2 appears twice with carteras K1 and K2, which is what makes it ambiguous.
      insert("datalake.tablon_derivados", "20240131", derivado("D1", "RFX", "K1"), derivado("D2", "RFX", "K1"), derivado("D2", "RFX", "K2"))
      insert("datalake.derivados_resultados", "20240201", Seq("2024-02-01", "D1", "1000", "10"))
      // The quote dated 2024-01-31 is expected as D1's earlier price (10.0), and the one dated
      // 2024-02-01 as its current price (10.5).
      insert("datalake.asset_control_futures_rfx", "20240201", Seq("2024-01-31", "2024-02-01", "10.0"), Seq("2024-02-01", "2024-02-01", "10.5"))
      // D0 comes from the previous partition of this same table and is expected again in the
      // 20240201 output.
      insert("datalake.tablon_derivados_vencidos", "20240131", Seq("20240131", "2024-01-31", "SIS", "1", "1", "D0", "D0", "FUT", "MAE",
        "S", "K1", "P1", "INS", "2024-01-02", "2024-01-15", "1", "2", "3", "0", "0", "0", "0", "500", "0", "4", "0", "0", null, null))
    }
    TablonDerivadosVencidosDriver.main(args)
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.tablon_derivados_vencidos where data_date_part = '20240201'").map(r => r("cod_operacion") -> r).toMap
      val columns = Seq("fec_info", "imp_past_cash_vto", "imp_financing_act", "imp_financing_diario_ant", "imp_financing_mensual_ant",
        "imp_financing_anual_ant", "imp_bruto_diario", "imp_neto_diario", "precio_futuro_rfx_mae_fecha_anterior",
        "precio_futuro_rfx_mae_fecha_actual")
      assertEquals(Set("D0", "D1"), ok.keySet)
      // 1010 is the sum of D1's 1000 and 10 in derivados_resultados.
      assertEquals(Seq("2024-02-01", 1010.0, 0.0, 1.0, 1.0, 7.0, 30.0, 29.0, 10.0, 10.5), columns.map(ok("D1")))
      // D0 is on market MAE and gets null futures prices.
      assertEquals(Seq("2024-02-01", 500.0, 25.0, 4.0, 4.0, 0.0, 0.0, 21.0, null, null), columns.map(ok("D0")))
      val ko = rows("select cod_operacion, cod_cartera, reason from datalake.tablon_derivados_vencidos_inconsistencias")
      // The reason text is asserted exactly, and it is worded differently from the derivatives
      // load's.
      assertEquals(Set(Seq("D2", "K1", "Ambigüedad en algun(os) campo(s)"), Seq("D2", "K2", "Ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_operacion"), r("cod_cartera"), r("reason"))).toSet)
    }
  }

  @Test def clIsAmbiguousOnlyLooksAtTheListedColumns(): Unit = {
    val row = Set("cod_tip_operacion", "cod_mercado_ndf", "cod_dir_operacion", "cod_cartera", "cod_portafolio", "cod_tip_instrumento",
      "fec_concertacion", "fec_vencimiento", "imp_past_cash_vto", "imp_financing_vto", "imp_financing_act", "imp_financing_diario_ant",
      "imp_financing_mensual_ant", "imp_financing_anual_ant", "imp_bruto_diario", "imp_neto_diario", "imp_monto_compra_ndf_usd_ultimo",
      "imp_monto_venta_ndf_usd_ultimo", "precio_futuro_rfx_mae_fecha_anterior", "precio_futuro_rfx_mae_fecha_actual").map(_ -> Set[Any]("x"))
    // A column outside the checked list, such as imp_mtm, can have two values without making the
    // row ambiguous. A checked one, such as imp_neto_diario, cannot.
    assertFalse(TableOperations.clIsAmbiguous(row + ("imp_mtm" -> Set[Any](1.0, 2.0))))
    assertTrue(TableOperations.clIsAmbiguous(row - ("imp_neto_diario" -> Set[Any]("x")) + ("imp_neto_diario" -> Set[Any](1.0, 2.0))))
    // Every checked column must be present in the map, or the lookup throws
    // NoSuchElementException.
    try { TableOperations.clIsAmbiguous(row.filterNot(_._1 == "cod_cartera")); fail() }
    catch { case _: NoSuchElementException => }
  }
}
