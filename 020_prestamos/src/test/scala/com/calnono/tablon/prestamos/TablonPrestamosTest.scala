/*
 * Builds loans, client links and guarantees in a local Hive datalake, runs the 020_prestamos
 * driver for 20240110 and checks the loan table and the rows split off as ambiguous. A second test
 * calls clIsAmbiguous directly with hand-built column sets.
 */
package com.calnono.tablon.prestamos

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonPrestamosTest {

  /** A row of datalake.prestamos for loan num_cuenta: amounts 1, other columns "x", but the given ones. */
  def prestamo(cuenta: String, values: (String, String)*)(implicit hive: HiveContext): Seq[String] = {
    // Entity, branch, currency and the indexed flag default here and can be overridden through
    // values, since the later map wins on a repeated key.
    val given = Map("fec_data" -> "20240110", "cod_entidad" -> "1", "cod_sucursal" -> "1", "num_cuenta" -> cuenta,
      "cod_divisa" -> "ARS", "ind_indexado" -> "N") ++ values
    // Every schema column except the last gets a value, in schema order: a given one by name,
    // otherwise 1 for doubles and x for the rest.
    hive.table("datalake.prestamos").schema.dropRight(1).map(c =>
      given.getOrElse(c.name, if (c.dataType.typeName == "double") "1" else "x"))
  }

  /** L1 in pesos with two guarantees, L2 in dollars held by a client who leaves later, L3 with two holders (ambiguous). */
  @Test def prestamosJobBuildsLoansAndSplitsAmbiguousOnes(): Unit = {
    TestHive { implicit hive =>
      datalake("020_prestamos")
      // L2 holds 10 USD at an exchange rate of 350, which matches the expected imp_capital_mnac of
      // 3500; L3 takes only defaults.
      insert("datalake.prestamos", "20240110", prestamo("L1", "imp_capital_morig" -> "1000"),
        prestamo("L2", "cod_divisa" -> "USD", "tipo_cambio" -> "350", "imp_capital_morig" -> "10"), prestamo("L3"))
      // Partition 20240101, before the load date; only L1's CAP row shows up in the output, since
      // L2's destination stays null in the expected values.
      insert("datalake.prestamos_adic", "20240101", Seq("1", "1", "L1", "CAP", "D1", "Vivienda", "H1"),
        Seq("1", "1", "L2", "OTRO", "D2", "Consumo", "H2"))
      // L1 has three links, but only N1 becomes its nup: N9 carries 20240105, before the load
      // date, and N8 has role COT. L2's single holder carries 20240201, after the load date. L3
      // has two holders with the same role and no date.
      insert("datalake.relacion_contrato_cliente", "20240110", Seq("N1", "1", "TIT", "1", "L1", "A", null),
        Seq("N9", "1", "TIT", "1", "L1", "B", "20240105"), Seq("N8", "1", "COT", "1", "L1", "A", null),
        Seq("N2", "1", "TIT", "1", "L2", "B", "20240201"), Seq("N3", "1", "TIT", "1", "L3", "A", null),
        Seq("N4", "1", "TIT", "1", "L3", "A", null))
      // Two guarantees for L1, which add up to the expected 150.
      insert("datalake.garantias", "20240110", Seq("1", "1", "L1", "100"), Seq("1", "1", "L1", "50"))
    }
    TablonPrestamosDriver.main(Array("-c", "tablonprestamos.conf", "-d", "20240110", "-t", "20240110120000",
      "-s", "datalake", "-j", "tablon_prestamos", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.tablon_prestamos where data_date_part = '20240110'").map(r => r("num_cuenta") -> r).toMap
      // L3 is missing because its two holders made it ambiguous.
      assertEquals(Set("L1", "L2"), ok.keySet)
      val columns = Seq("cod_moneda", "cod_moneda_alm", "imp_capital_mnac", "nup", "cod_destino_fondos", "imp_garantias")
      assertEquals(Seq("ARS", "ARS", 1000.0, "N1", "D1", 150.0), columns.map(ok("L1")))
      assertEquals(Seq("USD", "USD", 3500.0, "N2", null, null), columns.map(ok("L2")))
      val ko = rows("select num_cuenta, nup, reason from datalake.tablon_prestamos_inconsistencias")
      // One inconsistency row per holder of L3, each with this module's own reason text.
      assertEquals(Set(Seq("L3", "N3", "Ambigüedad en algun(os) campo(s)"), Seq("L3", "N4", "Ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("num_cuenta"), r("nup"), r("reason"))).toSet)
    }
  }

  @Test def clIsAmbiguousWhenACheckedColumnHasTwoValues(): Unit = {
    val row = Set("aplicativo", "cod_moneda", "cod_moneda_alm", "cod_tip_producto", "cod_producto", "cod_subprodu", "tipo_tasa",
      "tasa", "num_plazo", "tipo_amortizacion", "tipo_coeficiente", "fec_prox_rep_tasa", "opcion_precancel",
      "num_cant_dia_cuota_min", "ind_facturado", "imp_capital_morig", "imp_capital_mnac", "imp_aju_cap", "cod_rubro_aju_cap",
      "imp_int_dev", "cod_rubro_int_dev", "cod_rubro_aju_cap_dev", "porc_ajuste_cap", "porc_capital_orig_resid", "nup",
      "cod_destino_fondos", "desc_destino_fondos", "cod_tip_propieda_hip").map(_ -> Set[Any]("x"))
    // imp_garantias is outside the checked columns, so two values there do not count.
    assertFalse(TableOperations.clIsAmbiguous(row + ("imp_garantias" -> Set[Any](1.0, 2.0))))
    // An empty value set for nup does not make the row ambiguous.
    assertFalse(TableOperations.clIsAmbiguous(row - ("nup" -> Set[Any]("x")) + ("nup" -> Set[Any]())))
    assertTrue(TableOperations.clIsAmbiguous(row - ("cod_tip_propieda_hip" -> Set[Any]("x")) + ("cod_tip_propieda_hip" -> Set[Any]("a", "b"))))
  }
}
