package com.calnono.tablon.derivados

import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.udf
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat

import scala.util.Try

object TableOperations {

  /**
   * The currency an NDF buys: the operation's currency when its direction is the buy code, else the local currency.
   */
  def computeCodMonedaCompraNdf = udf((codDirOperacion: String, codMoneda: String, codOperacion: String, codDivisa: String) =>
    if (codDirOperacion == codOperacion) codMoneda else codDivisa)

  /**
   * The currency an NDF sells: the operation's currency when its direction is the sale code, else the local currency.
   */
  def computeCodMonedaVentaNdf = udf((codDirOperacion: String, codMoneda: String, codVenta: String, codDivisa: String) =>
    if (codDirOperacion == codVenta) codMoneda else codDivisa)

  /**
   * The FX spot species of a currency pair, as the quote table keys it: USD and ARS give FX-USDARS-SPOT. A null
   * currency gives null.
   */
  def computeCodEspecieAC2 = udf((moneda1: String, moneda2: String) =>
    if (moneda1 == null || moneda2 == null) null else s"FX-$moneda1$moneda2-SPOT")

  /**
   * Operations of the NDF interface are NDFs; the swap legs keep the type they come with.
   */
  def computeCodTipOperacion = udf((interfaz: String, codTipOperacionPrevio: String, identificacionNdf: String) =>
    if (interfaz == identificacionNdf) identificacionNdf else codTipOperacionPrevio)

  /**
   * The buy direction is an entry and any other one an exit, whatever the interface and type.
   */
  def computeCodDirOperacion = udf((interfaz: String, codTipOperacion: String, codDirOperacionPrevio: String,
                                    codOperacion: String, codEntrada: String, codSalida: String) =>
    if (codDirOperacionPrevio == null) null else if (codDirOperacionPrevio == codOperacion) codEntrada else codSalida)

  /**
   * The market of an NDF interface operation is its previous type (the OTC NDF code, ROFEX or MAE); swap legs come
   * with no interface and have no market.
   */
  def computeCodMercadoNdf = udf((codTipOperacionPrevio: String, interfaz: String) =>
    if (interfaz == null) null else codTipOperacionPrevio)

  /**
   * The inverse of computeCodDirOperacion, in the source's codes: an entry is a buy and an exit a sale.
   */
  def decodeCodDirOperacionCruce = udf((codDirOperacion: String, codEntrada: String, codOperacion: String,
                                        codSalida: String, codVenta: String) =>
    if (codDirOperacion == codEntrada) codOperacion else if (codDirOperacion == codSalida) codVenta else codDirOperacion)

