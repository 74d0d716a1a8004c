/*
 * Runs the guaranteed-split job end to end on a test Hive store and checks both output tables,
 * then unit-tests the day-count UDF and the ambiguity rule. Input rows are built from the live
 * table schema, so a test names only the columns it cares about.
 */
package com.calnono.tablon.plazofijodg

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonPlazoFijoDGTest {

  /** A row of datalake.tablon_plazo_fijo: amounts 0, other columns "x", but the given ones. */
  def plazoFijo(values: (String, String)*)(implicit hive: HiveContext): Seq[String] = {
    val given = values.toMap
    // Every column but the table's last gets a value: the given one if named, else "0" for imp_
    // amounts so they stay numeric, else "x".
    hive.table("datalake.tablon_plazo_fijo").schema.dropRight(1).map(c =>
      given.getOrElse(c.name, if (c.name.startsWith("imp_")) "0" else "x"))
  }

  /** C1 covered (split into a guaranteed and a not guaranteed row), C2 not covered, C3 twice with two rates (ambiguous). */
  @Test def plazoFijoDGJobSplitsGuaranteedAmounts(): Unit = {
    TestHive { implicit hive =>
      datalake("015_plazofijodg")
      // The extra pairs come after the defaults, and toMap keeps the last pair for a key, so C2's
      // "N" replaces the default "S".
      def contrato(id: String, more: (String, String)*) = plazoFijo(Seq("fec_data" -> "20240110", "cod_contrato" -> id,
        "nup_titular_cotitular" -> "N1", "cod_moneda" -> "ARS", "imp_capital_mnac" -> "1000", "imp_tot_deposito_mnac" -> "1200",
        "imp_tot_depo_garanb_mnac" -> "500", "ind_contrato_cubierto_sgd" -> "S") ++ more: _*)
      insert("datalake.tablon_plazo_fijo", "20240110", contrato("C1"), contrato("C2", "ind_contrato_cubierto_sgd" -> "N"),
        contrato("C3", "tasa" -> "1"), contrato("C3", "tasa" -> "2"))
      insert("datalake.financiacion_garantias", "20240110", Seq("N1", "ARS", "F", "DEP", "400", "200"),
        Seq("N1", "ARS", "F", "OTRA", "400", "400"))
    }
    TablonPlazoFijoDGDriver.main(Array("-c", "tablonplazofijodg.conf", "-d", "20240110", "-s", "datalake",
      "-j", "tablon_plazo_fijo_dg", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select cod_contrato, ind_garantizado, imp_tot_depo_garand_mnac, imp_capital_mnac from datalake.tablon_plazo_fijo_dg")
        .map(r => Seq(r("cod_contrato"), r("ind_garantizado"), r("imp_tot_depo_garand_mnac").toString, r("imp_capital_mnac").toString))
      // C1 is split into two rows whose capitals add back to 1000, 208.33 being 1000 × 250 / 1200
      // rounded; C2, not covered, keeps its whole capital with a zero guaranteed amount.
      assertEquals(Set(Seq("C1", "S", "250.00", "208.33"), Seq("C1", "N", "250.00", "791.67"), Seq("C2", "N", "0.00", "1000.00")), ok.toSet)
      // Guards against duplicate rows, which the set comparison above would hide.
      assertEquals(3, ok.size)
      val ko = rows("select cod_contrato, tasa, reason from datalake.tablon_plazo_fijo_dg_inconsistencias")
      // Both C3 rows go to the inconsistencies table, each keeping its own rate.
      assertEquals(Set(Seq("C3", "1", "ambigüedad en algun(os) campo(s)"), Seq("C3", "2", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_contrato"), r("tasa"), r("reason"))).toSet)
    }
  }

  @Test def getNumDiasCountsDaysAndGivesNoneOnBadDates(): Unit = {
    // Pulls the plain Scala function out of the UDF so it can be called without a DataFrame.
    val dias = Helper.get_num_dias.f.asInstanceOf[(String, String) => Option[Int]]
    // February 2024 has 29 days, so this pair gives 29; a later start gives a negative count, and
    // a date without dashes gives None.
    assertEquals(Some(29), dias("2024-02-01", "2024-03-01"))
    assertEquals(Some(-1), dias("2024-03-01", "2024-02-29"))
    assertEquals(None, dias("20240201", "2024-03-01"))
  }

  @Test def pfIsAmbiguousLooksAtTheKeysToo(): Unit = {
    val columns = Seq("fec_data", "aplicativo", "cod_entidad", "cod_sucursal", "cod_contrato", "nro_secuencia", "nro_sec_renovacion",
      "cod_moneda", "cod_moneda_alm", "cod_banca", "nup_titular_cotitular", "cod_producto", "cod_subprodu", "fec_alta",
      "fec_vencimiento", "num_plazo", "tipo_tasa", "tasa", "base", "valor_tasa_base", "spread", "tipo_spread", "tasa_max",
      "tasa_min", "opcion_precancel", "porc_fee_precancel", "frec_repacto", "fec_prox_rep_tasa", "fec_cobro_pago",
      "imp_int_repreciacion_mnac", "ind_ajus_tasa", "ind_ajus_cap", "fec_liq_ajus_cap", "fec_precancel", "fec_prox_liq_ints",
      "imp_capital_morig", "cod_rubro_cap_morig", "imp_capital_mnac", "cod_rubro_cap_mnac", "imp_int_morig",
      "cod_rubro_int_morig", "imp_int_mnac", "cod_rubro_int_mnac", "imp_aju_cap", "cod_rubro_aju_cap", "imp_int_dev",
      "cod_rubro_int_dev", "cant_pag_ints_rest", "validez", "cod_palm", "cod_palm_padre", "banda_liq", "banda_tasa",
      "cod_calidad_participacion", "num_titulares_cotitulares", "imp_tot_deposito_mnac", "imp_tot_depo_garanb_mnac",
      "ind_contrato_cubierto_sgd", "tasa_limite", "cod_motivo_no_cobertura", "ind_garantizado", "imp_tot_depo_garand_mnac")
    val row = columns.map(_ -> Set[Any]("x")).toSet
    assertFalse(Helper.pfIsAmbiguous(row))
    // Only a pair equal to (key, Set("x")) is removed, so the column is swapped rather than
    // duplicated before the two-value version is added.
    assertTrue(Helper.pfIsAmbiguous(row - ("fec_data" -> Set[Any]("x")) + ("fec_data" -> Set[Any]("1", "2"))))
    // The values are Ints here, so the rule counts distinct values of any type.
    assertTrue(Helper.pfIsAmbiguous(row - ("imp_tot_depo_garand_mnac" -> Set[Any]("x")) + ("imp_tot_depo_garand_mnac" -> Set[Any](1, 2))))
  }
}
