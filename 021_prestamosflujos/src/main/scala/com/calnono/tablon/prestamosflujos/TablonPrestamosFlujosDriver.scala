package com.calnono.tablon.prestamosflujos

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tablon.prestamosflujos.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}

import scala.sys.process._

/**
  * Clase que contiene el metodo main. Usaremos esta clase para preparar todo lo que la clase TablonPrestamosFlujosJob necesite
  *
  * */
object TablonPrestamosFlujosDriver extends HdfsFunctions{

  val DRIVER_APP_NAME = "Tablon Prestamos Flujos Spark Driver"

  def main(args: Array[String]): Unit = {

    ArgsParser.parse(args, Args()).fold(
      // Algun error en los parametros
      sys.exit(1)
    ) {      parsedArgs => {

      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { implicit sqlContext => {

        val conf =
          // A path starting with "hdfs", in any case, is read through HDFS; any other value goes
          // to ConfigFactory.load as a resource name.
          if (parsedArgs.cfgFile.toLowerCase().startsWith("hdfs"))
            withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) { hdfsFile =>
              ConfigFactory parseReader(new InputStreamReader(hdfsFile))
            }
          else ConfigFactory load(parsedArgs.cfgFile)


        //setting checkpointdir
        val params : Config = loadParams(conf,parsedArgs)
        val checkpointdir : String = params.getString("checkpointdir")
        val table : String  = params.getString("table")
        val date  : String  = params.getString("load_date")
        // One checkpoint directory per table and load date, so runs for different tables or dates
        // do not share one.
        val checkpointdir_full : String  = s"""$checkpointdir/$table/$date"""

        // Indicamos que no estamos en modo estricto para las particiones dinamicas
        sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
        sqlContext.setConf("spark.sql.hive.convertMetastoreParquet","false")

        // Must be set before the job runs so that checkpointing inside it has a target directory.
        sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
        //TODO revisar como borrar este directorio si ha fallado la query y ha sido un fallo controlado por el programa

        sqlContext.setConf("spark.sql.tungsten.enabled", "false")
        TablonPrestamosFlujosJob.run(loadParams(conf, parsedArgs))
        // Runs only if run returns normally; an exception leaves the directory behind. The exit
        // code of rm is ignored, and -skipTrash deletes it permanently.
        s"""hdfs dfs -rm -r -skipTrash $checkpointdir_full""" !

      }

      }
    }
    }
  }

  /**
    * Carga la configuracion del tablon y le anade los parametros de entrada
    */
  def loadParams(config: Config, parsedArgs: Args): Config = {
    // Command-line values override any keys of the same name in the tablonPrestamosFlujos section.
    // getConfig throws if that section is missing.
    config getConfig("tablonPrestamosFlujos") withValue("load_date", parsedArgs.loadDate) withValue("execution_date", parsedArgs.executionDate) withValue("database", parsedArgs.database) withValue("table", parsedArgs.table) withValue("stagingDB", parsedArgs.stagingDB) withValue("checkpointdir", parsedArgs.checkpointdir)
  }
}
