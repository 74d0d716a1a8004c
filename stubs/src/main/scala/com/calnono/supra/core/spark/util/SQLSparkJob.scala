// Stand-in for the in-house library com.calnono.supra.core (not shipped): only the members the parts call.
package com.calnono.supra.core.spark.util

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

/** A job the Drivers start with its config block and the Hive context. */
trait SQLSparkJob {
  def run(config: Config)(implicit sqlContext: SQLContext): Unit
}
