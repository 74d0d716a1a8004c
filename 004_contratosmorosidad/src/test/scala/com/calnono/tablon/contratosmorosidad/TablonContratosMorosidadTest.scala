/*
 * Runs the contratos morosidad driver end to end on a local Hive setup and checks its output rows,
 * and separately checks which columns make a grouped row ambiguous. The first test fills the
 * source tables for two days plus the previous day's result, calls main with the same arguments
 * the settings are built from, then reads both output tables.
 */
package com.calnono.tablon.contratosmorosidad

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import com.calnono.tablon.contratosmorosidad.config.{Args, ArgsParser, ContratosMorosidadSettings}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class TablonContratosMorosidadTest {

  val args = Array("-c", "tabloncontratosmorosidad.conf", "-d", "20240110", "-s", "datalake", "-j", "tablon_contratos_morosidad",
    "-v", "staging", "-k", "target/checkpointdir")

  /**
   * Builds one contratos_riesgo row: the id fills the first two columns, and moroso and riesgo
   * fill the fifth and sixth.
   */
  def contrato(id: String, moroso: String, riesgo: String) = Seq(id, id, "P1", "ARS", moroso, riesgo, "20240110")

  /**
   * C1 enters arrears, C2 lowers its arrears, C3 (in arrears) is gone, C4 leaves arrears refinanced, C5 twice
   * (ambiguous), the original contract of C3 and C4.
   */
  @Test def contratosMorosidadJobAddsTodaysAmountsToThePreviousDay(): Unit = {
    TestHive { implicit hive =>
      datalake("004_contratosmorosidad")
      // The main table must exist before the previous day's rows are inserted into it below.
      hive.sql(new ContratosMorosidadSettings(TablonContratosMorosidadDriver.loadParams(ConfigFactory.load("tabloncontratosmorosidad.conf"),
        ArgsParser.parse(args, Args()).get)).createIfNotExistsTablonContratosMorosidad)
      insert("datalake.calendario", "20240110", Seq("20240110", "2024-01-10", "20240109", "20231229", null, "2024", "01", "1"))
      insert("datalake.contratos_riesgo", "20240109", contrato("C1", "0", "100"), contrato("C2", "1", "100"), contrato("C3", "1", "50"),
        contrato("C4", "1", "10"), contrato("C5", "0", "5"))
      insert("datalake.contratos_riesgo", "20240110", contrato("C1", "1", "150"), contrato("C2", "1", "80"), contrato("C4", "0", "10"),
        contrato("C5", "1", "10"), contrato("C5", "1", "20"))
      insert("datalake.contratos_refinanciados", "20240110", Seq("C4", "S"))
      insert("datalake.contratos_subproducto", "20240110", Seq("C3", "C5"), Seq("C4", "C5"))
      insert("datalake.tablon_contratos_morosidad", "20240109", Seq("C1", "0", null, null, null, "200", "0", "20240109"),
        Seq("C2", null, null, null, null, "0", "30", "20240109"))
    }
    // The driver runs between the two TestHive blocks because it opens its own Hive context and
    // stops its Spark context at the end.
    TablonContratosMorosidadDriver.main(args)
    TestHive { implicit hive =>
      val columns = Seq("imp_entrada_morosidad", "imp_salida_morosidad", "imp_incremento_morosidad", "imp_decremento_morosidad",
        "imp_acumulado_entrada_morosidad", "imp_acumulado_salida_morosidad")
      val ok = rows("select * from datalake.tablon_contratos_morosidad where data_date_part = '20240110'")
        .map(r => r("idf_cto_supra") -> columns.map(c => Option(r(c)).map(_.toString).orNull)).toMap
      // The expected accumulations add today's amounts to yesterday's: C1 is 200 + 150 = 350 on
      // entry, C2 is 30 plus the 20 decrease = 50 on exit, and C3, with no earlier row, is 0 + 50.
      assertEquals(Map(
        "C1" -> Seq("150.00", null, null, null, "350.00", "0.00"),
        "C2" -> Seq(null, null, null, "20.00", "0.00", "50.00"),
        "C3" -> Seq(null, "50.00", null, null, "0.00", "50.00"),
        "C4" -> Seq(null, null, null, null, "0.00", "0.00")), ok)
      val ko = rows("select idf_cto_supra, imp_entrada_morosidad, reason from datalake.tablon_contratos_morosidad_inconsistencias")
      // Sorting by the text form makes the check independent of row order.
      assertEquals(Seq(Seq("C5", "10.00", "ambigüedad en algun(os) campo(s)"), Seq("C5", "20.00", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("idf_cto_supra"), r("imp_entrada_morosidad").toString, r("reason"))).sortBy(_.toString))
    }
  }

  @Test def pfIsAmbiguousOnTheAmounts(): Unit = {
    val row = Set("idf_cto_supra", "imp_entrada_morosidad", "imp_salida_morosidad", "imp_incremento_morosidad",
      "imp_decremento_morosidad", "imp_acumulado_entrada_morosidad", "imp_acumulado_salida_morosidad").map(_ -> Set[Any](1))
    assertFalse(Helper.pfIsAmbiguous(row + ("fec_dato" -> Set[Any]("20240109", "20240110"))))
    // The pair is removed before the new one is added, because otherwise the Set would hold two
    // pairs for that key.
    assertTrue(Helper.pfIsAmbiguous(row - ("imp_acumulado_salida_morosidad" -> Set[Any](1)) + ("imp_acumulado_salida_morosidad" -> Set[Any](1, 2))))
  }
}
