/*
 * Turns command-line arguments into an immutable Args value with scopt: each option's action
 * returns a copy of the accumulated Args with one field replaced. Every option besides help is
 * marked required, so a parse that lacks any of them produces no Args.
 */
package com.calnono.tablon.especies.config

object ArgsParser extends scopt.OptionParser[Args]("TablonEspeciesEngine") {

  head("Proceso tablón especies", "1.0")

  // Since this option is required, a successful parse always overwrites the cfgFile default.
  opt[String]('c', "config").required.valueName("<config file>").
    action((value, config) => config.copy(cfgFile = value)).
    text("Config file path")

  opt[String]('d', "date").required.valueName("<date>").
      action((value, config) => config.copy(loadDate = value)).
      text("La fecha de carga en formato YYYYMMDD")

  opt[String]('s', "db").required.valueName("<data base>").
      action((value, config) => config.copy(database = value)).
      text("El nombre de la base de datos")

  opt[String]('j', "table").required.valueName("<table name>").
      action((value, config) => config.copy(table = value)).
      text("El nombre de la tabla")

  opt[String]('v', "stagingDB").required.valueName("<stagingDB name>").
      action((value, config) => config.copy(stagingDB = value)).
      text("El nombre de la base de datos de staging")

  opt[String]('i', "ifrs9DB").required.valueName("<ifrs9DB name>").
      action((value, config) => config.copy(ifrs9DB = value)).
      text("El nombre de la base de datos de ifrs9")

  opt[String]('k', "checkpointdir").required.valueName("<spark checkpoint directory>").
      action((value, config) => config.copy(checkpointdir = value)).
      text("Directorio de checkpointing de Spark")

  // The value is kept as a raw string; the parser does not check it against TRUE or FALSE.
  opt[String]('o', "cargaOrigPD").required.valueName("<cargaOrigPD>").
      action((value, config) => config.copy(cargaOrigPD = value)).
      text("TRUE para carga de la tabla PD_ORIGINACION_BONOS; FALSE a partir de ahí.")

  // Any string is accepted here; the three listed modes appear only in the help text.
  opt[String]('l', "idaVuelta").required.valueName("<idaVuelta>").
      action((value, config) => config.copy(idaVuelta = value)).
      text("IDA | MENSUAL | VUELTA")

  help("help").text("Muestra esta ayuda")

}

/**
 * Fields default to empty strings except cfgFile, and these defaults are the starting value that
 * the option actions copy.
 */
case class Args(cfgFile: String = "tablonespecies.conf", loadDate: String = "", database: String = "", table: String = "",
                stagingDB: String = "", ifrs9DB: String = "", checkpointdir: String = "", cargaOrigPD: String = "", idaVuelta: String = "")
