package com.calnono.tablon.contratos

import com.calnono.arda.extensions.PrettyTrace
import com.calnono.tablon.contratos.Helper._
import com.calnono.tablon.contratos.config.TablonContratosSettings
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.storage.StorageLevel

object ContratosDsl {

  /**
    * Dado el maestro de atributos genera una query por cada cod_producto, cod_sis_origen y tabla_origen contra
    * dt_cto_ods con todos los atributos como columnas (NULL para los que no tiene) y las une con UNION ALL
    *
    * @param maestro_atributos_df DataFrame con el maestro de atributos
    * @param database base de datos de dt_cto_ods
    * @param fec_data fecha de carga
    * @return
    */
  def parseMaestroAtributos(maestro_atributos_df: DataFrame,
                            database: String,
                            fec_data: String): String = {

    case class MaestroAtributos(cod_producto: String,
                                cod_sis_origen: String,
                                tabla_origen: String,
                                atributos: String)

    /* Genera la query de un elemento del maestro de atributos */
    def queryBuilder(ma: MaestroAtributos, conjuntoAtributos: String): String = {
      val atributos = ma.atributos
      val atributos_con_null_as = conjuntoAtributos.split(',').map { atrib =>
        if (atributos contains atrib) {
          atrib
        } else {
          "NULL AS " + atrib
        }
      }.mkString(",")

      val productos = ma.cod_producto
      val cod_sis_origen = ma.cod_sis_origen
      val tabla_origen = ma.tabla_origen
      s"""
         |SELECT $atributos_con_null_as FROM $database.dt_cto_ods WHERE cod_sis_origen = '$cod_sis_origen' AND
         |cod_producto = '$productos' AND tabla_origen = '$tabla_origen' AND data_date_part = '$fec_data'
         |$${debug_limit}
     """.stripMargin
    }

    val atributos_comunes = "FEC_DATA,IDF_CTO_ODS,IDF_CTO_SUPRA,COD_ENTIDAD,COD_CENTRO,NUM_CUENTA,COD_PRODUCTO,COD_SUBPRODU_ALTAIR,COD_DIVISA,NUM_PERSONA,FEC_ALTA_REL_CLIENTE,COD_SIS_ORIGEN, NUM_DIA_DEMORA"

    /* pasamos cada registro del maestro de atributos a un objeto de la clase MaestroAtributos */
    val maestro_atributos_rdd = maestro_atributos_df.map(x => MaestroAtributos(
      x(0).asInstanceOf[String],
      x(1).asInstanceOf[String],
      x(2).asInstanceOf[String],
      s"$atributos_comunes,${x(3).asInstanceOf[String]}"
    ))

    /* agrupamos por cod_producto, cod_sis_origen, tabla_origen y stackeamos los atributos */
    val porCodProductoYCodSisOrigenYTablaOrigen = maestro_atributos_rdd.map(ma => ((ma.cod_producto, ma.cod_sis_origen, ma.tabla_origen), ma)).reduceByKey { (ma1, ma2) =>
      MaestroAtributos(ma1.cod_producto, ma1.cod_sis_origen, ma1.tabla_origen, s"${ma1.atributos},${ma2.atributos}")
    }.values

    /* Obtenemos la lista de todos los atributos necesarios sin repeticiones y ordenados */
    val conjuntoAtributos = porCodProductoYCodSisOrigenYTablaOrigen.map(ma => ma.atributos).reduce(_ + "," + _).split(',').distinct.sorted.mkString(",")

    /* generamos las queries a partir de cada elemento del maestro de atributos */
    val superquery = porCodProductoYCodSisOrigenYTablaOrigen.map(ma => queryBuilder(ma, conjuntoAtributos)).reduce(_ + "\nUNION ALL\n" + _)
    superquery
  }

/**
  * Lee cada tabla intermedia de ODS segun la ejecucion diaria o mensual y las une con UNION ALL
  *
  * @param sqlContext spark context de contratos
  * @param properties propiedades para configuraciones
  * @param pars extras por si se requiere extender funcionalidad
  * @param prettyLog logs
  * @return
  */
  def loadContratos(sqlContext: SQLContext,
                    properties: TablonContratosSettings,
                    pars: Map[String, String],
                    prettyLog: PrettyTrace): ContratosDsl = {

    /* Estas son cadenas que compara "${properties.dailymonthly}" */
    val dailyStr = "DIA"
    val monthlyStr = "MES"
    val message = "Especificar ejecución diaria o mensual"

    /* Estas expresiones son iguales para cada lectura de tabla intermedia */
    val partitioner = Seq(col("cod_entidad"),
      col("cod_centro"),
      col("num_cuenta"),
      col("cod_producto"),
      col("cod_subprodu"),
      col("cod_divisa"))

    /* Cada tabla se lee de un lado */
    val tableCtoActivoArf = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaArf
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesArf
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoCco = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaCco
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesCco
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoCre = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaCre
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesCre
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoPre = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaPre
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesPre
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoActivoPreP45P46 = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoActivoDiaPreP4546
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoActivoMesPreP4546
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoPasivoCta = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoPasivoDiaCta
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoPasivoMesCta
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoPasivoPlz = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoPasivoDiaCta
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoPasivoMesCta
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    val tableCtoCtg = (properties.dailymonthly match {
      case `dailyStr` =>
        sqlContext sql properties.tableCtoCtgDia
      case `monthlyStr` =>
        sqlContext sql properties.tableCtoCtgMes
      case _ =>
        throw new IllegalArgumentException(message)
    }).repartition(partitioner:_*)

    /* Se unen todas las partes con UNION ALL, cada parte ya viene en su formato Dataframe */
    val ods_UnionAll = tableCtoActivoArf
      .unionAll(tableCtoActivoCco)
      .unionAll(tableCtoActivoCre)
      .unionAll(tableCtoActivoPre)
      .unionAll(tableCtoActivoPreP45P46)
      .unionAll(tableCtoPasivoCta)
      .unionAll(tableCtoPasivoPlz)
      .unionAll(tableCtoCtg)

    val npODS = ods_UnionAll.rdd.partitions.length
    println(">>> numPartitions ODS: " + npODS)

    val ods_UnionAll_repart = ods_UnionAll.repartition(partitioner:_*)
    val npODSRepart = ods_UnionAll_repart.rdd.partitions.length
    println(">>> numPartitions ODS Repartitioned: " + npODSRepart)

    /* Devuelve el objeto de clase ContratosDsl con un Dataframe y propiedades */
    new ContratosDsl(
      ods_UnionAll_repart,
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  }

  /**
    * establece el Dataframe leido de la TABLON para poder transformarlo con DSL
    * @param sqlContext spark context de contratos
    * @param properties propiedades para configuraciones
    * @param pars extras por si se requiere extender funcionalidad
    * @param prettyLog logs
    * @return
    */
  def loadTableContratos(sqlContext: SQLContext,
                    properties: TablonContratosSettings,
                    pars: Map[String, String],
                    prettyLog: PrettyTrace): ContratosDsl = {
    new ContratosDsl(
      sqlContext sql properties.tableContratos repartition col("idf_cto_supra"),
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  }

  /**
    * establece el Dataframe leido de la TABLON INCONSISTENCIA para poder transformarlo con DSL
    * @param sqlContext spark context de contratos
    * @param properties propiedades para configuraciones
    * @param pars extras por si se requiere extender funcionalidad
    * @param prettyLog logs
    * @return
    */
  def loadTableIncons(sqlContext: SQLContext,
                           properties: TablonContratosSettings,
                           pars: Map[String, String],
                           prettyLog: PrettyTrace): ContratosDsl = {
    new ContratosDsl(
      sqlContext sql s"select * from ${properties.database}.contratos_inconsistencias where data_date_part = ${properties.loadDate}",
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  }

  /**
    * convierte el DataFrame recibido en un DataFrame con propiedades pudiendo asi transformar el DataFrame con DSL
    * @param dataframe spark DataFrame con datos de Contraots
    * @param sqlContext spark context de contratos
    * @param properties propiedades para configuraciones
    * @param pars extras por si se requiere extender funcionalidad
    * @param prettyLog logs
    * @return
    */
  def DFToContrato(dataframe: DataFrame,
                   sqlContext: SQLContext,
                   properties: TablonContratosSettings,
                   pars: Map[String, String],
                   prettyLog: PrettyTrace): ContratosDsl = {
    new ContratosDsl(
      dataframe,
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  }

  /**
    * separa los contratos validos de las inconsistencias y los contratos sin tratar
    * @param contratos_ma_df clase con DataFrame de contratos
    * @param sqlContext spark context de contratos
    * @param properties propiedades para configuraciones
    * @param pars extras por si se requiere extender funcionalidad
    * @param prettyLog logs
    * @return contratos validos e inconsistencias
    */
  def validateMA(contratos_ma_df: DataFrame,
                 sqlContext: SQLContext,
                 properties: TablonContratosSettings,
                 pars: Map[String, String],
                 prettyLog: PrettyTrace): (ContratosDsl, ContratosDsl) = {

     import sqlContext.implicits._

  def isAmbiguous(set: Set[_]): Boolean = set.size > 1

  def isEmpty(set: Set[_]): Boolean = set.size match {
    case 0 =>
      true
    case 1 if set.head.toString.isEmpty =>
      true
    case _ =>
      false
  }

  val contratos_ma_cols_map = contratos_ma_df.columns.zipWithIndex.toMap

  println(contratos_ma_cols_map)

  val contratos_ma_rdd = contratos_ma_df.map(x => contratos_ma(
    x(contratos_ma_cols_map("fec_data")).asInstanceOf[java.sql.Date],
    x(contratos_ma_cols_map("idf_cto_supra")).asInstanceOf[String],
    Set(x(contratos_ma_cols_map("fec_alta_cto"))).asInstanceOf[Set[Integer]],
    Set(x(contratos_ma_cols_map("fec_vencimiento"))).asInstanceOf[Set[Integer]],
    Set(x(contratos_ma_cols_map("imp_ini_mo"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("imp_lim_credito_ml"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("imp_disp_ml"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("plz_contractual"))).asInstanceOf[Set[Integer]],
    Set(x(contratos_ma_cols_map("tasa_int"))).asInstanceOf[Set[java.math.BigDecimal]],
    Set(x(contratos_ma_cols_map("num_dia_demora"))).asInstanceOf[Set[Integer]]
  )).map(c => ((c.idf_cto_supra.hashCode, c.idf_cto_supra), c))

  /* checkpoint corta el linaje del RDD */
  contratos_ma_rdd.checkpoint()
  contratos_ma_rdd.take(1)

  val contratos_ma_rdd_reduced = contratos_ma_rdd.reduceByKey{ (c1, c2) =>
    c1.copy (
      all_fec_alta_cto = c1.all_fec_alta_cto ++ c2.all_fec_alta_cto,
      all_fec_vencimiento = c1.all_fec_vencimiento ++ c2.all_fec_vencimiento,
      all_imp_ini_mo_contraval = c1.all_imp_ini_mo_contraval ++ c2.all_imp_ini_mo_contraval,
      all_imp_lim_credito_ml = c1.all_imp_lim_credito_ml ++ c2.all_imp_lim_credito_ml,
      all_imp_disp_ml = c1.all_imp_disp_ml ++ c2.all_imp_disp_ml,
      all_plz_contractual = c1.all_plz_contractual ++ c2.all_plz_contractual,
      all_tasa_int = c1.all_tasa_int ++ c2.all_tasa_int,
      all_num_dia_demora = c1.all_num_dia_demora ++ c2.all_num_dia_demora
    )
  }.values.map{ c =>
    c.copy(
      all_fec_alta_cto = c.all_fec_alta_cto.filter(_ != null),
      all_fec_vencimiento = c.all_fec_vencimiento.filter(_ != null),
      all_imp_ini_mo_contraval = c.all_imp_ini_mo_contraval.filter(_ != null),
      all_imp_lim_credito_ml = c.all_imp_lim_credito_ml.filter(_ != null),
      all_imp_disp_ml = c.all_imp_disp_ml.filter(_ != null),
      all_plz_contractual = c.all_plz_contractual.filter(_ != null),
      all_tasa_int = c.all_tasa_int.filter(_ != null),
      all_num_dia_demora = c.all_num_dia_demora.filter(_ != null)
    )
  }.persist(StorageLevel.MEMORY_AND_DISK_SER) // se reutiliza para las inconsistencias y para el resto de datos

  /* Nos quedamos solo con las inconsistencias */
  val contratos_incons_rdd = contratos_ma_rdd_reduced.filter( c =>
    isAmbiguous(c.all_fec_alta_cto) ||
      isAmbiguous(c.all_fec_vencimiento) ||
      isAmbiguous(c.all_imp_ini_mo_contraval) ||
      isAmbiguous(c.all_imp_lim_credito_ml) ||
      isAmbiguous(c.all_imp_disp_ml) ||
      isAmbiguous(c.all_plz_contractual) ||
      isAmbiguous(c.all_tasa_int) ||
      isAmbiguous(c.all_num_dia_demora)
  ).map{ c =>
    inconsistencia(
      c.fec_data,
      c.idf_cto_supra,
      "INCONSISTENTE"
    )
  }

  /* Nos quedamos con los contratos sin inconsistencias */
  val contratos_rdd_sin_incons = contratos_ma_rdd_reduced.filter( c =>
    !isAmbiguous(c.all_fec_alta_cto) &&
      !isAmbiguous(c.all_fec_vencimiento) &&
      !isAmbiguous(c.all_imp_ini_mo_contraval) &&
      !isAmbiguous(c.all_imp_lim_credito_ml) &&
      !isAmbiguous(c.all_imp_disp_ml) &&
      !isAmbiguous(c.all_plz_contractual) &&
      !isAmbiguous(c.all_tasa_int) &&
      !isAmbiguous(c.all_num_dia_demora)
  ).map { c =>
    // A partir de este momento c.all_fec_alta_cto ya no es all_fec_alta_cto, ahora es fec_alta_cto, para hacer todo más legible
    contratos(
      c.fec_data,
      c.idf_cto_supra,
      c.all_fec_alta_cto.headOption.orNull,
      c.all_fec_vencimiento.headOption.orNull,
      c.all_imp_ini_mo_contraval.headOption.orNull,
      c.all_imp_lim_credito_ml.headOption.orNull,
      c.all_imp_disp_ml.headOption.orNull,
      c.all_plz_contractual.headOption.orNull,
      c.all_tasa_int.headOption.orNull,
      c.all_num_dia_demora.headOption.orNull)
  }

  /* Nos quedamos con los contratos ambiguos */
  val contratos_rdd_ambiguous = contratos_ma_rdd_reduced.filter( c =>
    !isEmpty(c.all_fec_alta_cto) ||
      !isEmpty(c.all_fec_vencimiento) ||
      !isEmpty(c.all_imp_ini_mo_contraval) ||
      !isEmpty(c.all_imp_lim_credito_ml) ||
      !isEmpty(c.all_imp_disp_ml) ||
      !isEmpty(c.all_plz_contractual) ||
      !isEmpty(c.all_tasa_int) ||
      !isEmpty(c.all_num_dia_demora)
  ).filter( c => /* Mismo filtro que para las inconsistencias */
    isAmbiguous(c.all_fec_alta_cto) ||
      isAmbiguous(c.all_fec_vencimiento) ||
      isAmbiguous(c.all_imp_ini_mo_contraval) ||
      isAmbiguous(c.all_imp_lim_credito_ml) ||
      isAmbiguous(c.all_imp_disp_ml) ||
      isAmbiguous(c.all_plz_contractual) ||
      isAmbiguous(c.all_tasa_int) ||
      isAmbiguous(c.all_num_dia_demora)
  ).filter( c =>
    c.idf_cto_supra != null
  ).map { c =>
    // A partir de este momento c.all_fec_alta_cto ya no es all_fec_alta_cto, ahora es fec_alta_cto, para hacer el código más legible
    contratos(
      c.fec_data,
      c.idf_cto_supra,
      c.all_fec_alta_cto.headOption.orNull,
      c.all_fec_vencimiento.headOption.orNull,
      c.all_imp_ini_mo_contraval.headOption.orNull,
      c.all_imp_lim_credito_ml.headOption.orNull,
      c.all_imp_disp_ml.headOption.orNull,
      c.all_plz_contractual.headOption.orNull,
      c.all_tasa_int.headOption.orNull,
      c.all_num_dia_demora.headOption.orNull)
  }

  val contratos_incons_df = sqlContext.createDataFrame(contratos_incons_rdd)

  val contratos_df_sin_incons = {
    sqlContext.createDataFrame(contratos_rdd_sin_incons)
  }.withColumnRenamed("imp_ini_mo_contraval", "imp_ini_mo")
    .withColumn("cod_entidad", getCodEntidadFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_centro", getCodCentroFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("num_cuenta", getNumCuentaFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_producto", getCodProductoFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_subprodu_altair", getCodSubproduAltairFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_divisa", getCodDivisaFromIdCtoSupra($"idf_cto_supra"))

  val contratos_df_ambiguous = {
    sqlContext.createDataFrame(contratos_rdd_ambiguous)
  }.withColumnRenamed("imp_ini_mo_contraval", "imp_ini_mo")
    .withColumn("cod_entidad", getCodEntidadFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_centro", getCodCentroFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("num_cuenta", getNumCuentaFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_producto", getCodProductoFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_subprodu_altair", getCodSubproduAltairFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("cod_divisa", getCodDivisaFromIdCtoSupra($"idf_cto_supra"))
    .withColumn("fec_alta_cto", expr("case when fec_alta_cto = -999 then null else fec_alta_cto end as fec_alta_cto"))
    .withColumn("fec_vencimiento", expr("case when fec_vencimiento = -999 then null else fec_vencimiento end as fec_vencimiento"))
    .withColumn("imp_ini_mo", expr("case when imp_ini_mo = -999.999 then null else imp_ini_mo end as imp_ini_mo"))
    .withColumn("imp_lim_credito_ml", expr("case when imp_lim_credito_ml = -999.999 then null else imp_lim_credito_ml end as imp_lim_credito_ml"))
    .withColumn("imp_disp_ml", expr("case when imp_disp_ml = -999.999 then null else imp_disp_ml end as imp_disp_ml"))
    .withColumn("plz_contractual", expr("case when plz_contractual = -999 then null else plz_contractual end as plz_contractual"))
    .withColumn("tasa_int", expr("case when tasa_int = -999.999 then null else tasa_int end as tasa_int"))
    .withColumn("num_dia_demora", expr("case when num_dia_demora = -999 then null else num_dia_demora end as num_dia_demora"))

  val contratos_df= {
    contratos_df_sin_incons
      .unionAll(contratos_df_ambiguous)
  }

  val idf_dt_cto_ods = (sqlContext sql s"""
      SELECT distinct(idf_cto_supra)
      FROM ${properties.database}.dt_cto_ods WHERE data_date_part = ${properties.loadDate}
      """)
    .orderBy("idf_cto_supra")

  val idf_tratados = contratos_df
    .select("idf_cto_supra")
    .unionAll(contratos_incons_df.select("idf_cto_supra"))
    .orderBy("idf_cto_supra")

  val idf_no_tratados = idf_dt_cto_ods
    .except(idf_tratados)
    .withColumn("fec_data", lit(properties.loadDate))
    .withColumn("razon", lit("SIN_TRATAR"))
    .select("fec_data", "idf_cto_supra", "razon")

  val partitions = sqlContext.sparkContext.getConf.getInt("spark.sql.shuffle.partitions", 420)

  val contratos_incons_df_union_all_idf_no_tratados = contratos_incons_df.unionAll(idf_no_tratados)
    .repartition(partitions)

  (
    DFToContrato(
      contratos_df,
      sqlContext,
      properties,
      pars,
      prettyLog
    ),
    DFToContrato(
      contratos_incons_df_union_all_idf_no_tratados,
      sqlContext,
      properties,
      pars,
      prettyLog
    )
  )
}
}
