/*
 * Wraps a Spark DataFrame of case files ("expedientes") in a chainable DSL that builds the output
 * table step by step. Each step logs a banner, then returns a DataFrame with columns joined in or
 * derived. The companion's implicit conversion turns that DataFrame back into the DSL, so calls
 * can be chained. The steps depend on each other's columns, so they must run in order. The run
 * ends with the split into consistent and ambiguous rows, the column reordering and the writes to
 * the main and "_inconsistencias" tables.
 */
package com.calnono.tablon.expediente

import com.calnono.arda.extensions.DataframeWriter._
import com.calnono.arda.extensions.HdfsDefrag._
import com.calnono.arda.extensions.PrettyTrace
import com.calnono.arda.extensions.SmartDF._
import com.calnono.tablon.expediente.TableOperations.{calculateCierre, calculateDiffDias, calculateIndComunicRegulador, calculateIndPendiente}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.collection.Map
import scala.language.implicitConversions

class ExpedienteDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext,properties: PropertiesManager,prettyLog: PrettyTrace) {

  /**
   * The parameter query and the collect to the driver run eagerly on every construction. That
   * includes each implicit DataFrame conversion, so every chained step re-reads the parameters.
   */
  val parametersTable: DataFrame = sqlContext.sql(properties.parametersTable)

  // Parameter name (trimmed) -> parameter value with all spaces removed
  val parameters: Map[String, String] = parametersTable.map(row => (row.getString(0).trim, row.getString(1).replaceAllLiterally(" ",""))).collectAsMap()

  /**
   * Left-joins each case with the pending-state rows whose state code is in the configured list.
   * Looking up a parameter key that is missing from the map throws a NoSuchElementException.
   */
  def joinWithGestionAlertas(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla gestion_alertas_cambio_estados para recuperar la fec_estado")
      .log(properties.tableExpedientesPendiente)
      .log("+++++++++++++++++++++++++++++++++")
      .log("Parametros usados: ")
      .log("P_s_Cod_Estado_Act_Gestion_Alertas: "+parameters("P_s_Cod_Estado_Act_Gestion_Alertas"))

    val tableGestionAlertas = sqlContext.sql(properties.tableExpedientesPendiente).where("find_in_set(cast(cod_id_estado_act as STRING), '"+lit(parameters("P_s_Cod_Estado_Act_Gestion_Alertas"))+"')>0")
    // A left outer join keeps every case; cases with no match get nulls. The right-hand
    // cod_id_caso is dropped so that later steps resolve only one column of that name. fec_estado
    // and cod_id_estado_act are renamed to fec_cierre and cod_estado_actual.
    dataframe.join(tableGestionAlertas,dataframe("cod_id_caso")===tableGestionAlertas("cod_id_caso"),"left_outer").drop(tableGestionAlertas("cod_id_caso")).drop(tableGestionAlertas("desc_estado_actual")).
      withColumnRenamed("fec_estado","fec_cierre").
      withColumnRenamed("cod_id_estado_act","cod_estado_actual")
  }

  def joinWithPrimerGestionAlertas(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla gestion_alertas_cambio_estados para recuperar la fec_estado")
      .log(properties.tablePrimerExpedientesPendiente.replaceAllLiterally("${P_s_Cod_Estado_Act_Gestion_Alertas}",parameters("P_s_Cod_Estado_Act_Gestion_Alertas")))
      .log("+++++++++++++++++++++++++++++++++")
      .log("Parametros usados: ")
      .log("P_s_Cod_Estado_Act_Gestion_Alertas: "+parameters("P_s_Cod_Estado_Act_Gestion_Alertas"))

    // The query text has its ${P_s_Cod_Estado_Act_Gestion_Alertas} placeholder replaced by the
    // parameter value before it runs. This is the same substituted text that is logged above.
    val tablePrimerGestionAlertas = sqlContext.sql(properties.tablePrimerExpedientesPendiente.replaceAllLiterally("${P_s_Cod_Estado_Act_Gestion_Alertas}",parameters("P_s_Cod_Estado_Act_Gestion_Alertas")))
    dataframe.join(tablePrimerGestionAlertas,dataframe("cod_id_caso")===tablePrimerGestionAlertas("cod_id_caso"),"left_outer").drop(tablePrimerGestionAlertas("cod_id_caso")).
      withColumnRenamed("fec_estado","fec_primer_cierre")
  }

