package com.calnono.tablon

import com.calnono.supra.core.spark.util.SparkContextUtil
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.{StringType, StructType}
import org.apache.spark.sql.{Row, SaveMode}

import scala.io.Source

/** Shared by the parts' tests: a Hive context made as the Drivers make theirs, the data lake and its rows. */
object TestHive {

  def apply[T](f: HiveContext => T): T = SparkContextUtil.withHiveContext("test") { hive =>
    hive.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
    f(hive)
  }

  /** Drops the databases datalake and staging, then runs the part's stubs/datalake file. */
  def datalake(part: String)(implicit hive: HiveContext): Unit = {
    Seq("datalake", "staging").foreach(db => hive.sql(s"drop database if exists $db cascade"))
    stubs.SparkSql.statements(Source.fromFile(s"stubs/datalake/$part.sql", "UTF-8").mkString).foreach(hive.sql)
  }

  /**
   * Appends rows to table, in partition data_date_part = date when the table has that column; values are cast to the
   * column types, and the columns a row leaves out at its end are null.
   */
  def insert(table: String, date: String, rows: Seq[String]*)(implicit hive: HiveContext): Unit = {
    val schema = hive.table(table).schema
    val columns = schema.filter(_.name != "data_date_part")
    val strings = hive.createDataFrame(hive.sparkContext.parallelize(rows.map(row => Row.fromSeq(row.padTo(columns.size, null)))),
      StructType(columns.map(_.copy(dataType = StringType))))
    val typed = strings.select(columns.map(c => strings(c.name).cast(c.dataType).as(c.name)): _*)
    if (columns.size == schema.size) typed.write.mode(SaveMode.Append).insertInto(table)
    else typed.withColumn("data_date_part", lit(date)).write.mode(SaveMode.Append).partitionBy("data_date_part").insertInto(table)
  }

  /** Appends one row holding the given columns, the others null, as insert does. */
  def insertNamed(table: String, date: String, values: (String, String)*)(implicit hive: HiveContext): Unit =
    insert(table, date, hive.table(table).schema.filter(_.name != "data_date_part").map(c => values.toMap.getOrElse(c.name, null)))

  /** The rows of a query, each as a map of column name to value. */
  def rows(sql: String)(implicit hive: HiveContext): Seq[Map[String, Any]] =
    hive.sql(sql).collect().map(row => row.schema.fieldNames.zip(row.toSeq).toMap).toSeq
}
