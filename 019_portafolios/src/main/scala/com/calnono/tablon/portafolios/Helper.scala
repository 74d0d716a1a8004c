/*
 * Helpers for a Spark SQL job that read parameters and the latest partition date through the
 * implicit SQLContext, reformat dates with Joda-Time, and build UDFs that derive tenor days and
 * weighted values for each row. The compute UDFs share one rule: when ind_var_est is "1" they
 * return a value, otherwise None, which becomes null in the column. The two ambiguity checks take
 * a row as pairs of column name and set of distinct values.
 */
package com.calnono.tablon.portafolios

import com.calnono.tablon.portafolios.config.TablonPortafoliosSettings
import com.typesafe.config.Config
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.{SQLContext, UserDefinedFunction}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.{Success, Try}

object Helper {

  def getParameters(config: Config)(implicit sqlCtxt: SQLContext): Map[String, String] = {
    val properties = new TablonPortafoliosSettings(config)
    // The first two columns become key and value; quotes are stripped and each comma-separated
    // item trimmed, so "'a', 'b'" becomes "a,b".
    sqlCtxt.sql(properties.tableParameters)
      .map { t => (t.getAs[String](0), t.getAs[String](1)) }
      .mapValues(_.replaceAllLiterally("'", "").split(',').map(_.trim).mkString(",")).collect().toMap
  }

  def getMaxDataDatePart(schema_table_name: String, loadDate: String)(implicit sqlCtxt: SQLContext): String = {
    // loadDate is spliced in unquoted; if no partition qualifies, max yields null and so does the
    // result.
    sqlCtxt.sql(s"select max(data_date_part) from $schema_table_name where data_date_part <= $loadDate")
      .map(t => t.getString(0)).first
  }

  def yyyyMMdd_TO_yyyy_MM_dd(fecha: String): String = {
    val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
    // Malformed input makes parseDateTime throw rather than return a value.
    yyyy_MM_dd.print(yyyyMMdd.parseDateTime(fecha))
  }

  def fecha_menos_meses(fecha: String, menos_meses: Int): String = {
    val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
    // When the target month is shorter, Joda clamps the day to that month's last day.
    val fec_previa_dt: DateTime = yyyy_MM_dd.parseDateTime(fecha).minusMonths(menos_meses)
    yyyy_MM_dd.print(fec_previa_dt)
  }

  def abs_min_max: UserDefinedFunction = {
    udf((c1: Double, c2: Double, min_max: String) => {
      // There is no default case, so any value other than "min" or "max" throws a MatchError.
      min_max match {
        case "min" => Math.abs(Math.min(c1, c2))
        case "max" => Math.abs(Math.max(c1, c2))
      }
    })
  }

  // Converts a tenor code such as "3M" into an approximate number of days; 1 when it can't be parsed
  def cod_tenor_convert: UserDefinedFunction = {
    udf((cod_tenor: String) => {
      // A null, empty or one-character code makes a Try fail, giving 1. "3M" yields 'M' and 3, so
      // 90 days.
      val letra = Try(cod_tenor.trim.tail.last)
      val numero = Try(cod_tenor.reverse.tail.reverse.toInt)

      (letra, numero) match {
        case (Success(l), Success(n)) => l match {
          case 'D' => n
          case 'M' => 30 * n
          case 'Y' => 365 * n
          case _ => 1
        }
        case _ => 1
      }
    })
  }

  def anyColIsAmbiguous(row: Set[(String, Set[Any])]):Boolean = {
   // An empty row gives false.
   row.foldLeft(false) { (acc,el) =>
     acc || el._2.size > 1
   }
  }

  def computeIndVarEst: UserDefinedFunction = {
    udf((cod_tenor: String) => {
      if (cod_tenor == null) "0" else "1"
    })
  }

  def computeValorPl: UserDefinedFunction = {
    udf((ind_var_est: String, cod_tenor_num: Int, valor_vector: Double) => {
      // For a 90-day tenor, the result is valor_vector divided by the square root of 90.
      if (ind_var_est == "1") Some(valor_vector / Math.sqrt(cod_tenor_num)) else None
    })
  }

  def computePorc: UserDefinedFunction = {
    udf((ind_var_est: String, cuen: Int) => {
      // A count of 4 gives 25.0.
      if (ind_var_est == "1") Some(100.0 / cuen) else None
    })
  }

  def computePerc: UserDefinedFunction = {
    udf((ind_var_est: String, porc: Double, ordinal: Double) => {
      if (ind_var_est == "1") Some(porc * ordinal) else None
    })
  }

  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // A listed column missing from the row throws NoSuchElementException. Columns not listed are
    // never checked.
    val rowAsMap = row.toMap
    (rowAsMap("valor_mr_00077").size > 1) ||
    (rowAsMap("valor_mr_00058").size > 1) ||
    (rowAsMap("valor_mr_00118").size > 1) ||
    (rowAsMap("valor_mr_00121").size > 1) ||
    (rowAsMap("valor_mr_00123").size > 1) ||
    (rowAsMap("valor_mr_00124").size > 1) ||
    (rowAsMap("valor_mr_00084").size > 1) ||
    (rowAsMap("valor_mr_00078").size > 1) ||
    (rowAsMap("valor_mr_00066").size > 1) ||
    (rowAsMap("valor_mr_00067").size > 1) ||
    (rowAsMap("valor_mr_00029").size > 1) ||
    (rowAsMap("valor_mr_00031").size > 1) ||
    (rowAsMap("valor_mr_00037").size > 1) ||
    (rowAsMap("valor_mr_00038").size > 1) ||
    (rowAsMap("valor_mr_00039").size > 1) ||
    (rowAsMap("valor_mr_00045").size > 1) ||
    (rowAsMap("valor_mr_00098").size > 1) ||
    (rowAsMap("valor_mr_00099").size > 1) ||
    (rowAsMap("valor_mr_00001").size > 1) ||
    (rowAsMap("valor_mr_00015").size > 1) ||
    (rowAsMap("valor_mr_00055").size > 1) ||
    (rowAsMap("valor_lm_00111").size > 1) ||
    (rowAsMap("valor_lm_00113").size > 1) ||
    (rowAsMap("valor_lm_00114").size > 1) ||
    (rowAsMap("valor_mr_00057").size > 1) ||
    (rowAsMap("valor_mr_00128").size > 1) ||
    (rowAsMap("valor_mr_00003").size > 1) ||
      (rowAsMap("valor_mr_00010").size > 1) ||
    (rowAsMap("ind_var_est").size > 1) ||
    (rowAsMap("cod_tenor").size > 1) ||
    (rowAsMap("valor_vector_4_estructural").size > 1) ||
    (rowAsMap("valor_pl_diario").size > 1) ||
    (rowAsMap("porc_pond_var_est").size > 1) ||
    (rowAsMap("perc_pond_var_est").size > 1)
  }

}