  def joinWithResolucionAlcance(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla resolucion_alcance")
      .log(properties.tableResolucionAlcance)
      .log("+++++++++++++++++++++++++++++++++")
      .log("Parametros usados: ")
      .log("P_s_Cod_Propuesta_Resolucion_Alcance: "+parameters("P_s_Cod_Propuesta_Resolucion_Alcance"))

    val tableResolucionAlcance = sqlContext.sql(properties.tableResolucionAlcance)
    // The cod_propuesta filter sits inside the join condition rather than in a where. That way,
    // cases with no matching proposal still keep one row, with nulls in the resolucion_alcance
    // columns.
    dataframe.join(tableResolucionAlcance,
      dataframe("cod_id_caso")===tableResolucionAlcance("cod_expediente") and tableResolucionAlcance("cod_propuesta")===lit(parameters("P_s_Cod_Propuesta_Resolucion_Alcance")),"left_outer")
  }

  def calRegulador(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo fec_comunic_regulador")
      .log("+++++++++++++++++++++++++++++++++")
    // Resolves cod_expediente from the current frame, so joinWithResolucionAlcance must already
    // have run, or this call fails when the column is looked up.
    dataframe.withColumn("fec_comunic_regulador",calculateCierre(dataframe("fec_comite"),dataframe("cod_expediente")))
  }

  def computeDiffDias(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo num_dif_dias_abierto_cerrado")
      .log("+++++++++++++++++++++++++++++++++")
    // Needs fec_primer_cierre, which only joinWithPrimerGestionAlertas adds, so it must run after
    // that join.
    dataframe.withColumn("num_dif_dias_abierto_cerrado",calculateDiffDias(dataframe("fec_creacion"),dataframe("fec_primer_cierre")))
  }

  def computeIndComunicRegulador(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo ind_comunic_regulador")
      .log("+++++++++++++++++++++++++++++++++")
    dataframe.withColumn("ind_comunic_regulador",calculateIndComunicRegulador(dataframe("cod_expediente")))
  }

  def joinExpedientePendiente(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla expedientes pendientes")
      .log(properties.tableExpedientesPendiente)
      .log("+++++++++++++++++++++++++++++++++")

    // fec_estado is dropped before the join so that it cannot clash with the fec_cierre or
    // fec_primer_cierre columns already taken from the same source.
    val tableExpedientesPendiente = sqlContext.sql(properties.tableExpedientesPendiente).drop("fec_estado")
    // cod_id_estado_act is copied into cod_estado_actual instead of renamed. The original column
    // stays, because computeIndPendiente reads it.
    dataframe.join(tableExpedientesPendiente,dataframe("cod_id_caso")===tableExpedientesPendiente("cod_id_caso"),"left_outer").drop(tableExpedientesPendiente("cod_id_caso")).
      withColumn("cod_estado_actual",tableExpedientesPendiente("cod_id_estado_act"))
  }

  def computeIndPendiente(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo campo ind_comunic_regulador")
      .log("+++++++++++++++++++++++++++++++++")
      .log("Parametros usados: ")
      .log("P_s_Cod_ID_Estado_Activo: "+parameters("P_s_Cod_ID_Estado_Activo"))

    // Gets the active-state code through a literal column, so TableOperations compares each row's
    // state and marca against one constant value.
    dataframe.withColumn("ind_pendiente",calculateIndPendiente(dataframe("cod_id_estado_act"),dataframe("cod_marca_activo"),lit(parameters("P_s_Cod_ID_Estado_Activo"))))
  }

  def rearrangeColumns(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Ordenamiento final de las columnas")
      .log("+++++++++++++++++++++++++++++++++")
    // Each entry is a SQL expression taken from the configuration, so the config alone decides the
    // final column order, aliases and casts.
    dataframe.selectExpr(properties.selectColumns:_*)
  }

