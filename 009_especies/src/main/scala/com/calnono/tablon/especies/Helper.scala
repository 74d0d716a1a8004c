/*
 * Converts date strings between yyyyMMdd and yyyy-MM-dd with Joda-Time, and builds Spark UDFs that
 * compute per-row position amounts (revaluation, realized result, clean P&L, position value,
 * intermediation, cash, provision) from initial and final positions, traded quantities and prices.
 * It also runs lookups against a calendar table to find working days. Each calendar lookup first
 * asks ArdaExtensions.getMaxDataDatePart for a partition, then runs an SQL string and takes the
 * first column of the first row. first() fails when the query returns no rows. The only state
 * involved is the logger and the implicit SQLContext that callers supply; each UDF def builds a
 * new UserDefinedFunction on every call.
 */
package com.calnono.tablon.especies

import com.calnono.arda.extensions.ArdaExtensions
import org.apache.log4j.Logger
import org.apache.spark.sql.{SQLContext, UserDefinedFunction}
import org.joda.time.format.{DateTimeFormat}
import org.joda.time.{Days, Months, DateTime}

import scala.util.Try

object Helper {
  import org.apache.spark.sql.functions.udf

  val logger: Logger = Logger.getLogger(getClass.getName)

  // "yyyyMMdd" => "yyyy-MM-dd"
  def yyyyMMdd_TO_yyyy_MM_dd(fecha: String): String = {
    // Both formatters are built again on every call; parseDateTime throws IllegalArgumentException
    // when the text does not match the pattern, and nothing here catches it.
    val yyyyMMdd       = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd     = DateTimeFormat.forPattern("yyyy-MM-dd")
    yyyy_MM_dd.print(yyyyMMdd.parseDateTime(fecha))
  }

  // "yyyy-MM-dd" => "yyyyMMdd"
  def yyyy_MM_dd_TO_yyyyMMdd(fecha: String): String = {
    val yyyyMMdd        = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd      = DateTimeFormat.forPattern("yyyy-MM-dd")
    yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
  }

  // UserDefinedFunction => yyyy_MM_dd_TO_yyyyMMdd
  def yyyy_MM_dd_TO_yyyyMMdd_udf: UserDefinedFunction = udf((fecha: String ) => {
    val yyyyMMdd        = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd      = DateTimeFormat.forPattern("yyyy-MM-dd")
    yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
  })

  // ("yyyy-MM-dd","yyyy-MM-dd") => Integer days
  def get_num_dias_entre_fechas(fecha_inicial: String, fecha_final: String): Int = {
    val dateformat     = DateTimeFormat.forPattern("yyyy-MM-dd")
    // Counts whole days from the first date to the second, so the result is negative when
    // fecha_final is earlier than fecha_inicial.
    Days.daysBetween(dateformat.parseDateTime(fecha_inicial),dateformat.parseDateTime(fecha_final)).getDays
  }

  /**
   * numDiasAnio is compared by string equality against three code columns, in order; if two codes
   * hold the same value, the earlier branch wins. The Option result becomes a nullable integer
   * column.
   */
  def transform_num_dias_anio_udf: UserDefinedFunction = udf((numDiasAnio: String, fec_info: String,treseiscinco: String,tresesenta: String, rea: String)=>
  { if (treseiscinco==numDiasAnio) {
    Some(365)
  } else if (tresesenta==numDiasAnio) {
    Some(360)
  } else if (rea==numDiasAnio) {
    // Going back one calendar year from fec_info and counting days gives 366 when that span
    // contains a 29 February, otherwise 365.
    val dateformat     = DateTimeFormat.forPattern("yyyy-MM-dd")
    // None when fec_info cannot be parsed
    Try(Days.daysBetween(dateformat.parseDateTime(fec_info).minusYears(1),dateformat.parseDateTime(fec_info)).getDays).toOption
  } else {
    None
  }
  })

