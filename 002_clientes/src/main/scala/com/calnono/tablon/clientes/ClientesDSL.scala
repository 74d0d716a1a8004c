/*
 * Builds one wide per-person table on Spark by starting from a persons query, or from the previous
 * working day's saved table, and left-joining it step by step with many lookup tables whose SQL
 * text comes from PropertiesManager. ClientesDSL wraps a DataFrame, and every step returns a new
 * DataFrame that the implicit DFToClientes in the companion turns back into a ClientesDSL, so
 * steps chain. Each wrapper loads a key/value parameter map when it is built, and several steps
 * read from it. Some steps read columns that earlier steps add, such as valor_ind_rgo for
 * computeIndClienteRgo. A chain ends with a column selection followed by save, saveIncons or
 * saveVuelta, and smartGroup can split the rows first.
 */
package com.calnono.tablon.clientes

import com.calnono.arda.extensions.{ArdaExtensions, DataframeWriter, HdfsDefrag, SmartDF}
import com.calnono.arda.extensions.PrettyTrace
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

/**
 * Holds one DataFrame that never changes. Each method reads it and returns a new result or writes
 * it out, and the implicit SQLContext, PropertiesManager and PrettyTrace are passed on to every
 * wrapper the chain creates.
 */
class ClientesDSL(dataframe: DataFrame)
                 (implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace) {
  import sqlContext.implicits._

  /**
   * Runs eagerly in the constructor, so each new wrapper, including each implicit conversion, runs
   * this query again.
   */
  val parametersTable: DataFrame = sqlContext.sql(properties.parametersTable)
  /**
   * Turns each row into a pair of column 0 with its ends trimmed and column 1 with every space
   * removed, then collects the pairs to the driver. For example, " P_s_Participacion " and "T, C"
   * become "P_s_Participacion" -> "T,C". A null in either column throws, a missing key throws when
   * a step looks it up, and collectAsMap keeps only one value for a repeated key.
   */
  val parameters = parametersTable.map(row => (row.getString(0).trim, row.getString(1).replaceAllLiterally(" ", ""))).collectAsMap()

  /**
   * Marks the underlying RDD for checkpointing and rebuilds a DataFrame over it with the same
   * schema. The result is converted back to ClientesDSL implicitly. The checkpoint is only written
   * when the next action runs, and Spark rejects it unless a checkpoint directory is set.
   */
  def checkpoint: ClientesDSL = {
    dataframe.rdd.checkpoint()
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  def joinWithAdicFisicas(): DataFrame = {
    // Prints the parameter map as "key => value" lines, sorted, so a run's log shows the values
    // every later lookup uses.
    prettyLog log "+++ RESOLVED PARAMETERS +++" log parameters.toSeq.map(t => t._1 + " => " + t._2).sorted.mkString(s"\n") log "\n+++++++++++++++++++++++++++"

    prettyLog log "Cruzamos con la tabla personas adic fisicas" log "Query: " + properties.tablePersonasAdicFisicas log "\n+++++++++++++++++++++++++++"
    val tablePersonasAdicFisicas = sqlContext.sql(properties.tablePersonasAdicFisicas)
    // Left outer join on both num_persona and cod_entidad keeps every row of the wrapped frame
    // even when it has no match. Dropping the right-hand copies of the keys prevents ambiguous
    // column names later in the chain.
    dataframe.join(tablePersonasAdicFisicas, dataframe("num_persona") === tablePersonasAdicFisicas("num_persona") && dataframe("cod_entidad") === tablePersonasAdicFisicas("cod_entidad"), "left_outer")
      .drop(tablePersonasAdicFisicas("cod_entidad"))
      .drop(tablePersonasAdicFisicas("num_persona"))
      .withColumnRenamed("cod_ramo", "cod_ramo_empresa")
  }

  def joinWithSegmento(): DataFrame = {
    prettyLog log "Cruzamos con la tabla segmento cliente" log "Query: " + properties.tableSegmentoCliente log "\n+++++++++++++++++++++++++++"
    val tableSegmentoCliente = sqlContext.sql(properties.tableSegmentoCliente)
    // Matches on num_persona only. A person with several rows in the segment table duplicates the
    // left row once per match.
    dataframe.join(tableSegmentoCliente, dataframe("num_persona") === tableSegmentoCliente("num_persona"), "left_outer")
      .drop(tableSegmentoCliente("num_persona"))
      .withColumnRenamed("cod_cls_segmento","cod_clase_segmento")
  }

  def joinWithPersonas(): DataFrame = {
    prettyLog log "Cruzamos con la tabla personas" log "Query: " + properties.tablePersonas log "\n+++++++++++++++++++++++++++"
    val tablePersonas = sqlContext.sql(properties.tablePersonas)
    // fec_nacimiento is derived from the joined columns and the P_s_Persona_Fisica parameter. Its
    // inputs are then dropped, so only the derived column reaches the output.
    dataframe.join(tablePersonas, dataframe("num_persona") === tablePersonas("num_persona"), "left_outer")
      .withColumn("fec_nacimiento", TableOperations.birthdateOrActivityStart($"cod_tip_persona", $"fec_nacimiento_previo", $"inicio_actividad", lit {parameters("P_s_Persona_Fisica")}))
      .drop(tablePersonas("fec_nacimiento_previo"))
      .drop(tablePersonas("inicio_actividad"))
      .drop(tablePersonas("num_persona"))
      .withColumnRenamed("condicion_cliente", "condicion_del_cliente")
  }

  def joinWithValoracion(): DataFrame = {
    prettyLog log "Cruzamos con la tabla valoracion cliente" log "Query: " + properties.tableValoracionCliente log "\n+++++++++++++++++++++++++++"
    val tableValoracionCliente = sqlContext.sql(properties.tableValoracionCliente)
    // Same pattern as the other single-key lookups: left outer join on num_persona, then the
    // right-hand key is dropped.
    dataframe.join(tableValoracionCliente, dataframe("num_persona") === tableValoracionCliente("num_persona"), "left_outer")
      .drop(tableValoracionCliente("num_persona"))
  }

  def joinWithMarcaComite(): DataFrame = {
    prettyLog log "Cruzamos con la tabla marca comite" log "Query: " + properties.tableMarcaComite log "\n+++++++++++++++++++++++++++"
    val tableMarcaComite = sqlContext.sql(properties.tableMarcaComite)
    dataframe.join(tableMarcaComite, dataframe("num_persona") === tableMarcaComite("num_persona"), "left_outer")
      .drop(tableMarcaComite("num_persona"))
  }

  def joinWithCompFisicas(): DataFrame = {
    prettyLog log "Cruzamos con la tabla personas comp fisicas" log "Query: " + properties.tablePersonasCompFisicas log "\n+++++++++++++++++++++++++++"
    val tablePersonasCompFisicas = sqlContext.sql(properties.tablePersonasCompFisicas)
    dataframe.join(tablePersonasCompFisicas, dataframe("num_persona") === tablePersonasCompFisicas("num_persona"), "left_outer")
      .drop(tablePersonasCompFisicas("num_persona"))
  }

  def joinWithRelacionContratoCliente(): DataFrame = {
    prettyLog log "Cruzamos con la tabla relacion contrato cliente" log "Query: " + properties.tableRelacionContratoCliente log "\n+++++++++++++++++++++++++++"
    // Keeps only relations whose cal_participacion equals the P_s_Participacion parameter, then
    // removes identical rows. Without distinct, repeated identical relations would multiply the
    // client row in the join.
    val tableRelacionContratoCliente = sqlContext.sql(properties.tableRelacionContratoCliente).
      where($"cal_participacion" === parameters("P_s_Participacion")).distinct()
    dataframe.join(tableRelacionContratoCliente, dataframe("num_persona") === tableRelacionContratoCliente("num_persona") && dataframe("cod_entidad") === tableRelacionContratoCliente("cod_entidad"), "left_outer")
      .withColumn("ind_titular", TableOperations.indTitular($"cal_participacion", lit {parameters("P_s_Participacion")}))
      .drop(tableRelacionContratoCliente("cod_entidad"))
      .drop(tableRelacionContratoCliente("num_persona"))
  }

  def joinWithPersonasValorRgo(): DataFrame = {
    prettyLog log "Cruzamos con la tabla personas valor rgo" log "Query: " + properties.tablePersonasValorRgo log "\n+++++++++++++++++++++++++++"
    // Exact, case-sensitive match on the string "TRUE". Any other value, including "true", takes
    // the else branch.
    if (properties.flagVuelta == "TRUE") {
      // The previous day's table already has these two columns. They are removed so the renamed
      // columns from the join are the only ones with these names.
      val dataframeDropped = dataframe.drop("valor_ind_rgo").drop("ind_valoracion")
      val tablePersonasValorRgo = sqlContext.sql(properties.tablePersonasValorRgo)
      dataframeDropped.join(tablePersonasValorRgo, dataframeDropped("num_persona") === tablePersonasValorRgo("num_persona") && dataframeDropped("cod_entidad") === tablePersonasValorRgo("cod_entidad"), "left_outer")
        .drop(tablePersonasValorRgo("cod_entidad"))
        .drop(tablePersonasValorRgo("num_persona"))
        .withColumnRenamed("indicador", "ind_valoracion")
        .withColumnRenamed("valido", "valor_ind_rgo")
    }
    else {
      // Adds both columns as nulls, so later steps and the column selection find the same names in
      // either branch.
      dataframe
        .withColumn("valor_ind_rgo", lit(null))
        .withColumn("ind_valoracion", lit(null))
    }
  }

  def computeIndClienteRgo(): DataFrame = {
    prettyLog log "Calculamos el campo Ind Cliente Rgo" log "\n+++++++++++++++++++++++++++"
    // Must run after joinWithPersonasValorRgo, because all four indicators are computed from
    // valor_ind_rgo, each against its own parameter threshold.
    if (properties.flagVuelta == "TRUE") {
      dataframe
        .withColumn("ind_cliente_rgo", TableOperations.computeIndClienteRgo($"valor_ind_rgo", lit {
          parameters("P_s_Indicador_Riesgo")
        }))
        .withColumn("ind_cliente_rgo_alto", TableOperations.computeIndClienteRgoAlto($"valor_ind_rgo", lit {
          parameters("P_s_Indicador_Riesgo_Alto")
        }))
        .withColumn("ind_cliente_rgo_medio", TableOperations.computeIndClienteRgoMedio($"valor_ind_rgo", lit {
          parameters("P_s_Indicador_Riesgo_Medio")
        }))
        .withColumn("ind_cliente_rgo_bajo", TableOperations.computeIndClienteRgoBajo($"valor_ind_rgo", lit {
          parameters("P_s_Indicador_Riesgo_Bajo")
        }))
    }
    else {
      // Fills the four indicators with nulls, keeping the schema the same as in the "TRUE" branch.
      dataframe.withColumn("ind_cliente_rgo", lit(null))
        .withColumn("ind_cliente_rgo_alto", lit(null))
        .withColumn("ind_cliente_rgo_medio", lit(null))
        .withColumn("ind_cliente_rgo_bajo", lit(null))
    }
  }

  def joinGradoFeve(): DataFrame = {
    prettyLog log "Cruzamos con la tabla grado feve" log "Query: " + properties.tableGradoFeve log "\n+++++++++++++++++++++++++++"
    val tableGradoFeve = sqlContext.sql(properties.tableGradoFeve)
    dataframe.join(tableGradoFeve, dataframe("num_persona") === tableGradoFeve("num_persona"), "left_outer")
      .drop(tableGradoFeve("num_persona"))
      .withColumnRenamed("cod_grado_feve", "grado_feve")
  }

  def joinEntidadesCredito(): DataFrame = {
    prettyLog log "Cruzamos con la tabla entidades credito" log "Query: " + properties.tableEntidadesCredito log "\n+++++++++++++++++++++++++++"
    // Gives every lookup row the same constant "yes" key.
    val tableEntidadesCredito = sqlContext.sql(properties.tableEntidadesCredito).withColumn("join_flag", lit("yes"))
    val res = dataframe.withColumn("join_flag_res", lit("yes"))
    // Because both sides carry the constant "yes", every client row pairs with every lookup row. N
    // lookup rows therefore multiply the rows N times, and an empty lookup keeps each row once
    // with nulls. The helper columns and the lookup's data_date_part are then dropped.
    res.join(tableEntidadesCredito, res("join_flag_res") === tableEntidadesCredito("join_flag"), "left_outer")
      .drop(tableEntidadesCredito("data_date_part"))
      .drop(tableEntidadesCredito("join_flag"))
      .drop(res("join_flag_res"))
  }

  def computeCodSectorEconomico(): DataFrame = {
    prettyLog log "Calculamos el campo Cod Sector Economico"

    prettyLog log "Traemos los datos de la tabla de parametros relativos al sector economico " log "Query: " + properties.tableParametersSectorEconomico log "\n+++++++++++++++++++++++++++"
    val tableParametersSectorEconomico = sqlContext.sql(properties.tableParametersSectorEconomico)
    // Temp table names are fixed, so a second call replaces the earlier registration.
    tableParametersSectorEconomico.registerTempTable("parameters_sector_economico")

    // The cast to integer and back strips leading zeros so codes compare with the parameter lists,
    // for example "00000103" -> 103 -> "103". A non-numeric code becomes null and matches nothing.
    val dataframeCruce = dataframe.withColumn("cod_actividad_cruce",$"cod_actividad".cast(IntegerType).cast(StringType))
    dataframeCruce.registerTempTable("clientes_temporal")

    // find_in_set gives the 1-based position of the code in the comma-separated value column, or 0
    // if it is absent. A code listed in several parameter rows yields one output row per match,
    // and all columns of both sides are kept.
    sqlContext.sql("select * from clientes_temporal CT left join (select * from parameters_sector_economico) PSE on find_in_set(CT.cod_actividad_cruce, PSE.value)>0")
  }

  def computeIndAfectadoPorNormativaFatca(): DataFrame = {
    prettyLog log "Calculamos el campo Ind afectado por normativa fatca" log "Cruzamos con la tabla clientes fatca" log "Query: " + properties.tableClientesFatca log "\n+++++++++++++++++++++++++++"
    val tableClientesFatca = sqlContext.sql(properties.tableClientesFatca)
    // The join on a column list leaves a single num_persona column. na.fill with a string only
    // replaces nulls in string-typed columns, so unmatched persons get "0" if the flag is a
    // string.
    dataframe.join(tableClientesFatca, Seq("num_persona"), "left_outer")
      .na.fill("0", Seq("ind_afectado_por_normativa_fatca"))
  }

  def joinWithClientesFatcaDocumentacion(): DataFrame = {
    prettyLog log "Cruzamos con la tabla clientes fatca documentacion" log "Query: " + properties.tableClientesFatcaDocumentacion log "\n+++++++++++++++++++++++++++"
    val tableClientesFatcaDocumentacion = sqlContext.sql(properties.tableClientesFatcaDocumentacion)
    // Persons absent from the documentation table get "0" in ind_indicios_us_person, as with the
    // FATCA flag.
    dataframe.join(tableClientesFatcaDocumentacion, Seq("num_persona"), "left_outer")
      .na.fill("0", Seq("ind_indicios_us_person"))
  }

  def computeIndEmpleado(): DataFrame = {
    val tableNominaEmpleados = sqlContext.sql(properties.tableNominaEmpleados)

    // Marks non-employees with "0" by filling the nulls the left join leaves in ind_empleado.
    dataframe.join(tableNominaEmpleados, Seq("num_persona"), "left_outer")
  .na.fill("0", Seq("ind_empleado"))
  }

  def computeCoefRating(): DataFrame = {
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(properties.outputDatabase + ".rating_aqua_nilo", properties.loadDate)(sqlContext)
    // The query text holds the literal placeholder "${max_data_date_part}", since this is a plain
    // string and not an interpolator. It is swapped for the latest partition value found for
    // rating_aqua_nilo up to loadDate.
    val qry = properties.tableRatingAquaNilo.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

    val tableRatingAquaNilo = sqlContext.sql(qry)

    prettyLog log "Calculamos el campo coef rating" log "Cruzamos con la  tabla rating aqua nilo" log "Query: " + qry log "\n+++++++++++++++++++++++++++++++++++++"
    dataframe.join(tableRatingAquaNilo, Seq("num_persona"), "left_outer")
      .drop(tableRatingAquaNilo("num_persona"))
  }

  def computeIndMipyme(): DataFrame = {
    prettyLog log "Calculamos el campo ind mipyme" log "Cruzamos con la tabla mipyme bcra" log "Query: " + properties.tableMipymeBcra log "\n+++++++++++++++++++++++++++"
    // Must run before computeCodSegmentoCorporativo, which reads ind_mipyme. Unmatched persons get
    // "0".
    val tableMipymeBcra = sqlContext.sql(properties.tableMipymeBcra)

    dataframe.join(tableMipymeBcra, Seq("num_persona"), "left_outer")
      .na.fill("0", Array("ind_mipyme"))
  }

  def computeCodSegmentoCorporativo(): DataFrame = {
    prettyLog log "Calculamos el campo cod segmento corporativo" log "\n+++++++++++++++++++++++++++"
    // CASE takes the first branch that holds, so order decides overlaps. A person with
    // cod_tip_persona 'F' and ind_mipyme '1' gets 'MP', not 'PF', and cod_sector '008' with no
    // earlier match gets 'OCF'. cod_nup_entidades_credito must already be a column, and when it is
    // null find_in_set yields null, so that branch is skipped.
    dataframe.withColumn("cod_segmento_corporativo",
      expr("""
        |case when num_persona='00200306' then 'BCRA'
        |when cod_tip_documento='V' then 'FCI'
        |when find_in_set( num_persona, cod_nup_entidades_credito)>0 then 'EC'
        |when ind_mipyme='1' then 'MP'
        |when cod_tip_persona='F' then 'PF'
        |when cod_actividad='00000103' and cod_tip_persona='J' then 'ASEG'
        |when find_in_set( cod_sector, '002,004,008,009')>0 then 'OCF'
        |when find_in_set( cod_sector, '003,006,007')>0 then 'SPNF'
        |else 'CNF' END as cod_segmento_corporativo
      """.stripMargin))
  }

  def joinScoreComportamiento(): DataFrame = {
    // Same placeholder substitution as computeCoefRating, using the latest partition of
    // score_comportamiento.
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(properties.outputDatabase + ".score_comportamiento", properties.loadDate)(sqlContext)
    val qry = properties.tableScoreComportamiento.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

    val tableScoreComportamiento = sqlContext.sql(qry)

    prettyLog log "Cruzamos con la tabla Score Comportamiento"  log "Query: " + qry log "\n+++++++++++++++++++++++++++++++++++++++++++++++"
    dataframe.join(tableScoreComportamiento, Seq("num_persona"), "left_outer")
      .drop(tableScoreComportamiento("num_persona"))
  }

  def joinMapaSeguimiento(): DataFrame = {
    prettyLog log "Cruzamos con la tabla Mapa Seguimiento" log "Query: " + properties.tableMapaSeguimiento log "\n+++++++++++++++++++++++++++"
    val tableMapaSeguimiento = sqlContext.sql(properties.tableMapaSeguimiento)

    dataframe.join(tableMapaSeguimiento, Seq("num_persona"), "left_outer")
      .drop(tableMapaSeguimiento("num_persona"))
  }

  def joinMarcaExPas(): DataFrame = {
    prettyLog log "Cruzamos con la tabla Marca Ex Pas" log "Query: " + properties.tableMarcaExPas log "\n+++++++++++++++++++++++++++"
    val tableMarcaExPas = sqlContext.sql(properties.tableMarcaExPas)

    dataframe.join(tableMarcaExPas, Seq("num_persona"), "left_outer")
      .drop(tableMarcaExPas("num_persona"))
  }

  def computeCoefRatingEmpresa(): DataFrame = {
    // Resolves the rating_sge partition the same way before running the configured query.
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(properties.outputDatabase + ".rating_sge", properties.loadDate)(sqlContext)
    val qry = properties.tableRatingSGE.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

    val tableRatingSGE = sqlContext.sql(qry)

    prettyLog log "Calculamos el campo coef rating empresa" log "Cruzamos con la  tabla rating aqua sge" log "Query: " +  qry log "\n++++++++++++++++++++++++++++++++++++++++++++"
    dataframe.join(tableRatingSGE, Seq("num_persona"), "left_outer")
      .drop(tableRatingSGE("num_persona"))
  }

  def computeCodGrupoEconomico(): DataFrame = {
    // Substitutes the latest relacion_persona_grupo_economico partition into the query before
    // joining.
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(properties.outputDatabase + ".relacion_persona_grupo_economico", properties.loadDate)(sqlContext)
    val qry = properties.tableRelacionPersonaGrupoEconomico.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

    val tableRelacionPersonaGrupoEconomico = sqlContext.sql(qry)

    prettyLog log "Calculamos el cod_grupo_economico" log "Cruzamos con la  tabla relacion_persona_grupo_economico" log "Query: " + qry log "\n+++++++++++++++++++++++++++++++++++++++++++++++++++++"
    dataframe.join(tableRelacionPersonaGrupoEconomico, Seq("num_persona"), "left_outer")
      .drop(tableRelacionPersonaGrupoEconomico("num_persona"))
  }

  def computeCodEstadoSituDeudor(): DataFrame = {
    // Substitutes the latest contratos_adsf partition into the query before joining.
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(properties.outputDatabase + ".contratos_adsf", properties.loadDate)(sqlContext)
    val qry = properties.tableContratosAdsf.replaceAllLiterally("${max_data_date_part}",max_data_date_part)

    val tableContratosAdsf = sqlContext.sql(qry)

    prettyLog log "Calculamos el cod_estado_situ_deudor" log "Cruzamos con la  tabla contratos_adsf" log "Query: " + qry log "\n+++++++++++++++++++++++++++++++++++++++++++++++++++++"
    dataframe.join(tableContratosAdsf, Seq("num_persona"), "left_outer")
      .drop(tableContratosAdsf("num_persona"))
  }

  def computeUcDivision(): DataFrame = {
    val tableUnidadControl = sqlContext.sql(properties.tableUnidadControl)

    prettyLog log "Calculamos el uc_division" log "Cruzamos con la  tabla unidad_control" log "Query: " + properties.tableUnidadControl log "\n+++++++++++++++++++++++++++++++++++++++++++++++++++++"
    // The column list join keeps one num_persona, and the lookup's division column is renamed to
    // uc_division.
    dataframe.join(tableUnidadControl, Seq("num_persona"), "left_outer")
      .withColumnRenamed("division", "uc_division")
      .drop(tableUnidadControl("num_persona"))
  }

  def computeCodAfip(): DataFrame = {
    val tableClienteActividadAfip = sqlContext.sql(properties.tableClienteActividadAfip)

    prettyLog log "Calculamos el cod_adip" log "Cruzamos con la  tabla cliente_actividad_afip" log "Query: " + properties.tableClienteActividadAfip log "\n+++++++++++++++++++++++++++++++++++++++++++++++++++++"
    // Matches on both cod_entidad and num_persona, so a person only picks up activity rows of the
    // same entity.
    dataframe.join(tableClienteActividadAfip, Seq("cod_entidad", "num_persona"), "left_outer")
  }

  def rearrangeColumns(): DataFrame = {
    prettyLog log "Hacemos un select sobre el dataframe para ordenar los campos y filtrar los no desados" log properties.selectColumns.mkString(", ") log "\n+++++++++++++++++++++++++++"
    // Each configured entry is parsed as a SQL expression, so the list sets both which columns
    // remain and their order.
    dataframe.selectExpr(properties.selectColumns: _*)
  }

  def rearrangeColumnsIncons(): DataFrame = {
    prettyLog log "Hacemos un select sobre el dataframe de inconsistencias para ordenar los campos y filtrar los no desados" log properties.selectColumnsIncons.mkString(", ") log "\n+++++++++++++++++++++++++++++++++++"
    dataframe.selectExpr(properties.selectColumnsIncons: _*)
  }

  def rearrangeColumnsVuelta(): DataFrame = {
    prettyLog log "Hacemos un select sobre el dataframe de vuelta para ordenar los campos y filtrar los no desados" log properties.selectColumns.mkString(", ") log "\n+++++++++++++++++++++++++++"
    // Replaces "${fechaCalculo}" with loadDate and reads laborable_anterior_yyyymmdd from the
    // first row. head() throws if the query returns no rows.
    val diaAnterior = sqlContext.sql(properties.getLaborableAnterior.replaceAllLiterally("${fechaCalculo}",properties.loadDate)).head().getAs[String]("laborable_anterior_yyyymmdd")

    // data_date_part is appended last and set to the previous working day, which is the partition
    // saveVuelta writes to.
    dataframe.selectExpr(properties.selectColumns: _*).withColumn("data_date_part", lit(diaAnterior))
  }

  def addDuplicates(): DataFrame = {
    // Copies every row with this fixed idf_pers_ods. With no such row, the union adds nothing.
    val duplicatedRow = dataframe.filter("idf_pers_ods='1007270910745'").drop($"ind_empleado")

    // withColumn puts ind_empleado at the end, and unionAll matches columns by position, so the
    // select restores the original column order. The copies share fec_data and idf_pers_ods with
    // their originals, the key columns smartGroup passes on.
    dataframe unionAll (duplicatedRow.withColumn("ind_empleado", lit("XXXX")).select(dataframe.columns.map(col): _*))
  }

  def saveIncons(): Unit = {
    prettyLog log "Guardamos la tabla de inconsistencias: " + properties.fullQualifiedTableName + "_inconsistencias" log "\n+++++++++++++++++++++++++++"

    // Table names are compared case-insensitively within outputDatabase. The configured DDL runs
    // only when no table named outputTable plus "_inconsistencias" exists yet.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable+"_inconsistencias"))) {
      // The data is written first and defragmented after, for the same table and loadDate.
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)

      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)
    }
    else {
      sqlContext.sql(properties.createTablonClientesInconsistencias)

      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)

      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)
    }
  }

  def save(): Unit = {
    prettyLog log "Guardamos el tablon: " + properties.fullQualifiedTableName log "\n+++++++++++++++++++++++++++"

    // Same flow as saveIncons for the main table: create it from createTablonClientes if it is
    // absent, then write and defragment.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable)))
    {
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)

      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
    else {
      sqlContext.sql(properties.createTablonClientes)

      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)

      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
  }

  def saveVuelta(): Unit = {
    prettyLog log "Guardamos el tablon de vuelta: " + properties.fullQualifiedTableName log "\n+++++++++++++++++++++++++++"
    // insertInto matches columns by position, so the order set by rearrangeColumnsVuelta, with
    // data_date_part last, must fit the target table. Overwrite mode is used.
    dataframe.write.mode(SaveMode.Overwrite).partitionBy("data_date_part").insertInto(properties.fullQualifiedTableName)
  }

  def smartGroup : (ClientesDSL, ClientesDSL) = {
    prettyLog log "Ejecutamos el procesado de inconsistencias" log "\n+++++++++++++++++++++++++++"
    // Hands the key columns fec_data and idf_pers_ods, a true flag, TableOperations.clIsAmbiguous
    // and the message to splitByFunc. Its two results, ok and ko, are returned as a pair.
    val (ok, ko) = SmartDF.SmartDFOperations(dataframe).splitByFunc(Set("fec_data", "idf_pers_ods"), true,
      TableOperations.clIsAmbiguous, "Ambigüedad en algun(os) campo(s)")

      (ok, ko)
  }
}

