/*
 * Runs the wholesale guaranteed-split job end to end on a test Hive store and checks both output
 * tables, then tests the ambiguity rule against the column list parsed from the config's create
 * statement.
 */
package com.calnono.tablon.plazofijomayordg

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonPlazoFijoMayorDGTest {

  /** A row of datalake.plazo_fijo_mayorista: amounts 0, other columns "x", but the given ones. */
  def operacion(values: (String, String)*)(implicit hive: HiveContext): Seq[String] = {
    val given = values.toMap
    // Every column but the table's last gets a value: the given one, else "0" for imp_ amounts,
    // else "x".
    hive.table("datalake.plazo_fijo_mayorista").schema.dropRight(1).map(c =>
      given.getOrElse(c.name, if (c.name.startsWith("imp_")) "0" else "x"))
  }

  /** O1 covered (split into a guaranteed and a not guaranteed row), O2 not covered, O3 twice with two rates (ambiguous). */
  @Test def plazoFijoMayorDGJobSplitsGuaranteedAmounts(): Unit = {
    TestHive { implicit hive =>
      datalake("016_plazofijomayordg")
      // Later pairs win in toMap, so O2's "N" overrides the default "S".
      def op(id: String, more: (String, String)*) = operacion(Seq("fec_data" -> "20240110", "num_operacion" -> id, "nup" -> "N1",
        "cod_moneda" -> "ARS", "imp_capital_mnac" -> "1000", "imp_interes_mnac" -> "120", "imp_tot_deposito_mnac" -> "1200",
        "imp_tot_depo_garanb_mnac" -> "500", "ind_contrato_cubierto_sgd" -> "S") ++ more: _*)
      insert("datalake.plazo_fijo_mayorista", "20240110", op("O1"), op("O2", "ind_contrato_cubierto_sgd" -> "N"),
        op("O3", "tasa" -> "1"), op("O3", "tasa" -> "2"))
      insert("datalake.financiacion_garantias", "20240110", Seq("N1", "ARS", "F", "DEP", "400", "200"),
        Seq("N1", "ARS", "F", "OTRA", "400", "400"))
    }
    TablonPlazoFijoMayorDGDriver.main(Array("-c", "tablonplazofijomayordg.conf", "-d", "20240110", "-s", "datalake",
      "-j", "tablon_plazo_fijo_mayor_dg", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select num_operacion, ind_garantizado, imp_tot_depo_garand_mnac, imp_capital_mnac, imp_interes_mnac from datalake.tablon_plazo_fijo_mayor_dg")
        .map(r => Seq("num_operacion", "ind_garantizado", "imp_tot_depo_garand_mnac", "imp_capital_mnac", "imp_interes_mnac").map(r(_).toString))
      // O1's two rows split each amount: capital 208.33 + 791.67 = 1000 and interest 25.00 + 95.00
      // = 120, the guaranteed shares being 250 / 1200 of each, rounded.
      assertEquals(Set(Seq("O1", "S", "250.00", "208.33", "25.00"), Seq("O1", "N", "250.00", "791.67", "95.00"),
        Seq("O2", "N", "0.00", "1000.00", "120.00")), ok.toSet)
      // Guards against duplicate rows, which the set comparison would hide.
      assertEquals(3, ok.size)
      val ko = rows("select num_operacion, tasa, reason from datalake.tablon_plazo_fijo_mayor_dg_inconsistencias")
      assertEquals(Set(Seq("O3", "1", "ambigüedad en algun(os) campo(s)"), Seq("O3", "2", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("num_operacion"), r("tasa"), r("reason"))).toSet)
    }
  }

  @Test def pfIsAmbiguousOnAnyOutputColumn(): Unit = {
    // hiveColumns takes the first word of each comma-separated item between the first '(' and the
    // first ')' followed by "partitioned" in the create statement.
    val columns = hiveColumns
    val row = columns.map(_ -> Set[Any]("x")).toSet
    assertFalse(Helper.pfIsAmbiguous(row))
    assertTrue(Helper.pfIsAmbiguous(row - ("cod_tasa_base" -> Set[Any]("x")) + ("cod_tasa_base" -> Set[Any]("1", "2"))))
    // Columns earlier in the chain are single-valued, so evaluation reaches the missing nup lookup
    // and throws NoSuchElementException.
    try { Helper.pfIsAmbiguous(row - ("nup" -> Set[Any]("x"))); fail() }
    catch { case _: NoSuchElementException => }
  }

  /** The output columns, as the config's create statement lists them. */
  def hiveColumns: Seq[String] = com.typesafe.config.ConfigFactory.load("tablonplazofijomayordg.conf")
    .getString("tablonPlazoFijoMayorDG.queries.createTablonPlazoFijoMayorDG")
    .split("\\(", 2)(1).split("\\)\\s*partitioned")(0).split(",").map(_.trim.split(" ")(0)).toSeq
}
