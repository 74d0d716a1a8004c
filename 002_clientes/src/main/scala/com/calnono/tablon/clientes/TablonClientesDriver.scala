/*
 * Entry point of the Spark job. It parses the command-line arguments, then reads the configuration
 * from HDFS or from the local classpath. It overlays the arguments on the `tablonClientes` section
 * and sets Hive and Spark SQL options. It then sets a per-run checkpoint directory and hands the
 * merged settings to `TablonClientesJob`. After the job returns, the run's checkpoint directory is
 * deleted.
 */
package com.calnono.tablon.clientes

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions.configToConfigFunctions
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.clientes.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}
object TablonClientesDriver extends HdfsFunctions {

  val DRIVER_APP_NAME = "Tablon Clientes Spark Driver"

  def main(args: Array[String]): Unit = {
    // When argument parsing yields nothing, the process exits with status 1 before any Spark
    // context is created.
    ArgsParser.parse(args, config.Args()).fold(sys.exit(1)){ parsedArgs =>
      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { sqlContext =>

        import sqlContext.sparkContext

        val conf: Config = {
          // A path starting with `hdfs`, in any case, is streamed from HDFS. Any other path is
          // resolved by `ConfigFactory.load` as a resource name.
          if (parsedArgs.cfgFile.toLowerCase.startsWith("hdfs"))
            withHdfsFile(sparkContext.getConf, parsedArgs.cfgFile) { hdfsFile =>
              ConfigFactory.parseReader(new InputStreamReader(hdfsFile))
            }
          else
            ConfigFactory.load(parsedArgs.cfgFile)
        }
        val params = loadParams(conf, parsedArgs)
        val checkpointdir = params.getString("checkpointdir")
        val table = params.getString("table")
        val date = params.getString("load_date")
        // Scopes checkpoints per table and load date. For example, `/ck`, table `t` and date `D`
        // give `/ck/t/D`.
        val checkpointdir_full = s"${checkpointdir}/${table}/${date}"

        // Nonstrict mode lets inserts take every partition value from the data.
        sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
        sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
        sparkContext.setCheckpointDir(checkpointdir_full)
        sqlContext.setConf("spark.sql.tungsten.enabled", "false")

        // The job receives a freshly merged config, not `params`, but both are built from the same
        // inputs.
        TablonClientesJob.run(loadParams(conf, parsedArgs))(sqlContext)

        import scala.sys.process._
        // Runs only if the job returned normally. The command's exit code is not checked, and
        // `-skipTrash` deletes the directory permanently.
        s"hdfs dfs -rm -r -skipTrash $checkpointdir_full".!
      }
    }
  }

  /**
   * Values from the command line override any same-named keys in the `tablonClientes` section.
   * These keys are the ones `PropertiesManager` and the driver read.
   */
  def loadParams(config: Config, parsedArgs: Args): Config = {
    config.getConfig("tablonClientes")
      .withValue("load_date", parsedArgs.loadDate)
      .withValue("execution_date", parsedArgs.executionDate)
      .withValue("database", parsedArgs.database)
      .withValue("table", parsedArgs.table)
      .withValue("stagingDB", parsedArgs.stagingDB)
      .withValue("checkpointdir", parsedArgs.checkpointdir)
      .withValue("flagVuelta", parsedArgs.flagVuelta)
  }
}
