/*
 * Entry point of the derivados job. It parses the arguments, opens a Hive context and reads the
 * Typesafe config from HDFS or the classpath. It then overlays the command-line values on the
 * tablonDerivados section and sets the Hive and Spark options and a checkpoint directory per table
 * and load date. Finally it runs TablonDerivadosJob and deletes that directory through the hdfs
 * command line.
 */
package com.calnono.tablon.derivados

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.derivados.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}

import sys.process._

object TablonDerivadosDriver extends HdfsFunctions {
  val DRIVER_APP_NAME: String = "Tablon Derivados Spark Driver"

  def main(args: Array[String]) {

    // When scopt returns None, fold runs sys.exit(1), so nothing below runs on bad arguments.
    ArgsParser.parse(args, Args()).fold(sys.exit(1))(parsedArgs => {

      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) {
        sqlContext =>
          val conf: Config =
            // A path starting with hdfs, in any letter case, is read as a stream from HDFS; any
            // other name goes to ConfigFactory.load, which looks it up as a classpath resource.
            if (parsedArgs.cfgFile.toLowerCase.startsWith("hdfs"))
              withHdfsFile(
                sqlContext.sparkContext.getConf,
                parsedArgs.cfgFile
              ) { hdfsFile =>
                ConfigFactory.parseReader(new InputStreamReader(hdfsFile))
              }
            else
              ConfigFactory.load(parsedArgs.cfgFile)

          val params = loadParams(conf, parsedArgs)
       
          val checkpointdir= params.getString("checkpointdir")
          val table=params.getString("table")
          val date=params.getString("load_date")

	  // For example, checkpointdir /chk, table t and load date d give /chk/t/d, the directory
	  // removed at the end.
	  val checkpointdir_full= s"${checkpointdir}/${table}/${date}"
          //Append partitions dynamically in Hive
          sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
          sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")

	  sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
	  sqlContext.setConf("spark.sql.tungsten.enabled","false")

          // loadParams runs a second time here and yields a Config equal to params.
          TablonDerivadosJob.run(loadParams(conf, parsedArgs))(sqlContext)
	 
	  // This runs only after run returns normally. The exit code of the hdfs command is discarded,
	  // so a failed removal does not fail the job.
	  Seq("hdfs", "dfs", "-rm", "-r", "-skipTrash", checkpointdir_full).!
      }
    })
  }

  /**
   * Command-line values override these keys in the tablonDerivados section.
   */
  def loadParams(config: Config, parsedArgs: Args): Config = config
    .getConfig("tablonDerivados")
    .withValue("load_date", parsedArgs.loadDate)
    .withValue("execution_date", parsedArgs.executionDate)
    .withValue("database", parsedArgs.database)
    .withValue("table", parsedArgs.table)
    .withValue("stagingDB", parsedArgs.stagingDB)
    .withValue("checkpointdir", parsedArgs.checkpointdir)
}
