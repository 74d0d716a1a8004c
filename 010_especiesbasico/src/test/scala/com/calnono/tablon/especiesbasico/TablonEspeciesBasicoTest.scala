/*
 * Checks the basic species job end to end on sensitivity rows, and checks its ambiguity test on
 * single grouped rows.
 */
package com.calnono.tablon.especiesbasico

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.junit.Assert._
import org.junit.Test

class TablonEspeciesBasicoTest {

  /** E1 of an ALCO portfolio on two curves, E2 of a structural one, E3 of another portfolio, E4 with two AIRE species (ambiguous). */
  @Test def especiesBasicoJobSumsTheSensitivitiesOfAlcoAndStructuralPortfolios(): Unit = {
    TestHive { implicit hive =>
      datalake("010_especiesbasico")
      insert("datalake.aire_sens_curves_arg", "20240110", Seq("2024-01-10", "ALCO1", "A1", "E1", "C1", "1.5"),
        Seq("2024-01-10", "ALCO1", "A1", "E1", "C2", "2.0"), Seq("2024-01-10", "EST1", "A2", "E2", "C1", "4"),
        Seq("2024-01-10", "OTRO", "A3", "E3", "C1", "9"), Seq("2024-01-10", "ALCO1", "A4", "E4", "C1", "1"),
        Seq("2024-01-10", "ALCO1", "A5", "E4", "C1", "2"))
    }
    TablonEspeciesBasicoDriver.main(Array("-c", "tablonespeciesbasico.conf", "-d", "20240110", "-s", "datalake",
      "-j", "tablon_especies_basico", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select cod_portafolio, cod_especie_aire, cod_especie, valor_lm_00073 from datalake.tablon_especies_basico")
      // E1 sums its two curves, 1.5 + 2.0 = 3.5. E3's portfolio OTRO gives it no row, and the size
      // check rules out duplicates.
      assertEquals(Set(Seq("ALCO1", "A1", "E1", 3.5), Seq("EST1", "A2", "E2", 4.0)),
        ok.map(r => Seq("cod_portafolio", "cod_especie_aire", "cod_especie", "valor_lm_00073").map(r)).toSet)
      assertEquals(2, ok.size)
      val ko = rows("select cod_especie, cod_especie_aire, reason from datalake.tablon_especies_basico_inconsistencias")
      // Both E4 rows go to the inconsistencies table, each with its own AIRE species. This reason
      // text is lowercase, unlike the employee-training one.
      assertEquals(Set(Seq("E4", "A4", "ambigüedad en algun(os) campo(s)"), Seq("E4", "A5", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_especie"), r("cod_especie_aire"), r("reason"))).toSet)
    }
  }

  @Test def pfIsAmbiguousOnAGroupWithTwoValues(): Unit = {
    val row = Set("fec_info", "cod_portafolio", "cod_especie_aire", "cod_especie", "valor_lm_00073").map(_ -> Set[Any]("x"))
    assertFalse(Helper.pfIsAmbiguous(row + ("reason" -> Set[Any]("a", "b"))))
    // A second value in reason is ignored, while two values in valor_lm_00073 make the group
    // ambiguous.
    assertTrue(Helper.pfIsAmbiguous(row - ("valor_lm_00073" -> Set[Any]("x")) + ("valor_lm_00073" -> Set[Any](1.0, 2.0))))
  }
}