//Companion object
object ClientesDSL {

  /**
   * Starts a chain from the configured persons query and wraps the result directly, without the
   * implicit conversion.
   */
  def loadPersonas()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): ClientesDSL = {
    import sqlContext.implicits._

    prettyLog log "Iniciamos el tablon y cargamos la tabla Personas" log "Query: " + properties.tablePersona log "\n+++++++++++++++++++++++++++"
    val tablePersona = sqlContext.sql(properties.tablePersona)

    // The three name parts are combined into nombre_persona and then dropped, so only the combined
    // name goes on.
    val df = tablePersona
      .withColumn("nombre_persona",TableOperations.appendName($"nom_nombre",$"nom_apellido_1", $"nom_apellido_2"))
      .drop("nom_nombre")
      .drop("nom_apellido_1")
      .drop("nom_apellido_2")

    new ClientesDSL(df)
  }

  def loadVuelta()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): ClientesDSL = {

    prettyLog log "Cargamos el tablon del día anterior" log "\n+++++++++++++++++++++++++++"
    // Looks up the previous working day the same way rearrangeColumnsVuelta does.
    val diaAnterior = sqlContext.sql(properties.getLaborableAnterior.replaceAllLiterally("${fechaCalculo}",properties.loadDate)).head().getAs[String]("laborable_anterior_yyyymmdd")

    // Loads that day's saved table and drops the four ind_cliente_rgo columns, which
    // computeIndClienteRgo adds back.
    val tableClientesVuelta = sqlContext.sql(properties.tableClientesVuelta.replaceAllLiterally("${diaAnterior}", diaAnterior))
      .drop("ind_cliente_rgo")
      .drop("ind_cliente_rgo_bajo")
      .drop("ind_cliente_rgo_medio")
      .drop("ind_cliente_rgo_alto")

    new ClientesDSL(tableClientesVuelta)
  }

  /**
   * Because it sits in the companion, Scala applies it wherever a DataFrame appears where a
   * ClientesDSL is expected, as in checkpoint. With it imported, a DataFrame result can also call
   * the next step directly. Each conversion builds a new wrapper and so reloads the parameter map.
   */
  implicit def DFToClientes(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): ClientesDSL = new ClientesDSL(dataframe)
}
