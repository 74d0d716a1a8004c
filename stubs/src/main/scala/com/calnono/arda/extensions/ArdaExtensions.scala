// Stand-in for the in-house library com.calnono.arda.extensions (not shipped): only the members the parts call.
package com.calnono.arda.extensions

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import org.apache.spark.sql.{DataFrame, SQLContext}

object ArdaExtensions {

  /** The instant as yyyyMMddHHmmss in UTC: it starts the pretty log's file name, so it holds no ':' or '/'. */
  def localMillisToUTCTimestamp(millis: Long): String = {
    val format = new SimpleDateFormat("yyyyMMddHHmmss")
    format.setTimeZone(TimeZone.getTimeZone("UTC"))
    format.format(new Date(millis))
  }

  /** A duration as HH:mm:ss. */
  def millisToHHmmss(millis: Long): String = {
    val seconds = millis / 1000
    f"${seconds / 3600}%02d:${seconds / 60 % 60}%02d:${seconds % 60}%02d"
  }

  /** The whole parameter table (key in its first column, raw value in its second) as a map. */
  def getParameters(table: String)(implicit sqlContext: SQLContext): Map[String, String] =
    sqlContext.table(table).collect().map(row => row.getString(0) -> row.getString(1)).toMap

  /** The newest data_date_part of table that is not after date; throws if there is none. */
  def getMaxDataDatePart(table: String, date: String)(implicit sqlContext: SQLContext): String = {
    val max = sqlContext.sql(s"select max(data_date_part) from $table where data_date_part <= '$date'").first().getString(0)
    if (max == null) throw new Exception(s"Existe un valor de data_date_part <= $date para la tabla $table???")
    max
  }

  /** For every key, the selected columns of its row in the newest data_date_part not after loadDate. */
  def getCurrentSnapshotFromIncTable(table: String, loadDate: String, primaryKeys: Seq[String], selectCols: Seq[String])
                                    (implicit sqlContext: SQLContext): DataFrame =
    sqlContext.sql(getCurrentSnapshotFromIncTableQry(table, loadDate, primaryKeys, selectCols))

  def getCurrentSnapshotFromIncTableQry(table: String, loadDate: String, primaryKeys: Seq[String], selectCols: Seq[String])
                                       (implicit sqlContext: SQLContext): String =
    s"""select ${selectCols.mkString(", ")} from (select *, row_number() over (partition by ${primaryKeys.mkString(", ")}
       | order by data_date_part desc) as snapshot_rank from $table where data_date_part <= '$loadDate') snapshot
       | where snapshot_rank = 1""".stripMargin
}
