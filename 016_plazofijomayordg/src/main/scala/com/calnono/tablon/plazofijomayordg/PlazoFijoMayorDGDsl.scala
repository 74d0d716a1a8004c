package com.calnono.tablon.plazofijomayordg

import com.calnono.arda.extensions.ArdaExtensions
import com.calnono.arda.extensions.DataframeWriter._
import com.calnono.arda.extensions.HdfsDefrag._
import com.calnono.arda.extensions.SmartDF._
import com.calnono.tablon.plazofijomayordg.config.TablonPlazoFijoMayorDGSettings
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

//=============================================================================
/** Clase DSL para definir transformaciones sobre el tablón de plazo fijo mayorista direccion general
  *
  * Esta clase usa el patrón "pimp my library" que permite en Scala extender la funcionalidad
  * de una clase existente. En este caso la extendemos para incoporar transformaciones propias
  * del negocio que estamos modelando.
  *
  * En este caso es especialmente útil porque podemos encadenar estas transformaciones con el resto
  * de operaciones de dataframe. Definimos nuestras operaciones y utilizamos otras ya existentes
  * en la clase dataframe.
  *
  * Nosotros especificamos una serie de columnas origen cad una de las cuales generan nuestro IMPORTE,
  * por lo que contamos con un metodo en el DSL para unificar el dato en una única columna
  *
  * Vamos a usar JOINS con tablas externas. El patrón Dsl nos permite externalizar estos JOIN para unificar su definición
  * en todos los tablones que lo necesiten y externalizar los nombre de las tablas
  *
  * @param dataframe  Dataframe sobre el que se aplica la transformación
  * @param properties Parametros de ejecución del tablon
  */
//=============================================================================
class PlazoFijoMayorDGDsl(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonPlazoFijoMayorDGSettings) {
  import Helper._; import PlazoFijoMayorDGDsl._
  import dataframe.sqlContext.implicits._

  val database = properties.database
  val table = properties.table
  val load_date = properties.loadDate
  val staging_database = properties.stg_database
  val logger = Logger.getLogger(this.getClass.getName)
  /**
   * Read on every construction, and that includes each implicit conversion from DataFrame.
   */
  val param = ArdaExtensions.getParameters(s"${properties.stg_database}.parameters")

  //---------------------------------------------------------------------------
  /** Devolvemos el dataframe asociado al Dsl */
  //---------------------------------------------------------------------------
  def toDataFrame = dataframe



  //---------------------------------------------------------------------------
  // Los contratos cubiertos con importe garantizado se desdoblan en una fila
  // garantizada (S) y otra no garantizada (N); el resto solo genera la fila N
  //---------------------------------------------------------------------------
  def withIndGarantizado(): PlazoFijoMayorDGDsl = {

    // The test uses imp_tot_depo_garanb_mnac, while withImporte divides by
    // imp_tot_depo_garand_mnac and imp_tot_deposito_mnac.
    val sqlExpr =
      s"""
         |CASE WHEN ind_contrato_cubierto_sgd ='S' and imp_tot_depo_garanb_mnac > 0 THEN indicescubiertos
         |ELSE indicesnocubiertos
         |END
       """.stripMargin

    // The explode doubles the rows of covered contracts. indicescubiertos and indicesnocubiertos
    // stay in the frame, and only the final select leaves them out.
    dataframe
      .withColumn("indicescubiertos",array(lit("S"),lit("N")))
      .withColumn("indicesnocubiertos",array(lit("N") ))
      .withColumn("indices",expr(sqlExpr))
      .withColumn("ind_garantizado",explode($"indices")).drop($"indices")
  }

