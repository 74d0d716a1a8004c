package com.calnono.tablon.contratos

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.joda.time._
import org.joda.time.format.DateTimeFormat;
import scala.util.{Try, Success, Failure}

/**
  * Object that contains common HELPER methods
  */
object Helper {
  def strListForAll = udf((strList:String) => {
    // Java split drops trailing empty strings, so "a,a," gives two elements. An empty string gives
    // [""], and the result is true. A null input throws.
    val lst : Array[String] = strList.split(",")
    lst.forall( _.compareTo(lst.head) == 0)
  })
  def strListDistinctAndSort = udf((strList:String) => {
    val lst : Array[String] = strList.split(",")
    // Sorting is lexicographic, so "9,10,9" becomes "10,9".
    lst.distinct.sorted.mkString(",")
  })

  /**
    *  User Defined Function to map: PRE,CRE,CCO,ARF->ACT and CTA,PLZ->PAS
    */
  def mapCodContenido = udf ((cod_contenido: String) => {
    cod_contenido match {
      case "PRE" => "ACT"
      case "CRE" => "ACT"
      case "CCO" => "ACT"
      case "ARF" => "ACT"
      case "CTA" => "PAS"
      case "PLZ" => "PAS"
      case _ => cod_contenido
    }
  })

  /**
    *  User Defined Function to get (fec_data - 1 day)
    */
  def getFecDataMinus1Day = udf ((fec_data: Int) => {
    // fec_data must have at least 8 digits in yyyyMMdd form, or substring throws. minusDays
    // crosses month and year boundaries, so the first of a month gives the last day of the
    // previous month.
    val year = fec_data.toString.substring(0,4)
    val month = fec_data.toString.substring(4,6)
    val day = fec_data.toString.substring(6,8)

    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")
    val yesterday = dateformat.parseDateTime(s"$year-$month-$day").minusDays(1)
    yesterday.toString("yyyyMMdd").toInt
  })

  /**
    *  Function to get (date - 1 day)
    */
  def dataDatePartMinus1Day(date: String):String = {
    val year = date.substring(0,4)
    val month = date.substring(4,6)
    val day = date.substring(6,8)

    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")
    val yesterday = dateformat.parseDateTime(s"$year-$month-$day").minusDays(1)
    yesterday.toString("yyyyMMdd")
  }

  /**
    *  Function to get (date + N days)
    */
  def dataDatePartPlusNDays(date: String, days:Int):String = {
    val year = date.substring(0,4)
    val month = date.substring(4,6)
    val day = date.substring(6,8)

    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")
    val yesterday = dateformat.parseDateTime(s"$year-$month-$day").plusDays(days)
    yesterday.toString("yyyyMMdd")
  }

  /**
    *  Function to get first day of month
    */
  def dataDatePartFirstDayOfMonth(date: String):String = {
    val year = date.substring(0,4)
    val month = date.substring(4,6)
    val day = date.substring(6,8)

    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")
    val parsedDate = dateformat.parseDateTime(s"$year-$month-$day")
    // The minimum day of month is always 1.
    val firstDayOfMonth = parsedDate.dayOfMonth().getMinimumValue
    parsedDate.withDayOfMonth(firstDayOfMonth).toString("yyyyMMdd")
  }

  /**
    *  Function to get last day of month
    */
  def dataDatePartLastDayOfMonth(date: String):String = {
    val year = date.substring(0,4)
    val month = date.substring(4,6)
    val day = date.substring(6,8)

    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")
    val parsedDate = dateformat.parseDateTime(s"$year-$month-$day")
    // The maximum day follows the parsed month and leap year, so it is 28 to 31.
    val lastDayOfMonth = parsedDate.dayOfMonth().getMaximumValue
    parsedDate.withDayOfMonth(lastDayOfMonth).toString("yyyyMMdd")
  }

