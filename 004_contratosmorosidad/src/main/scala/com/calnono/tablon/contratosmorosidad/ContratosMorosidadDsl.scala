/*
 * Computes, for each contract whose ind_moroso flag or imp_riesgo changed against the previous
 * calendar day, the amounts that enter, leave, grow or shrink, plus month-to-date totals. The
 * companion's loadTablesContratosMorosidad builds that contract set from queries in the settings.
 * The class then wraps a DataFrame in chainable steps such as withImportes, withImpAcumulados,
 * select_contratosmorosidad and save. Each step returns a plain DataFrame, which the implicit
 * DFTcontratosmorosidad wraps again, carrying the implicit SQLContext and settings along.
 * withImportes must run before withImpAcumulados, which sums its four amount columns.
 */
package com.calnono.tablon.contratosmorosidad

import com.calnono.arda.extensions.ArdaExtensions._
import com.calnono.arda.extensions.DataframeWriter._
import com.calnono.arda.extensions.HdfsDefrag._
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.tablon.contratosmorosidad.config.ContratosMorosidadSettings
import com.calnono.tablon.contratosmorosidad.Helper._
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.util.Try

//noinspection ScalaDocMissingParameterDescription,ScalaStyle
class ContratosMorosidadDsl(dataframe: DataFrame)(implicit sqlContext: SQLContext,
                                                  properties : ContratosMorosidadSettings
                                                 ) {
  import ContratosMorosidadDsl._
  val database = properties.database
  val table = properties.table
  val load_date = properties.loadDate
  val staging_database = properties.stg_database
  val logger: Logger = Logger.getLogger(this.getClass.getName)
  /**
   * Scala evaluates these vals whenever an instance is built, and every chained step builds a new
   * one through the implicit conversion, so this lookup and the one below run again at each step.
   */
  val param = getParameters(properties.stg_database + ".parameters")
  /**
   * Previous day taken from the calendar table; withImpAcumulados puts it in place of the literal
   * ${loadDateAnt} in its query template.
   */
  val diaAnt = getDayBefore(database + ".calendario",properties.loadDate)

  /**
   * Unwraps the DataFrame so code outside the chain can use it directly.
   */
  def toDataFrame:DataFrame = {
    return dataframe
  }

  def withImportes():ContratosMorosidadDsl = {
    // Entry amount: the contract is moroso today but was not yesterday (null counts as not), any
    // original contract was not moroso, and there is no reference risk. A CASE with no ELSE yields
    // null, so every other row gets null.
    val sqlExpr1 = s"""
          |CASE WHEN ind_moroso=1 and (ind_moroso_ant is null or ind_moroso_ant=0) and (cto_original is null or ind_moroso_original=0) and imp_riesgo_ref is null THEN imp_riesgo END
      """.stripMargin

    // Exit amount is yesterday's risk, given only when the contract is no longer moroso and has
    // neither the con70 nor the esrefinanciado mark set by loadTablesContratosMorosidad.
    val sqlExpr2 = s"""
         |CASE WHEN (ind_moroso is null or ind_moroso=0) and ind_moroso_ant=1 and con70 is null and esrefinanciado is null THEN imp_riesgo_ant END
       """.stripMargin

    // Increment, tried in order: the change against yesterday if moroso on both days, then against
    // the original contract, then against imp_riesgo_ref. Example: both days moroso, imp_riesgo
    // 150, imp_riesgo_ant 100 gives 50. The matching decrement below gives null for that row.
    val sqlExpr3 = s"""
         |CASE WHEN ind_moroso=1 and ind_moroso_ant=1 THEN
         |   CASE WHEN imp_riesgo>imp_riesgo_ant THEN abs(imp_riesgo-imp_riesgo_ant) ELSE null END
         |ELSE
         |CASE WHEN ind_moroso=1 and ind_moroso_original = 1 and imp_riesgo>imp_riesgo_original THEN abs(imp_riesgo-imp_riesgo_original)
         |ELSE
         |CASE WHEN ind_moroso=1 and imp_riesgo_ref is not null and imp_riesgo>imp_riesgo_ref THEN abs(imp_riesgo-imp_riesgo_ref)
         |END
         |END
         |END
       """.stripMargin

    // Mirror of the increment for a falling risk. Example: 80 against yesterday's 100 gives 20.
    // Equal amounts give null in both columns.
    val sqlExpr4 = s"""
         |CASE WHEN ind_moroso=1 and ind_moroso_ant=1 THEN
         |    CASE WHEN imp_riesgo<imp_riesgo_ant THEN abs(imp_riesgo_ant-imp_riesgo) ELSE null END
         |ELSE
         |CASE WHEN ind_moroso=1 and ind_moroso_original = 1 and imp_riesgo<imp_riesgo_original THEN abs(imp_riesgo_original-imp_riesgo)
         |ELSE
         |CASE WHEN ind_moroso=1 and imp_riesgo_ref is not null and imp_riesgo<imp_riesgo_ref THEN abs(imp_riesgo_ref-imp_riesgo)
         |END
         |END
         |END
       """.stripMargin
    val res= dataframe.withColumn("imp_entrada_morosidad",expr(sqlExpr1))
                      .withColumn("imp_salida_morosidad",expr(sqlExpr2))
                      .withColumn("imp_incremento_morosidad",expr(sqlExpr3))
                      .withColumn("imp_decremento_morosidad",expr(sqlExpr4))
    res
  }

  def withImpAcumulados():ContratosMorosidadDsl = {
    val firstDayMonth = Helper.firstDayMonth(database + ".calendario",properties.loadDate)
    val tableContratosMorosidadDiariaAnt =
      // Left joined below on idf_cto_supra, so a contract with no row for the previous day gets
      // null previous totals, which the nvl calls treat as 0.
      sqlContext.sql(properties.tableContratosMorosidadDiariaAnt.replaceAllLiterally("${loadDateAnt}", diaAnt))
                .repartition(col("idf_cto_supra"))

    // load_date and firstDayMonth are pasted into the SQL text, so the CASE picks the same branch
    // for every row. On the first day of the month the total restarts. Otherwise, a previous total
    // of 200, a null entry and an increment of 30 give 230.
    val sqlExpr1 = s"""
         | CASE WHEN ${load_date}=${firstDayMonth}
         | THEN
         | nvl(imp_entrada_morosidad,0.0) + nvl(imp_incremento_morosidad,0.0)
         | ELSE
         | nvl(imp_acumulado_entrada_morosidad_ant,0.0) + nvl(imp_entrada_morosidad,0.0) + nvl(imp_incremento_morosidad,0.0)
         | END
       """.stripMargin

    val sqlExpr2 = s"""
         | CASE WHEN ${load_date}=${firstDayMonth}
         | THEN
         | nvl(imp_salida_morosidad,0.0) + nvl(imp_decremento_morosidad,0.0)
         | ELSE
         | nvl(imp_acumulado_salida_morosidad_ant,0.0) + nvl(imp_salida_morosidad,0.0) + nvl(imp_decremento_morosidad,0.0)
         | END
       """.stripMargin

    dataframe.join(tableContratosMorosidadDiariaAnt,Seq("idf_cto_supra"),"left_outer")
                       .withColumn("imp_acumulado_entrada_morosidad", expr(sqlExpr1))
                       .withColumn("imp_acumulado_salida_morosidad", expr(sqlExpr2))
  }

  def show():ContratosMorosidadDsl = {
    // Action: prints up to 10 rows with long values cut short. The same frame goes on down the
    // chain.
    dataframe.show(10, truncate = true)
    dataframe
  }

  def printColumns(msg: String):ContratosMorosidadDsl = {
    // Prints the message, then the column names one per line.
    val cols = msg + "\n " + dataframe.columns.toList.mkString("\n")
    println(cols)
    dataframe
  }

  def exit(exitcode: Int):ContratosMorosidadDsl = {
    // The JVM stops here. The return below exists only to satisfy the declared type.
    System.exit(exitcode)
    dataframe
  }

  //noinspection ScalaStyle
  def withColumn(nombre_columna: String, valor: Any):ContratosMorosidadDsl = {
    // Adds the same literal value to every row, replacing any column that already has this name.
    dataframe.withColumn(nombre_columna, lit(valor))
  }

  /**
   * Dado un targetTable, mete las columnas con null que le faltan
   * (las columnas que están en targetTable y no en el DataFrame).
   *
   * @param targetTable tabla con el esquema objetivo a rellenar
   * @return DF con las columnas del targetTable
   */
  def completeWithNulls(targetTable: String):ContratosMorosidadDsl = {
	val currentCols = dataframe.columns.toSet
	/**
	 * Only the column names of this query are used, and no action runs on it, so no rows are read.
	 */
	val targetCols = sqlContext.sql(s"select * from $targetTable where data_date_part = 'DONT-CARE'").columns.toSet
	val diffCols = targetCols.diff(currentCols)

	// Missing columns get null literals. Columns the target lacks are kept, and the added columns
	// follow set order rather than the target's order.
	diffCols.foldLeft(dataframe)((df, col) => df.withColumn(col, lit(null)))
  }

  /**
   * Crea un checkpoint de Dataframe.
   *
   * @return nuevo Dataframe con el plan DAG reseteado.
   */
  def checkpoint: ContratosMorosidadDsl = {
    // cache() keeps the rows that the count computes, so the checkpoint write can reuse them instead
    // of recomputing the plan. rdd.checkpoint() only marks the RDD, and the RDD's count is the action
    // that makes the write happen. Rebuilding the DataFrame from that RDD gives a plan with short
    // lineage. Spark needs a checkpoint directory set on the context for this to work.
    dataframe.cache()
    dataframe.rdd.checkpoint()
    dataframe.rdd.count()
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  def traza(valor: String):ContratosMorosidadDsl = {
    println(valor)
    dataframe
  }

  def count(texto: String):ContratosMorosidadDsl = {
    // Runs a count action; the text is printed directly before the number with no separator, so
    // "Filas: " and 1200 print as "Filas: 1200".
    println(texto + dataframe.count)
    dataframe
  }

  def select_contratosmorosidad:ContratosMorosidadDsl = {
    // Projection to the output columns. It fails if withImportes and withImpAcumulados have not
    // added their columns.
    dataframe.select("idf_cto_supra","imp_entrada_morosidad","imp_salida_morosidad",
                     "imp_incremento_morosidad","imp_decremento_morosidad",
                     "imp_acumulado_entrada_morosidad","imp_acumulado_salida_morosidad","fec_dato")
  }

  def select_contratosmorosidad_incons:ContratosMorosidadDsl = {
    // Same projection plus a reason column, which the input must already carry.
    dataframe.select("idf_cto_supra","imp_entrada_morosidad","imp_salida_morosidad",
                     "imp_incremento_morosidad","imp_decremento_morosidad",
                     "imp_acumulado_entrada_morosidad","imp_acumulado_salida_morosidad","fec_dato","reason")
  }

  def save(tablename: String): Unit = {
    // The write runs first and defrag then works on the same table and load date, so defrag must
    // stay second.
    writeHdfs(this.dataframe, sqlContext, tablename, properties.loadDate, 50)
    defrag(this.dataframe, sqlContext, tablename, properties.loadDate)
  }

  def smartGroup: (ContratosMorosidadDsl, ContratosMorosidadDsl) = {
    // Splits rows keyed by idf_cto_supra using pfIsAmbiguous and this message. The two halves
    // become wrappers through the implicit conversion when the tuple is returned.
    val (ok, ko) = dataframe.splitByFunc(Set("idf_cto_supra"), false, pfIsAmbiguous, "ambigüedad en algun(os) campo(s)")
    (ok, ko)
  }

  def addDuplicates():ContratosMorosidadDsl = {
    // cod_especie_ac is dropped and then added again, which puts it last.
    val duplicatedRow = dataframe.filter("cod_especie='BONA14'").filter("cod_cartera='ALC'").drop("cod_especie_ac")
    // unionAll matches columns by position, so the select restores the original order before the
    // copied rows are appended.
    dataframe.unionAll(duplicatedRow.withColumn("cod_especie_ac",lit("XXXX")).select(dataframe.columns.map(col): _*))
  }
}

//noinspection ScalaStyle
object ContratosMorosidadDsl {
  def loadTablesContratosMorosidad()(implicit sqlContext: SQLContext,
                                     properties: ContratosMorosidadSettings):ContratosMorosidadDsl = {

    val loadDate = properties.loadDate
    val database = properties.database

    yyyyMMdd_TO_yyyy_MM_dd(loadDate)
    // Previous day, put in place of ${loadDateAnt} in the step 1 and day-before queries.
    val diaAnt = getDayBefore(database + ".calendario",properties.loadDate)

    val tableContratosMorosidadStep1 =
      sqlContext.sql(properties.tableContratosStep1.replaceAllLiterally("${loadDateAnt}", diaAnt))
    val tableContratosStep2DayBefore =
      sqlContext.sql(properties.tableContratosStep2DayBefore.replaceAllLiterally("${loadDateAnt}", diaAnt))

    // Step 2 rows are joined to their previous-day state on idf_cto_supra_original and
    // cod_producto. Only changes are kept: a flag gained or lost, a risk change while moroso on
    // both days, or a moroso row present on only one day. Rows with flag 0 on both days, or 1 on
    // both days with equal risk, drop out. Step 1 rows are not filtered here.
    val tableContratosMorosidadStep2 = sqlContext.sql(properties.tableContratosStep2)
                                                 .join(tableContratosStep2DayBefore,
                                                       Seq("idf_cto_supra_original","cod_producto"),"left_outer")
                                                 .filter("(ind_moroso=0 and ind_moroso_ant=1) or" +
                                                         " (ind_moroso=1 and ind_moroso_ant=0) or " +
                                                         "(ind_moroso=1 and ind_moroso_ant=1 and imp_riesgo<>imp_riesgo_ant) or" +
                                                         "(ind_moroso=1 and ind_moroso_ant is null) or" +
                                                         "(ind_moroso is null and ind_moroso_ant=1)")

    // Both selects list the same columns in the same order, as the positional unionAll needs.
    val tableCtosMorosidadPerimetro = tableContratosMorosidadStep1.select("idf_cto_supra",
                                                                          "idf_cto_supra_original",
                                                                          "cod_producto",
                                                                          "cod_divisa",
                                                                          "ind_moroso",
                                                                          "imp_riesgo",
                                                                          "fec_dato",
                                                                          "ind_moroso_ant",
                                                                          "imp_riesgo_ant")
                              .unionAll(tableContratosMorosidadStep2.select("idf_cto_supra",
                                                                            "idf_cto_supra_original",
                                                                            "cod_producto",
                                                                            "cod_divisa",
                                                                            "ind_moroso",
                                                                            "imp_riesgo",
                                                                            "fec_dato",
                                                                            "ind_moroso_ant",
                                                                            "imp_riesgo_ant"))

    // The union is registered as morosos just before the subproducto query is built and dropped
    // just after it. Try swallows any failure of the drop.
    tableCtosMorosidadPerimetro.registerTempTable("morosos")

    val tableSubproducto = sqlContext.sql(properties.tableSubproducto)

    val tableContratosMorosidadconSubproducto =
      tableCtosMorosidadPerimetro.join(tableSubproducto,Seq("idf_cto_supra"),"left_outer")

    Try(sqlContext.dropTempTable("morosos"))

    // Contracts that other rows name as cto_original get con70="1", once however many rows name them.
    val listaContratosOriginales =
      // Renaming to idf_cto_supra lets the join below mark the contracts that others point to.
      tableContratosMorosidadconSubproducto.select("cto_original")
                                           .filter("cto_original is not null")
                                           .distinct
                                           .withColumnRenamed("cto_original","idf_cto_supra")
                                           .withColumn("con70",lit("1"))

    // The left join keeps every row, and con70 stays null for contracts that no row names as
    // original. withImportes uses this when computing exit amounts.
    val tableContratosMorosidadcon70 =
      tableContratosMorosidadconSubproducto.join(listaContratosOriginales,Seq("idf_cto_supra"),"left_outer")

    // Identificación de los contratos que están en el fichero de contratos Refinanciados
    // Columna esrefinanciado
    val tableCtosRefinanciados = sqlContext.sql(properties.tableCtosRefinanciados)
    // Variables relacionadas con los contratos refinanciados y reestructurados
    val tableRefinanciados = sqlContext.sql(properties.tableRefinanciados)

    // Both joins are left outer, so no contract is lost. A key repeated in either table repeats
    // the contract's row.
    val tableContratosMorosidadcon70y71 =
      tableContratosMorosidadcon70.join(tableRefinanciados, Seq("idf_cto_supra"), "left_outer")
                                  .join(tableCtosRefinanciados, Seq("idf_cto_supra"), "left_outer")

    DFTcontratosmorosidad(tableContratosMorosidadcon70y71)
  }

  def loadTablonContratosMorosidad()(implicit sqlContext: SQLContext,
                                     properties : ContratosMorosidadSettings):ContratosMorosidadDsl = {
    // Loads an already built table straight from its settings query, without the perimeter steps
    // above.
    new ContratosMorosidadDsl(sqlContext.sql( properties.tableContratosMorosidad ))
  }

  /**
   * Conversor implícito de DataFrame a ContratosMorosidadDsl.
   *
   * @param dataFrame DataFrame a envolver
   * @return ContratosMorosidadDsl sobre el DataFrame
   */
  implicit def DFTcontratosmorosidad(dataFrame: DataFrame)
                                    (implicit sqlContext: SQLContext,
                                     properties : ContratosMorosidadSettings):ContratosMorosidadDsl = {
    // This conversion lets every class method declare the wrapper type while returning a
    // DataFrame. Each call builds a new instance, which re-runs the class's parameter and calendar
    // lookups.
    new ContratosMorosidadDsl(dataFrame)
  }

}
