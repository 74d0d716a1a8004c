// Stand-in for Spark's SQL shell (stubs/bin/spark-sql), which is not served for Spark 1.6:
// runs the statements of -e "SQL" or -f file.sql, split on ';', through a HiveContext and prints the results.
package stubs

import com.calnono.supra.core.spark.util.SparkContextUtil

import scala.io.Source

object SparkSql {

  def main(args: Array[String]): Unit = {
    val sql = args match {
      case Array("-e", statements) => statements
      case Array("-f", file) => Source.fromFile(file, "UTF-8").mkString
      case _ => sys.error("usage: spark-sql -e \"SQL\" | -f file.sql")
    }
    SparkContextUtil.withHiveContext("spark-sql") { sqlContext =>
      statements(sql).foreach(statement => sqlContext.sql(statement).collect().foreach(row => println(row.mkString("\t"))))
    }
  }

  /** The statements of a script: '--' comment lines left out, split on ';'. */
  def statements(sql: String): Seq[String] =
    sql.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty)
}