  /**
   * User Defined Function to calculate imp_entrada_mora
   */
  def getImpEntradaMora = udf ((ind_moroso_yesterday: String, ind_moroso: String, imp_sdo_cont_ml: Double,
                                imp_entrada_mora_yesterday: Double) => {
    (ind_moroso_yesterday, ind_moroso) match {
      // Like exit, entry carries yesterday's value forward on every day that is not a 0→1 transition.
      case ( "0", "1") => imp_sdo_cont_ml
      case _ => imp_entrada_mora_yesterday
    }
  })
  /**
   * User Defined Function to calculate imp_salida_mora
   */
  def getImpSalidaMora = udf ((ind_moroso_yesterday: String, ind_moroso: String, imp_sdo_cont_ml: Double,
                               imp_salida_mora_yesterday: Double) => {
    (ind_moroso_yesterday, ind_moroso) match {
      case ( "1", "0") => imp_sdo_cont_ml
      case _ => imp_salida_mora_yesterday
    }
  })
  /**
   * User Defined Function to calculate imp_incremento_mora
   */
  def getImpIncrementoMora = udf ((ind_moroso_yesterday: String, ind_moroso: String,
                                   imp_sdo_cont_ml_yesterday: Double, imp_sdo_cont_ml: Double,
                                   imp_incremento_mora_yesterday: Double) => {
    (ind_moroso_yesterday, ind_moroso, imp_sdo_cont_ml_yesterday < imp_sdo_cont_ml) match {
      // Increments accumulate. With a balance of 100 yesterday and 150 today and 20 accumulated,
      // the result is 70.
      case ( "1", "1", true) => imp_incremento_mora_yesterday + imp_sdo_cont_ml - imp_sdo_cont_ml_yesterday
      case _ => imp_incremento_mora_yesterday
    }
  })
  /**
   * User Defined Function to calculate imp_decremento_mora
   */
  def getImpDecrementoMora = udf ((ind_moroso_yesterday: String, ind_moroso: String,
                                   imp_sdo_cont_ml_yesterday: Double, imp_sdo_cont_ml: Double,
                                   imp_decremento_mora_yesterday: Double) => {
    (ind_moroso_yesterday, ind_moroso, imp_sdo_cont_ml_yesterday > imp_sdo_cont_ml) match {
      case ( "1", "1", true) => imp_decremento_mora_yesterday + imp_sdo_cont_ml_yesterday - imp_sdo_cont_ml
      case _ => imp_decremento_mora_yesterday
    }
  })
  /**
   * User Defined Function to calculate imp_ult_tas
   */
  def getImpUltTasPonderacion = udf ((imp_tas_orig: Double, imp_ult: Double, ponderacion: Double) => {
    // This is min(imp_tas_orig, imp_ult) * ponderacion. With 100, 80 and 0.5 it gives 40.
    if(imp_tas_orig > imp_ult) imp_ult * ponderacion else imp_tas_orig * ponderacion
  })
  /**
   * User Defined Function to calculate imp_escritura for SIN_CARTERA_BASICA
   * imp_escritura = imp_escritura if cod_cartera_basica in ('C1','C2','C3','C4','C5','C6','C7','C8','C9','C10','C11','C12',
   *                                                     'C13','C14','C15','C16')
   * imp_escritura = 0 otherwise
   */
  def getImpEscrituraCodCarteraBasica = udf ((cod_cartera_basica: String, imp_escritura: Double) => {
    cod_cartera_basica match{
     case "C1" => imp_escritura
     case "C2" => imp_escritura
     case "C3" => imp_escritura
     case "C4" => imp_escritura
     case "C5" => imp_escritura
     case "C6" => imp_escritura
     case "C7" => imp_escritura
     case "C8" => imp_escritura
     case "C9" => imp_escritura
     case "C10" => imp_escritura
     case "C11" => imp_escritura
     case "C12" => imp_escritura
     case "C13" => imp_escritura
     case "C14" => imp_escritura
     case "C15" => imp_escritura
     case "C16" => imp_escritura
     case _ => 0.0
    }
  })
  /**
   * Function that returns the max(data_date_part) that stored in @schema_table_name through data_date_part <= @loadDate
   *  It throws an exception if no data_date_part <= @loadDate exists
   */
  def getMaxDataDatePartOBSOLETE(schema_table_name:String, loadDate:String)(implicit sqlCtxt: SQLContext) : String = {
    import sqlCtxt.implicits._
    // The same message is used when the query fails and when no row matches, so the underlying
    // exception is discarded.
    val excMsg = s"Existe un valor de data_date_part <= $loadDate para la tabla $schema_table_name???"
    // data_date_part is compared as a string, so loadDate must use the same fixed-width format for
    // the order to hold.
    val qry = s"select max(data_date_part) from $schema_table_name where data_date_part <= '$loadDate'"
    println(qry)
    val ret = Try {
      sqlCtxt.sql(qry).map(row => row.getString(0)).first
    }
    ret match {
      case Success(s) =>
                          // max over zero matching rows returns a null row rather than no row, so
                          // null means nothing is <= loadDate.
                          if(s == null) throw new Exception(excMsg)
                          else return s
      case Failure(ex) => throw new Exception(excMsg)
    }
  }
  /**
    * Fills a dataFrame @toFillDF with null values in all missingColumns wrt @withDF
    */
  def fillWithNulls(toFillDF:DataFrame,withDF:DataFrame): DataFrame = {
    val toFillDFCols = toFillDF.columns.toSet
    println(toFillDFCols)
    val withDFCols = toFillDFCols ++ withDF.columns.toSet
    println(withDFCols)

    // Only the columns present in withDF but not in toFillDF are added. They are appended in Set
    // iteration order, not in withDF's column order, and are typed NullType.
    val nullCols = withDFCols.diff(toFillDFCols)
    println(nullCols)

    nullCols.foldLeft(toFillDF) {
      case(acc, elem) => {
        acc.withColumn(elem,lit(null))
      }
    }
  }
  /**
   *  Converts a String with format "yyyyMMdd" to a String with format "yyyy-MM-dd".
   */
  def yyyyMMdd_TO_yyyy_MM_dd(fecha:String) : String = {
    val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")

    // Parsing is strict: anything that is not a valid yyyyMMdd date throws.
    return yyyy_MM_dd.print(yyyyMMdd.parseDateTime(fecha))
  }
  /**
   * User Defined Function to generate the "idf_cto_supra"
   */
  def getIdCtoSupra = udf{(cod_entidad:String,cod_centro:String,num_cuenta:String,cod_producto:String,cod_subprodu:String,cod_divisa:String) => {
    // A null component is rendered as the text "null". A component containing '_' shifts every
    // field when the id is split again.
    s"${cod_entidad}_${cod_centro}_${num_cuenta}_${cod_producto}_${cod_subprodu}_${cod_divisa}"
  }}

