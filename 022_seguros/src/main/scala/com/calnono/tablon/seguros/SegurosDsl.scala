package com.calnono.tablon.seguros

import com.calnono.arda.extensions.DataframeWriter.DFToWriter
import com.calnono.arda.extensions.HdfsDefrag._
import com.calnono.arda.extensions.SmartDF.SmartDFOperations
import com.calnono.arda.extensions._
import com.calnono.tablon.seguros.Helper._
import com.calnono.tablon.seguros.config.TablonSegurosSettings
import org.apache.spark.sql.functions.{array_contains, coalesce, collect_list, expr, last, lit, not}
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.{DataFrame, SQLContext}

import collection.JavaConversions._
import language.{higherKinds, implicitConversions}

object SegurosDsl {

  /**
   * Only "N" selects tableSegurosOperaciones; any other value, including lowercase, selects
   * tableSegurosOperacionesInicial. computeNumRehabilitaciones switches on "S" instead, so a value
   * that is neither acts as initial here and as incremental there.
   */
  def loadTableSeguros()(implicit sqlContext: SQLContext, properties: TablonSegurosSettings, prettyLog: PrettyTrace) = {
    properties.carga_inicial match {
      case "N" =>
        prettyLog.log("++++++++++++++++++++++++++++++++++")
                 .log("Carga inicial de la tabla Seguros Operaciones")
                 .log(properties.tableSegurosOperaciones)
                 .log("+++++++++++++++++++++++++++++++++")
        new SegurosDsl(sqlContext.sql(properties.tableSegurosOperaciones))
      case _ =>
          prettyLog.log("++++++++++++++++++++++++++++++++++")
                   .log("Carga inicial de la tabla Seguros Operaciones")
                   .log(properties.tableSegurosOperacionesInicial)
                   .log("+++++++++++++++++++++++++++++++++")
      new SegurosDsl(sqlContext.sql(properties.tableSegurosOperacionesInicial))
    }
  }
  /**
   * Lets the DataFrame returned by one step call the next step directly; needs the three implicits
   * in scope. Methods declared to return SegurosDsl also rely on it to wrap their DataFrame.
   */
  implicit def DFToseguros(dataframe: DataFrame)
                          (implicit sqlContext: SQLContext, properties: TablonSegurosSettings, prettyLog: PrettyTrace): SegurosDsl =
    new SegurosDsl(dataframe)(sqlContext, properties, prettyLog)
}

/**
 * Every instance runs the parameters query and collects it to the driver when constructed. Each
 * time a step's DataFrame is wrapped again through DFToseguros, this happens again.
 */
