/*
 * Converts dates between yyyyMMdd and yyyy-MM-dd strings, counts days between dates (directly or
 * as Spark UDFs), and queries a calendar table for working-day facts about a load date.
 * getDayBefore and firstDayMonth first call getMaxDataDatePart, so each reads only the newest
 * partition not after loadDate. pfIsAmbiguous flags grouped rows whose key columns carry
 * conflicting values.
 */
package com.calnono.tablon.contratosmorosidad

import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.{SQLContext, UserDefinedFunction}
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat

import scala.util.{Failure, Success, Try}
import org.apache.log4j.Logger

object Helper {

  val logger = Logger.getLogger(getClass.getName)

  /**
   * Joda parsing throws on input that does not match the pattern.
   */
  def yyyyMMdd_TO_yyyy_MM_dd(fecha:String):String = {
    val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
    yyyy_MM_dd.print(yyyyMMdd.parseDateTime(fecha))
  }

  def yyyy_MM_dd_TO_yyyyMMdd(fecha:String):String = {
    val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
    yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
  }

  /**
   * Applies the same conversion as yyyy_MM_dd_TO_yyyyMMdd to a DataFrame column.
   */
  def yyyy_MM_dd_TO_yyyyMMdd_udf: UserDefinedFunction = udf[String,String] { fecha =>
      val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
      val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
      yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
  }

  /**
   * The result is negative when fecha_final precedes fecha_initial, and zero for equal dates.
   */
  def get_num_dias_entre_fechas(fecha_inicial:String, fecha_final:String):Int = {
    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")

    Days.daysBetween(dateformat.parseDateTime(fecha_inicial),
      dateformat.parseDateTime(fecha_final)).getDays
  }

  /**
   * Unparseable dates give None, a null cell, instead of failing the Spark job.
   */
  def get_num_dias: UserDefinedFunction = udf[Option[Int], String, String] {
    (fecha_inicial, fecha_final) =>
    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")

    Try( Days.daysBetween(dateformat.parseDateTime(fecha_inicial),
      dateformat.parseDateTime(fecha_final)).getDays).toOption
  }

  def getMaxDataDatePart(schema_table_name:String, loadDate:String)
                         (implicit sqlCtxt:SQLContext): String = {
    // loadDate is placed unquoted, so the comparison relies on the partition format.
    val ret=Try(sqlCtxt.sql("select max(data_date_part) " +
                         s"from $schema_table_name where data_date_part <= $loadDate")
                  .map(row => row.getString(0)).first)
    // Any query failure is rethrown as a plain Exception naming the table and date.
    ret match {
      case Failure(_) => throw new Exception(s"Existe un valor de data_date_part <= $loadDate para la tabla $schema_table_name???")
      case Success(s) => s
    }
  }

  def getDayBefore(schema_table_name:String, loadDate:String)
                  (implicit sqlCtxt:SQLContext): String = {

    val max_data_date_part = getMaxDataDatePart(schema_table_name, loadDate)

    val query = "select laborable_anterior_yyyymmdd " +
      s"from $schema_table_name " +
      s"where fec_yyyymmdd='$loadDate' and " +
      s"data_date_part = '${max_data_date_part}'"

    sqlCtxt.sql(query).map(row => row.getString(0)).first
  }

  def firstDayMonth(schema_table_name:String, loadDate:String) // fec_yyyymmdd of first working day of the month
                   (implicit sqlCtxt:SQLContext): String = {

    val max_data_date_part = getMaxDataDatePart(schema_table_name, loadDate)

    // The query returns a row only when loadDate is a working day and the previous working day
    // lies in an earlier yyyyMM month.
    val query =
      "select fec_yyyymmdd " +
      s"from $schema_table_name " +
      "where (substr(laborable_anterior_yyyymmdd,1,6)) < (substr(fec_yyyymmdd,1,6)) " +
      s"and fec_yyyymmdd='$loadDate' and flag_laborable=1 " +
      s"and data_date_part = '${max_data_date_part}'"

    try{
      sqlCtxt.sql(query).map(row => row.getString(0)).first
    } catch {
      // first throws on an empty result, which is turned into this sentinel.
      case _:Exception => "99999999" // loadDate is not the first working day of the month
    }
  }

  def pfIsAmbiguous(row:Set[(String,Set[Any])]): Boolean = {

    // Duplicate column names keep the last pair, and a missing column makes the lookups below
    // throw.
    val rowAsMap:Map[String,Set[Any]] = row.toMap[String,Set[Any]]

    rowAsMap("idf_cto_supra").size > 1 ||
    rowAsMap("imp_entrada_morosidad").size > 1 ||
    rowAsMap("imp_salida_morosidad").size > 1 ||
    rowAsMap("imp_incremento_morosidad").size > 1 ||
    rowAsMap("imp_decremento_morosidad").size > 1 ||
    rowAsMap("imp_acumulado_entrada_morosidad").size > 1 ||
    rowAsMap("imp_acumulado_salida_morosidad").size > 1

  }

}