  //---------------------------------------------------------------------------
  // Reparte el importe de la columna "<columna>_origen" entre la parte
  // garantizada y la no garantizada segun ind_garantizado
  //---------------------------------------------------------------------------
  def withImporte(columna: String): PlazoFijoMayorDGDsl = {

    // Needs ind_garantizado from withIndGarantizado and imp_tot_depo_garand_mnac from
    // withImpTotDepoGarandMNAC, so both must run first. It reads the "_origen" copy made by
    // loadTablesPlazoFijoMayorDG and writes back the plain column name.
    val campoOrigen = s"${columna}_origen"

    // Worked example: origen 1000, imp_tot_deposito_mnac 2000 and imp_tot_depo_garand_mnac 500
    // give 250.00 on the S row and 750.00 on the N row, so the two rows add back to the source.
    // When the total is zero, negative or null, the S row takes the whole source and the N row
    // gets 0. A null source stays null.
    val sqlExpr =
      s"""
         |CASE WHEN ind_garantizado = 'S' THEN
         |  CASE WHEN imp_tot_deposito_mnac > 0 THEN cast($campoOrigen * imp_tot_depo_garand_mnac / imp_tot_deposito_mnac as DECIMAL(15,2))
         |  ELSE cast($campoOrigen as DECIMAL(15,2))
         |  END
         |ELSE
         |  CASE WHEN ind_contrato_cubierto_sgd = 'N' THEN $campoOrigen
         |  ELSE
         |    CASE WHEN imp_tot_deposito_mnac > 0 THEN cast($campoOrigen - ($campoOrigen * imp_tot_depo_garand_mnac / imp_tot_deposito_mnac) as DECIMAL(15,2))
         |    ELSE cast($campoOrigen - $campoOrigen as  DECIMAL(15,2))
         |    END
         |  END
         |END
       """.stripMargin

    dataframe
      .withColumn(s"$columna",expr(sqlExpr))
  }

  //---------------------------------------------------------------------------
  // Añade la cotizacion spot de la moneda frente a ARS (0 si no se encuentra)
  //---------------------------------------------------------------------------
  def withCotizacionMoneda(): PlazoFijoMayorDGDsl = {

    val sqlExpr =
      s"""
         |concat('FX-', cod_moneda, 'ARS-SPOT')
       """.stripMargin

    val tableCotizacion = sqlContext.sql(properties.tableAssetControlFxSpot)

    // For cod_moneda EUR the key becomes 'FX-EURARS-SPOT'. The left join keeps contracts that have
    // no quote, and more than one quote for the same date and key would duplicate rows.
    dataframe
      .withColumn("cod_especie_ac_asset", expr(sqlExpr))
      .join(
        tableCotizacion,
        $"fec_data" === $"fec_precio" && $"cod_especie_ac" === $"cod_especie_ac_asset",
        "left_outer"
      ).na.fill(0.0,Seq("cotizacion_moneda"))
  }

  //---------------------------------------------------------------------------
  // Calcula imp_tot_depo_garand_mnac a partir de los importes por tipo de
  // financiacion de la persona y moneda
  //---------------------------------------------------------------------------
  def withImpTotDepoGarandMNAC(): PlazoFijoMayorDGDsl = {

    val P_s_persona = param("P_s_Persona")
    val P_s_tipo_financiacion_depositos = param("P_s_Tipo_Financiacion_Depositos")

    val sqlExprImporteGarantizado =
      s"""
         |CASE WHEN cod_moneda <> 'ARS'
         |THEN importe_garantizado * cotizacion_moneda
         |ELSE importe_garantizado
         |END
       """.stripMargin

    // Worked example: imp_tot_depo_garanb_mnac 1000, imp_total_garand_tipo_finan_mnac 300 and
    // imp_total_garan_tipo_finan_mnac 600 give 500.00. If no financing row matches, the left join
    // leaves the divisor null, the test fails, and the result is 0.
    val sqlExpr =
      s"""
         |CASE WHEN ind_contrato_cubierto_sgd ='N' THEN
         | 0
         |ELSE
         |    CASE WHEN imp_total_garan_tipo_finan_mnac > 0 THEN cast(imp_tot_depo_garanb_mnac * imp_total_garand_tipo_finan_mnac / imp_total_garan_tipo_finan_mnac as DECIMAL(15,2))
         |    ELSE 0
         |    END
         |END
       """.stripMargin

    // The placeholders are replaced as literal text with values from the staging parameters table.
    // A missing key makes the param lookup fail here.
    val financiacionDF = sqlContext.sql(properties.tableFinanciacion
      .replaceAllLiterally("${P_s_persona}",P_s_persona)
      .replaceAllLiterally("${P_s_tipo_financiacion_depositos}",P_s_tipo_financiacion_depositos))

    // More than one financing row per nup and cod_moneda would multiply the contract rows.
    dataframe
      .join(financiacionDF,Seq("nup","cod_moneda"),"left_outer")
      .withColumn("imp_tot_depo_garand_mnac",expr(sqlExpr))
  }

