/*
 * Runs the cuentas DG driver end to end on a local Hive setup and checks the split of guaranteed
 * amounts and the rows sent to inconsistencias. A second test derives the column list from the
 * configured create statement and checks which of those columns make a grouped row ambiguous.
 */
package com.calnono.tablon.cuentasdg

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonCuentasDGTest {

  /** A row of datalake.cuentas: amounts 0, other columns "x", but the given ones. */
  def cuenta(values: (String, String)*)(implicit hive: HiveContext): Seq[String] = {
    // Names not in the schema are ignored; decimal columns get 0, all others get x, and the last
    // schema column is dropped.
    val given = values.toMap
    hive.table("datalake.cuentas").schema.dropRight(1).map(c =>
      given.getOrElse(c.name, if (c.dataType.typeName.startsWith("decimal")) "0" else "x"))
  }

  /** C1 covered with a salary account (split into a guaranteed and a not guaranteed row), C2 not covered, C3 twice with two rates (ambiguous). */
  @Test def cuentasDGJobSplitsGuaranteedAmounts(): Unit = {
    TestHive { implicit hive =>
      datalake("005_cuentasdg")
      // The extra pairs come after the defaults, so toMap in cuenta keeps them: marca_cta_sueldo S
      // overrides N.
      def c(id: String, more: (String, String)*) = cuenta(Seq("fec_data" -> "20240110", "num_cuenta" -> id,
        "nup_titular_cotitular" -> "N1", "cod_moneda" -> "ARS", "imp_saldo_mnac" -> "1000", "int_acr_mnac" -> "120",
        "imp_tot_deposito_mnac" -> "1200", "imp_tot_depo_garanb_mnac" -> "500", "ind_contrato_cubierto_sgd" -> "S",
        "marca_cta_sueldo" -> "N", "marca_piryp" -> "N") ++ more: _*)
      insert("datalake.cuentas", "20240110", c("C1", "marca_cta_sueldo" -> "S"), c("C2", "ind_contrato_cubierto_sgd" -> "N"),
        c("C3", "tasa" -> "1"), c("C3", "tasa" -> "2"))
      insert("datalake.financiacion_garantias", "20240110", Seq("N1", "ARS", "F", "DEP", "400", "200"),
        Seq("N1", "ARS", "F", "OTRA", "400", "400"))
    }
    TablonCuentasDGDriver.main(Array("-c", "tabloncuentasdg.conf", "-d", "20240110", "-s", "datalake",
      "-j", "tablon_cuentas_dg", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val columns = Seq("num_cuenta", "ind_garantizado", "imp_tot_depo_garand_mnac", "imp_saldo_mnac", "int_acr_mnac", "ind_transaccional")
      val ok = rows(s"select ${columns.mkString(",")} from datalake.tablon_cuentas_dg").map(r => columns.map(r(_).toString))
      // In the guaranteed C1 row, saldo 1000 and interest 120 take 250/1200 of their value, 208.33
      // and 25.00; the other row keeps 791.67 and 95.00.
      assertEquals(Set(Seq("C1", "S", "250.00", "208.33", "25.00", "S"), Seq("C1", "N", "250.00", "791.67", "95.00", "S"),
        Seq("C2", "N", "0.00", "1000.00", "120.00", "N")), ok.toSet)
      // The size check catches duplicate rows that toSet would hide.
      assertEquals(3, ok.size)
      val ko = rows("select num_cuenta, tasa, reason from datalake.tablon_cuentas_dg_inconsistencias")
      assertEquals(Set(Seq("C3", "1", "ambigüedad en algun(os) campo(s)"), Seq("C3", "2", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("num_cuenta"), r("tasa"), r("reason"))).toSet)
    }
  }

  @Test def pfIsAmbiguousOnAnyOutputColumn(): Unit = {
    // Takes every column of the create statement: the text between the first parenthesis and ")
    // partitioned", split on commas, keeping the first word of each.
    val columns = com.typesafe.config.ConfigFactory.load("tabloncuentasdg.conf")
      .getString("tablonCuentasDG.queries.createTablonCuentasDG")
      .split("\\(", 2)(1).split("\\)\\s*partitioned")(0).split(",").map(_.trim.split(" ")(0)).toSeq
    val row = columns.map(_ -> Set[Any]("x")).toSet
    assertFalse(Helper.pfIsAmbiguous(row))
    assertTrue(Helper.pfIsAmbiguous(row - ("ind_transaccional" -> Set[Any]("x")) + ("ind_transaccional" -> Set[Any]("S", "N"))))
    try { Helper.pfIsAmbiguous(row - ("num_cuenta" -> Set[Any]("x"))); fail() }
    catch { case _: NoSuchElementException => }
  }
}