  def getidCtoSupraFields(idf_cto_supra:String): Map[String,Any] = {
    // Fewer than six '_' parts makes an index out of range throw, here and in the single-field
    // extractors below.
    val sep = idf_cto_supra.split('_')
    Map("cod_entidad"->sep(0),
        "cod_centro"->sep(1),
        "num_cuenta"->sep(2),
        "cod_producto"->sep(3),
        "cod_subprodu_altair"->sep(4),
        "cod_divisa"->sep(5))
  }

  def getCodEntidadFromIdCtoSupra = udf((idf_cto_supra:String) => {
    idf_cto_supra.split('_')(0)
  })
  def getCodCentroFromIdCtoSupra = udf((idf_cto_supra:String) => {
    idf_cto_supra.split('_')(1)
  })
  def getNumCuentaFromIdCtoSupra = udf((idf_cto_supra:String) => {
    idf_cto_supra.split('_')(2)
  })
  def getCodProductoFromIdCtoSupra = udf((idf_cto_supra:String) => {
    idf_cto_supra.split('_')(3)
  })
  def getCodSubproduAltairFromIdCtoSupra = udf((idf_cto_supra:String) => {
    idf_cto_supra.split('_')(4)
  })
  def getCodDivisaFromIdCtoSupra = udf((idf_cto_supra:String) => {
    idf_cto_supra.split('_')(5)
  })

  def restoreCodProductoSubprodu = udf((cod_altair:String, cod:String) => {
                                          // cod_altair wins unless it is null. An empty string is
                                          // still kept.
                                          if(cod_altair == null) cod else cod_altair})

  /**
    *  User Defined Function that calculates the days between fec_data and fec_ven
    */
  def getDiasParaVcto = udf ((fec_ven: Int, fec_data: Int) => {
    fec_ven match {
      // 0 stands for no due date. Past due dates are clamped to 0 rather than going negative.
      case 0 => 0
      case _ => val dateformat = DateTimeFormat.forPattern("yyyyMMdd")
        val dias_para_vcto = Days.daysBetween(dateformat.parseDateTime(fec_data.toString),
          dateformat.parseDateTime(fec_ven.toString)).getDays
        if (dias_para_vcto > 0) dias_para_vcto
        else 0
    }
  })

