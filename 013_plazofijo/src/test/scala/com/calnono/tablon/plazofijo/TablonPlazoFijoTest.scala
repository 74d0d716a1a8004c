/*
 * Tests the plazo fijo job end to end and pins Helper.pfIsAmbiguous to the output table's column
 * list. The end-to-end test seeds the header table and every lookup, runs the driver and compares
 * selected columns per contract and holder. The ambiguous K3 rows are expected in the
 * inconsistencies table.
 */
package com.calnono.tablon.plazofijo

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonPlazoFijoTest {

  /** A row of table: the given columns, amounts 0 and the rest null. */
  def fila(table: String, values: (String, String)*)(implicit hive: HiveContext): Seq[String] =
    // data_date_part is dropped by name because insert takes the partition separately; imp_
    // columns default to "0" and all others to null.
    hive.table(table).schema.filter(_.name != "data_date_part").map(c =>
      values.toMap.getOrElse(c.name, if (c.name.startsWith("imp_")) "0" else null))

  /**
   * K1 in pesos with two holders (N1 retail, N2 unknown) and its next interest payment in 30 days, K2 in dollars with
   * a regulatory account and a rate above the limit, K3 twice with two rates (ambiguous).
   */
  @Test def plazoFijoJobBuildsAmountsInNationalCurrencyAndBuckets(): Unit = {
    TestHive { implicit hive =>
      datalake("013_plazofijo")
      def pf(contrato: String, nup: String, more: (String, String)*) = fila("datalake.plazo_fijo_cabecera", Seq("fec_proceso" -> "2024-01-10",
        "cod_sis_origen" -> "PF", "cod_entidad" -> "1", "cod_sucursal" -> "1", "cod_contrato" -> contrato, "nro_secuencia" -> "1",
        "nro_sec_renovacion" -> "1", "num_per_cliente" -> nup, "cod_moneda" -> "ARS", "cod_producto" -> "P1", "fec_alta" -> "2024-01-02",
        "num_plazo" -> "90", "cod_tip_tasa" -> "F", "tasa" -> "1.0", "fec_vto" -> "2024-04-09", "imp_capital" -> "1000",
        "imp_int_morig" -> "20", "imp_ajus_cap_inm" -> "4", "imp_ints_dev" -> "10", "cod_rub_cont_capital" -> "R1",
        "rub_cont_ints_pag_inm" -> "R2") ++ more: _*)
      // K1 has two holders, so its amounts are expected halved per row: capital 1000 gives 500.00,
      // adjustment 4 gives 2.00 and accrued interest 10 gives 5.00, totalling 507.00. Interest 20
      // stays whole.
      insert("datalake.plazo_fijo_cabecera", "20240110", pf("K1", "N1"), pf("K1", "N2"),
        pf("K2", "N3", "cod_moneda" -> "USD", "imp_capital" -> "100", "tasa" -> "5"), pf("K3", "N4", "tasa" -> "1"), pf("K3", "N4", "tasa" -> "2"))
      insert("datalake.tablon_clientes", "20240110", fila("datalake.tablon_clientes", "num_persona" -> "N1", "cod_segmento_corporativo" -> "PF"))
      insert("datalake.jerarquia_palm", "20240101", Seq("PF", "P1", "F", "MINORISTA", "PALM1", "PALM0"), Seq("PF", "P1", "F", "MAYORISTA", "PALM2", "PALM0"))
      // K2's dollar amounts are expected converted at 350: capital 100 gives 35000.00 and interest
      // 20 gives 7000.00. The adjustment 4 and accrued 10 are added unconverted, for a total of
      // 35014.00.
      insert("datalake.asset_control_fx_spot", "20240110", Seq("2024-01-10", "FX-USDARS-SPOT", "350"))
      insert("datalake.plan_cuentas", "20240110", Seq("R1", "R1X"))
      // K1's next payment on 2024-02-09 is 30 days after 2024-01-10, inside the 0 to 30 buckets,
      // so both bands are 1M. K2 has no flow row and is expected at 3M and 1Y; its maturity,
      // 2024-04-09, is 90 days out.
      insert("datalake.plazo_fijo_flujo", "20240110", Seq("2024-01-10", "PF", "1", "1", "K1", "1", "1", "ARS", "2024-02-09", null, "5"))
      // The bucket tables are seeded with a null partition.
      insert("datalake.bucket_liquidez", null, Seq("0", "30", "1M"), Seq("30", "90", "3M"))
      insert("datalake.bucket_tasa", null, Seq("0", "30", "1M"), Seq("31", "365", "1Y"))
      insert("datalake.parametros_liquidez", "20240101", Seq("ARS", "1000000"))
      insert("datalake.tasa_referencia", "20240101", Seq("2024-01-01", "ARS", "N", "PF", "1", "365", "1.0"))
    }
    TablonPlazoFijoDriver.main(Array("-c", "tablonplazofijo.conf", "-d", "20240110", "-s", "datalake",
      "-j", "tablon_plazo_fijo", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val columns = Seq("cod_palm", "num_titulares_cotitulares", "imp_capital_morig", "imp_capital_mnac", "cod_rubro_cap_mnac",
        "imp_int_mnac", "imp_aju_cap", "imp_int_dev", "banda_liq", "banda_tasa", "imp_tot_deposito_mnac", "tasa_limite",
        "ind_contrato_cubierto_sgd", "imp_tot_depo_garanb_mnac")
      // Values go through toString so decimals compare as text such as "500.00", while nulls stay
      // null.
      val ok = rows("select * from datalake.tablon_plazo_fijo where data_date_part = '20240110'")
        .map(r => (r("cod_contrato"), r("nup_titular_cotitular")) -> columns.map(c => Option(r(c)).map(_.toString).orNull)).toMap
      assertEquals(Map(
        ("K1", "N1") -> Seq("PALM1", "2", "500.00", "500.00", "R1", "20.00", "2.00", "5.00", "1M", "1M", "507.00", "1.3", "S", "507.00"),
        ("K1", "N2") -> Seq("PALM2", "2", "500.00", "500.00", "R1", "20.00", "2.00", "5.00", "1M", "1M", "507.00", "1.3", "S", "507.00"),
        ("K2", "N3") -> Seq("PALM2", "1", "100.00", "35000.00", "R1X", "7000.00", "4.00", "10.00", "3M", "1Y", "35014.00", null, "N", "0.00")),
        ok)
      val ko = rows("select cod_contrato, tasa, reason from datalake.tablon_plazo_fijo_inconsistencias")
      assertEquals(Set(Seq("K3", "1", "ambigüedad en algun(os) campo(s)"), Seq("K3", "2", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_contrato"), r("tasa"), r("reason"))).toSet)
    }
  }

  @Test def pfIsAmbiguousOnAnyOutputColumn(): Unit = {
    // Reads the column list of the CREATE statement: the text after the first parenthesis and
    // before ") partitioned". It is split on commas outside parentheses, so type arguments stay
    // with their column, and each entry's first word is kept.
    val columns = com.typesafe.config.ConfigFactory.load("tablonplazofijo.conf")
      .getString("tablonPlazoFijo.queries.createTablonPlazoFijo")
      .split("\\(", 2)(1).split("\\)\\s*partitioned")(0).split(",(?![^(]*\\))").map(_.trim.split(" ")(0)).toSeq
    val row = columns.map(_ -> Set[Any]("x")).toSet
    assertFalse(Helper.pfIsAmbiguous(row))
    assertTrue(Helper.pfIsAmbiguous(row - ("banda_tasa" -> Set[Any]("x")) + ("banda_tasa" -> Set[Any]("1M", "1Y"))))
    // Removing a column the helper reads must throw NoSuchElementException, so every checked
    // column has to be present in the row.
    try { Helper.pfIsAmbiguous(row - ("fecha_cobro_pago" -> Set[Any]("x"))); fail() }
    catch { case _: NoSuchElementException => }
  }
}
