package com.calnono.tablon.plazofijo.flujo

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.arda.extensions.{DataframeWriter, HdfsDefrag}
import com.calnono.tablon.plazofijo.flujo.Helper._
import com.calnono.tablon.plazofijo.flujo.config.TablonPlazoFijoFlujoSettings
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{col, expr, lit}
import org.apache.spark.sql.{DataFrame, SQLContext}

/**
 * Methods declared to return PlazoFijoFlujoDsl but yielding a DataFrame rely on the implicit
 * conversion in the companion object, which picks up this constructor's implicit sqlContext and
 * properties.
 */
class PlazoFijoFlujoDsl(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonPlazoFijoFlujoSettings) {

  // introducimos las variables de conf en el scope
  val database = properties.database
  val table = properties.table
  val load_date = properties.loadDate
  val staging_database = properties.stg_database

  val logger = Logger.getLogger(this.getClass.getName)
  /**
   * This is evaluated on every construction, so each implicit conversion back to the wrapper calls
   * getParameters again.
   */
  val param = getParameters(properties.stg_database + ".parameters")(sqlContext)

  /**
    *
    * @return devuelve el dataframe sin modificar
    */
  def toDataFrame: DataFrame = dataframe

  /**
    *
    * @return devuelve el dataframe complementado con su banda de liquidez
    */
  def withBandaLiq(): PlazoFijoFlujoDsl = {
    import sqlContext.implicits._

    //  calculo v_dias
    val dataframeVdias = dataframe.withColumn("v_dias", expr(
      """
        |if( fec_pago_interes > fec_data,
        | if( fec_precancel is null or fec_precancel = '' or fec_precancel = '--', datediff(fec_pago_interes, fec_data),
        |   if(fec_precancel <= fec_data, 1, datediff(fec_precancel, fec_data) )), 1)
      """.stripMargin)
    )

    //  join con bucket liquidez
    val tableBucketLiquidez = sqlContext.sql(properties.tableBucketLiquidez)
    // The range is open at desde and closed at hasta. Because of the left outer join, rows whose
    // v_dias falls in no bucket keep a null time_bucket. For example, with interest paid 30 days
    // after fec_data and no precancel, v_dias is 30. With a precancel on or before fec_data,
    // v_dias is 1.
    dataframeVdias
      .join(tableBucketLiquidez
        , $"v_dias" > $"desde" && $"v_dias" <= $"hasta"
        , "left_outer")
      .withColumn("banda_liq", expr(
        """
          |CASE
          |WHEN (fec_pago_interes <= fec_data)
          |THEN '1D'
          |ELSE time_bucket
          |END
        """.stripMargin))
  }

  /**
    *
    * @return devuelve el dataframe para que pueda ser utilizado en la siguiente transformación
    */
  def show(): PlazoFijoFlujoDsl = {
    dataframe.show(10, truncate = true)
    dataframe
  }

  /**
    *
    * @param msg parametro a mostrar antes del nombre de las columnas
    * @return imprime por stdout el listado de columnas del dataframe
    */
  def printColumns(msg: String): PlazoFijoFlujoDsl = {
    val cols = msg + "\n " + dataframe.columns.toList.mkString("\n")
    println(cols)
    dataframe
  }

  /**
    *
    * @param exitcode
    * @return finaliza el programa devolviendo un exitcode, uitl para debug.
    */
  def exit(exitcode: Int): PlazoFijoFlujoDsl = {
    // System.exit does not return, so the following line only satisfies the return type.
    System.exit(exitcode)
    dataframe
  }

  /**
    *
    * @param nombre_columna
    * @param valor
    * @return Devuelve el dataframe con una columna adicional de nombre @param nombre_columna y valor @param valor
    */
  def withColumn(nombre_columna: String, valor: Any): PlazoFijoFlujoDsl = {
    dataframe.withColumn(nombre_columna, lit(valor))
  }

  /**
    * En el caso que el dataframe tenga menos columnas que targetTable, se añaden las columnas que faltan con
    * valores null al final del dataframe (es necesario que las columnas del dataframe esten al princpio del esquema de la tabla
    * destino). Esta función es especialmente útil cuando se añaden nuevas columnas al final de una tabla que ya existe
    * y por algún motivo es necesario slavar el esquema viejo de la tabla
    *
    * @param targetTable
    * @return Devuelve el dataframe con las columnas que le faltan con respecto a la tabla destino targetCols rellenas con null
    */
  def completeWithNulls(targetTable: String): PlazoFijoFlujoDsl = {
    val currentCols = dataframe.columns.toSet
    // The filter is used only to read the target schema; the rows themselves are never used.
    val targetCols = sqlContext.sql(s"select * from $targetTable where data_date_part = 'DONT-CARE'").columns.toSet

    val diffCols = targetCols.diff(currentCols)

    // If no columns are missing, this returns the dataframe unchanged. Columns added with
    // lit(null) have null type.
    diffCols.foldLeft(dataframe) { (df, col) => df.withColumn(col, lit(null)) }
  }

