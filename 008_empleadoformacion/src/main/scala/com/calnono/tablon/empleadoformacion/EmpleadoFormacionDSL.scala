package com.calnono.tablon.empleadoformacion

import com.calnono.arda.extensions.DataframeWriter.writeHdfs
import com.calnono.arda.extensions.HdfsDefrag
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.tablon.empleadoformacion.EmpleadoFormacionDSL.DFToEmpleadosFormacion
import com.calnono.tablon.empleadoformacion.TableOperations._
import com.calnono.arda.extensions.PrettyTrace
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}

/**
  *
  * @param dataframe          data with which functions will operate
  * @param sqlContext         implicit param with the HiveContext
  * @param properties         implicit param with the properties
  * @param prettyLog          implicit param with the logger
  */
class EmpleadoFormacionDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext,
                                                 properties: PropertiesManager,
                                                 prettyLog: PrettyTrace) {

  // in order to have all parameters with which to work, parametersTable
  // is loaded with all rows and a map loaded with the key-values
  val parametersTable = sqlContext.sql(properties.parametersTable)

  // table processed for a key-value map
  val parameters =
    // Runs on every construction, including each implicit DFToEmpleadosFormacion conversion, and
    // collects the whole parameters query to the driver. Keys are trimmed and every space is
    // removed from values, so "a, b" becomes "a,b". A null in either column throws here.
    // collectAsMap keeps only one value per duplicate key.
    parametersTable.map(row => (row.getString(0).trim, row.getString(1).replaceAllLiterally(" ", "")))
      .collectAsMap()

  // the same as parameters but keeping the spaces of the values
  val parametersNames =
    // Same collect, with values kept verbatim, so display names keep their spaces.
    parametersTable.map(row => (row.getString(0).trim, row.getString(1)))
      .collectAsMap()

  /**
    * cruce con las tablas:
    * cursos_por_puestos,
    * cursos y
    * cursos_por_planes
    *
    * @return
    */
  def posiblesLegajos(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con las tablas puesto por planes, cursos por planes y cursos")
      .log(properties.tablePuestoPorPlanes)
      .log(properties.tableCursosPorPlanes)
      .log(properties.tableCursos)
      .log("+++++++++++++++++++++++++++++++++")

    // Each query is a full SQL string built in PropertiesManager, with database and load date
    // already substituted.
    val tablePuestosPorPlanes = sqlContext.sql(properties.tablePuestoPorPlanes)
    val tableCursoPorPlanes = sqlContext.sql(properties.tableCursosPorPlanes)
    val tableCursos = sqlContext.sql(properties.tableCursos)

    //Con esta unimos los puestos por planes con cursos por planes
    val tablePlanes = tablePuestosPorPlanes.join(
      tableCursoPorPlanes,
      tablePuestosPorPlanes("plan") === tableCursoPorPlanes("plan"),
      "left_outer")
      .drop(tablePuestosPorPlanes("plan"))

    // Join 1: puestos con cursos
    val tablePrimera = dataframe
      .join(tableCursos,
        tableCursos("num_legajo") === dataframe("cod_legajo"),
        "inner")
      .drop(tableCursos("num_legajo"))
      .drop(dataframe("cod_puesto"))

    // Join 2: puestos con planes
    val tableSegunda = dataframe
      .join(tablePlanes,
        dataframe("cod_puesto") === tablePlanes("desc_puesto"),
        "inner")
      .drop(tablePuestosPorPlanes("desc_puesto"))
      .drop(dataframe("cod_puesto"))

    // Unimos las dos tablas con la misma estructura

    val tablePri = tablePrimera.select(
      tablePrimera("cod_legajo"),
      tablePrimera("formacion"),
      tablePrimera("plan"),
      tablePrimera("id_curso"),
      tablePrimera("num_persona"),
      tablePrimera("cod_puesto")

    )

    // Rows that came from the left_outer join in tablePlanes without a matching curso can have
    // null formacion. Those nulls become "".
    val tableSeg= tableSegunda.select(
      tableSegunda("cod_legajo"),
      coalesce(tableSegunda("formacion"), lit("")),
      tableSegunda("plan"),
      tableSegunda("id_curso"),
      tableSegunda("num_persona"),
      tableSegunda("cod_puesto")
    )

    // unionAll matches columns by position, not name. Both selects must list the same six columns
    // in the same order. The result takes tablePri's column names, so the coalesce alias in
    // tableSeg does not matter.
    tablePri.unionAll(tableSeg)
  }

  /**
    * we cross the table with cursos_estado by id_curso and legajo
    *
    * @return
    */
  def fechaFinalizacion(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Cruce con la tabla cursos estado")
      .log(properties.tableCursosEstado)
      .log("+++++++++++++++++++++++++++++++++")

    // The left_outer join keeps every input row. Rows with no estado match get nulls in the estado
    // columns. The estado table's copies of the join keys are dropped so the later selects do not
    // see duplicate names.
    val tableCursosEstado = sqlContext.sql(properties.tableCursosEstado)

    //Ahora incorporamos las columnas cruzando por (id_curso,cod_legajo)

    dataframe
      .join(tableCursosEstado,
        tableCursosEstado("id_curso") === dataframe("id_curso")
          && tableCursosEstado("num_legajo") === dataframe("cod_legajo"),
        "left_outer")
      .drop(tableCursosEstado("id_curso"))
      .drop(tableCursosEstado("num_legajo"))

  }

  /**
    * according to the state, a new column called ind_curso_finalizado is added
    *
    * @return
    */
  // El curso está finalizado?
  def estaFinalizado(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Calculo del campo ind_curso_finalizad")
      .log("+++++++++++++++++++++++++++++++++")

    // The estado reference is resolved before the drop. The new column is computed first, and only
    // then is estado removed.
    dataframe
      .withColumn("ind_curso_finalizado",
        computeEstado(dataframe("estado")))
      .drop(dataframe("estado"))
  }

  /**
    * ordering columns with the order of parametria
    *
    * @return new dataframe with the order of columns parametric
    */
  def rearrangeColumns(): DataFrame = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Ordenamiento final de las columnas")
      .log("+++++++++++++++++++++++++++++++++")

    // Each config entry is parsed as a SQL expression, so "c1 as ca" renames the column. Output
    // order follows the config list exactly.
    dataframe.selectExpr(properties.selectColumns: _*)
  }

  /**
    * split into two groups the registers
    *
    * @return tuple with (consisitent, inconsistent)
    */
  def smartGroup: (EmpleadoFormacionDSL, EmpleadoFormacionDSL) = {
    prettyLog.log("+++++++++++++++++++++++++++++++++")
      .log("Separacion tablon/inconsistencias")
      .log("+++++++++++++++++++++++++++++++++")

    // The first element of the returned pair holds the consistent rows and the second the
    // inconsistent ones. Callers depend on this order.
    val (ok, ko) = dataframe.splitByFunc(
      Set("cod_legajo", "formacion", "plan", "id_curso"), true
    , emforIsAmbiguous, "Ambigüedad en algun(os) campo(s)")

    (DFToEmpleadosFormacion(ok), DFToEmpleadosFormacion(ko))
  }

  /**
    * we get the registers with (cod_legajo='A301725' and id_curso=='489')
    * and clone it with ind_curso_finalizado=0
    */
  def addDuplicates(): DataFrame = {
    import sqlContext.implicits._

    val duplicatedRow: DataFrame = dataframe
      .filter("cod_legajo='A301725' and id_curso = '489'")
      .drop($"ind_curso_finalizado")

    dataframe.unionAll(duplicatedRow.withColumn("ind_curso_finalizado", lit(0)).select(dataframe.columns.map(col): _*))
  }

  /**
    * ordering columns with the order of parametria (inconsistences table)
    *
    * @return new dataframe with the order of columns parametric
    */
  def rearrangeColumnsIncons(): DataFrame = dataframe.selectExpr(properties.selectColumnsIncons: _*)

  /**
    * it saves the incons. Before doing it,
    * it checks if the table exists and if not,
    * create the table and saves the dataframe
    *
    * @param tablename unused, the table name comes from the properties
    */
  def saveIncons(tablename: String): Unit = {
    // if table doesn't exist, create!
    if (!sqlContext.tableNames(properties.outputDatabase)
      .exists(_.equalsIgnoreCase(properties.outputTable + "_inconsistencias"))) {

      // if not exists table, we create it
      sqlContext.sql(properties.createTablonEmpleadoFormacionInconsistencias)
      // The table is created first so the write lands in an existing Hive table. The name must be
      // the one checked above: database "db" and table "t" give "db.t_inconsistencias". The
      // existence check ignores case.
      writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)
      // Defrag runs after the write, on the same loadDate partition.
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)

    }
    else {
      // save incons
      writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)

    }
  }

  /**
    * it saves the table
    * Before doing it,
    * it checks if the table exists and if not,
    * create the table and saves the dataframe
    */
  def save(): Unit = {
    // if table doesn't exist, create!
    if (!sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable))) {

      // if not exists table, we create it
      sqlContext.sql(properties.createTablonEmpleadoFormacion)
      // The table is created first so the write targets an existing table. Its name is
      // database.table, the same one the existence check looks for.
      writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)

    }
    else {
      // save dataframe
      writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)

    }
  }
}

