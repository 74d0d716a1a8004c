/*
 * Starts the portafolios load. It parses the command-line arguments and reads a Typesafe config
 * from HDFS or through ConfigFactory.load, then merges the argument values into the config's
 * tablonPortafolios section. It then prepares the Hive context and a checkpoint directory for the
 * table and load date, runs TablonPortafoliosJob, and removes that directory with an hdfs shell
 * command.
 */
package com.calnono.tablon.portafolios

import com.calnono.supra.core.config.ConfigFunctions._
import com.typesafe.config.{Config, ConfigFactory}
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.portafolios.config.{Args, ArgsParser}

object TablonPortafoliosDriver extends HdfsFunctions{

  val DRIVER_APP_NAME: String = "Tablon Portafolios Spark Driver"

  def main(args: Array[String]): Unit = {
    // When parsing fails, fold takes its first branch and the process exits with status 1 before
    // any Spark context is created.
    ArgsParser.parse(args, Args()).fold(sys.exit(1)) { parsedArgs =>

      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { implicit sqlContext =>

        val conf =
          // Paths that begin with hdfs in any letter case are streamed from HDFS; any other value
          // goes to ConfigFactory.load, which treats it as a resource name.
          if( parsedArgs.cfgFile.toLowerCase.startsWith("hdfs") ) {
            withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) {
              hdfsFile => ConfigFactory.parseReader(new java.io.InputStreamReader(hdfsFile))
            }
          } else ConfigFactory.load( parsedArgs.cfgFile )

        val params = loadParams(conf, parsedArgs)

        val checkpointdir = params.getString("checkpointdir")
        val table = params.getString("table")
        val date = params.getString("load_date")
        // For example, checkpointdir /ck, table t and load_date d give /ck/t/d.
        val checkpointdir_full = s"$checkpointdir/$table/$date"

        sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
        sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
        sqlContext.setConf("spark.sql.tungsten.enabled", "false")
        sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
        sqlContext.sparkContext.setLogLevel("ERROR")

        TablonPortafoliosJob.run(params)

        // Remove the checkpoint directory once the job has finished
        import scala.sys.process._
        // This removal runs only if run returns normally; an exception from the job skips it and
        // leaves the directory in place.
        s"hdfs dfs -rm -r -skipTrash $checkpointdir_full" !

      }
    }
  }

  def loadParams(config: Config, parsedArgs: Args): Config = {
    // The loaded config must contain a tablonPortafolios section; the five argument values then
    // replace any keys with the same names.
    config.getConfig("tablonPortafolios")
      .withValue("load_date",   parsedArgs.loadDate)
      .withValue("database",    parsedArgs.database)
      .withValue("table",       parsedArgs.table)
      .withValue("stg_database",parsedArgs.stagingDB)
      .withValue("checkpointdir",parsedArgs.checkpointdir)
  }
}