  // imp_revaluo_dia_x UDF
  def get_imp_revaluo_dia_x_udf: UserDefinedFunction = udf((num_posicion_inicial: Double,num_posicion_final: Double,precio_compra: Double,precio_venta: Double,precio_mercado: Double, num_cantidad_comprada: Double, num_cantidad_vendida: Double) => {
    // A product of zero or less means the position changed sign or one side is flat. Example:
    // initial 10, final -5, precio_venta 100, precio_mercado 98 gives -1 * -5 * 2 = 10.
    if (num_posicion_final*num_posicion_inicial<=0) {
      if (num_posicion_inicial>0) // DeshacL
        -1*num_posicion_final*(precio_venta-precio_mercado)
      else { // Deshac S. if nPosIni < 0
        // From short to long, the new long amount is revalued from the purchase price to the
        // market price.
        if(num_posicion_final>0)
          num_posicion_final*(precio_mercado-precio_compra)
        else // nPosFinal <= 0
          // Also reached when the initial position is zero and the final one is not positive.
          num_posicion_final*(precio_mercado-precio_venta)
      }
    } else { // no cambia de signo la posicion
      if (num_posicion_inicial>0) // compras netas en exceso
        // Only purchases beyond sales are revalued. Example: bought 8, sold 3, compra 100, mercado
        // 103 gives 5 * 3 = 15; with sales above purchases, maximo floors the amount at 0.
        maximo(num_cantidad_comprada-num_cantidad_vendida,0.0)*(precio_mercado-precio_compra)
      else // ventas netas en exceso
        -1*maximo(num_cantidad_vendida-num_cantidad_comprada,0.0)*(precio_mercado-precio_venta)
    }
  })

  // imp_revaluo_dia_ant_merc UDF
  def get_imp_revaluo_dia_ant_merc_udf: UserDefinedFunction = udf((num_posicion_inicial: Double,num_posicion_final: Double,precio_mercado: Double,precio_mercado_ant: Double, num_cantidad_comprada: Double, num_cantidad_vendida: Double) => {
    // A sign change or a flat side gives 0. Otherwise the part of yesterday's position still held
    // is moved by the market price change. Example for longs: initial 10, sold 4, bought 1, price
    // 100 to 102 gives (10 - 3) * 2 = 14.
    if (num_posicion_final*num_posicion_inicial<=0) { // deshago la total.
      // Si cambia de signo la posicion, me he deshecho del total de lo que habia el dia anterior
      0
    } else if (num_posicion_inicial<0) { // tenia cortos
      (num_posicion_inicial+maximo(num_cantidad_comprada-num_cantidad_vendida,0.0))*(precio_mercado - precio_mercado_ant)
    } else {// tenia largos
      (num_posicion_inicial-maximo(num_cantidad_vendida-num_cantidad_comprada,0.0))*(precio_mercado - precio_mercado_ant)
    }
  })

  // imp_realizado_x UDF
  def get_imp_realizado_x_udf: UserDefinedFunction = udf((num_posicion_inicial: Double,num_posicion_final: Double,precio_compra: Double,precio_venta: Double,precio_mercado_ant: Double, num_cantidad_comprada: Double, num_cantidad_vendida: Double) => {
    if (num_posicion_final*num_posicion_inicial<=0) {
      if (num_posicion_inicial>0) // DeshacL
        // The whole previous long is realized at the sale price against the previous market price.
        // Example: initial 10, venta 105, mercado_ant 100 gives 50.
        num_posicion_inicial*(precio_venta-precio_mercado_ant)
      else if (num_posicion_inicial==0) { // nueva pos
        // The multiplier is zero here, so the result is 0.0 for any finite purchase price.
        num_posicion_inicial*precio_compra // es cero seguro
      } else { // Deshac S. if nPosIni < 0
        // Example: initial -10, compra 95, mercado_ant 100 gives -10 * -5 = 50, a gain on closing
        // the short below the previous mark.
        num_posicion_inicial*(precio_compra-precio_mercado_ant)
      }
    } else { // no cambia de signo la posicion
      if (num_posicion_inicial>0) // ventas netas en exceso
        // Sales beyond purchases realize against the previous market price. Example: sold 6,
        // bought 2, venta 101, mercado_ant 100 gives 4.
        maximo(num_cantidad_vendida-num_cantidad_comprada,0.0)*(precio_venta-precio_mercado_ant)
      else // compras netas en exceso
        -1*maximo(num_cantidad_comprada-num_cantidad_vendida,0.0)*(precio_compra-precio_mercado_ant)
    }
  })

