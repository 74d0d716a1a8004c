/*
 * Entry point of the especies Spark job. It parses the arguments and loads the Typesafe config
 * from HDFS or the classpath. It lays the argument values over the tablonEspecies section, tunes
 * the Hive context and hands the result to the job's run. Around the run it sets a checkpoint
 * directory specific to the table and load date, and deletes that directory with an hdfs shell
 * command once run returns, before stopping Spark.
 */
package com.calnono.tablon.especies

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.especies.TablonEspeciesJob._
import com.calnono.tablon.especies.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}

import java.io.InputStreamReader
import scala.sys.process._

/** Driver class of the Spark application 'Tablon Especies'.
  */
object TablonEspeciesDriver extends HdfsFunctions{
  val DRIVER_APP_NAME = "Tablon Especies Spark Driver"

    /**
    * @param args data needed to run the job
    */
  def main(args: Array[String]): Unit = {

    // A failed parse exits with status 1 before any Spark context exists.
    ArgsParser.parse(args, Args()).fold(sys.exit(1)) { parsedArgs =>

      /** Creates Hive context */
      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { sqlContext =>

        val conf =
          // A path beginning with hdfs, in any letter case, is read as a stream from HDFS;
          // anything else is loaded as a classpath resource name.
          if(parsedArgs.cfgFile.toLowerCase.startsWith("hdfs")) {
            withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) {
              hdfsFile => ConfigFactory parseReader new InputStreamReader(hdfsFile)
            }
          } else {
            ConfigFactory load parsedArgs.cfgFile
          }

    /** Executes job */
        val params = loadParams(conf, parsedArgs)
        val checkpointdir = params.getString("checkpointdir")
        val table = params.getString("table")
        val date = params.getString("load_date")
        // For checkpointdir target/ck, table tablon_especies and date 20240110 the directory is
        // target/ck/tablon_especies/20240110, so runs for different tables or dates do not share
        // one.
        val checkpointdir_full = s"${checkpointdir}/${table}/${date}"
        sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
        sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
        sqlContext.setConf("spark.sql.tungsten.enabled", "false")
        sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
        sqlContext.sparkContext.setLogLevel("WARN")

        run(params)(sqlContext)

        // The shell exit code is discarded, and an exception thrown by run skips both this
        // deletion and the stop.
        s"hdfs dfs -rm -r -skipTrash ${checkpointdir_full}".!
        sqlContext.sparkContext.stop()

      }
    }
  }

  /**
   * Command-line values overwrite any keys with the same names in the tablonEspecies section.
   */
  def loadParams(config:Config, parsedArgs:Args):Config = {
    (config getConfig "tablonEspecies")
      .withValue("load_date", parsedArgs.loadDate)
      .withValue("database", parsedArgs.database)
      .withValue("table", parsedArgs.table)
      .withValue("stg_database", parsedArgs.stagingDB)
      .withValue("ifrs9_database", parsedArgs.ifrs9DB)
      .withValue("checkpointdir", parsedArgs.checkpointdir)
      .withValue("cargaOrigPD", parsedArgs.cargaOrigPD)
      .withValue("idaVuelta", parsedArgs.idaVuelta)
  }
}
