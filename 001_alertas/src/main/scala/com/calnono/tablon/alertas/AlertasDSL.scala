package com.calnono.tablon.alertas

import com.calnono.arda.extensions.DataframeWriter._
import com.calnono.arda.extensions.HdfsDefrag._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import com.calnono.tablon.alertas.TableOperations._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.language.implicitConversions

class AlertasDSL (dataframe:DataFrame)
                 (implicit sqlContext:SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace){

  import sqlContext.implicits._

  /**
   * Every AlertasDSL instance runs this query and collects it twice, once per map below. Each
   * implicit DFToAlertas conversion builds a new instance, so each step in a chain re-reads the
   * parameters table. Columns 0 and 1 must be non-null strings, or trim and replaceAllLiterally
   * throw. If a key repeats, only one of its values survives in the map.
   */
  val parametersTable = sqlContext.sql(properties.parametersTable)

  // Estructura con la tabla parametros: nos quedamos con el campo 'clave' como clave del Map y con el 'valor' sin espacios como valor del Map
  val parameters = parametersTable.map(row => (row.getString(0).trim, row.getString(1).replaceAllLiterally(" ", ""))).collectAsMap()

  // Nos quedamos con el 'valor' sin borrar los spacios en blanco.
  val parametersNames = parametersTable.map(row => (row.getString(0).trim, row.getString(1))).collectAsMap()

  /**
    * Join con la tabla que trae la fecha de cierre para aquellas alertas en las que la operacional haya sido cerrada
    * Se cruza a partir del campo cod_gestion de la tabla original de alertas y el campo cod_id_caso de la tabla
    * de cambio de estados.
    * Se hace left_outer para no perder registros de alertas que no hayan sido cerradas
    * Renombramos el campo fec_estado (que es la fecha en la que se produjo el cambio de estado) como fec_cierre para
    * guardarlo en nuestra tabla del Tablon de Alertas
    *
    * @return dataframe de alertas con el campo fec_cierre
    */
  def joinWithGestionAlertas(): DataFrame = {
    prettyLog.log(	"+++++++++++++++++++++++++++++++++")
      .log(			"Cruce con la tabla cambio de Estados para recuperar la fec_cierre")
      .log(			properties.tableCambioEstados)
      .log(			"+++++++++++++++++++++++++++++++++")
    // Only state rows with cod_marca_activo_act = 'N' supply fec_estado. Alerts with no such row
    // keep a null fec_cierre. If a case has several matching rows, its alert row is repeated once
    // per match.
    val tableCambioEstados = sqlContext.sql(properties.tableCambioEstados).where("cod_marca_activo_act = 'N'")

    dataframe.join(tableCambioEstados,
      dataframe("cod_gestion") === tableCambioEstados("cod_id_caso"),
      "left_outer")
      .drop(tableCambioEstados("cod_id_caso"))
      .drop(tableCambioEstados("cod_marca_activo_act"))
      .withColumnRenamed("fec_estado", "fec_cierre")
  }

  /** Join con la tabla que tiene los valores para la columna "ind_pendiente"
    * Se cruza a partir del campo cod_gestion de la tabla original de alertas y el campo cod_id_caso de la tabla
    * de cambio de estados.
    * Se hace left_outer para no perder registros de alertas que no hayan sido cerradas
    * Se descartan los campos cod_id_caso y fec_estado de la tabla de cambio de estados
    *
    * @return dataframe de alertas con el campo ind_pendiente
    */
  def joinWithAlertasPendientes(): DataFrame = {
    prettyLog.log(	"+++++++++++++++++++++++++++++++++")
      .log(			"Cruce con la tabla cambio de Estados para recuperar el ind_pendiente")
      .log(			properties.tableCambioEstados)
      .log(			"+++++++++++++++++++++++++++++++++")
    // There is no filter here, unlike joinWithGestionAlertas, so every state row of a case
    // multiplies the alert row. cod_marca_activo_act is kept because computeIndPendiente reads it.
    val tableAlertasPendientes = sqlContext.sql(properties.tableCambioEstados)

    dataframe.join(tableAlertasPendientes,
      dataframe("cod_gestion") === tableAlertasPendientes("cod_id_caso"),
      "left_outer")
      .drop(tableAlertasPendientes("cod_id_caso"))
      .drop(tableAlertasPendientes("fec_estado"))
  }

  /**
    * En funcion del estado de la operacional, se calcula el campo "ind_pendiente" a partir del cod_marca_activo_act de la tabla cambio de estados y del ind_activo de la tabla de compliance
    *
    * @return dataframe de alertas con el campo ind_pendiente rellenado
    */
  def computeIndPendiente(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log(		"Calculo del campo ind_pendiente")
      .log(		"+++++++++++++++++++++++++++++++++")
    // This needs cod_marca_activo_act from joinWithAlertasPendientes and an ind_activo column
    // already on the dataframe. Run it after that join.
    dataframe.withColumn("ind_pendiente",TableOperations.computeIndPendiente(dataframe("cod_marca_activo_act"),dataframe("ind_activo")))
  }

  /**
    * Obtencion del valor del campo desc_tipo_alerta (este valor es fijo y se coge de la tabla de parametros)
    *
    * @return dataframe de alertas con el campo desc_tipo_alerta rellenado
    */
  def computeDescTipoAlerta(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log(		"Calculo del campo desc_tipo_alerta")
      .log(		"+++++++++++++++++++++++++++++++++")
    // This uses parametersNames so the description keeps its spaces. A missing key throws
    // NoSuchElementException and stops the job.
    dataframe.withColumn("desc_tipo_alerta",lit(parametersNames("P_s_Desc_Tipo_Alertas_WLM")))
  }

  /**
    * Reordenamos las columnas para tenerlas en un formato comun antes de hacer la union entre las distintas interfaces de alertas
    *
    * @return dataframe de alertas con las columnas preparadas para unir
    */
  def prepareForUnion(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log(		"Reordenamiento de campos para unir con el resto de interfaces")
      .log(		"+++++++++++++++++++++++++++++++++")
    // unionOtherAlerts unions by position, so this order must match the three select lists there
    // exactly. Run this step before the union.
    dataframe.select(
      "cod_sis_origen",
      "cod_gestion",
      "fec_creacion",
      "fec_cierre",
      "ind_pendiente",
      "desc_tipo_alerta"
    )
  }

  /**
    * Union con el resto de interfaces de alertas (alertasGala, alertasAml, alertasWLMOnline)
    * En las otras interfaces se calcula el campo desc_tipo_alerta y se rellenan los campos ind_pendiente y fec_cierre
    * con valores nulos
    *
    * @return dataframe de alertas con todas las alertas de las distintas interfaces
    */
  def unionOtherAlerts(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log(		"Union con el resto de interfaces de alertas (alertasGala, alertasAml, alertasWLMOnline)")
      .log(		properties.tableAlertasGala)
      .log(		"+++++++++++++++++++++++++++++++++")
      .log(		properties.tableAlertasAML)
      .log(		"+++++++++++++++++++++++++++++++++")
      .log(		properties.tableAlertasWLMOnline)
      .log(		"+++++++++++++++++++++++++++++++++")
      .log(		"Parametros usados:")
      .log(		"P_s_Desc_Tipo_Alertas_AML_GALA: " + parametersNames("P_s_Desc_Tipo_Alertas_AML_GALA"))
      .log(		"P_s_Cod_Origen_Alertas_GALA: " + parameters("P_s_Cod_Origen_Alertas_GALA"))
      .log(		"P_s_Desc_Tipo_Alertas_WLM_ONLINE: " + parametersNames("P_s_Desc_Tipo_Alertas_WLM_ONLINE"))

    val tableAlertasGala = sqlContext.sql(properties.tableAlertasGala)
    val tableAlertasGalaT = tableAlertasGala
      .withColumn("desc_tipo_alerta", computeTipoGala(tableAlertasGala("cod_origen"),lit(parametersNames("P_s_Desc_Tipo_Alertas_AML_GALA")),lit(parameters("P_s_Cod_Origen_Alertas_GALA"))))
      .withColumn("fec_cierre", lit(null))
      .withColumn("ind_pendiente", lit(null))
      .select(
        "cod_sis_origen",
        "cod_gestion",
        "fec_creacion",
        "fec_cierre",
        "ind_pendiente",
        "desc_tipo_alerta"
      )

    val tableAlertasAml = sqlContext.sql(properties.tableAlertasAML)
      .withColumn("desc_tipo_alerta",lit(parametersNames("P_s_Desc_Tipo_Alertas_AML_GALA")))
      .withColumn("fec_cierre", lit(null))
      .withColumn("ind_pendiente", lit(null))
      .select(
        "cod_sis_origen",
        "cod_gestion",
        "fec_creacion",
        "fec_cierre",
        "ind_pendiente",
        "desc_tipo_alerta"
      )

    val tableAlertasWlmOnline = sqlContext.sql(properties.tableAlertasWLMOnline)
    val tableAlertasWlmOnlineT = tableAlertasWlmOnline
      .withColumn("desc_tipo_alerta", computeTipoWLMOnline(tableAlertasWlmOnline("resultado_evaluacion"),lit(parametersNames("P_s_Desc_Tipo_Alertas_WLM_ONLINE"))))
      .withColumn("fec_cierre", lit(null))
      .withColumn("ind_pendiente", lit(null))
      .select(
        "cod_sis_origen",
        "cod_gestion",
        "fec_creacion",
        "fec_cierre",
        "ind_pendiente",
        "desc_tipo_alerta"
      )

    // unionAll keeps duplicates and matches columns by position, not by name.
    dataframe.unionAll(tableAlertasAml).unionAll(tableAlertasGalaT).unionAll(tableAlertasWlmOnlineT)
  }

  /**
    * Ordenamos las columnas como las necesitamos para guardarlas definitivamente
    *
    * @return dataframe final de alertas
    */
  def rearrangeColumns(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log(		"Ordenamiento final de las columnas")
      .log("+++++++++++++++++++++++++++++++++")
    dataframe.selectExpr(properties.selectColumns: _*)
  }

  /**
    * Separar las inconsistencias del tablon de alertas válido
    *
    * @return tupla de dataframes de alertas (tablon, inconsistencias)
    */
  def smartGroup: (AlertasDSL, AlertasDSL) = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log(		"Separacion tablon/inconsistencias")
      .log("+++++++++++++++++++++++++++++++++")
    // cod_sis_origen, cod_gestion and desc_tipo_alerta form the grouping key. alIsAmbiguous
    // decides which groups go to the second element, tagged with the given message.
    val (ok, ko) = dataframe
      .splitByFunc(Set("cod_sis_origen", "cod_gestion", "desc_tipo_alerta"), true, alIsAmbiguous, "Ambigüedad en algun(os) campo(s)")
    (ok, ko)
  }

  /**
    * Nos inventamos filas repetidas de la operacional A1104201700000516961 para probar que controlamos bien la ambigüedad en el estado de las alertas
    *
    * @return dataframe de alertas con filas repetidas y conflictivas
    */
  def addDuplicates(): DataFrame = {
    // Both extra rows keep the same cod_sis_origen, cod_gestion and desc_tipo_alerta, so they
    // collide on the smartGroup key with different ind_pendiente (5 and 8).
    val duplicatedRow = dataframe
      .filter("cod_gestion='A1104201700000516961'")
      .drop($"desc_tipo_alerta")
      .drop($"ind_pendiente")

    // unionAll matches columns by position. Dropping the two columns and re-adding them appends
    // them at the end, so the copies take the frame's column order back before each union.
    dataframe
      .unionAll(duplicatedRow
        .withColumn("ind_pendiente", lit(5))
        .withColumn("desc_tipo_alerta", lit("DE OPERATIVA SENSIBLE"))
        .select(dataframe.columns.map(col): _*))
      .unionAll(duplicatedRow
        .withColumn("ind_pendiente", lit(8))
        .withColumn("desc_tipo_alerta", lit("DE OPERATIVA SENSIBLE"))
        .select(dataframe.columns.map(col): _*))
  }

  /**
    * Ordenamos las columnas de las inconsistencias como las necesitamos para guardarlas definitivamente
    *
    * @return dataframe final de inconsistencias de alertas
    */
  def rearrangeColumnsIncons(): DataFrame = {
    dataframe.selectExpr(properties.selectColumnsIncons: _*)
  }

  /**
    * Guardado de la tabla de inconsistencias particionando por fecha de carga (si la tabla no existe se crea antes).
    * Posteriormente se lanza un hdfs defrag (sobre la particion en la que se han guardado los datos) para que se compacten.
    */
  def saveIncons(): Unit = {
    // The table name is compared case-insensitively. Both branches write the loadDate partition
    // with 50 partitions and then defrag it. They differ only in creating the table first.
    if (sqlContext.tableNames(properties.outputDatabase).exists(x => x.equalsIgnoreCase(properties.outputTable + "_inconsistencias"))) { // Comprobamos si existe la tabla de inconsistencias
      // En caso de existir hacemos "insert into"
      writeHdfs(dataframe, sqlContext,
        properties.fullQualifiedTableName + "_inconsistencias",
        properties.loadDate,
        partitions = 50
      )
      defrag(dataframe, sqlContext,
        properties.fullQualifiedTableName + "_inconsistencias",
        properties.loadDate
      )
    } else {
      // The create must run before writeHdfs, which writes into this table.
      sqlContext.sql(properties.createTablonAlertasInconsistencias)
      // Si no existe creamos la tabla y despues insertamos los datos
      writeHdfs(dataframe, sqlContext,
        properties.fullQualifiedTableName + "_inconsistencias",
        properties.loadDate,
        partitions = 50
      )
      defrag(dataframe, sqlContext,
        properties.fullQualifiedTableName + "_inconsistencias",
        properties.loadDate
      )
    }
  }

  /**
    * Guardado final de la tabla particionando por fecha de carga (si la tabla no existe se crea antes).
    * Posteriormente se lanza un hdfs defrag (sobre la particion en la que se han guardado los datos) para que se compacten.
    */
  def save(): Unit = {
    // This check uses outputTable alone. saveIncons checks the same name with the
    // "_inconsistencias" suffix.
    if (sqlContext.tableNames(properties.outputDatabase).exists(x => x.equalsIgnoreCase(properties.outputTable))) { // Comprobamos si existe la tabla del Tablon de alertas
      // En caso de existir hacemos "insert into"
      writeHdfs(dataframe, sqlContext,
        properties.fullQualifiedTableName,
        properties.loadDate,
        partitions = 50
      )
      defrag(dataframe, sqlContext,
        properties.fullQualifiedTableName,
        properties.loadDate
      )
    } else {
      // Si no existe creamos la tabla y despues insertamos los datos
      sqlContext.sql(properties.createTablonAlertas)
      writeHdfs(dataframe, sqlContext,
        properties.fullQualifiedTableName,
        properties.loadDate,
        partitions = 50
      )
      defrag(dataframe, sqlContext,
        properties.fullQualifiedTableName,
        properties.loadDate
      )
    }
  }
}

/**
  * A traves de este objeto logramos pasar de DataFrame a AlertasDSL de forma implícita al hacer la llamada
  * a loadAlertasWLM
  */
object AlertasDSL {

  /**
   * The return type is AlertasDSL, but the body yields a DataFrame. DFToAlertas converts it using
   * the same implicits.
   */
  def loadAlertasWLM()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): AlertasDSL = {
    prettyLog.log("++++++++++++++++++++++++++++++++++")
      .log(		"Carga inicial de la tabla AlertasWLM (incremental)")
      .log(		properties.tableAlertasWLM)
      .log("+++++++++++++++++++++++++++++++++")
    sqlContext.sql(properties.tableAlertasWLM)
  }

  /**
   * Each conversion constructs a new AlertasDSL and reruns the parameter queries in its
   * constructor.
   */
  implicit def DFToAlertas(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): AlertasDSL = new AlertasDSL(dataframe)

}