  /**
    * Guarda una copia de dataframe en el directorio de checkpoint
    *
    * @return
    */
  def checkpoint: PlazoFijoFlujoDsl = {
    // Caching first keeps the checkpoint from recomputing the lineage. Checkpointing is lazy, so
    // take(1) is the action that writes it.
    dataframe.cache()
    dataframe.rdd.checkpoint()
    dataframe.take(1)
    // Rebuilding from the rdd and schema gives a DataFrame whose plan starts at that rdd.
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  /**
    * Imprime un mensaje por pantalla
    *
    * @param valor
    * @return
    */
  def traza(valor: String): PlazoFijoFlujoDsl = {
    println(valor)
    dataframe
  }

  /**
    *
    * @param texto
    * @return Devuelve el dataframe y por stdout el texto y la cantidad de filas del dataframe
    */
  def count(texto: String): PlazoFijoFlujoDsl = {
    println(texto + " " + dataframe.count)
    dataframe
  }

  def save(tablename: String): Unit = {
    // Grabamos en HDFS en la particion indicada
    DataframeWriter.writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, partitions = 50)
    // Defrag runs after the write and works on the same loadDate partition.
    HdfsDefrag.defrag(dataframe, sqlContext, tablename, properties.loadDate)
  }

  /**
    * Método que separa los registros que entran en colisión en la llave (fec_data, aplicativo, cod_entidad, cod_sucursal,
    * cod_contrato, nro_secuencia, nro_sec_renovacion, fec_pago_interes): devuelve los registros sin ambigüedad
    * y los ambiguos por separado
    */
  def smartGroup: (PlazoFijoFlujoDsl, PlazoFijoFlujoDsl) = {

    // The first element holds rows without ambiguity on this key, judged by pfIsAmbiguous. The
    // second holds the ambiguous rows.
    val (ok, ko) = dataframe.splitByFunc(Set("fec_data",
      "aplicativo",
      "cod_entidad",
      "cod_sucursal",
      "cod_contrato",
      "nro_secuencia",
      "nro_sec_renovacion",
      "fec_pago_interes"),
      false,
      pfIsAmbiguous, "ambigüedad en algun(os) campo(s)")

    (ok, ko)
  }

  /**
    * Esta función situa las columnas de tal forma que coincide con el número y el orden con el que están en la tabla destino
    * @return devolvemos el dataframe con las columnas ordenadas
    */
  def rearrangeColumns(): PlazoFijoFlujoDsl = {
    // The count and order of the configured expressions must match the target table.
    dataframe.selectExpr(properties.selectColumns: _*)
  }

  /**
    * Esta función situa las columnas de tal forma que coincide con el número y el orden con el que están en la tabla destino
    * @return devolvemos el dataframe con las columnas ordenadas
    */
  def rearrangeColumnsIncons(): PlazoFijoFlujoDsl = {
    dataframe.selectExpr(properties.selectColumnsIncons: _*)
  }

  /**
    * Esta función se utiliza para simular duplicidades
    * @return devolvemos el dataframe ampliado con duplicados
    */
  def addDuplicates(): PlazoFijoFlujoDsl = {
    // The copies differ from the originals only in cod_especie_ac, so they collide on any key that
    // leaves it out.
    val duplicatedRow=dataframe.filter("cod_especie='BONA14'").filter("cod_cartera='ALC'").drop("cod_especie_ac")
    dataframe.unionAll(duplicatedRow.withColumn("cod_especie_ac",lit("XXXX")).select(dataframe.columns.map(col): _*))
  }

}

object PlazoFijoFlujoDsl {

  implicit def DFTplazofijoflujo(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonPlazoFijoFlujoSettings): PlazoFijoFlujoDsl =
    new PlazoFijoFlujoDsl(dataframe)(sqlContext, properties)

  /**
    *
    * @param sqlContext
    * @param properties
    * @return devuelve un Dataframe con el resultado de la consulta tablePlazoFijoFlujo
    */
  def loadTablesPlazoFijoFlujo()(implicit sqlContext: SQLContext, properties: TablonPlazoFijoFlujoSettings): PlazoFijoFlujoDsl = {
    val load_date = properties.loadDate

    val tablePlazoFijoFlujo = sqlContext.sql(properties.tablePlazoFijoFlujo)

    new PlazoFijoFlujoDsl(tablePlazoFijoFlujo)(sqlContext, properties)

  }

}
