/*
 * Entry point. It parses arguments, exiting with code 1 on failure, then opens a Hive context.
 * There it loads the configuration, overlays the argument values and sets Hive and Spark options.
 * It also points checkpoints at a directory per table and load date, which the DSL's checkpoint
 * needs before the job runs. After the job it deletes that directory and stops the context.
 */
package com.calnono.tablon.especiesbasico

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.especiesbasico.config.{ArgsParser, Args}
import com.typesafe.config.{Config, ConfigFactory}
import scala.sys.process._

object TablonEspeciesBasicoDriver extends HdfsFunctions {

  val DRIVER_APP_NAME = "Tablon ALM Especies Basico Spark Driver"

  def main(args: Array[String]): Unit = {

    ArgsParser.parse(args, Args()).fold(sys.exit(1))(parsedArgs => {
      SparkContextUtil.withHiveContext(DRIVER_APP_NAME)(sqlContext => {

        //cargar configuracion
        val conf = if (parsedArgs.cfgFile.toLowerCase.startsWith("hdfs"))
          // The prefix check ignores case. Any other value is loaded by ConfigFactory.load as a
          // classpath resource name.
          withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile)(hdfsFile => ConfigFactory.parseReader(new InputStreamReader(hdfsFile)))
        else
          ConfigFactory.load(parsedArgs.cfgFile)

        val params = loadParams(conf, parsedArgs)

        val checkpointdir = params.getString("checkpointdir")
        val table = params.getString("table")
        val date = params.getString("load_date")

        // For example, checkpointdir /tmp/cp, table t1 and load_date d1 give /tmp/cp/t1/d1.
        val checkpointdir_full = s"$checkpointdir/$table/$date"

        //configurar hive para sobreescribir particiones
        sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")

        sqlContext.setConf("spark.sql.hive.convertMetastoreParquet","false") //do not touch!
        sqlContext.setConf("spark.sql.tungsten.enabled","false") //do not touch!

        sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
        sqlContext.sparkContext.setLogLevel("WARN")

        //ejecutar
        TablonEspeciesBasicoJob.run(params)(sqlContext)

        //clean checkpoints
        val command = s"hdfs dfs -rm -r -skipTrash $checkpointdir_full"
        // The exit code is ignored, and skipTrash deletes permanently. This only runs if the job
        // returns normally.
        command.!

        sqlContext.sparkContext.stop()

      })
    })
  }

  /**
   * Argument values override any keys of the same name in the tablonEspeciesBasico section.
   */
  def loadParams(config: Config, parsedArgs: Args): Config =
    config.getConfig("tablonEspeciesBasico")
    .withValue("load_date",parsedArgs.loadDate)
    .withValue("database",parsedArgs.database)
    .withValue("table",parsedArgs.table)
    .withValue("stg_database",parsedArgs.stagingDB)
    .withValue("checkpointdir",parsedArgs.checkpointdir)

}