  // imp_clean_pl_x UDF
  def get_imp_clean_pl_x_udf: UserDefinedFunction = udf((num_posicion_inicial: Double,precio_mercado: Double,precio_mercado_ant: Double,imp_cupones: Double) => {
    // With a zero initial position, both branches return just imp_cupones; otherwise the result is
    // the held amount times the day's price move plus coupons.
    if (num_posicion_inicial==0) {
      num_posicion_inicial*precio_mercado+imp_cupones
    } else {
      num_posicion_inicial*(precio_mercado-precio_mercado_ant)+imp_cupones
    }
  })

  // imp_posicion_x UDF
  def get_imp_posicion_x_udf: UserDefinedFunction = udf(( num_posicion_final: Double,precio_mercado: Double) => {
    num_posicion_final*precio_mercado
  })

  // imp_intermediacion UDF
  def get_imp_intermediacion_udf: UserDefinedFunction = udf((num_cantidad_comprada: Double, num_cantidad_vendida: Double, precio_compra: Double, precio_venta: Double) => {
    // Only the quantity both bought and sold earns the spread. Example: bought 10 at 99, sold 6 at
    // 101 gives 6 * 2 = 12.
    minimo(num_cantidad_comprada,num_cantidad_vendida)*(precio_venta-precio_compra)
  })

  // imp_cash UDF
  def get_imp_cash_udf: UserDefinedFunction = udf((num_cantidad_comprada: Double, num_cantidad_vendida: Double, precio_compra: Double, precio_venta: Double) => {
    // Sales add cash and purchases subtract it. Example: sell 5 at 10, buy 3 at 12 gives 50 - 36 =
    // 14.
    num_cantidad_vendida * precio_venta - num_cantidad_comprada * precio_compra
  })

  // coef_carry_indexado UDF
  def get_coef_carry_indexado_udf: UserDefinedFunction = udf((num_cantidad_comprada: Double, num_cantidad_vendida: Double, precio_compra: Double, precio_venta: Double, imp_cupones: Double, coef_factor_acumulado_especie: Double) => {
    (num_cantidad_comprada * precio_compra - num_cantidad_vendida * precio_venta - imp_cupones) / coef_factor_acumulado_especie
  })

  // provision_amount UDF
  def get_provision_amount_udf: UserDefinedFunction = udf((num_posicion_inicial: Double, arg_staging_provision_amount: Double,sumatot:Double) => {
    // Negative positions get 0. Other positions get a share of the provision proportional to the
    // position. Example: position 200 of sumatot 1000 with amount 50 gives 10. A zero sumatot
    // yields Infinity or NaN under Double division.
    if (num_posicion_inicial < 0){
      0 // ifrs9 no contiene posiciones negativas
    }else {
      arg_staging_provision_amount*num_posicion_inicial/sumatot
    }
  })

  def get_sum_posiciones_no_neg()(implicit sqlCtxt:SQLContext) : Double ={
    val query = StringBuilder.newBuilder

    // The query is built by appending fragments with their spacing kept; the inner select limits
    // rows to non-negative initial positions for one origin system and portfolio.
    query.append(s"select sum(num_posicion_inicial) from ")
    query.append(s"( select cod_sis_origen, cod_especie, cod_cartera,  num_posicion_inicial ")
    query.append(s" from  where num_posicion_inicial >= 0 and ")
    query.append(s"cod_sis_origen = 'MESAMF' and cod_cartera='ALC'")
    query.append(s" ) suma")

    // The aggregate without GROUP BY returns a single row, whose first column is read as a Double.
    sqlCtxt.sql(query.toString()).map(row => row.getDouble(0)).first()
  }


  // num_meses UDF
  def get_num_meses_udf: UserDefinedFunction = udf((fec_info: String,fec_inicio_emision: String)=>
    { val dateformat     = DateTimeFormat.forPattern("yyyy-MM-dd")
      // Counts whole months from emission to fec_info, dropping any partial month; it is negative
      // when fec_info is earlier, and None when either date fails to parse.
      Try(Months.monthsBetween(dateformat.parseDateTime(fec_inicio_emision),dateformat.parseDateTime(fec_info)).getMonths()).toOption
    })