class SegurosDsl(dataframe: DataFrame)
                (implicit sqlContext: SQLContext, properties: TablonSegurosSettings, prettyLog: PrettyTrace){

  import sqlContext.implicits._

  val parametersTable = sqlContext.sql(properties.parametersTable)

  /**
   * Keys are trimmed and all spaces are removed from values. If a key repeats, collectAsMap keeps
   * only one value for it. A null in either column throws when trim or replaceAllLiterally is
   * called.
   */
  val parameters = parametersTable.map(row=> (row.getString(0).trim,row.getString(1).replaceAllLiterally(" ",""))).collectAsMap()

  //Tabla hive con el tablon historico
  val seguros = sqlContext.sql(properties.tablonSeguros)

  /**
    * Pasos previos: Agrupar las operaciones de un mismo endoso, quedándonos
    * con la versión del endoso más actualizada
    *
    *
    * @return Dataframe con los endosos agrupados
    */
  def agruparEndosos(): DataFrame = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Tomamos la ultima actualizacion de los registros de seguros_operaciones")
             .log("+++++++++++++++++++++++++++++++++")

    // One row per trio (cod_ramo, num_poliza, num_certificado). collect_list keeps each
    // endorsement's value so the masActualizado* helpers below can reduce it. It skips nulls, and
    // the casts turn non-numeric text into null, so an array can be shorter than the number of
    // endorsements, or empty. operaciones stays a full array because later steps test it with
    // array_contains.
    val agrupados = dataframe
      .groupBy(dataframe("cod_ramo"), dataframe("num_poliza"), dataframe("num_certificado"))
      .agg(last(dataframe("num_endoso")).alias("num_endoso"),
        collect_list(dataframe("cod_canal").cast(IntegerType)).alias("canales"),
        collect_list(dataframe("cod_zona").cast(IntegerType)).alias("zonas"),
        collect_list(dataframe("cod_sucursal").cast(IntegerType)).alias("sucursales"),
        collect_list(dataframe("cod_segmento")).alias("segmentos"),
        collect_list(dataframe("cod_subsegmento")).alias("subsegmentos"),
        collect_list(dataframe("cod_producto")).alias("productos"),
        collect_list(dataframe("cod_tip_producto")).alias("tipos_productos"),
        collect_list(dataframe("cod_clase_producto")).alias("clases_productos"),
        collect_list(dataframe("cod_plan")).alias("planes"),
        collect_list(dataframe("num_persona")).alias("personas"),
        collect_list(dataframe("num_poliza_ant")).alias("polizas"),
        collect_list(dataframe("num_certificado_ant").cast(IntegerType)).alias("certificados"),
        collect_list(dataframe("desc_operacion")).alias("operaciones"),
        collect_list(dataframe("cod_empleado_emision")).alias("codigos_emp"),
        collect_list(dataframe("nom_empleado_emision")).alias("nombres_emp"),
        collect_list(dataframe("fec_anulacion").cast(IntegerType)).alias("fec_anulacion"),
        collect_list(dataframe("cod_causa_anulacion").cast(IntegerType)).alias("cod_causa_anulacion"),
        collect_list(dataframe("cod_empleado_anulacion")).alias("cod_empleado_anulacion"),
        collect_list(dataframe("nom_empleado_anulacion")).alias("nom_empleado_anulacion"),
        collect_list(dataframe("fec_alta")).alias("altas"),
        collect_list(dataframe("imp_cuota").cast(DoubleType)).alias("cuotas")
      )

    // Each array is replaced by one value under the same name. The Int, Str or Double variant must
    // match the element type produced by the casts above. esAnulacion is derived from operaciones,
    // which itself stays an array.
    agrupados.withColumn("canales", masActualizadoInt(agrupados("canales")))
      .withColumn("zonas", masActualizadoInt(agrupados("zonas")))
      .withColumn("sucursales", masActualizadoInt(agrupados("sucursales")))
      .withColumn("segmentos", masActualizadoStr(agrupados("segmentos")))
      .withColumn("subsegmentos", masActualizadoStr(agrupados("subsegmentos")))
      .withColumn("productos", masActualizadoStr(agrupados("productos")))
      .withColumn("tipos_productos", masActualizadoStr(agrupados("tipos_productos")))
      .withColumn("clases_productos", masActualizadoStr(agrupados("clases_productos")))
      .withColumn("planes", masActualizadoStr(agrupados("planes")))
      .withColumn("personas", masActualizadoStr(agrupados("personas")))
      .withColumn("polizas", masActualizadoStr(agrupados("polizas")))
      .withColumn("certificados", masActualizadoInt(agrupados("certificados")))
      .withColumn("codigos_emp", masActualizadoStr(agrupados("codigos_emp")))
      .withColumn("nombres_emp", masActualizadoStr(agrupados("nombres_emp")))
      .withColumn("fec_anulacion", masActualizadoInt(agrupados("fec_anulacion")))
      .withColumn("cod_causa_anulacion", masActualizadoInt(agrupados("cod_causa_anulacion")))
      .withColumn("cod_empleado_anulacion", masActualizadoStr(agrupados("cod_empleado_anulacion")))
      .withColumn("nom_empleado_anulacion", masActualizadoStr(agrupados("nom_empleado_anulacion")))
      .withColumn("esAnulacion", masActualizadoStr(agrupados("operaciones")))
      .withColumn("altas", masActualizadoStr(agrupados("altas")))
      .withColumn("cuotas", masActualizadoDouble(agrupados("cuotas")))

  }

  /**
    * CASO 1: Unimos por num_poliza, num_certificado y num_ramo para recuperar
    * el resto de la información (tabla seguros_anteriores). Para las pólizas que
    * no tienen información de periodos anteriores se hace un "coalesce" de las
    * columnas obtenidas con su columna homóloga de la tabla seguros_operaciones.
    *
    * CASO 2: Se trata de un trío con endosos >1 que tiene un primer endoso anterior
    * (si es >2 simplemente nos quedamos con el último endoso). En este tablón,
    * el trío ya está añadido con su endoso 1 y por tanto ya tiene información
    * agrupada de los endosos anteriores
    * Ej: En el tablón está el trío 1111111 con el endoso 1, en el archivo de
    * entrada ahora tenemos el endoso 2 del trío, por tanto, 2222222 está en
    * las dos tablas, cruzando por (cod_ramo, num_poliza, num_certificado)).
    * Por tanto en este caso, el coalesce hay que hacerlo con los datos
    * acumulados del trío almacenados en tablón y con los datos de las operaciones del
    * propio trío agrupados en la función agruparEndosos().
    *
    */
  def joinSegurosAnt() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Cruce con el tablo de seguros de periodos anteriores")
             .log(properties.tablonSeguros)
             .log("+++++++++++++++++++++++++++++++++")

    // cache is lazy, so the tablón is stored on the first action that reads it. Each SegurosDsl
    // builds seguros from the same query, so later steps can reuse the cached data.
    seguros.cache()

    //Join entre la tabla agrupada y la de trios de periodos anteriores
    val conAnteriores = dataframe
      .join(seguros,
        dataframe("cod_ramo")        === seguros("cod_ramo") &&
          dataframe("num_poliza")      === seguros("num_poliza") &&
          dataframe("num_certificado") === seguros("num_certificado"), "left_outer")
      .drop(seguros("cod_ramo"))
      .drop(seguros("num_poliza"))
      .drop(seguros("num_certificado"))
      .drop(seguros("num_endoso"))

    // coalesce puts the value grouped from the current operations first, and the tablón value is
    // used only where that is null. The cancellation fields and esAnulacion come only from the
    // current operations. The tablón counters are renamed to working names that later steps read
    // and overwrite; they are null for trios not in the tablón.
    conAnteriores.select(
      conAnteriores("cod_ramo"),
      conAnteriores("num_poliza"),
      conAnteriores("num_certificado"),
      conAnteriores("num_endoso"),
      conAnteriores("operaciones"),
      conAnteriores("num_renovaciones_tablon").alias("num_renovaciones"),
      coalesce(conAnteriores("canales"), conAnteriores("cod_canal")).alias("cod_canal"),
      coalesce(conAnteriores("zonas"), conAnteriores("cod_zona")).alias("cod_zona"),
      coalesce(conAnteriores("sucursales"), conAnteriores("cod_sucursal")).alias("cod_sucursal"),
      coalesce(conAnteriores("segmentos"), conAnteriores("cod_segmento")).alias("cod_segmento"),
      coalesce(conAnteriores("subsegmentos"), conAnteriores("cod_subsegmento")).alias("cod_subsegmento"),
      coalesce(conAnteriores("productos"), conAnteriores("cod_producto")).alias("cod_producto"),
      coalesce(conAnteriores("tipos_productos"), conAnteriores("cod_tip_producto")).alias("cod_tip_producto"),
      coalesce(conAnteriores("clases_productos"), conAnteriores("cod_clase_producto")).alias("cod_clase_producto"),
      coalesce(conAnteriores("planes"), conAnteriores("cod_plan")).alias("cod_plan"),
      coalesce(conAnteriores("personas"), conAnteriores("num_persona")).alias("num_persona"),
      coalesce(conAnteriores("polizas"), conAnteriores("num_poliza_ant")).alias("num_poliza_ant"),
      coalesce(conAnteriores("certificados"), conAnteriores("num_certificado_ant")).alias("num_certificado_ant"),
      coalesce(conAnteriores("codigos_emp"), conAnteriores("cod_empleado_emision")).alias("cod_empleado_emision"),
      coalesce(conAnteriores("nombres_emp"), conAnteriores("nom_empleado_emision")).alias("nom_empleado_emision"),
      conAnteriores("fec_anulacion"),
      conAnteriores("cod_causa_anulacion"),
      conAnteriores("cod_empleado_anulacion"),
      conAnteriores("nom_empleado_anulacion"),
      conAnteriores("esAnulacion"),
      coalesce(conAnteriores("altas"), conAnteriores("fec_alta")).alias("fec_alta"),
      coalesce(conAnteriores("cuotas"), conAnteriores("imp_cuota")).alias("imp_cuota"),
      conAnteriores("num_rehabilitaciones_tablon").alias("num_rehabilitaciones"),
      conAnteriores("num_cuotas_pagadas_tablon").alias("num_cuotas_pagadas"),
      conAnteriores("num_cuotas_pagadas_acu").alias("num_cuotas_pagadas_acumulado"),
      conAnteriores("fec_alta_primera_emision").alias("fec_primera")
    )

  }

  /**
    * Función que calcula el número de renovaciones en función de si se trata de una operación
    * de EMISION o de RENOVACION:
    *  - Si la operación es de EMISION se pone num_renovaciones a 0
    *  - Si la operación es de RENOVACION se pone num_renovaciones al num_renovaciones leido del tablon + 1
    */
  def computeNumRenovaciones() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Calculo del campo num_renovaciones")
             .log(properties.tablonSeguros)
             .log("+++++++++++++++++++++++++++++++++")

    //Seleccionamos del tablon únicamente las columnas clave y los campos acumulados
    val tablonSeguros = seguros.selectExpr("cod_ramo", "num_poliza", "num_certificado", "num_renovaciones_tablon", "num_rehabilitaciones_tablon", "fec_alta_primera_emision", "num_cuotas_pagadas_acu")

    //Unimos con el tablon por las columnas clave
    val conTablon = dataframe
      .join(tablonSeguros,
        dataframe("cod_ramo") === tablonSeguros("cod_ramo")
          && dataframe("num_poliza_ant") === tablonSeguros("num_poliza")
          && dataframe("num_certificado_ant") === tablonSeguros("num_certificado") &&
          array_contains(dataframe("operaciones"),"RENOVACION"), "left_outer")
      .drop(tablonSeguros("cod_ramo"))
      .drop(tablonSeguros("num_poliza"))
      .drop(tablonSeguros("num_certificado"))

    // EMISION is tested first, so a trio with both EMISION and RENOVACION gets 0. Example: the
    // previous trio stored 2 renewals, so this one gets 3. A renewal whose previous trio is not in
    // the tablón gets null, since null + 1 is null. Otherwise the value read for the trio itself
    // in joinSegurosAnt is kept.
    conTablon.withColumn("num_renovaciones", expr("case when array_contains(operaciones, 'EMISION') then 0 " +
      "when array_contains(operaciones, 'RENOVACION') then num_renovaciones_tablon + 1 " +
      "else num_renovaciones end as num_renovaciones"))
      .drop(conTablon("num_renovaciones_tablon"))

  }

  /**
    * Función para calcular el campo fec_alta_primera_emision
    * Si hay una operación de EMISION, la fecha de primera emisión será la fecha de alta.
    * Si hay una operación de RENOVACION, se toma la fecha de primera emisión del trío previo.
    * En otro caso se mantiene la fecha leída del tablón (fec_primera).
    */
  def computeFecPrimera () ={

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Calculo de la fecha de primera emision")
             .log("+++++++++++++++++++++++++++++++++")

    // fec_alta_primera_emision exists only after computeNumRenovaciones and holds the previous
    // trio's date for renewals. A renewal with no previous trio in the tablón gets null. EMISION
    // is tested first.
    dataframe
      .withColumn("fec_alta_primera_emision", expr("case when array_contains(operaciones, 'EMISION') then fec_alta" +
        " when array_contains(operaciones, 'RENOVACION') then fec_alta_primera_emision" +
        " else fec_primera end as fec_alta_primera_emision"))
      .drop(dataframe("fec_primera"))
  }

  /**
    * Función para el cálculo del campo num_rehabilitaciones
    *
    * (CASOS: CON O SIN TRIOS ANTERIORES) en este punto tenemos una columna temporal
    * num_rehabilitaciones_tablon con el número de rehabilitaciones leídos del tablón
    * para los registros que tenían algún trío anterior.
    *
    * A esta información tenemos que sumarle las rehabilitaciones del propio trío
    * (leídas a partir del array de operaciones)
    * Ej: En el tablón existe el trío 111 con 1 rehabilitación, abril, llega el
    * endoso 3 del trío 111 con el que se ha rehabilitado 2 veces más, por tanto
    * el número de rehabilitaciones final para el trío 111 será = 1 (num_rehabilitaciones_tablon) + 2 = 3
    *
    * (SOLO PARA EL CASO CON TRIOS ANTERIORES) habrá que tener en cuenta también
    * las rehabilitaciones de su primer endoso:
    * Ej. En tablón tenemos el trío 111 con 1 rehabilitación, en abril recibimos
    * el trío 222 que es renovación del trío 111, y en el agrupado tiene
    * operaciones REHABILITACION, RENOVACION (hay una rehabilitación). Por tanto número
    * de rehabilitaciones para el trío 222 = 1 (num_rehabilitaciones_tablon) + 1
    * (operacion rehabilitación en el agrupado del zip) + 1 (rehabilitaciones
    * leídas de su trío previo, el 111, que estaban en el tablon) = 3
    */
  def computeNumRehabilitaciones() ={

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Calculo del campo num_rehabilitaciones")
             .log("+++++++++++++++++++++++++++++++++")

    // "S" reads tablePagosInicial and any other value reads tablePagos; the two branches differ
    // only in that table.
    properties.carga_inicial match{
      case "S" => {

        //Tabla hive con informacion sobre pagos
        val tablePagos = sqlContext.sql(properties.tablePagosInicial)
        // The left join keeps trios with no payments, leaving num_cuota null. The payments table
        // must supply num_cuota, which is copied to num_cuota_prev below and read by
        // computeCuotas. More than one payment row per trio duplicates the trio.
        val pagos = dataframe
          .join(tablePagos,
            dataframe("cod_ramo") === tablePagos("cod_ramo")
              && dataframe("num_poliza") === tablePagos("num_poliza")
              && dataframe("num_certificado") === tablePagos("num_certificado"), "left_outer")
          .drop(tablePagos("cod_ramo"))
          .drop(tablePagos("num_poliza"))
          .drop(tablePagos("num_certificado"))

        //Contamos cuantas rehabilitaciones hay en las operaciones del trío
        val contados = pagos.withColumn("count_reha", contarRehabilitaciones(pagos("operaciones")))

        //Join entre tabla con rehabilitaciones y una replica de si misma pero con las ID del registro previo (para recuperar rehabilitaciones y fecha ultima cuota del registro del trío previo)
        val contadoPrev = contados.select(contados("cod_ramo").alias("cod_ramo_prev"), contados("num_poliza").alias("num_poliza_prev"), contados("num_certificado").alias("num_certificado_prev"), contados("count_reha").alias("count_reha_prev"), contados("num_cuota").alias("num_cuota_prev"))
        // Self-join that finds the previous trio inside the same batch through num_poliza_ant and
        // num_certificado_ant, to bring its count_reha and num_cuota. The not(...) condition stops
        // a row whose previous ids equal its own from matching itself and adding its own count
        // twice. The null-safe <=> keeps that test true or false even when an id is null.
        val todo = contados.join(contadoPrev,
          contados("cod_ramo") === contadoPrev("cod_ramo_prev")
            && contados("num_poliza_ant") === contadoPrev("num_poliza_prev")
            && contados("num_certificado_ant") === contadoPrev("num_certificado_prev")
            && not(contados("num_certificado_ant") <=> contados("num_certificado") && contados("num_poliza_ant") <=> contados("num_poliza")), "left_outer")
          .drop(contadoPrev("cod_ramo_prev"))
          .drop(contadoPrev("num_poliza_prev"))
          .drop(contadoPrev("num_certificado_prev"))

        // The base is the trio's own stored count, or if that is null the previous trio's stored
        // count, or 0. The previous trio's count is filled only for renewals, by
        // computeNumRenovaciones. Only the first non-null of these is used, never both. Example:
        // no own value, previous trio stored 1, count_reha 2, and the previous trio in this batch
        // has count_reha 1, giving 1 + 2 + 1 = 4.
        todo.withColumn("num_rehabilitaciones", coalesce(todo("num_rehabilitaciones"), todo("num_rehabilitaciones_tablon"), lit(0)) + coalesce(todo("count_reha"), lit(0)) + coalesce(todo("count_reha_prev"), lit(0)))
          .drop(todo("num_rehabilitaciones_tablon"))
          .drop(todo("count_reha"))
          .drop(todo("count_reha_prev"))
      }
      case _ => {

        //Tabla hive con informacion sobre pagos
        val tablePagos = sqlContext.sql(properties.tablePagos)
        val pagos = dataframe
          .join(tablePagos,
            dataframe("cod_ramo") === tablePagos("cod_ramo")
              && dataframe("num_poliza") === tablePagos("num_poliza")
              && dataframe("num_certificado") === tablePagos("num_certificado"), "left_outer")
          .drop(tablePagos("cod_ramo"))
          .drop(tablePagos("num_poliza"))
          .drop(tablePagos("num_certificado"))

        //Contamos cuantas rehabilitaciones hay en las operaciones del trío
        val contados = pagos.withColumn("count_reha", contarRehabilitaciones(pagos("operaciones")))

        //Join entre tabla con rehabilitaciones y una replica de si misma pero con las ID del registro previo (para recuperar rehabilitaciones y fecha ultima cuota del registro del trío previo)
        val contadoPrev = contados.select(contados("cod_ramo").alias("cod_ramo_prev"), contados("num_poliza").alias("num_poliza_prev"), contados("num_certificado").alias("num_certificado_prev"), contados("count_reha").alias("count_reha_prev"), contados("num_cuota").alias("num_cuota_prev"))
        val todo = contados.join(contadoPrev,
          contados("cod_ramo") === contadoPrev("cod_ramo_prev")
            && contados("num_poliza_ant") === contadoPrev("num_poliza_prev")
            && contados("num_certificado_ant") === contadoPrev("num_certificado_prev")
            && not(contados("num_certificado_ant") <=> contados("num_certificado") && contados("num_poliza_ant") <=> contados("num_poliza")), "left_outer")
          .drop(contadoPrev("cod_ramo_prev"))
          .drop(contadoPrev("num_poliza_prev"))
          .drop(contadoPrev("num_certificado_prev"))

        todo.withColumn("num_rehabilitaciones", coalesce(todo("num_rehabilitaciones"), todo("num_rehabilitaciones_tablon"), lit(0)) + coalesce(todo("count_reha"), lit(0)) + coalesce(todo("count_reha_prev"), lit(0)))
          .drop(todo("num_rehabilitaciones_tablon"))
          .drop(todo("count_reha"))
          .drop(todo("count_reha_prev"))
      }
    }
  }

  /**
    * Función para calcular los campos num_cuotas_pagadas y num_cuotas_pagadas_acumulado
    *
    *    num_cuotas_pagadas (def) = num_cuotas_pagadas (tablón) + num_cuota (tabla pagos, del trío)
    *
    *    num_cuotas_pagadas_acumulado (def) = num_cuotas_pagadas_acumulado (o, si no existe,
    *                                         num_cuotas_pagadas_acu del tablón) +
    *                                         num_cuota (tabla pagos, del trío) +
    *                                         num_cuota (tabla pagos, del trío previo, si lo hubiera)
    */
  def computeCuotas() ={

   if(properties.carga_inicial =="N") {
     prettyLog.log("+++++++++++++++++++++++++++++++++")
              .log("Calculo del campo num_cuotas_pagadas y num_cuotas_pagadas_acumuladas")
              .log(properties.tablePagos)
              .log("+++++++++++++++++++++++++++++++++")
   }else{
     prettyLog.log("+++++++++++++++++++++++++++++++++")
              .log("Calculo del campo num_cuotas_pagadas y num_cuotas_pagadas_acumuladas")
              .log(properties.tablePagosInicial)
              .log("+++++++++++++++++++++++++++++++++")
   }

    // num_cuotas_pagadas is the stored count (0 if null) plus this batch's num_cuota, e.g. 4 + 2 =
    // 6. The accumulated count starts from the trio's own value, else the previous trio's
    // num_cuotas_pagadas_acu, else 0, and adds num_cuota and num_cuota_prev: null, 10, 2 and 1
    // give 13. num_cuota_prev exists only after computeNumRehabilitaciones.
    dataframe.withColumn("num_cuotas_pagadas", coalesce(dataframe("num_cuotas_pagadas"), lit(0)) + coalesce(dataframe("num_cuota"), lit(0)))
          .withColumn("num_cuotas_pagadas_acumulado", coalesce(dataframe("num_cuotas_pagadas_acumulado"), dataframe("num_cuotas_pagadas_acu"), lit(0)) + coalesce(dataframe("num_cuota"), lit(0)) + coalesce(dataframe("num_cuota_prev"), lit(0)))
          .drop(dataframe("num_cuotas_pagadas_acu"))
          .drop(dataframe("num_cuota"))
          .drop(dataframe("num_cuota_prev"))

  }

  /**
    * Función para calcular los campos relacionados con las anulaciones
    *
    * En la función agruparEndosos se ha calculado la columna esAnulacion
    * (operación más actualizada del trío).
    *
    * Si esa operación es una ANULACION se mantienen los campos de anulación e
    * ind_vigente = '0'; en otro caso los campos de anulación se ponen a null e
    * ind_vigente = '1'.
    */
  def computeAnulaciones() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Calculo de los campos para trios anulados")
             .log("+++++++++++++++++++++++++++++++++")

    // The comparison is with the exact string 'ANULACION'. A null esAnulacion falls to the else
    // branches, which clears the cancellation fields and sets ind_vigente to '1'.
    dataframe.withColumn("fec_anulacion", expr("case when esAnulacion = 'ANULACION' then fec_anulacion else null end as fec_anulacion"))
          .withColumn("cod_causa_anulacion", expr("case when esAnulacion = 'ANULACION' then cod_causa_anulacion else null end as cod_causa_anulacion"))
          .withColumn("cod_empleado_anulacion", expr("case when esAnulacion = 'ANULACION' then cod_empleado_anulacion else null end as cod_empleado_anulacion"))
          .withColumn("nom_empleado_anulacion", expr("case when esAnulacion = 'ANULACION' then nom_empleado_anulacion else null end as nom_empleado_anulacion"))
          .withColumn("ind_vigente", expr("case when esAnulacion = 'ANULACION' then '0' else '1' end as ind_vigente"))
          .drop(dataframe("esAnulacion"))

  }

  /**
    * Función para el cálculo de los indicadores ind_renovado e ind_vigente.
    *
    *    - Obtenemos una subtabla con los trios de renovación (+ trío previo)
    *    - Cruzamos esta tabla con los datos actuales para marcar qué trios han sido renovados.
    *    - Los trios previos renovados que no vienen en los datos actuales se recuperan
    *      del tablón con ind_vigente = 0 e ind_renovado = 1.
    *
    */
  def computeIndicadores() ={

    prettyLog.log("+++++++++++++++++++++++++++++++++")
            .log("Calculo del ind_pendiente e ind_vigente")
            .log("+++++++++++++++++++++++++++++++++")

    // dataframe feeds renovados, hoy and renoAyer, and caching avoids computing the chain three
    // times. cache is lazy, so data is stored on the first action.
    dataframe.cache()

    //Subtabla con los trios que renuevan (columnas minimas: cod_ramo + num_poliza + num_certificado + trio previo (num_certificado_ant + num_poliza_ant))
    val renovados = dataframe.where(
        "array_contains(operaciones, 'RENOVACION')" +
          " and not(num_certificado_ant <=> num_certificado and num_poliza_ant <=> num_poliza)")
      .select(
        dataframe("cod_ramo").alias("cod_ramo_reno"),
        dataframe("num_poliza_ant").alias("num_poliza_ant_reno"),
        dataframe("num_certificado_ant").alias("num_certificado_ant_reno"))

    //Join con la lista de renovados para marcar ind_renovado
    val hoy = dataframe.join(renovados,
      dataframe("cod_ramo") === renovados("cod_ramo_reno") &&
        dataframe("num_poliza") === renovados("num_poliza_ant_reno") &&
        dataframe("num_certificado") === renovados("num_certificado_ant_reno"), "left_outer")
      .drop(renovados("num_poliza_ant_reno"))
      .drop(renovados("num_certificado_ant_reno"))

    //Marcamos ind_renovado e ind_vigente segun si el trio ha sido renovado
    val renoHoy = hoy
      .withColumn("ind_renovado", expr("case when cod_ramo_reno is null then '0' else '1' end as ind_renovado"))
      .withColumn("ind_vigente", expr("case when (cod_ramo_reno is null and fec_anulacion is null) then '1' else '0' end as ind_vigente"))
      .drop("cod_ramo_reno")

    //Trios previos renovados que no vienen en los datos actuales. Se recuperan del tablon con ind_vigente = 0 e ind_renovado = 1
    val renoAyer = renovados.join(dataframe,
      dataframe("cod_ramo") === renovados("cod_ramo_reno") &&
        dataframe("num_poliza") === renovados("num_poliza_ant_reno") &&
        dataframe("num_certificado") === renovados("num_certificado_ant_reno"), "left_outer")
      .drop(dataframe("num_poliza"))
      .drop("num_certificado")
      .where("cod_ramo is null")
      .drop(dataframe("cod_ramo"))
      .select(renovados("cod_ramo_reno"),
        renovados("num_poliza_ant_reno"),
        renovados("num_certificado_ant_reno"))

    // An inner join rebuilds those trios from the tablón, so a previous trio missing from the
    // tablón produces no row.
    val ayer = seguros.join(renoAyer,
      seguros("cod_ramo") === renoAyer("cod_ramo_reno") &&
        seguros("num_poliza") === renoAyer("num_poliza_ant_reno") &&
        seguros("num_certificado") === renoAyer("num_certificado_ant_reno"))
      .drop(renoAyer("num_poliza_ant_reno"))
      .drop(renoAyer("num_certificado_ant_reno"))
      .where("cod_ramo_reno is not null")
      .drop("cod_ramo_reno")


    // unionAll matches columns by position, not by name, so this list and hoySelect must keep
    // exactly the same columns in the same order. Adding, removing or moving a column in one needs
    // the same change in the other.
    val ayerSelect = ayer
      .select(
        ayer("cod_ramo"),
        ayer("num_poliza"),
        ayer("num_certificado"),
        ayer("num_endoso"),
        ayer("cod_canal"),
        ayer("cod_zona"),
        ayer("cod_sucursal"),
        ayer("cod_segmento"),
        ayer("cod_subsegmento"),
        ayer("cod_producto"),
        ayer("cod_tip_producto"),
        ayer("cod_clase_producto"),
        ayer("cod_plan"),
        ayer("num_persona"),
        ayer("num_poliza_ant"),
        ayer("num_certificado_ant"),
        ayer("cod_empleado_emision"),
        ayer("fec_alta"),
        ayer("imp_cuota"),
        ayer("nom_empleado_emision"),
        ayer("num_renovaciones_tablon").alias("num_renovaciones"),
        ayer("fec_alta_primera_emision"),
        ayer("num_rehabilitaciones_tablon").alias("num_rehabilitaciones"),
        ayer("num_cuotas_pagadas_acu").alias("num_cuotas_pagadas_acumulado"),
        lit(null).alias("fec_anulacion"),
        lit(null).alias("cod_causa_anulacion"),
        lit(null).alias("cod_empleado_anulacion"),
        lit(null).alias("nom_empleado_anulacion"),
        lit("0").alias("ind_vigente"),
        lit("1").alias("ind_renovado"),
        ayer("num_cuotas_pagadas_tablon").alias("num_cuotas_pagadas"))

    val hoySelect = renoHoy.select(
      renoHoy("cod_ramo"),
      renoHoy("num_poliza"),
      renoHoy("num_certificado"),
      renoHoy("num_endoso"),
      renoHoy("cod_canal"),
      renoHoy("cod_zona"),
      renoHoy("cod_sucursal"),
      renoHoy("cod_segmento"),
      renoHoy("cod_subsegmento"),
      renoHoy("cod_producto"),
      renoHoy("cod_tip_producto"),
      renoHoy("cod_clase_producto"),
      renoHoy("cod_plan"),
      renoHoy("num_persona"),
      renoHoy("num_poliza_ant"),
      renoHoy("num_certificado_ant"),
      renoHoy("cod_empleado_emision"),
      renoHoy("fec_alta"),
      renoHoy("imp_cuota"),
      renoHoy("nom_empleado_emision"),
      renoHoy("num_renovaciones"),
      renoHoy("fec_alta_primera_emision"),
      renoHoy("num_rehabilitaciones"),
      renoHoy("num_cuotas_pagadas_acumulado"),
      renoHoy("fec_anulacion"),
      renoHoy("cod_causa_anulacion"),
      renoHoy("cod_empleado_anulacion"),
      renoHoy("nom_empleado_anulacion"),
      renoHoy("ind_vigente"),
      renoHoy("ind_renovado"),
      renoHoy("num_cuotas_pagadas")
    )

    val numPartitions_hoy = hoySelect.rdd.partitions.length
    val numPartitions_ayer = ayerSelect.rdd.partitions.length
    // Both sides are repartitioned to the larger partition count, e.g. 200 and 50 give 200, and
    // the union is repartitioned back to that number.
    val numPartitions = Array(numPartitions_hoy, numPartitions_ayer).max

    hoySelect
      .repartition(numPartitions) //Nos aseguramos de que los DF a unir tienen el mismo numero de particiones
      .unionAll(ayerSelect)
      .repartition(numPartitions)
  }

  /**
    * Join con la tabla de ramos para obtener la columna desc_ramo
    */
  def joinParamRamos() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Cruce con la tabla Param_seguros_ramos para recuperar desc_ramo")
             .log(properties.tableParamRamos)
             .log("+++++++++++++++++++++++++++++++++")

    val tablaParamRamos = sqlContext.sql(properties.tableParamRamos)

    // The left outer join keeps rows without a description. === never matches a null key, so such
    // rows get null description columns, and a key repeated in the parameter table duplicates the
    // row. The right-hand key is dropped so the column name stays unique. The same holds for the
    // other joinParam methods.
    dataframe
      .join(tablaParamRamos, dataframe("cod_ramo") === tablaParamRamos("cod_ramo"), "left_outer")
      .drop(tablaParamRamos("cod_ramo"))

  }

  def joinParamCanales() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
            .log("Cruce con la tabla Param_seguros_canales para recuperar desc_canal")
            .log(properties.tableParamCanales)
            .log("+++++++++++++++++++++++++++++++++")

    val tableParamCanales = sqlContext.sql(properties.tableParamCanales)

    dataframe
      .join(tableParamCanales, dataframe("cod_canal") === tableParamCanales("cod_canal"), "left_outer")
      .drop(tableParamCanales("cod_canal"))

  }

  def joinParamSucursales() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
            .log("Cruce con la tabla Param_seguros_sucursales para recuperar desc_sucursal")
            .log(properties.tableParamSucursales)
            .log("+++++++++++++++++++++++++++++++++")

    val tableParamSucursales = sqlContext.sql(properties.tableParamSucursales)

    dataframe
      .join(tableParamSucursales, dataframe("cod_sucursal") === tableParamSucursales("cod_sucursal"), "left_outer")
      .drop(tableParamSucursales("cod_sucursal"))

  }

  def joinParamSegmentos() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Cruce con la tabla Param_seguros_segmentos para recuperar desc_segmento y desc_subsegmento")
             .log(properties.tableParamSegmento)
             .log("+++++++++++++++++++++++++++++++++")

    val tableParamSegmento = sqlContext.sql(properties.tableParamSegmento)

    // Both segment codes must match, so a row with only cod_segmento known gets no description.
    dataframe
      .join(tableParamSegmento,
        dataframe("cod_segmento") === tableParamSegmento("cod_segmento")
          && dataframe("cod_subsegmento") === tableParamSegmento("cod_subsegmento")
        , "left_outer")
      .drop(tableParamSegmento("cod_segmento"))
      .drop(tableParamSegmento("cod_subsegmento"))

  }

  def joinParamProductos() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Cruce con la tabla Param_seguros_productos para recuperar desc_producto")
             .log(properties.tableParamProducto)
             .log("+++++++++++++++++++++++++++++++++")

    val tableParamProducto = sqlContext.sql(properties.tableParamProducto)

    dataframe
      .join(tableParamProducto,
        dataframe("cod_producto") === tableParamProducto("cod_producto")
          && dataframe("cod_ramo") === tableParamProducto("cod_ramo"), "left_outer")
      .drop(tableParamProducto("cod_producto"))
      .drop(tableParamProducto("cod_ramo"))

  }

  def joinParamTipProductos() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Cruce con la tabla Param_seguros_tipo_producto para recuperar desc_tip_producto")
             .log(properties.tableParamTipProducto)
             .log("+++++++++++++++++++++++++++++++++")

    val tableParamTipProducto = sqlContext.sql(properties.tableParamTipProducto)

    dataframe
      .join(tableParamTipProducto, dataframe("cod_tip_producto") === tableParamTipProducto("cod_tip_producto"), "left_outer")
      .drop(tableParamTipProducto("cod_tip_producto"))

  }

  def joinParamClaseProductos() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
            .log("Cruce con la tabla Param_seguros_clase_producto para recuperar desc_clase_producto")
            .log(properties.tableParamClaseProducto)
            .log("+++++++++++++++++++++++++++++++++")

    val tableParamClaseProducto = sqlContext.sql(properties.tableParamClaseProducto)

    dataframe
      .join(tableParamClaseProducto, dataframe("cod_clase_producto") === tableParamClaseProducto("cod_clase_producto"), "left_outer")
      .drop(tableParamClaseProducto("cod_clase_producto"))

  }

  def joinParamPlanes() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Cruce con la tabla Param_seguros_planes para recuperar desc_plan")
             .log(properties.tableParamPlanes)
             .log("+++++++++++++++++++++++++++++++++")

    val tableParamPlanes = sqlContext.sql(properties.tableParamPlanes)

    dataframe
      .join(tableParamPlanes,
        dataframe("cod_ramo") === tableParamPlanes("cod_ramo")
          && dataframe("cod_producto") === tableParamPlanes("cod_producto")
          && dataframe("cod_plan") === tableParamPlanes("cod_plan"), "left_outer")
      .drop(tableParamPlanes("cod_ramo"))
      .drop(tableParamPlanes("cod_producto"))
      .drop(tableParamPlanes("cod_plan"))

  }

  def joinParamAnulacion() = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Cruce con la tabla Param_seguros_anulaciones para recuperar desc_causa_anulacion")
             .log(properties.tableParamAnulacion)
             .log("+++++++++++++++++++++++++++++++++")

    val tableParamAnulacion = sqlContext.sql(properties.tableParamAnulacion)

    dataframe
      .join(tableParamAnulacion, dataframe("cod_causa_anulacion") === tableParamAnulacion("cod_causa_anulacion"), "left_outer")
      .drop(tableParamAnulacion("cod_causa_anulacion"))

  }

  /**
    *  Ordena las columnas segun la lista selectColumns de la configuracion
    */
  def rearrangeColumns()= {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
                      .log("Ordenamiento final de las columnas")
                      .log("+++++++++++++++++++++++++++++++++")

    // Each entry of selectColumns is parsed as a SQL expression, so it can rename or compute as
    // well as pick a column. The list also fixes the final column order.
    dataframe.selectExpr(properties.selectColumns: _*)

  }


  /**
   * Both halves are wrapped again so each can go on to save or saveIncons.
   */
  def smartGroup = {

    prettyLog.log("+++++++++++++++++++++++++++++++++")
             .log("Separacion tablon/inconsistencias")
             .log("+++++++++++++++++++++++++++++++++")
    // Separa los trios validos (ok) de los ambiguos (ko)
    val (ok, ko) = dataframe
      .splitByFunc(pkNames=Set("cod_ramo", "num_poliza", "num_certificado"), removePk=true,
        func = segIsAmbiguous,
        msgTag = "Ambigüedad en algun(os) campo(s)")

    (SegurosDsl.DFToseguros(ok), SegurosDsl.DFToseguros(ko))

  }

  def rearrangeColumnsIncons()={

    dataframe.selectExpr(properties.selectColumnsIncons: _*)

  }

  def saveIncons(): Unit = {

    // The table name is compared case-insensitively within outputDatabase. The create statement
    // runs only when the table is missing; the write and defrag are the same in both branches.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable + "_inconsistencias"))) {
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)
    } else {
      sqlContext.sql(properties.createTablonSegurosInconsistencias)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName + "_inconsistencias", properties.loadDate)
    }

  }

  def save(): Unit = {

    // Same check as saveIncons, on the main table name.
    if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable))) {
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    } else {
      sqlContext.sql(properties.createTablonSeguros)
      DataframeWriter.writeHdfs(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, properties.fullQualifiedTableName, properties.loadDate)
    }
  }

  def segurosShow(): SegurosDsl = {
    // show is an action, so it evaluates the whole plan built so far; the DataFrame is returned
    // unchanged.
    dataframe.show(10, truncate = true)
    dataframe
  }

  def exit(): SegurosDsl = {
    // Ends the JVM with status 0, so nothing after this call, or later in the chain, runs.
    System.exit(0)
    dataframe
  }

  def checkpoint: SegurosDsl = {
    // rdd.checkpoint needs a checkpoint directory set on the SparkContext. The DataFrame rebuilt
    // from the RDD and schema starts a new logical plan, so later steps do not carry the whole
    // chain of earlier plans.
    dataframe.rdd.checkpoint()
    dataframe.take(1)
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

}