  /**
   * Returns the same dataframe, wrapped again through DFTplazofijomayordg so the chain can continue.
   */
  def show(): PlazoFijoMayorDGDsl = {
    dataframe.show(10,true)
    dataframe
  }

  def printColumns(msg: String ): PlazoFijoMayorDGDsl = {
    val cols: String = s"$msg\n ${dataframe.columns.toList.mkString("\n")}"
    println(cols)
    dataframe
  }

  /**
   * System.exit does not return. The dataframe is there only to satisfy the return type.
   */
  def exit (exitcode:Int): PlazoFijoMayorDGDsl = {
    System.exit(exitcode)
    dataframe
  }

  def withColumn(nombre_columna: String, valor:Any): PlazoFijoMayorDGDsl = {
    dataframe.withColumn(s"$nombre_columna",lit(valor))
  }

  /**
   * RDD checkpointing needs a checkpoint directory set on the SparkContext. The returned frame is
   * rebuilt from the RDD and schema, so its plan starts from that RDD instead of the earlier
   * transformations.
   */
  def checkpoint: PlazoFijoMayorDGDsl = {

    dataframe.cache
    dataframe.rdd.checkpoint
    dataframe.rdd.count
    sqlContext.createDataFrame(dataframe.rdd, dataframe.schema)
  }

  def traza (valor:String): PlazoFijoMayorDGDsl = {
    println(valor)
    dataframe
  }

  def count (texto:String): PlazoFijoMayorDGDsl = {
    println(s"$texto ${dataframe.count()}")
    dataframe
  }

  //=============================================================================
  // Listado de columnas que componen nuestro tablón
  //=============================================================================
  def select_plazofijomayordg = DFTplazofijomayordg(
    dataframe.select("fec_data",
      Seq("aplicativo", "nup", "cod_entidad",
        "cod_sucursal", "num_operacion", "cod_moneda", "cod_tip_operacion", "fec_alta", "fec_vencimiento",
        "tipo_tasa", "fec_prox_rep_tasa", "fec_precancel", "tasa", "tasa_base", "cod_tasa_base", "coef_spread",
        "ind_ajuste_capital", "cod_moneda_alm", "imp_capital_morig", "cod_rubro_capital_morig",
        "imp_capital_mnac", "cod_rubro_capital_mnac", "imp_int_dev_morig", "cod_rubro_int_dev_morig",
        "imp_int_dev_mnac", "cod_rubro_int_dev_mnac", "imp_interes_morig", "imp_interes_mnac",
        "imp_aju_cap_morig", "cod_rubro_aju_cap_morig", "imp_aju_cap_mnac", "cod_rubro_aju_cap_mnac",
        "banda_liq", "banda_tasa", "imp_tot_deposito_mnac", "imp_tot_depo_garanb_mnac",
        "ind_contrato_cubierto_sgd", "tasa_limite", "cod_motivo_no_cobertura", "ind_garantizado", "imp_tot_depo_garand_mnac"
      ):_*
    )
  )

  /**
   * Same columns as select_plazofijomayordg plus reason, so the frame must carry a reason column.
   */
  def select_plazofijomayordg_incons = DFTplazofijomayordg(
    dataframe.select("fec_data",
      Seq("aplicativo", "nup", "cod_entidad",
        "cod_sucursal", "num_operacion", "cod_moneda", "cod_tip_operacion", "fec_alta", "fec_vencimiento",
        "tipo_tasa", "fec_prox_rep_tasa", "fec_precancel", "tasa", "tasa_base", "cod_tasa_base", "coef_spread",
        "ind_ajuste_capital", "cod_moneda_alm", "imp_capital_morig", "cod_rubro_capital_morig",
        "imp_capital_mnac", "cod_rubro_capital_mnac", "imp_int_dev_morig", "cod_rubro_int_dev_morig",
        "imp_int_dev_mnac", "cod_rubro_int_dev_mnac", "imp_interes_morig", "imp_interes_mnac",
        "imp_aju_cap_morig", "cod_rubro_aju_cap_morig", "imp_aju_cap_mnac", "cod_rubro_aju_cap_mnac",
        "banda_liq", "banda_tasa", "imp_tot_deposito_mnac", "imp_tot_depo_garanb_mnac",
        "ind_contrato_cubierto_sgd", "tasa_limite", "cod_motivo_no_cobertura","ind_garantizado" ,"imp_tot_depo_garand_mnac","reason"
      ):_*
    )
  )

