/*
 * Builds a Spark UDF that turns two day-month-year date strings into the square root of the years
 * between them, and checks whether a row of named value sets is ambiguous.
 */
package com.calnono.tablon.portafolio.basico

import org.apache.spark.sql.UserDefinedFunction

object TableOperations {
  def computeNumMultiTenor: UserDefinedFunction = {
    import org.apache.spark.sql.functions._
    import org.joda.time.Days
    import org.joda.time.format.DateTimeFormat

    // Every dash is stripped before parsing as ddMMyyyy, so "01-02-2020" reads as 1 February 2020;
    // text that fails the pattern makes Joda throw.
    udf((fec_info: String, fec_maturity: String) => {
      val ddMMyyyyPattern = DateTimeFormat.forPattern("ddMMyyyy")
      val fecInfoDate = ddMMyyyyPattern.parseDateTime(fec_info.replaceAll("-", ""))
      val fecMaturityDate = ddMMyyyyPattern.parseDateTime(fec_maturity.replaceAll("-", ""))

      // The square root of the years from fec_info to fec_maturity: 365 days give 1.0. A maturity
      // before fec_info gives NaN.
      scala.math.sqrt(Days.daysBetween(fecInfoDate, fecMaturityDate).getDays / 365.0)
    })
  }

  object udfPrintUtility {
    def print(data: String): Unit = println(data)
  }

  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // Map apply is used, so a row lacking any of the twelve keys below throws instead of returning
    // false.
    val rowAsMap = row.toMap
    // A row is ambiguous when any listed key holds more than one distinct value, such as Set(1,
    // 2).
    if (rowAsMap("valor_mr_00016").size > 1
      || rowAsMap("valor_mr_00017").size > 1
      || rowAsMap("valor_lm_00095").size > 1
      || rowAsMap("valor_mr_00128").size > 1
      || rowAsMap("valor_lm_00111").size > 1
      || rowAsMap("valor_lm_00114").size > 1
      || rowAsMap("valor_lm_00111_A").size > 1
      || rowAsMap("valor_lm_00111_B").size > 1
      || rowAsMap("valor_lm_00111_C").size > 1
      || rowAsMap("valor_lm_00114_A").size > 1
      || rowAsMap("valor_lm_00114_B").size > 1
      || rowAsMap("valor_lm_00114_C").size > 1)
      true
    else false
  }

}
