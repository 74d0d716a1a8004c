package com.calnono.tablon.prestamos

import com.calnono.arda.extensions.DataframeWriter._
import com.calnono.arda.extensions.HdfsDefrag._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import com.calnono.tablon.prestamos.TableOperations._
import org.apache.spark.sql._
import org.apache.spark.sql.functions._

class PrestamosDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace) {
  /**
    * Se obtiene la culminación de la linea de DAG
    *
    * @return dataframe reconstruido a partir del RDD marcado para checkpoint
    */
  def checkpoint: PrestamosDSL = {
    // RDD.checkpoint only marks the RDD. Data is written to the checkpoint directory on the first
    // action, and that directory must already be set on the SparkContext.
    this.dataframe.rdd.checkpoint
    // The new DataFrame is built from the marked RDD with the same schema, so later plans start
    // from it and not from the full query lineage.
    sqlContext.createDataFrame(this.dataframe.rdd,this.dataframe.schema)
  }
  /**
    * Devuelve el dataframe con las columnas Ordenadas según el DDL y descartando las que sobran (no incluidas en el DDL).
    */
  def rearrangeColumns(): DataFrame = {
    prettyLog.log("Hacemos un select sobre el dataframe para ordenar los campos y filtrar los no desados").log(properties.selectColumns.mkString(", ")).log("\n+++++++++++++++++++++++++++")
    // The config entries are SQL expressions, so both the column order and which columns survive
    // come from the config.
    this.dataframe.selectExpr(properties.selectColumns: _*)
  }

  /**
    * Devuelve el dataframe con las columnas Ordenadas según el DDL y descartando las que sobran (no incluidas en el DDL).
    */
  def rearrangeColumnsIncons(): DataFrame = {
    prettyLog.log("Hacemos un select sobre el dataframe de inconsistencias para ordenar los campos y filtrar los no desados").log(properties.selectColumnsIncons.mkString(", ")).log("\n+++++++++++++++++++++++++++")
    this.dataframe.selectExpr(properties.selectColumnsIncons: _*)
  }

  /**
    * Devuelve el dataframe union-ed sí mismo mas una linea duplicada y cambiando el valor de la columna ind_empleado.
    */
  def addDuplicates(): DataFrame = {
    import sqlContext.implicits._
    // Copies only rows whose idf_pers_ods is this fixed id. With no match the result is the input
    // unchanged.
    val duplicatedRow = this.dataframe
      .filter("idf_pers_ods='1007270910745'")
      .drop($"ind_empleado")
    this.dataframe
      .unionAll(duplicatedRow.withColumn("ind_empleado", lit("XXXX")).select(dataframe.columns.map(col): _*))
  }

  /**
    * Guarda el dataframe de entrada en la tabla "tablon de inconsistencias".
    * Se añade a la tabla indicada en properties.fullQualifiedTableName + _inconsistencias
    * creandola en caso de que no exista.
    */
  def saveIncons(): Unit = {
    prettyLog.log("Guardamos la tabla de inconsistencias: " + properties.fullQualifiedTableName + "_inconsistencias").log("\n+++++++++++++++++++++++++++")

    // The name check ignores case, so a table listed in a different case still counts as existing
    // and is not created again.
    if (!sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable + "_inconsistencias"))) {
      // Se ejecuta el SQL para creación de la tabla.
      sqlContext.sql(properties.createTablonPrestamosInconsistencias)
    }

    // Se escribe en HDFS.
    writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)

    // Runs after writeHdfs, on the same table and loadDate.
    defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)
  }

  /**
    * Guarda el dataframe de entrada en el tablón final.
    * Se guarda en la tabla indicada en properties.fullQualifiedTableName
    * creandola en caso de que no exista.
    */
  def save(): Unit = {
    prettyLog.log("Guardamos el tablon: " + properties.fullQualifiedTableName).log("\n+++++++++++++++++++++++++++")

    if (!sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable))) {
      // Se ejecuta el SQL para creación de la tabla.
      sqlContext.sql(properties.createTablonPrestamos)
    }

    // Se escribe en HDFS.
    writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
    defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)

  }
  /**
    * A partir del datraframe total genera 2 dataframes en función de si cumplen o no procesable.
    *
    * @return Tuple2( okDataframe , koDataframe )
    */
  def smartGroup: (PrestamosDSL, PrestamosDSL) = {
  prettyLog.log("Ejecutamos el procesado de inconsistencias").log("\n+++++++++++++++++++++++++++")
    // The match rebuilds the tuple against the declared result type, so the implicit DFToPrestamos
    // can wrap each element.
    dataframe.splitByFunc(Set("fec_data", "cod_entidad", "cod_sucursal", "num_cuenta"), true, clIsAmbiguous, "Ambigüedad en algun(os) campo(s)") match {
      case (ok, ko) => (ok,ko)
    }
  }
}