  //---------------------------------------------------------------------------
  /**
    * Guarda el tablón el la carpeta de negocio con el particionado estandar
    * @param tablename     Nombre de la tabla destino
    */
  //---------------------------------------------------------------------------
  def save(tablename: String ): Unit = {
    // Writes under the load_date partition. The defrag runs afterwards on the data that was just
    // written.
    writeHdfs(
      dataframe,
      sqlContext,
      tablename,
      load_date,
      50
    )
    defrag(
      dataframe,
      sqlContext,
      tablename,
      load_date
    )
  }
  //---------------------------------------------------------------------------
  /**
    * Separa los registros correctos (ok) de los ambiguos (ko) agrupando por
    * fec_data, num_operacion e ind_garantizado
    */
  //---------------------------------------------------------------------------
  def smartGroup= {
    // ind_garantizado is part of the key because a covered operation has both an S and an N row on
    // the same fec_data.
    val (ok,ko) = dataframe.splitByFunc(Set("fec_data","num_operacion","ind_garantizado"),false,pfIsAmbiguous,"ambigüedad en algun(os) campo(s)")
    (DFTplazofijomayordg(ok),DFTplazofijomayordg(ko))
  }

}

//=============================================================================
/** Singleton de la clase DSL con métodos auxiliares y de inicialización
  */
//=============================================================================
object PlazoFijoMayorDGDsl {

  //---------------------------------------------------------------------------
  // Leemos la tabla origen de plazo fijo mayorista renombrando los importes a "_origen"
  //---------------------------------------------------------------------------
  def loadTablesPlazoFijoMayorDG()(implicit sqlContext: SQLContext,properties: TablonPlazoFijoMayorDGSettings): PlazoFijoMayorDGDsl = {

    // Renaming the amounts to "_origen" leaves the plain names free for withImporte. The partition
    // column is dropped so it does not clash with fec_data-based partitioning on save.
    val tablePlazoFijoMayoristaOrigen = sqlContext.sql(properties.tablePlazoFijoMayoristaOrigen)
      .withColumnRenamed("imp_capital_morig","imp_capital_morig_origen")
      .withColumnRenamed("imp_capital_mnac","imp_capital_mnac_origen")
      .withColumnRenamed("imp_int_dev_morig","imp_int_dev_morig_origen")
      .withColumnRenamed("imp_int_dev_mnac","imp_int_dev_mnac_origen")
      .withColumnRenamed("imp_interes_morig","imp_interes_morig_origen")
      .withColumnRenamed("imp_interes_mnac","imp_interes_mnac_origen")
      .withColumnRenamed("imp_aju_cap_morig","imp_aju_cap_morig_origen")
      .withColumnRenamed("imp_aju_cap_mnac","imp_aju_cap_mnac_origen")
      .drop("data_date_part")
    DFTplazofijomayordg(tablePlazoFijoMayoristaOrigen)
  }

  def loadTablonPlazoFijoMayorDG()(implicit sqlContext: SQLContext,properties: TablonPlazoFijoMayorDGSettings) = {

    new PlazoFijoMayorDGDsl(
      sqlContext.sql(properties.tablePlazoFijoMayorDG)
    )
  }

  //---------------------------------------------------------------------------
  /** Conversión implícita de un Dataframe a nuestra clase DSL, para poder
    * invocar las transformaciones del DSL directamente sobre un Dataframe
    */
  //---------------------------------------------------------------------------
  implicit def DFTplazofijomayordg(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: TablonPlazoFijoMayorDGSettings):PlazoFijoMayorDGDsl = new PlazoFijoMayorDGDsl(dataframe)

}
