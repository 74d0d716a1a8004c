/*
 * Spark entry point for the BAM job: parses arguments, loads configuration, overlays the arguments
 * onto its tablonOperacionesBam section, tunes the SQL context, runs TablonOperacionesBamJob, then
 * deletes the checkpoint directory. Everything after parsing runs inside one implicitly passed
 * Hive context.
 */
package com.calnono.tablon.operaciones.bam

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.operaciones.bam.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.spark.sql._

import scala.sys.process.stringToProcess

object TablonOperacionesBamDriver extends HdfsFunctions {
  val DRIVER_APP_NAME = "Tablon Operaciones Bam Spark Driver"

  /**
    * Application entry point
    *
    * @param args array of arguments passed to the spark-submit command
    */
  def main(args: Array[String]): Unit = {

    // Unparseable arguments exit with status 1 before any Spark context is created.
    ArgsParser.parse(args, Args()).fold(
      sys.exit(1))(
      parsedArgs => {
        SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { implicit sqlContext: SQLContext =>
          /* CONFIG BOOTSTRAP */
          val config = if (parsedArgs.cfgFile.toLowerCase().startsWith("hdfs"))
            // A path starting with "hdfs", in any letter case, is read from HDFS; any other path
            // goes through ConfigFactory.load.
            withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) { hdfsFile => ConfigFactory.parseReader(new InputStreamReader(hdfsFile)) }
          else
            ConfigFactory.load(parsedArgs.cfgFile)

          val params = loadParams(config, parsedArgs)
          val checkpointdir = params.getString("checkpointdir")
          val table: String = params.getString("table")
          val date: String = params.getString("load_date")
          // Checkpoints are kept per table and load date, e.g. checkpointdir /chk, table ops and
          // load_date 20200131 give /chk/ops/20200131.
          val checkpointdir_full = s"$checkpointdir/$table/$date"

          // Set before the job runs so its queries use them; nonstrict mode lets inserts use only
          // dynamic partition columns.
          sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
          sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
          sqlContext.setConf("spark.sql.tungsten.enabled", "false")
          sqlContext.setConf("spark.sql.shuffle.partitions", "20")
          sqlContext.setConf("spark.default.parallelism", "20")

          // This directory is removed with hdfs dfs -rm -skipTrash after the job returns; if the
          // job throws, removal is skipped and the checkpoint stays.
          sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
          sqlContext.sparkContext.setLogLevel("WARN")

          /* JOB */
          TablonOperacionesBamJob.run(params)

          //Borrado checkpoint
          s"hdfs dfs -rm -r -skipTrash $checkpointdir_full".!
        }
      }
    )
  }

  // Se cargan los parámetros de entrada
  def loadParams(config: Config, parsedArgs: Args):Config = config.getConfig("tablonOperacionesBam")
    .withValue("load_date" , parsedArgs.loadDate)
    .withValue("database",parsedArgs.database)
    .withValue("table",parsedArgs.table)
    .withValue("stg_database",parsedArgs.stagingDB)
    .withValue("checkpointdir",parsedArgs.checkpointdir)

}