/**
  * Companion Object for EmpleadoFormacionDSL Class
  */
object EmpleadoFormacionDSL {

  /**
    * load and return the nomina empleados table
    * we return a EmpleadoFormacionDSL instance for method chaining
    *
    * @return EmpleadoFormacionDSL instance with the table
    */
  def loadEmpleados()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): EmpleadoFormacionDSL = {
    prettyLog.log("++++++++++++++++++++++++++++++++++")
      .log("Carga inicial de la tabla Nomina Empleados")
      .log(properties.tableNominaEmpleados)
      .log("+++++++++++++++++++++++++++++++++")

    val tableNominaEmpleados = sqlContext.sql(properties.tableNominaEmpleados)

    // we return a EmpleadoFormacionDSL instance for method chaining
    new EmpleadoFormacionDSL(tableNominaEmpleados)
  }

  /**
    * To transform DataFrames in EmpleadoFormacionDSL objects
    *
    * @param dataframe to be converted
    * @return EmpleadoFormacionDSL object
    */
  implicit def DFToEmpleadosFormacion(dataframe: DataFrame)
                                     (implicit sqlContext: SQLContext, properties: PropertiesManager,
                                      prettyLog: PrettyTrace): EmpleadoFormacionDSL =
    // This conversion lets methods that return a DataFrame chain straight into further DSL calls.
    // Each conversion builds a new instance and re-runs the parameter queries.
    new EmpleadoFormacionDSL(dataframe)

}
