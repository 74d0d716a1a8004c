/*
 * Entry point that parses the command-line arguments and exits with status 1 if parsing fails;
 * otherwise it opens a Hive-enabled context and loads a HOCON configuration. The command-line
 * values are merged into that configuration, which then fixes Spark/Hive settings and a checkpoint
 * directory for each table and load date. After the job runs, that directory is deleted and the
 * context is stopped.
 */
package com.calnono.tablon.plazofijo.flujo

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.plazofijo.flujo.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}

import scala.sys.process._

object TablonPlazoFijoFlujoDriver extends HdfsFunctions {

  val DRIVER_APP_NAME = "Tablon Plazo Fijo Flujo Spark Driver"

  def main(args: Array[String]): Unit = {

    ArgsParser.parse(args, Args()).fold(sys.exit(1)) { parsedArgs =>
      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) {
        sqlContext =>

          //    Load configuration
          val conf = if (parsedArgs.cfgFile.toLowerCase.startsWith("hdfs"))
            withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) { hdfsFile =>
              ConfigFactory.parseReader(new InputStreamReader(hdfsFile))
            }
          else ConfigFactory.load(parsedArgs.cfgFile)

          val params = loadParams(conf, parsedArgs)

          val checkpointdir: String = params.getString("checkpointdir")
          val table: String = params.getString("table")
          val date: String = params.getString("load_date")
          // For example, checkpointdir "/tmp/cp" and table "t" with load_date "X" give
          // "/tmp/cp/t/X".
          val checkpointdir_full = s"$checkpointdir/$table/$date"

          sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
          sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
          sqlContext.setConf("spark.sql.tungsten.enabled", "false")
          sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
          sqlContext.sparkContext.setLogLevel("WARN")

          TablonPlazoFijoFlujoJob.run(params)(sqlContext)

          // Runs only after the job returns, so no checkpoint data is removed while still in use.
          s"hdfs dfs -rm -r -skipTrash $checkpointdir_full".!

          sqlContext.sparkContext.stop()
      }
    }
  }

  /** *
    * @param config     Initial config read from the configuration HOCON file
    * @param parsedArgs Args received by command line
    * @return Full list of parameters merged from HOCON conf file and Args from command line
    */
  def loadParams(config: Config, parsedArgs: Args): Config = {

    // Command-line values replace any same-named keys in the tablonPlazoFijoFlujo section.
    config.getConfig("tablonPlazoFijoFlujo")
      .withValue("load_date", parsedArgs.loadDate)
      .withValue("database", parsedArgs.database)
      .withValue("table", parsedArgs.table)
      .withValue("stg_database", parsedArgs.stagingDB)
      .withValue("checkpointdir", parsedArgs.checkpointdir)
  }

}
