/*
 * Turns command-line arguments into an immutable Args value, using scopt; each option's action
 * returns a copy of the current Args with just its own field replaced.
 */
package com.calnono.tablon.clientes.config

object ArgsParser extends scopt.OptionParser[Args]("TablonClienteEngine") {

  head("Proceso tablón cliente", "1.0")

  // Every option is marked required, so parsing fails unless all eight (-c, -d, -t, -s, -j, -v,
  // -k, -p) are given, which means the cfgFile default never survives a successful parse.
  opt[String]('c', "config") required() valueName "<config file>" action {
    (value, config) => config.copy(cfgFile = value)
  } text "Config file path"

  // The value is stored exactly as typed; nothing here checks the YYYYMMDD format.
  opt[String]('d', "date") required() valueName "<date>" action {
    (value, config) => config.copy(loadDate = value)
  } text "La fecha de carga en formato YYYYMMDD"

  opt[String]('t', "edate") required() valueName "<execution date>" action {
    (value, config) => config.copy(executionDate = value)
  } text "La fecha de ejecución en formato YYYYMMDDHHMMSS"

  opt[String]('s', "db") required() valueName "<data base>" action {
    (value, config) => config.copy(database = value)
  } text "El nombre de la base de datos"

  opt[String]('j', "table") required() valueName "<table name>" action {
    (value, config) => config.copy(table = value)
  } text "El nombre de la tabla"

  opt[String]('v', "stagingDB") required() valueName "<stagingDB name>" action {
    (value, config) => config.copy(stagingDB = value)
  } text "El nombre de la base de datos de staging"

  opt[String]('k', "checkpointdir") required() valueName "<spark checkpoint directory>" action {
    (value, config) => config.copy(checkpointdir = value)
  } text "Directorio de checkpointing de Spark"

  // The flag is kept as a raw String, with no conversion to Boolean.
  opt[String]('p', "flagVuelta") required() valueName "Flag que indica si el proceso es de vuelta" action {
    (value, config) => config.copy(flagVuelta = value)
  } text "Directorio de checkpointing de Spark"

  help("help") text "Muestra esta ayuda"

}
/**
 * Each field is filled by one option action; the empty-string defaults hold only until that
 * required option is parsed.
 */
case class Args(cfgFile: String = "tablonclientes.conf", loadDate: String = "",
                executionDate: String = "", database: String = "", table: String = "",
                stagingDB: String = "", checkpointdir: String = "", flagVuelta: String = "")
