/*
 * Calls the functions wrapped by TableOperations' UDFs directly, without Spark, and checks
 * exIsAmbiguous on a hand-built map of column value sets.
 */
package com.calnono.tablon.expediente

import org.junit.Assert._
import org.junit.Test

class TableOperationsTest {

  @Test def regulatorDateAndFlagFollowTheResolution(): Unit = {
    // The f field of a Spark UserDefinedFunction holds the wrapped Scala function, and casting it
    // to its arity lets the test pass plain values and null.
    val cierre = TableOperations.calculateCierre.f.asInstanceOf[(String, String) => String]
    val comunic = TableOperations.calculateIndComunicRegulador.f.asInstanceOf[String => String]
    assertEquals("20240108", cierre("20240108", "C1"))
    assertNull(cierre("20240108", null))
    assertEquals(Seq("1", "0"), Seq(comunic("C1"), comunic(null)))
  }

  @Test def diffDiasCountsDaysAcrossMonthsAndIsNullWhileOpen(): Unit = {
    val diff = TableOperations.calculateDiffDias.f.asInstanceOf[(Integer, Integer) => String]
    // 2024 is a leap year: January 31 to February 29 is 29 days, plus 2 more to March 2, giving
    // 31.
    assertEquals("31", diff(20240131, 20240302))
    assertEquals("-3", diff(20240105, 20240102))
    assertNull(diff(20240101, null))
  }

  @Test def indPendienteUsesTheStateListThenTheActiveMark(): Unit = {
    val pendiente = TableOperations.calculateIndPendiente.f.asInstanceOf[(String, String, String) => String]
    assertEquals(Seq("1", "0", "0"), Seq(pendiente("2", "N", "1,2"), pendiente("3", "S", "1,2"), pendiente("2", "S", "1, 2")))
    // With no state, the expected flag follows the mark alone: "S" gives "1", while "N" and null
    // give "0".
    assertEquals(Seq("0", "1", "0"), Seq(pendiente(null, "N", "1,2"), pendiente(null, "S", "1,2"), pendiente(null, null, "1,2")))
  }

  @Test def exIsAmbiguousWhenACheckedColumnHasTwoValues(): Unit = {
    val row = Set("fec_creacion", "fec_cierre", "fec_comunic_regulador", "num_dif_dias_abierto_cerrado", "ind_comunic_regulador",
      "ind_pendiente", "cod_dominio", "cod_estado_actual", "desc_estado_actual", "cod_primer_estado", "desc_primer_estado",
      "fec_primer_cierre").map(_ -> Set[Any]("x"))
    assertFalse(TableOperations.exIsAmbiguous(row + ("cod_sis_origen" -> Set[Any]("a", "b"))))
    // The old pair is removed first so the set holds one entry for fec_primer_cierre, leaving no
    // doubt about which value toMap keeps.
    assertTrue(TableOperations.exIsAmbiguous(row - ("fec_primer_cierre" -> Set[Any]("x")) + ("fec_primer_cierre" -> Set[Any]("1", "2"))))
  }
}
