// Stand-in for the in-house library com.calnono.arda.extensions (not shipped): only the members the parts call.
package com.calnono.arda.extensions

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SQLContext

import scala.collection.mutable.ArrayBuffer

/** The job's trace for the end user: lines are kept (and echoed) as they come, and written once by save. */
class PrettyTrace(sqlContext: SQLContext) {

  private val lines = ArrayBuffer[String]()

  def log(msg: String): PrettyTrace = {
    println(msg)
    lines += msg
    this
  }

  /** Writes every line to path, creating the missing directories. */
  def save(path: String): Unit = {
    val out = FileSystem.get(sqlContext.sparkContext.hadoopConfiguration).create(new Path(path), true)
    try out.write(lines.mkString("", "\n", "\n").getBytes("UTF-8")) finally out.close()
  }
}