  // Returns the post-modification expected loss when the temporal one is missing or empty
  // and num_meses_vigencia equals num_meses_vigencia_target; otherwise keeps the temporal one
  def updateExpectedLossIfRequiredUdf = udf((pd_lt_ifrs9_temporal:String,pd_lt_ifrs9_temporal_post_mod:String,num_meses_vigencia:Int,num_meses_vigencia_target:Int) => ((Option(pd_lt_ifrs9_temporal),num_meses_vigencia) match {
    // Option turns a null column value into None, so null and the empty string both pick the
    // post-modification value, but only when the month counts match; the inner match yields a 0/1
    // flag that the outer match turns into the returned column.
    case (None, num_meses_vigencia) if (num_meses_vigencia_target == num_meses_vigencia) => 1
    case (Some(""), num_meses_vigencia) if (num_meses_vigencia_target == num_meses_vigencia) => 1
    case _ => 0
  }) match {
    // The temporal value is returned unchanged, including a null.
    case 0 => pd_lt_ifrs9_temporal
    case 1 => pd_lt_ifrs9_temporal_post_mod
  })

  // Larger of the two values
  def maximo(Valor1: Double, Valor2: Double): Double = {
    // Ties return Valor1; because any comparison with NaN is false, a NaN in Valor1 makes this
    // return Valor2.
    if (Valor1 >= Valor2) Valor1 else Valor2
  }
  // Smaller of the two values
  def minimo(Valor1: Double, Valor2: Double): Double = {
    // Same tie and NaN behaviour as maximo: equal values return Valor1, and a NaN in Valor1
    // returns Valor2.
    if (Valor1 <= Valor2) Valor1 else Valor2
  }

  def getDayBefore(schema_table_name:String,loadDate:String)(implicit sqlCtxt:SQLContext): String={
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(schema_table_name,loadDate)(sqlCtxt)
    // loadDate is matched against fec_yyyymmdd, so it must be in yyyyMMdd form; the result is the
    // previous working day stored for that date in the chosen partition.
    val query = s"select laborable_anterior_yyyymmdd from $schema_table_name where fec_yyyymmdd='$loadDate' and data_date_part = '$max_data_date_part'"
    sqlCtxt.sql(query).map { row => row.getString(0) }.first()
  }

  def firstDayYear(schema_table_name:String,loadDate:String)(implicit sqlCtxt:SQLContext): String={
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(schema_table_name,loadDate)(sqlCtxt)
    // A date qualifies when its previous working day lies in an earlier year, it falls in the year
    // of loadDate and it is not marked as a holiday; that is the first working day of loadDate's
    // year. Unlike the other lookups, this one returns the dashed yyyy-MM-dd column.
    val query = s"select fec_yyyy_mm_dd from ${schema_table_name} where (substr(laborable_anterior_yyyymmdd,1,4)) < (substr(fec_yyyymmdd,1,4)) and substr(${loadDate}, 1, 4) = substr(fec_yyyymmdd, 1, 4) and cod_tip_festivo is null and data_date_part = '${max_data_date_part}'"
    sqlCtxt.sql(query).map { row => row.getString(0) }.first()
  }

  def getLastWeekDayMonthBefore(schema_table_name:String,loadDate:String)(implicit sqlCtxt:SQLContext): String={
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(schema_table_name,loadDate)(sqlCtxt)
    // Same lookup as getDayBefore, but it reads the stored working day of the previous month.
    val query = s"select laborable_mes_anterior_yyyymmdd from $schema_table_name where fec_yyyymmdd='$loadDate' and data_date_part = '$max_data_date_part'"
    sqlCtxt.sql(query).map { row => row.getString(0) }.first()
  }

  /**
   * Given year and month, returns the data_date_part of the laborable day that is in position 'n'
   */
  def nLaborableMes(database:String,data_date_part:String, n:Int, anio:Int, mes:Int)
           (implicit sqlCtxt:SQLContext): String={
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(s"$database.calendario",data_date_part)(sqlCtxt)
    val qry =
      // row_number numbers the month's working days in date order starting at 1, so i = n picks
      // the nth one. When n exceeds the number of working days, no row comes back and first()
      // fails.
      s"""
         |select fec_yyyymmdd from
         |(
         |   select fec_yyyy_mm_dd, fec_yyyymmdd,
         |   row_number() over (order by fec_yyyymmdd) as i
         |   from $database.calendario
         |   where data_date_part = '$max_data_date_part' and
         |   anio = $anio and
         |   mes = $mes
         |   and flag_laborable = 1
         |) foo
         |where i = $n
     """.stripMargin
    sqlCtxt.sql(qry).map { row => row.getString(0) }.first()
  }

