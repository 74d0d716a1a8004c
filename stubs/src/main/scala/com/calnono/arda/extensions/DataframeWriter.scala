// Stand-in for the in-house library com.calnono.arda.extensions (not shipped): only the members the parts call.
package com.calnono.arda.extensions

import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

object DataframeWriter {

  /**
   * Overwrites the loadDate partition (data_date_part) of the existing Hive table with df, in at most
   * partitions files. Columns go by position, as the table declares them.
   */
  def writeHdfs(df: DataFrame, sqlContext: SQLContext, table: String, loadDate: String, partitions: Int = 50): Unit =
    df.coalesce(partitions).withColumn("data_date_part", lit(loadDate))
      .write.mode(SaveMode.Overwrite).partitionBy("data_date_part").insertInto(table)

  implicit class DFToWriter(df: DataFrame) {
    def writeHdfs(sqlContext: SQLContext, table: String, loadDate: String, partitions: Int = 50): Unit =
      DataframeWriter.writeHdfs(df, sqlContext, table, loadDate, partitions)
  }
}
