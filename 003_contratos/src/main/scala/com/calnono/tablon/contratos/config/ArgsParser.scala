/*
 * Turns the process's command-line flags into an Args value with scopt. Each option's action
 * copies its string into one field of the case class, starting from the Args defaults. All ten
 * options are required, so parsing fails unless every flag is given, and values stay raw strings
 * with no format checks.
 */
package com.calnono.tablon.contratos.config

import scopt._

/**
 * The string passed to OptionParser is the program name shown in usage output.
 */
object ArgsParser extends OptionParser[Args]("TablonContratosEngine") {
  head("Proceso tablón contrato", "1.0")
  // Because this option is required, the cfgFile default is replaced on every successful parse.
  opt[String]('c', "config").required().valueName("<config file>").action((x, c) => c.copy(cfgFile = x)).text("Config file path")
  // The YYYYMMDD format appears only in the help text; any string is accepted.
  opt[String]('d', "date").required().valueName("<date>").action((x, c) => c.copy(loadDate = x)).text("La fecha de carga en formato YYYYMMDD")
  opt[String]('s', "db").required().valueName("<data base>").action((x, c) => c.copy(database = x)).text("El nombre de la base de datos")
  opt[String]('j', "table").required().valueName("<table name>").action((x, c) => c.copy(table = x)).text("El nombre de la tabla")
  opt[String]('v', "stagingDB").required().valueName("<stagingDB name>").action((x, c) => c.copy(stagingDB = x)).text("El nombre de la base de datos de staging")
  opt[String]('i', "ifrs9DB").required().valueName("<ifrs9DB name>").action((x, c) => c.copy(ifrs9DB = x)).text("El nombre de la base de datos de ifrs9")
  opt[String]('k', "checkpointdir").required().valueName("<spark checkpoint directory>").action((x, c) => c.copy(checkpointdir = x)).text("Directorio de checkpointing de Spark")
  opt[String]('m', "dailymonthly").required().valueName("<daily or month execution>").action((x, c) => c.copy(dailymonthly = x)).text("Indicación de ejecución diaria o de cierre de mes")
  // TRUE/FALSE here, like IDA/VUELTA below, is not validated and is stored as typed.
  opt[String]('o', "cargaOrigPD").required().valueName("<cargaOrigPD>").action((x, c) => c.copy(cargaOrigPD = x)).text("TRUE para carga de la tabla PD_ORIGINACION; FALSE a partir de ahí.")
  opt[String]('l',"idaVuelta").required().valueName("<idaVuelta>").action((x, c) => c.copy(idaVuelta = x)).text("IDA | VUELTA")
  // Adds --help, which prints usage built from each option's text.
  help("help").text("Muestra esta ayuda")
}

/** Command line arguments of the contracts table process. */
case class Args(cfgFile: String = "tabloncontratos.conf",
                loadDate: String = "",
                database: String = "",
                table: String = "",
                stagingDB: String = "",
                ifrs9DB: String = "",
                checkpointdir: String = "",
                dailymonthly: String = "",
                cargaOrigPD: String = "",
                idaVuelta: String = "")
