/*
 * Runs the alertas driver end to end against a test Hive lake, and also calls two TableOperations
 * helpers directly. The sources are seeded in one TestHive block. main then runs with its own Hive
 * context, and the outputs are read in a fresh block.
 */
package com.calnono.tablon.alertas

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.junit.Assert._
import org.junit.Test

class TablonAlertasTest {

  /**
   * WLM: A1 closed, A2 inactive without states, A3 still active, A4 twice with two creation dates (ambiguous); a GALA
   * alert of a listed origin and one of another, an AML alert, and WLM-online alerts with and without a hit, and one
   * with no result.
   */
  @Test def alertasJobJoinsStatesAndUnionsTheOtherInterfaces(): Unit = {
    TestHive { implicit hive =>
      datalake("001_alertas")
      insert("datalake.alertas_wlm", "20240110", Seq("WLM", "A1", "20240101", "S"), Seq("WLM", "A2", "20240102", "N"),
        Seq("WLM", "A3", "20240103", "S"), Seq("WLM", "A4", "20240103", "S"), Seq("WLM", "A4", "20240104", "S"))
      insert("datalake.alertas_cambio_estados", "20240110", Seq("A1", "20240102", "S"), Seq("A1", "20240105", "N"),
        Seq("A3", "20240104", "S"))
      insert("datalake.alertas_gala", "20240110", Seq("GALA", "G_1", "20240106", "G1"), Seq("GALA", "G_2", "20240106", "G9"))
      insert("datalake.alertas_aml", "20240110", Seq("AML", "M1", "20240107"))
      insert("datalake.alertas_wlm_online", "20240110", Seq("WLMO", "O1", "20240108", "1"), Seq("WLMO", "O2", "20240108", "0"),
        Seq("WLMO", "O3", "20240108", null))
    }
    // The config name does not start with "hdfs", so it is loaded as a classpath resource.
    TablonAlertasDriver.main(Array("-c", "tablonalertas.conf", "-d", "20240110", "-s", "datalake", "-j", "tablon_alertas",
      "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      // Each OK row is reduced to four columns and gathered into a set, so row order does not
      // matter.
      val ok = rows("select * from datalake.tablon_alertas where data_date_part = '20240110'")
        .map(r => Seq("cod_gestion", "fec_cierre", "ind_pendiente", "desc_tipo_alerta").map(r)).toSet
      // A1's last state, 20240105 "N", gives both its closing date and "0". A3's "S" state gives
      // "1". GALA G1, AML and an online hit of "1" get a description. G9, "0" and null get none.
      assertEquals(Set(Seq("A1", "20240105", "0", "DE LISTAS"), Seq("A2", null, "0", "DE LISTAS"), Seq("A3", null, "1", "DE LISTAS"),
        Seq("G_1", null, null, "DE OPERATIVA SENSIBLE"), Seq("G_2", null, null, null), Seq("M1", null, null, "DE OPERATIVA SENSIBLE"),
        Seq("O1", null, null, "DE LISTAS ONLINE"), Seq("O2", null, null, null), Seq("O3", null, null, null)), ok)
      val ko = rows("select cod_gestion, fec_creacion, reason from datalake.tablon_alertas_inconsistencias")
      // A4's two creation dates make it ambiguous, so both of its rows land only in the
      // inconsistencies table.
      assertEquals(Set(Seq("A4", "20240103", "Ambigüedad en algun(os) campo(s)"), Seq("A4", "20240104", "Ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_gestion"), r("fec_creacion"), r("reason"))).toSet)
    }
  }

  @Test def indPendienteTakesTheStateMarkBeforeTheActiveFlag(): Unit = {
    // The UDF's Scala function is called directly, with the state mark first and the active flag
    // second.
    val f = TableOperations.computeIndPendiente.f.asInstanceOf[(String, String) => String]
    assertEquals("0", f("N", "S"))
    assertEquals("1", f("S", "N"))
    assertEquals("0", f(null, "N"))
    // With no mark, "N" gives "0" and an empty flag gives "1". When both inputs are null, the
    // result is null.
    assertEquals("1", f(null, ""))
    assertEquals(null, f(null, null))
  }

  @Test def alIsAmbiguousOnCreationClosingOrPendingOnly(): Unit = {
    val row = Set("fec_creacion", "fec_cierre", "ind_pendiente").map(_ -> Set[Any]("x"))
    // Two different source systems do not make a row ambiguous.
    assertFalse(TableOperations.alIsAmbiguous(row + ("cod_sis_origen" -> Set[Any]("A", "B"))))
    // Swapping in two closing dates makes the same row ambiguous.
    assertTrue(TableOperations.alIsAmbiguous(row - ("fec_cierre" -> Set[Any]("x")) + ("fec_cierre" -> Set[Any]("1", "2"))))
  }
}
