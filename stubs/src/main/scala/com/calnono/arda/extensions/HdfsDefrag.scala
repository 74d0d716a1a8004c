// Stand-in for the in-house library com.calnono.arda.extensions (not shipped): only the members the parts call.
package com.calnono.arda.extensions

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.storage.StorageLevel

object HdfsDefrag {

  /** Rewrites the loadDate partition of the Hive table as one file (df, the data just written there, is not needed). */
  def defrag(df: DataFrame, sqlContext: SQLContext, table: String, loadDate: String): Unit = {
    val partition = sqlContext.table(table).where(col("data_date_part") === loadDate).drop("data_date_part")
    // The rows are kept apart from the files before the overwrite deletes those files.
    val rows = partition.rdd.persist(StorageLevel.DISK_ONLY)
    rows.count()
    DataframeWriter.writeHdfs(sqlContext.createDataFrame(rows, partition.schema), sqlContext, table, loadDate, 1)
    rows.unpersist()
  }
}
