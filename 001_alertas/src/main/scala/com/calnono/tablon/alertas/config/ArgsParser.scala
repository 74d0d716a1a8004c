/*
 * scopt parser for the alertas job. Each of the six value options is required, and its action
 * copies the value into the matching Args field, so parse gives Some(Args) only when all six
 * appear.
 */
package com.calnono.tablon.alertas.config

import scopt.OptionParser

object ArgsParser extends OptionParser[Args]("TablonAlertasEngine") {
  head("Proceso tablón alertas", "1.0")

  opt[String]('c', "config")
    .required()
    .valueName("<config file>")
    .action((value, config) => config.copy(cfgFile = value))
    .text("Config file path")

  // Only the help text names YYYYMMDD; the value is not checked and is kept as given.
  opt[String]('d', "date")
    .required()
    .valueName("<date>")
    .action((value, config) => config.copy(loadDate = value))
    .text("La fecha de carga en formato YYYYMMDD")

  opt[String]('s', "db")
    .required()
    .valueName("<data base>")
    .action((value, config) => config.copy(database = value))
    .text("El nombre de la base de datos")

  opt[String]('j', "table")
    .required()
    .valueName("<table name>")
    .action((value, config) => config.copy(table = value))
    .text("El nombre de la tabla")

  opt[String]('v', "stagingDB")
    .required()
    .valueName("<stagingDB name>")
    .action((value, config) => config.copy(stagingDB = value))
    .text("El nombre de la base de datos de staging")

  opt[String]('k', "checkpointdir")
    .required()
    .valueName("<spark checkpoint directory>")
    .action((value, config) => config.copy(checkpointdir = value))
    .text("Directorio de checkpointing de Spark")

  help("help").text("Muestra esta ayuda")
}

/**
 * Since every option is required, a successful parse overwrites all of these defaults, the config
 * file name included.
 */
case class Args(cfgFile: String = "tablonalertas.conf",
                loadDate: String = "",
                database: String = "",
                table: String = "",
                stagingDB: String = "",
                checkpointdir: String = "")
