/*
 * Parses the command-line arguments and exits with status 1 if parsing fails. It then opens a Hive
 * SQL context and loads a Typesafe config, from HDFS when the path starts with "hdfs" in any
 * letter case, otherwise through ConfigFactory.load. After setting Hive and Spark SQL options, it
 * passes the "tablonExpedente" section, with argument values added, to TablonExpedienteJob.run.
 */
package com.calnono.tablon.expediente

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.expediente.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}

object TablonExpedienteDriver extends HdfsFunctions {
  val DRIVER_APP_NAME: String = "Tablon Expediente Spark Driver"

  def main(args: Array[String]) {
    ArgsParser.parse(args, Args()).fold(sys.exit(1)) { parsedArgs =>
      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { implicit sqlContext =>
        val conf =
          if (parsedArgs.cfgFile.toLowerCase.startsWith("hdfs"))
            withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) { hdfsFile =>
              ConfigFactory.parseReader(new InputStreamReader(hdfsFile))
            }
          else ConfigFactory.load(parsedArgs.cfgFile)

        // Allow dynamic partitioning in nonstrict mode
        sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
        sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
        sqlContext.setConf("spark.sql.tungsten.enabled", "false")

        TablonExpedienteJob.run(loadParams(conf, parsedArgs))
      }
    }
  }

  /**
   * getConfig throws if "tablonExpediente" is absent. Each withValue returns a new Config, so the
   * six argument values are added or replaced without changing the loaded config.
   */
  def loadParams(config: Config, parsedArgs: Args) = config.getConfig("tablonExpediente")
      .withValue("load_date",parsedArgs.loadDate)
      .withValue("execution_date", parsedArgs.executionDate)
      .withValue("database", parsedArgs.database)
      .withValue("table", parsedArgs.table)
      .withValue("stagingDB", parsedArgs.stagingDB)
      .withValue("checkpointdir", parsedArgs.checkpointdir)
}