  /**
    * Function that calculates the months between 2 dates
    */
  def monthsBetweenyyyyMMdd(fec_start:Int, fec_end:Int) : Option[Int] = {
    // 10101 and 99991231 are treated as missing dates, giving None
    val fec_venc = fec_end match {
      // The null goes through null.toString inside the Try, which throws, so the result becomes
      // None. An unparseable fec_start also gives None. Only whole months are counted.
      case 10101 => null
      case 99991231 =>  null
      case _ => fec_end
    }

    val dateformat = DateTimeFormat.forPattern("yyyyMMdd")

    Try{
      Months.monthsBetween(dateformat.parseDateTime(fec_start.toString),
                            dateformat.parseDateTime(fec_venc.toString)).getMonths
    } match {
      case Success(months) => Some(months)
      case Failure(_) => None
    }
  }

  def previousMonthStartEndDateyyyyMMdd(date:String):(String,String) = {
    val dateformat = DateTimeFormat.forPattern("yyyyMMdd")
    val today = dateformat.parseDateTime(date)
    // minusMonths clamps the day to the target month, and only the month is used afterwards.
    val start = dateformat.print(today.minusMonths(1).dayOfMonth().withMinimumValue)
    val end = dateformat.print(today.minusMonths(1).dayOfMonth().withMaximumValue)
    (start,end)
  }

  /**
    *  User Defined Function that calculates the months between fec_data and fec_ven
    */
  def getNumMesesVencimiento = udf ((fec_data: Int, fec_ven: Int ) => {
    monthsBetweenyyyyMMdd(fec_data,fec_ven)
  })

  def negIntToNull = udf ((value: Int) => {
    // The Option lets negatives become SQL null instead of a sentinel value.
    if(value < 0) None else Some(value)
  })

  /**
    *  User Defined Function that calculates the months between fec_alta_cto and fec_data
    */
  def getNumMesesVigencia = udf((fec_alta_cto: Int, fec_data: Int ) => {
    monthsBetweenyyyyMMdd(fec_alta_cto,fec_data)
  })

  /**
   * User Defined Function to calculate ind_moroso according to business rules
   */
  def getIndMoroso = udf ((imp_riesgo: Double,cod_marca:String,cod_marca_definitiva:String,cod_producto:String,
                           cod_subprodu_altair:String,
                           P_s_Fallidos:String, P_s_Prestamos_Refinanciacion:String, P_s_Gestion_y_Mora:String,
                           P_s_Subproducto_Saldos_Dudosos:String, P_s_Marca_Mora:String ) => {
    if( imp_riesgo > 0 && !P_s_Fallidos.split(',').contains(cod_marca) &&
        ((P_s_Prestamos_Refinanciacion.split(',').contains(cod_producto)
          && P_s_Subproducto_Saldos_Dudosos.split(',').contains(cod_subprodu_altair))
          || P_s_Gestion_y_Mora.split(',').contains(cod_producto)
          || P_s_Marca_Mora.split(',').contains(cod_marca_definitiva)) ) 1
    else 0
  })

  /**
   * User Defined Function to calculate ind_sustandard according to business rules
   */
  def getIndSubstandard = udf ((num_dia_demora: Int, codigo_marca: String) => {
    (((num_dia_demora>=30)&&(num_dia_demora<=110)),codigo_marca) match {
      // The delay bounds 30 and 110 are inclusive, and only marks NO and IR count.
      case (true,"NO") | (true,"IR") => 1
      case _ => 0
    }
  })
  /**
   * User Defined Function to check if n is inclusively between left and right
   */
  def isInRange = udf( (n:Int,left:Int,right:Int) => {
    if( (n >= left) && (n <= right ) ) 1
    else 0
  })