  // Splits into (consistent rows, ambiguous rows) grouped by origin system and case id
  def smartGroup: (ExpedienteDSL, ExpedienteDSL) = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Separacion tablon/inconsistencias")
      .log("+++++++++++++++++++++++++++++++++")
    // Rebuilding the tuple gives each element the expected type ExpedienteDSL. This lets the
    // companion's implicit DataFrame conversion apply to each half.
    val (ok,ko) = dataframe.splitByFunc(Set("cod_sis_origen","cod_id_caso"),true,TableOperations.exIsAmbiguous,"Ambigüedad en algun(os) campo(s)")
    (ok,ko)
  }

  // Duplicates a fixed case with a different cod_dominio
  def addDuplicates(): DataFrame = {
    import sqlContext.implicits._
    val duplicatedRow = dataframe.filter("cod_id_caso='SGC37374'").drop($"cod_dominio")
    // unionAll matches columns by position. Re-selecting dataframe.columns puts the re-added
    // cod_dominio back in its original slot instead of at the end.
    dataframe.unionAll(duplicatedRow.withColumn("cod_dominio",lit("5")).select(dataframe.columns.map(col): _*))
  }

  def rearrangeColumnsIncons(): DataFrame = {
    dataframe.selectExpr(properties.selectColumnsIncons:_*)
  }

  def saveIncons(): Unit = {
    // The table name is matched case-insensitively. When the "_inconsistencias" table is missing,
    // it is first created from the configured DDL, and then the write and defrag run exactly as
    // for an existing table.
    if(sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable+"_inconsistencias"))) {
      writeHdfs(dataframe,sqlContext,properties.fullQualifiedTableName+"_inconsistencias",properties.loadDate,50)
      defrag(dataframe,sqlContext,properties.fullQualifiedTableName+"_inconsistencias", properties.loadDate)
    }
    else {
      sqlContext.sql(properties.createTablonExpedienteInconsistencias)
      writeHdfs(dataframe,sqlContext,properties.fullQualifiedTableName+"_inconsistencias",properties.loadDate,50)
      defrag(dataframe,sqlContext,properties.fullQualifiedTableName+"_inconsistencias", properties.loadDate)
    }
  }

  def save(): Unit = {
    // The same existence check, create and write sequence as saveIncons, aimed at the main table.
    // defrag always runs after writeHdfs, on the same load date.
    if(sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable))) {
      writeHdfs(dataframe,sqlContext,properties.fullQualifiedTableName,properties.loadDate,50)
      defrag(dataframe,sqlContext,properties.fullQualifiedTableName, properties.loadDate)
    }
    else {
      sqlContext.sql(properties.createTablonExpediente)
      writeHdfs(dataframe,sqlContext,properties.fullQualifiedTableName,properties.loadDate,50)
      defrag(dataframe,sqlContext,properties.fullQualifiedTableName, properties.loadDate)
    }
  }
}

object ExpedienteDSL {
  /**
   * Entry point of the chain. It runs the incremental expedientes query and wraps the result so
   * the join and compute steps can follow.
   */
  def loadExpedientes()(implicit sqlContext: SQLContext,properties: PropertiesManager,prettyLog: PrettyTrace): ExpedienteDSL = {
    prettyLog.log("++++++++++++++++++++++++++++++++++")
      .log("Carga inicial de la tabla Expedientes (incremental)")
      .log(properties.tableExpedientes)
      .log("+++++++++++++++++++++++++++++++++")
    val tableExpedientes = sqlContext.sql(properties.tableExpedientes)
    new ExpedienteDSL(tableExpedientes)
  }

  /**
   * Lets any DataFrame returned by a step call the next DSL method directly. Each conversion
   * builds a new instance with the same implicit context.
   */
  implicit def DFToExpediente(dataframe: DataFrame)(implicit sqlContext: SQLContext,properties: PropertiesManager,prettyLog: PrettyTrace): ExpedienteDSL = new ExpedienteDSL(dataframe)(sqlContext,properties,prettyLog)
}