object PrestamosDSL {
  /**
    * Genera el DataframeWrapper que contiene los datos del tablón de Préstamos.
    *
    * Requiere un SQLContext para ejecutar la query1 y un PropertiesManager con los
    * diferentes parametros de ejecución (se usa tanto para las propiedades de las diversas querys como para el
    * formateo del dataframe).
    *
    * @param sqlContext contexto sql
    * @param properties manejador de propiedades parseadas
    * @return Culminación de la primera línea del DAG de ejecución.
    */
  def launchQuery1()(implicit sqlContext: org.apache.spark.sql.SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): PrestamosDSL = {

    val parametersTable = sqlContext.sql(properties.parametersTable)
    // The first column is trimmed, and all spaces are removed from the second. A null value fails
    // here. If a name repeats, only one entry is kept.
    val parameters = parametersTable.map(row => (row.getString(0).trim,row.getString(1).replaceAllLiterally(" ",""))).collectAsMap()

    prettyLog.log("Iniciamos el tablon y cargamos la query1").log("Query: " + properties.query1).log("\n+++++++++++++++++++++++++++")

    // head throws on an empty result.
    val maxDataDatePrestamosADIC =  sqlContext.sql(properties.maxDataDatePrestamosADIC).head.getAs[String]("max_data_date_part")

    val tablequery1 = sqlContext
      .sql(
        properties.query1
          .replaceAllLiterally("${P_s_Codigo_Divisa}",parameters("P_s_Codigo_Divisa"))
          .replaceAllLiterally("${P_s_divisa_nacional}",parameters("P_s_divisa_nacional"))
          .replaceAllLiterally("${P_s_divisa_extranjera}",parameters("P_s_divisa_extranjera"))
          .replaceAllLiterally("${P_s_divisa_peso_indexado}",parameters("P_s_divisa_peso_indexado"))
          .replaceAllLiterally("${P_s_codconli}",parameters("P_s_codconli"))
          .replaceAllLiterally("${maxDataDatePrestamosADIC}",maxDataDatePrestamosADIC)
      )
    // Registered so later SQL can refer to it by name. Each sql call resolves the temp tables when
    // it is called, so dropping them afterwards does not affect DataFrames already built.
    tablequery1
      .registerTempTable("query1")

    prettyLog.log("Cargamos la tableRelacionContratoCliente").log(properties.tableRelacionContratoCliente).log("\n+++++++++++++++++++++++++++")

    // Runs a job and takes fec_data from a single row only. This assumes every row has the same
    // value, and it throws if query1 is empty.
    val prestamosFecData = tablequery1.head().getAs[String]("fec_data")

    val tableRelacionContratoCliente = sqlContext
      .sql(
        properties.tableRelacionContratoCliente
          .replaceAllLiterally("${P_s_Participacion}",parameters("P_s_Participacion"))
          .replaceAllLiterally("${P_s_Estado_Cliente}",parameters("P_s_Estado_Cliente"))
          .replaceAllLiterally("${P_s_Estado_cliente_baja}",parameters("P_s_Estado_cliente_baja"))
          .replaceAllLiterally("${prestamosFecData}",prestamosFecData)

      )
    tableRelacionContratoCliente
      .registerTempTable("relacion_contrato_cliente")

    prettyLog.log("Cargamos la query2").log(properties.query2).log("\n+++++++++++++++++++++++++++")

    sqlContext
      .sql(
        properties.query2
          .replaceAllLiterally("${P_s_divisa_extranjera}",parameters("P_s_divisa_extranjera"))
      )
      .registerTempTable("query2")

    // Dropped once query2 is built. query2 and garantia stay registered after this method returns.
    sqlContext.dropTempTable("query1")
    sqlContext.dropTempTable("relacion_contrato_cliente")

    prettyLog.log("Cargamos la tableGarantia").log(properties.tableGarantia).log("\n+++++++++++++++++++++++++++")

    val tableGarantia = sqlContext.sql(properties.tableGarantia)

    tableGarantia.registerTempTable("garantia")

    prettyLog.log("Cargamos la query3").log(properties.query3).log("\n+++++++++++++++++++++++++++")

    new PrestamosDSL(sqlContext.sql(properties.query3))
  }
  implicit def DFToPrestamos(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): PrestamosDSL = {
    new PrestamosDSL(dataframe)
  }
}