  private val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * The growth of the market's accumulated factor since the trade date (factor on fec_info / factor on the trade
   * date); 1 for a trade concluded on the load date, null when a factor is missing.
   */
  def computeCoefCarry = udf((fecConcertacion: String, coefFecInfo: java.lang.Double, coefConcertacion: java.lang.Double,
                              loadDate: String) =>
    if (fecConcertacion != null && fecConcertacion.replaceAll("-", "") == loadDate) Some(1.0)
    else if (coefFecInfo == null || coefConcertacion == null || coefConcertacion == 0) None
    else Some(coefFecInfo / coefConcertacion))

  /**
   * The last day of the month before fec_info (yyyy-MM-dd): 2024-01-15 gives 2023-12-31.
   */
  def computeFecMesAnterior = udf((fecInfo: String) =>
    Try(yyyy_MM_dd.print(yyyy_MM_dd.parseDateTime(fecInfo).withDayOfMonth(1).minusDays(1))).toOption)

  /**
   * The growth of the accumulated factor from the trade date to the previous month's end; 1 for trades concluded
   * after that day, null when a factor is missing.
   */
  def computeCoefCarryMesAnt = udf((fecInfo: String, fecConcertacion: String, coefMesAnterior: java.lang.Double,
                                    coefConcertacion: java.lang.Double, loadDate: String) => {
    val finMesAnterior = Try(yyyy_MM_dd.print(yyyy_MM_dd.parseDateTime(fecInfo).withDayOfMonth(1).minusDays(1))).toOption
    if (fecConcertacion != null && finMesAnterior.exists(fecConcertacion > _)) Some(1.0)
    else if (coefMesAnterior == null || coefConcertacion == null || coefConcertacion == 0) None
    else Some(coefMesAnterior / coefConcertacion)
  })

  /**
   * The carry of the year's accumulated results (MtM, past cash and financing) up to the previous month's end, for the
   * operations of the MGBO system; 0 for the others.
   */
  def computeImpCarryMesAnt = udf((codSisOrigen: String, impMtmAntAnual: java.lang.Double, impPastCashAnualAnt: java.lang.Double,
                                   impFinancingAnualAnt: java.lang.Double, coefCarryMesAnt: java.lang.Double, sisOrigenMgbo: String) =>
    if (codSisOrigen != sisOrigenMgbo) Some(0.0)
    else if (coefCarryMesAnt == null) None
    else Some((Option(impMtmAntAnual).map(_.doubleValue).getOrElse(0.0) + Option(impPastCashAnualAnt).map(_.doubleValue).getOrElse(0.0)
      + Option(impFinancingAnualAnt).map(_.doubleValue).getOrElse(0.0)) * (coefCarryMesAnt - 1)))

  /**
   * The days from fec_info to maturity (both yyyy-MM-dd) of an NDF; null for other types or unparseable dates.
   */
  def computePDias = udf((codTipOperacion: String, fecVencimiento: String, fecInfo: String, identificacionNdf: String) =>
    if (codTipOperacion != identificacionNdf) None
    else Try(Days.daysBetween(yyyy_MM_dd.parseDateTime(fecInfo), yyyy_MM_dd.parseDateTime(fecVencimiento)).getDays).toOption)

  /**
   * The currency whose curve discounts an NDF, as cod_divisa: the one it buys for an entry, the one it sells for an
   * exit, null for any other direction.
   */
  def computeMonedaFacDesc = udf((codDirOperacion: String, codMonedaCompraNdf: String, codMonedaVentaNdf: String,
                                  codEntrada: String, codSalida: String) =>
    if (codDirOperacion == codEntrada) codMonedaCompraNdf else if (codDirOperacion == codSalida) codMonedaVentaNdf else null)

  /**
   * The tenor of a curve point is the suffix of its species after the curve's code, as <number><D|M|Y>: v_curva
   * CURVA_USD_ and species CURVA_USD_3M give 3 periods of 30 days. An unreadable tenor gives 0.
   */
  def computeCantPeriodos = udf((codEspecieAire: String, vCurva: String) =>
    Try(codEspecieAire.stripPrefix(vCurva).dropRight(1).toInt).getOrElse(0))

  def computeDias = udf((codEspecieAire: String, vCurva: String) =>
    Try(codEspecieAire.takeRight(1)).getOrElse("") match {
      case "D" => 1
      case "M" => 30
      case "Y" => 365
      case _ => 0
    })

  /**
   * The rate at p_dias, linear between the two curve points (days, rate) around it and flat beyond the first and last
   * ones; null without points or days.
   */
  def computeInterpolacionFactorDescuento = udf((pDias: java.lang.Integer, plazoTasa: Seq[Row]) =>
    if (pDias == null || plazoTasa == null || plazoTasa.isEmpty) None
    else {
      val puntos = plazoTasa.map(r => (r.getInt(0), r.getDouble(1))).sortBy(_._1)
      val d = pDias.intValue
      Some(puntos.zip(puntos.tail).collectFirst {
        case ((d1, t1), (d2, t2)) if d >= d1 && d <= d2 && d2 > d1 => t1 + (t2 - t1) * (d - d1) / (d2 - d1)
      }.getOrElse(if (d <= puntos.head._1) puntos.head._2 else puntos.last._2))
    })

  /**
   * The discount factor of an annual rate (a fraction) over p_dias days, in simple interest on 365 days.
   */
  def computeFactorDescuento = udf((tasa: java.lang.Double, pDias: java.lang.Integer) =>
    if (tasa == null || pDias == null) None else Some(1 / (1 + tasa * pDias / 365.0)))

  /**
   * True when any listed column holds more than one value. A missing column throws NoSuchElementException.
   */
  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    val rowAsMap = row.toMap
    rowAsMap("cod_operacion_actual").size > 1 ||
      rowAsMap("cod_tip_operacion").size > 1 ||
      rowAsMap("cod_dir_operacion").size > 1 ||
      rowAsMap("cod_portafolio").size > 1 ||
      rowAsMap("cod_mercado_ndf").size > 1 ||
      rowAsMap("imp_npv_bco").size > 1 ||
      rowAsMap("imp_npv_cli").size > 1 ||
      rowAsMap("imp_mtm").size > 1 ||
      rowAsMap("imp_past_cash_act").size > 1 ||
      rowAsMap("imp_financing_act").size > 1 ||
      rowAsMap("imp_bruto_diario").size > 1 ||
      rowAsMap("imp_neto_diario").size > 1 ||
      rowAsMap("coef_carry").size > 1 ||
      rowAsMap("coef_factor_descuento").size > 1 ||
      rowAsMap("imp_fx_exposure").size > 1
  }
}