  // Checks if data_date_part is the 5th laborable day of the month.
  def esQuintoLaborableMes(database:String,data_date_part:String)
           (implicit sqlCtxt:SQLContext): Boolean={
    // data_date_part is read as yyyyMMdd; toInt throws NumberFormatException if the year or month
    // slice is not numeric.
    val anio: Int = data_date_part.slice(0,4).toInt
    val mes: Int = data_date_part.slice(4,6).toInt
    val s: String = nLaborableMes(database, data_date_part, 5, anio, mes)
    // The comparison is plain string equality, so data_date_part must use the same yyyyMMdd form
    // as fec_yyyymmdd.
    s == data_date_part
  }

  def tipoTablon(param:String, database:String, data_date_part:String)
                (implicit sqlCtxt:SQLContext): String={
    // The calendar is queried only for "IDA", which becomes "MENSUAL" on the fifth working day of
    // the month. Any other value is returned unchanged.
    param match {
      case "IDA" =>
        if (esQuintoLaborableMes(database, data_date_part)) "MENSUAL"
        else param
      case x => x
    }
  }

  def ultimoLaborableMes(database:String,data_date_part:String, anio:Int, mes:Int)
           (implicit sqlCtxt:SQLContext): String={
    val max_data_date_part = ArdaExtensions.getMaxDataDatePart(s"$database.calendario",data_date_part)(sqlCtxt)
    val qry =
      // max over fixed-width yyyyMMdd strings orders them chronologically. A month with no working
      // days still yields one row holding null, so the method returns null instead of failing.
      s"""
         |select max(fec_yyyymmdd) from
         |(
         |   select fec_yyyy_mm_dd, fec_yyyymmdd,
         |   row_number() over (order by fec_yyyymmdd) as i
         |   from $database.calendario
         |   where data_date_part = '$max_data_date_part' and
         |   anio = $anio and
         |   mes = $mes
         |   and flag_laborable = 1
         |) foo
     """.stripMargin
    sqlCtxt.sql(qry).map { row => row.getString(0) }.first()
  }
  // "yyyyMMdd","3" => "yyyyMMdd"
  def dataDatePartMinusMonths(date: String, n_months: Int): String = {

    // substring throws on input shorter than eight characters; only the first eight are used.
    val year = date.substring(0, 4)
    val month = date.substring(4, 6)
    val day = date.substring(6, 8)
    val dateformat     = DateTimeFormat.forPattern("yyyy-MM-dd")
    // Joda clamps the day to the end of the target month. Example: day 31 minus one month, when
    // the previous month has 30 days, lands on day 30. A negative n_months moves forward.
    val yesterday : DateTime = dateformat.parseDateTime(s"$year-$month-$day")
      .minusMonths(n_months);
    yesterday.toString("yyyyMMdd")
  }

