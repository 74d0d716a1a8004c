/*
 * Wraps a Spark DataFrame in a chainable DSL for the basic species table. The companion object
 * builds the starting DataFrame from SQL held in the settings. An implicit conversion re-wraps
 * each DataFrame a method returns, and the settings and SQLContext travel implicitly with every
 * instance. A typical chain selects columns, splits rows into consistent and ambiguous sets with
 * smartGroup, and calls save, which writes for the load date and then defragments.
 */
package com.calnono.tablon.especiesbasico

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter
import com.calnono.arda.extensions.HdfsDefrag
import com.calnono.tablon.especiesbasico.config.TablonEspeciesBasicoSettings
import com.calnono.tablon.especiesbasico.Helper._
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SQLContext, functions}
import com.calnono.arda.extensions.SmartDF._

import scala.language.implicitConversions

object EspeciesBasicoDsl {

  /**
   * tablas de inicio
   */
  def loadTablesEspeciesBasico()(
    implicit sqlContext: SQLContext,
    properties: TablonEspeciesBasicoSettings): EspeciesBasicoDsl = {

    // Map apply throws NoSuchElementException for either key used below if the parameter table
    // lacks it.
    val param: Map[String, String] = getParameters(s"${properties.stg_database}.parameters")

    // Placeholders are replaced literally, not as regexes: the text ${P_s_infijo_alco} in the
    // template becomes that parameter's value.
    val query = properties.tableAireSensCurvesARG
      .replaceAllLiterally("${P_s_infijo_alco}", param("P_s_infijo_alco"))
      .replaceAllLiterally("${P_s_infijo_estructural}", param("P_s_infijo_estructural"))

    println(s"OJO: $query")
    sqlContext.sql(query)
  }

  def loadTablonEspeciesBasico()(implicit sqlContext: SQLContext, properties: TablonEspeciesBasicoSettings) =
    new EspeciesBasicoDsl(sqlContext.sql(properties.tableEspeciesBasico))

  /**
   * Lets any method declared to return EspeciesBasicoDsl simply return a DataFrame; the implicit
   * SQLContext and settings in scope go to the new instance.
   */
  implicit def DFTespeciesbasico(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonEspeciesBasicoSettings): EspeciesBasicoDsl =
    new EspeciesBasicoDsl(dataframe)

}
/**
 * DSL de operaciones sobre el DataFrame de especies basico
 *
 */
class EspeciesBasicoDsl(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonEspeciesBasicoSettings) {

  def toDataFrame: DataFrame = dataframe

  val database = properties.database
  val table = properties.table
  val load_date = properties.loadDate
  val staging_database = properties.stg_database

  val logger = Logger.getLogger(getClass.getName)

  // Parameters as Map
  val param: Map[String, String] = getParameters(s"${properties.stg_database}.parameters")

  /**
   * Shows up to 10 rows with long values truncated, then returns the same data so it can sit
   * mid-chain.
   */
  def show(): EspeciesBasicoDsl = {
    this.dataframe.show(10, true)
    dataframe
  }

  def printColumns(msg: String): EspeciesBasicoDsl = {
    val cols = msg ++ "\n " ++ this.dataframe.columns.toList.mkString("\n")
    println(cols)
    dataframe
  }

  /**
   * System.exit ends the JVM, so the return after it is never reached.
   */
  def exit(exitcode: Int): EspeciesBasicoDsl = {
    System.exit(exitcode)
    dataframe
  }

  /******************************************************************************************************************
  **** MANIPULACION DE COLUMNAS
  *******************************************************************************************************************/
  def withColumn(nombre_columna: String, valor: Any): EspeciesBasicoDsl =
    this.dataframe.withColumn(nombre_columna, functions.lit(valor))

  def completeWithNulls(targetTable: String): EspeciesBasicoDsl = {

    val currentCols = this.dataframe.columns.toSet
    // Only this query's column names are used, never its rows.
    val targetCols = sqlContext.sql(s"select * from $targetTable where data_date_part = 'DONT-CARE'").columns.toSet

    // With current columns {a, b} and target columns {a, b, c}, this gives {c}, which is added as
    // a null literal. Extra current columns are kept, and column order is not aligned to the
    // target.
    val diffCols = targetCols.diff(currentCols)

    diffCols.foldLeft(this.dataframe) {
      (df, col) => {
        df.withColumn(col, functions.lit(null))
      }
    }
  }

  /**
   * Caching before the checkpoint keeps the RDD's count from computing the data twice. That
   * action writes the checkpoint into the directory the driver sets.
   */
  def checkpoint: EspeciesBasicoDsl = {
    this.dataframe.cache()
    this.dataframe.rdd.checkpoint()
    this.dataframe.rdd.count()
    // Rebuilds a DataFrame from the checkpointed RDD with the original schema, so later steps
    // start from the checkpointed data.
    sqlContext.createDataFrame(this.dataframe.rdd, dataframe.schema)
  }

  def traza(valor: String): EspeciesBasicoDsl = {
    println(valor)
    dataframe
  }

  def count(texto: String): EspeciesBasicoDsl = {
    // The text and the count are joined with no separator, and count runs a Spark job.
    println(s"$texto" ++ s"${this.dataframe.count()}")
    dataframe
  }

  /******************************************************************************************************************
  **** SELECCION DE COLUMNAS
  *******************************************************************************************************************/
  def select_especiesbasico: EspeciesBasicoDsl =
    this.dataframe.select("fec_info","cod_portafolio","cod_especie_aire","cod_especie","valor_lm_00073")
	
  def select_especiesbasico_incons: EspeciesBasicoDsl =
    this.dataframe.select("fec_info","cod_portafolio","cod_especie_aire","cod_especie","valor_lm_00073","reason")

  /******************************************************************************************************************
  **** GRABADOR
  *******************************************************************************************************************/
  def save(tablename: String): Unit = {
    // Writes first, then defragments the same table and load date.
    DataframeWriter.writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
    HdfsDefrag.defrag(dataframe, sqlContext, tablename, properties.loadDate)
  }

  /******************************************************************************************************************
  **** CALCULO Y DETECCION DE INCONSISTENCIAS
  *******************************************************************************************************************/
  def smartGroup: (EspeciesBasicoDsl,EspeciesBasicoDsl) = {

    val (ok, ko) =
      // Passes the three key columns, pfIsAmbiguous and a reason text to splitByFunc and returns
      // its two results as ok and ko.
      dataframe.splitByFunc(Set("fec_info","cod_portafolio","cod_especie"), false, pfIsAmbiguous, "ambigüedad en algun(os) campo(s)")
    (ok,ko)
  }

  def addDuplicates() : EspeciesBasicoDsl = {
    //TEST: repetir registro con cod_especie = 'BONA14'
    val duplicatedRow = dataframe
      .filter("cod_especie='BONA14'")
      .filter("cod_cartera='ALC'")
      .drop("cod_especie_ac")

    // Dropping and re-adding cod_especie_ac moves it to the end, and unionAll matches by position.
    // The select restores the original column order before the copies, with cod_especie_ac set to
    // XXXX, are appended.
    dataframe.unionAll(duplicatedRow.withColumn("cod_especie_ac", functions.lit("XXXX")).select(dataframe.columns.map(functions.col): _*))
  }

}