  /**
   * User Defined Function to calculate imp_entrada_mora, imp_salida_mora, imp_incremento_mora or imp_decremento_mora
   *   according to business rules
   */
  def getImporteMora = udf ((ind_moroso_anterior: Int, ind_moroso: Int, imp_riesgo_anterior: Double, imp_riesgo: Double, tipo_importe: String) => {
    (ind_moroso_anterior, ind_moroso, imp_riesgo > imp_riesgo_anterior, tipo_importe) match {
      // When tipo_importe is missing from every case, a MatchError fails the task. Equal risk
      // falls into the false branch, so a decrement of 0.0 results.
      case ( 0 , 1 , _ , "imp_entrada_mora") => imp_riesgo
      case ( 1 , 0 , _ , "imp_salida_mora") => imp_riesgo_anterior
      case ( 1 , 1 , true , "imp_incremento_mora") => imp_riesgo - imp_riesgo_anterior
      case ( 1 , 1 , false, "imp_decremento_mora") => imp_riesgo_anterior - imp_riesgo
      case ( _ , _ , _ , "imp_entrada_mora" | "imp_salida_mora" | "imp_incremento_mora" | "imp_decremento_mora") => 0.0
    }
  })

  /**
   * User Defined Function to calculate imp_valor_real according to business rules
   */
  def getImpValorReal = udf ((imp_tas_orig: Double, imp_ult: Double) => {
    if(imp_tas_orig > imp_ult) imp_ult
    else imp_tas_orig
  })

  /**
   * User Defined Function to map imp_lim_cpra_cuo to imp_lim_credito_ml if cod_producto belong to P_S_TARJETAS categories
   */
  def mapImpLimCpraCuoToImpLimCreditoMlUdf = udf ((cod_producto: String, imp_lim_credito_ml: Double, imp_lim_cpra_cuo: Double, p_s_tarjetas:String) =>{
    // Codes are matched exactly after the split, without trimming, unlike getInd1MasReco.
    val cod_producto_list = p_s_tarjetas.split(',')
    if (cod_producto_list.contains(cod_producto)) imp_lim_cpra_cuo else imp_lim_credito_ml})

  /**
   * User Defined Function to make conversion of importe to contravalor if cod_subprodu belong to @cod_subproducto_list
   */
  def contravalorarAsdo = udf ((importe: Double, cod_subprodu: String, cotizacion: Double, cod_subproducto_list:String) =>{
    val cod_subproducto_list_splitted = cod_subproducto_list.split(',')
    if (cod_subproducto_list_splitted.contains(cod_subprodu)) importe * cotizacion else importe})

  def updateExpectedLossIfRequiredUdf = udf((pd_lt_ifrs9_temporal: String, pd_lt_ifrs9_temporal_post_mod: String) =>
    Option(pd_lt_ifrs9_temporal) match {
      // A null or empty value falls back to the post-modification value, even if that is also
      // null.
      case None | Some("") => pd_lt_ifrs9_temporal_post_mod
      case _ => pd_lt_ifrs9_temporal
  })

  object udfPrintUtility{

    def print(data:String):Unit = {

      println(data)

    }

  }

  /**
    * @return a Dataframe with numPartitions*df.count rows.
    */
  def replicateSmallTable(df: DataFrame, numPartitions: Int): DataFrame = {
    val range = (0 until numPartitions)
    // limit(0) gives an empty frame with df's schema plus fakeKey, so unionAll, which matches by
    // position, lines up with every copy.
    val emptyDF = df.withColumn("fakeKey",lit(0)).limit(0)
    // With numPartitions 3 and 10 rows, the result has 30 rows, and fakeKey 0, 1 and 2 each tag a
    // full copy.
    range.foldLeft(emptyDF) ( (acc, i) => {
      acc.unionAll(df.withColumn("fakeKey",lit(i)))
    }).repartition(numPartitions,col("fakeKey"))
  }

  /**
    * @return a DataFrame with a new column called FakeKey with random values between 0 and numPartitions-1.
    */
  def addFakeKey(df: DataFrame, numPartitions: Int): DataFrame = {
    // Rounding rand() * (n - 1) gives integers 0..n-1, but both ends get half the share. With n =
    // 4, 0 and 3 each get about 1/6 of the rows, and 1 and 2 each get about 1/3. With n = 1 every
    // key is 0.
    df.withColumn("fakeKey",
      round(lit(numPartitions - 1).cast(DoubleType) * rand()).cast(IntegerType)
    ).repartition(numPartitions,col("fakeKey"))
  }

