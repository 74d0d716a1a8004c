/*
 * Unit-tests the clientes UDFs by casting each one's function and calling it with plain strings.
 * It also checks clIsAmbiguous on rows built from the column list in tablonclientes.conf.
 */
package com.calnono.tablon.clientes

import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class TableOperationsTest {

  def udf2(f: AnyRef) = f.asInstanceOf[(String, String) => String]

  @Test def birthdateOrActivityStartTakesTheBirthdateOnlyForListedPersonTypes(): Unit = {
    val f = TableOperations.birthdateOrActivityStart.f.asInstanceOf[(String, String, String, String) => String]
    assertEquals("19800101", f("F", "19800101", "20000101", "X,F"))
    assertEquals("20000101", f("J", "19800101", "20000101", "X,F"))
    // List entries are not trimmed, so " F" does not match "F" and the activity start is used.
    assertEquals("20000101", f("F", "19800101", "20000101", "X, F"))
  }

  @Test def codeListIndicatorsAreOneOnlyForAListedCode(): Unit = {
    for (f <- Seq(TableOperations.indTitular, TableOperations.computeIndClienteRgo, TableOperations.computeIndClienteRgoAlto,
      TableOperations.computeIndClienteRgoMedio, TableOperations.computeIndClienteRgoBajo).map(u => udf2(u.f))) {
      assertEquals("1", f("M", "A,M,B"))
      assertEquals("0", f("C", "A,M,B"))
      // A null code gives "0", not null.
      assertEquals("0", f(null, "A,M,B"))
    }
  }

  @Test def clIsAmbiguousWhenAnyCheckedColumnHasTwoValues(): Unit = {
    // All whitespace is removed so that each name matches exactly. fec_data and idf_pers_ods are
    // left out of the row built here.
    val columns = ConfigFactory.load("tablonclientes.conf").getString("tablonClientes.queries.selectColumns")
      .replaceAll("\\s", "").split(",").toSet -- Set("fec_data", "idf_pers_ods")
    val row = columns.map(c => c -> Set[Any]("x"))
    assertFalse(TableOperations.clIsAmbiguous(row))
    // An empty value set does not count as ambiguous.
    assertFalse(TableOperations.clIsAmbiguous(row - ("cod_afip" -> Set[Any]("x")) + ("cod_afip" -> Set[Any]())))
    assertTrue(TableOperations.clIsAmbiguous(row - ("cod_afip" -> Set[Any]("x")) + ("cod_afip" -> Set[Any]("x", "y"))))
    // A checked column missing from the row throws NoSuchElementException, so the row must hold
    // every checked column.
    try { TableOperations.clIsAmbiguous(row.filterNot(_._1 == "cod_afip")); fail() }
    catch { case _: NoSuchElementException => }
  }
}
