/*
 * Runs the employee-training job end to end on a small Hive dataset and checks two TableOperations
 * helpers directly. Sources are filled in one TestHive block, the driver's main runs with every
 * required option, and a second block reads the results.
 */
package com.calnono.tablon.empleadoformacion

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.junit.Assert._
import org.junit.Test

class TablonEmpleadoFormacionTest {

  /** L1 has course C1 of his own list, finished; L2 has C2 and C3 through his job's plan, C3 with two finishing dates (ambiguous). */
  @Test def empleadoFormacionJobJoinsCoursesAndSplitsAmbiguousOnes(): Unit = {
    TestHive { implicit hive =>
      datalake("008_empleadoformacion")
      insert("datalake.nomina_empleados", "20240110", Seq("N1", "S", "L1", "P1"), Seq("N2", "S", "L2", "P2"))
      insert("datalake.cursos", "20240110", Seq("L1", "Excel", "PL1", "C1", "P1"))
      insert("datalake.puesto_por_planes", "20240110", Seq("PL2", "P2"))
      insert("datalake.cursos_por_planes", "20240110", Seq("PL2", "C2", "Riesgos"), Seq("PL2", "C3", "Normas"))
      // C2 is in progress with no date, so it should come out with a null date and flag 0. C3's
      // two Finalizado rows with different dates make it ambiguous.
      insert("datalake.cursos_estado", "20240110", Seq("C1", "L1", "Finalizado", "20240105"), Seq("C2", "L2", "En curso", null),
        Seq("C3", "L2", "Finalizado", "20240101"), Seq("C3", "L2", "Finalizado", "20240102"))
    }
    // The driver turns -k into target/checkpointdir/tablon_empleado_formacion/20240110 and deletes
    // it after a normal return.
    TablonEmpleadoFormacionDriver.main(Array("-c", "tablonempleadoformacion.conf", "-d", "20240110", "-t", "20240110120000",
      "-s", "datalake", "-j", "tablon_empleado_formacion", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.tablon_empleado_formacion where data_date_part = '20240110'")
      assertEquals(Set(Seq("L1", "N1", "P1", "Excel", "PL1", "C1", "20240105", 1), Seq("L2", "N2", "P2", "Riesgos", "PL2", "C2", null, 0)),
        ok.map(r => Seq("cod_legajo", "num_persona", "cod_puesto", "formacion", "plan", "id_curso", "fec_finalizacion_curso",
          "ind_curso_finalizado").map(r)).toSet)
      // The size check rules out duplicates that the Set comparison would hide.
      assertEquals(2, ok.size)
      val ko = rows("select id_curso, fec_finalizacion_curso, reason from datalake.tablon_empleado_formacion_inconsistencias")
      assertEquals(Set(Seq("C3", "20240101", "Ambigüedad en algun(os) campo(s)"), Seq("C3", "20240102", "Ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("id_curso"), r("fec_finalizacion_curso"), r("reason"))).toSet)
    }
  }

  @Test def computeEstadoIsOneOnlyForFinalizado(): Unit = {
    // The Scala function is taken out of the UDF, so only the exact string Finalizado should give
    // 1; other case and null give 0.
    val f = TableOperations.computeEstado.f.asInstanceOf[String => Int]
    assertEquals(1, f("Finalizado"))
    assertEquals(0, f("finalizado"))
    assertEquals(0, f(null))
  }

  @Test def emforIsAmbiguousOnTheFourValueColumns(): Unit = {
    val row = Set("fec_finalizacion_curso", "num_persona", "cod_puesto", "ind_curso_finalizado").map(_ -> Set[Any]("x"))
    assertFalse(TableOperations.emforIsAmbiguous(row + ("formacion" -> Set[Any]("a", "b"))))
    // row is a Set of pairs, so the single-valued pair is removed before the two-valued one is
    // added, keeping one entry per column.
    assertTrue(TableOperations.emforIsAmbiguous(row - ("cod_puesto" -> Set[Any]("x")) + ("cod_puesto" -> Set[Any]("P1", "P2"))))
    assertTrue(TableOperations.emforIsAmbiguous(row - ("ind_curso_finalizado" -> Set[Any]("x")) + ("ind_curso_finalizado" -> Set[Any](0, 1))))
  }
}