  def getInd1MasReco = udf((cod_productd_cod_subprodd:Seq[String],
                            ind_refinanciacion:String,
                            P_s_Prestamos_Refinanciacion:String,
                            P_s_Producto_Mora:String,
                            P_s_Refinanciados_Limite_Inf:String,
                            P_s_Refinanciados_Limite_Sup:String) => {

    val P_s_Prestamos_Refinanciacion_split = P_s_Prestamos_Refinanciacion.split(',').map(_.trim)
    val P_s_Producto_Mora_split = P_s_Producto_Mora.split(',').map(_.trim)
    // A null refinancing indicator counts as "0", so no entry can qualify.
    val ind_ref = Option(ind_refinanciacion).getOrElse("0")

    val ind1masrecoArray:Seq[Int] = Option(cod_productd_cod_subprodd).getOrElse(Seq.empty[String]).map{t =>
      // Entries must be exactly "product#subproduct". Anything else contributes 0.
      val tsplit = t.split('#')
      if(tsplit.length != 2) 0
      else{
        val cod_productd = tsplit(0)
        val cod_subprodd = tsplit(1)

        if (  (P_s_Prestamos_Refinanciacion_split.contains(cod_productd) && ind_ref == "1")
          || ( P_s_Producto_Mora_split.contains(cod_productd)
            && ind_ref == "1"
            && cod_subprodd >= P_s_Refinanciados_Limite_Inf
            && cod_subprodd <= P_s_Refinanciados_Limite_Sup ) ) 1
        else 0
      }
    }

    // The result is 1 if any entry qualifies. A null or empty list gives 0.
    if (ind1masrecoArray.contains(1)) 1 else 0
  })

  /**
    * Information regarding "traspaso" will be initially referenced in a recursive way, thus only original IDF_CTO_SUPRAs
    * that have really generated any movements will be considered
    */
  def idfCtoSupraOriginalFromCierres(df:DataFrame, num_max_iter:Int):DataFrame = {

    def go(dfIter:DataFrame, stop:Boolean, iteration:Int):DataFrame = {

      // The RDD is checkpointed every fourth iteration (4, 8, …) because iterations start at 1;
      // the RDD's count is the action that makes the checkpoint get written, and the frame rebuilt
      // from it carries on with its lineage cut.
      val df = if (iteration % 4 == 0) { // checkpoint every 4 iterations
        dfIter.rdd.checkpoint()
        dfIter.rdd.count()
        dfIter.sqlContext.createDataFrame(dfIter.rdd, dfIter.schema)
      } else dfIter

      println(s">>> Proceso recursivo de obtención de idf_cto_supra_original. Número de iteración: $iteration")
      // A result whose stop flag was set during iteration num_max_iter is returned, not thrown.
      if (!stop && iteration > num_max_iter) throw {
        val excMsg = s">>> El proceso recursivo de obtención de idf_cto_supra_original no ha terminado después de $iteration iteraciones. ¿Existe alguna relación circular en las tablas de relacion_cierre_sucursal?"
        new Exception(excMsg)
      }
      if (stop) {
        df
      }
      else {

        val t2 = df.withColumnRenamed("idf_cto_supra", "idf_cto_supra_t2")
          .withColumnRenamed("idf_cto_supra_traspasado", "idf_cto_supra_traspasado_t2")

        // Each pass follows one more hop of the chain. With A→B and B→C, after one pass A points
        // to C, and rows whose target has no further transfer keep their value through the
        // coalesce.
        val joined = df.join(t2, df("idf_cto_supra_traspasado") === t2("idf_cto_supra_t2"), "left_outer").drop("idf_cto_supra_t2")
        // Stopping happens when no row found a further hop; that pass changes nothing, so it
        // returns the same result one call later.
        val stopCount = joined.filter("idf_cto_supra_traspasado_t2 is not null").count
        val mustStop = if(stopCount == 0) true else false
        val ret = joined.withColumn("idf_cto_supra_traspasado", expr("coalesce(idf_cto_supra_traspasado_t2,idf_cto_supra_traspasado) as idf_cto_supra_traspasado")).drop("idf_cto_supra_traspasado_t2")
        go(ret,mustStop,iteration + 1)
      }
    }
    // A row whose transferred id is null stays null, so its original id is null.
    go(df,false,1).withColumnRenamed("idf_cto_supra_traspasado","idf_cto_supra_original").select("idf_cto_supra","idf_cto_supra_original")
  }
}