  /**
   * Checks the columns of a group of rows.
   * Return true if any of the checked columns has not a unique value
   */
  def pfIsAmbiguous(row: (Set[(String, Set[Any])])): Boolean = {
    // Each pair is a column name and the distinct values seen for it in the group. toMap keeps the
    // last pair when a name repeats. A size above 1 means the rows disagree. The || chain stops at
    // the first such column, so a name missing from the map throws NoSuchElementException only if
    // the check reaches it.
    val rowAsMap = row.toMap

    (rowAsMap("fec_info").size > 1 || rowAsMap("cod_sis_origen").size > 1 || rowAsMap("cod_especie").size > 1 || rowAsMap("cod_cartera").size > 1 || rowAsMap("cod_portafolio").size > 1
      || rowAsMap("cod_disponibilidad").size > 1 || rowAsMap("cod_especie_ac").size > 1 || rowAsMap("cod_especie_aire").size > 1
      || rowAsMap("cod_especie_mae").size > 1 || rowAsMap("cod_entidad").size > 1 || rowAsMap("cod_tip_instrumento").size > 1 || rowAsMap("cod_moneda_emision").size > 1
      || rowAsMap("cod_moneda_pago").size > 1 || rowAsMap("cod_tip_flujo").size > 1 || rowAsMap("fec_inicio_emision").size > 1 || rowAsMap("fec_vencimiento").size > 1
      || rowAsMap("num_dias_anio").size > 1 || rowAsMap("num_dia_mes").size > 1 || rowAsMap("coef_cer_fec_emision").size > 1 || rowAsMap("coef_cer_fec_vencimiento").size > 1
      || rowAsMap("imp_cotizacion_usd").size > 1 || rowAsMap("coef_tasa_carry").size > 1 || rowAsMap("precio_venta").size > 1 || rowAsMap("precio_compra").size > 1
      || rowAsMap("precio_mercado").size > 1 || rowAsMap("precio_devengado").size > 1 || rowAsMap("precio_contable").size > 1 || rowAsMap("num_cantidad_comprada").size > 1
      || rowAsMap("num_cantidad_vendida").size > 1 || rowAsMap("tir").size > 1 || rowAsMap("num_posicion_inicial").size > 1 || rowAsMap("num_posicion_final").size > 1
      || rowAsMap("tip_emisor").size > 1 || rowAsMap("cod_emisor").size > 1 || rowAsMap("imp_revaluo_dia_merc").size > 1
      || rowAsMap("imp_revaluo_dia_ant_merc").size > 1  || rowAsMap("imp_realizado_merc").size > 1 || rowAsMap("imp_neto_dia_merc").size > 1
      || rowAsMap("imp_clean_pl_merc").size > 1 || rowAsMap("imp_posicion_merc").size > 1 || rowAsMap("imp_bruto_dia_merc").size > 1
      || rowAsMap("imp_revaluo_dia_contable").size > 1 || rowAsMap("imp_revaluo_dia_ant_contable").size > 1 || rowAsMap("imp_realizado_contable").size > 1
      || rowAsMap("imp_neto_dia_contable").size > 1 || rowAsMap("imp_clean_pl_contable").size > 1 || rowAsMap("imp_posicion_contable").size > 1
      || rowAsMap("imp_bruto_dia_contable").size > 1 || rowAsMap("imp_intermediacion").size > 1 || rowAsMap("imp_cost_of_carry").size > 1
      || rowAsMap("imp_cupones").size > 1 || rowAsMap("imp_cash").size > 1 || rowAsMap("coef_carry_indexado").size > 1 || rowAsMap("cod_portafolio_seg").size > 1
      || rowAsMap("provision_amount").size > 1 || rowAsMap("pd_lt_ifrs9_temporal").size > 1 || rowAsMap("final_stage").size > 1 || rowAsMap("num_meses_vigencia").size > 1
      || rowAsMap("portfolio_ifrs9").size > 1 || rowAsMap("num_plazo_remanente").size > 1 || rowAsMap("imp_neto_mes_merc").size > 1
      || rowAsMap("precio_venta_liq").size > 1 || rowAsMap("precio_compra_liq").size > 1 || rowAsMap("num_cantidad_comprada_liq").size > 1
      || rowAsMap("num_cantidad_vendida_liq").size > 1 || rowAsMap("imp_revaluo_dia_merc_liq").size > 1
      || rowAsMap("imp_revaluo_dia_ant_merc_liq").size > 1  || rowAsMap("imp_realizado_merc_liq").size > 1 || rowAsMap("imp_neto_dia_merc_liq").size > 1
      || rowAsMap("imp_clean_pl_merc_liq").size > 1 || rowAsMap("imp_posicion_merc_liq").size > 1 || rowAsMap("imp_bruto_dia_merc_liq").size > 1
      || rowAsMap("imp_revaluo_dia_contable_liq").size > 1 || rowAsMap("imp_revaluo_dia_ant_contable_liq").size > 1 || rowAsMap("imp_realizado_contable_liq").size > 1
      || rowAsMap("imp_neto_dia_contable_liq").size > 1 || rowAsMap("imp_clean_pl_contable_liq").size > 1 || rowAsMap("imp_posicion_contable_liq").size > 1
      || rowAsMap("imp_bruto_dia_contable_liq").size > 1 || rowAsMap("imp_intermediacion_liq").size > 1 || rowAsMap("imp_cost_of_carry_liq").size > 1
      || rowAsMap("imp_cash_liq").size > 1 || rowAsMap("coef_carry_indexado_liq").size > 1  || rowAsMap("imp_neto_mes_merc_liq").size > 1
      || rowAsMap("num_posicion_final_liq").size > 1 || rowAsMap("imp_cupones_liq").size > 1 || rowAsMap("num_posicion_inicial_liq").size > 1
      || rowAsMap("imp_rof_dia_alco").size > 1 || rowAsMap("imp_margen_dia_alco").size > 1|| rowAsMap("periodicidad").size > 1)
  }

}
