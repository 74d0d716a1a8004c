/*
 * Converts date strings between the compact yyyyMMdd form and the dashed yyyy-MM-dd form, counts
 * the days between two dashed dates, finds the latest data_date_part partition of a Hive table up
 * to a load date, and tests whether grouped field values for a fixed-term deposit are ambiguous.
 * The date helpers come as plain methods for driver code and as Spark UDFs for DataFrame columns.
 * The methods share no state except the logger, so they can be called in any order.
 */
package com.calnono.tablon.plazofijodg

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._
import org.apache.log4j.Logger
import org.joda.time.format.DateTimeFormat
import org.joda.time.Days
import scala.util.{Success, Failure, Try}

object Helper {

  val logger = Logger.getLogger(this.getClass.getName)
  
  /**
   * Parses with the compact pattern and prints with the dashed one, so an input not in exactly
   * yyyyMMdd form makes parseDateTime throw instead of returning a value.
   */
  def yyyyMMdd_TO_yyyy_MM_dd(fecha: String): String = {
    val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
    yyyy_MM_dd.print(yyyyMMdd.parseDateTime(fecha))
  }
  
  /**
   * Mirror of the method above: the dashed input is parsed, then printed without separators.
   */
  def yyyy_MM_dd_TO_yyyyMMdd(fecha: String): String = {
    val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
    yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
  }

  /**
   * Column version of the dashed-to-compact conversion; unlike get_num_dias it has no Try, so a
   * malformed value fails the Spark task instead of yielding null.
   */
  def yyyy_MM_dd_TO_yyyyMMdd_udf = {
    udf[String,String] (fecha => {
      val yyyyMMdd = DateTimeFormat.forPattern("yyyyMMdd")
      val yyyy_MM_dd = DateTimeFormat.forPattern("yyyy-MM-dd")
      yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
    })
  }

  /**
   * Both dates use the dashed pattern; the result is negative when fecha_final is earlier, e.g.
   * swapping two consecutive days gives -1 instead of 1.
   */
  def get_num_dias_entre_fechas(fecha_inicial: String, fecha_final: String): Int = {
    val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")

    Days.daysBetween(dateformat.parseDateTime(fecha_inicial), dateformat.parseDateTime(fecha_final)).getDays()
  }

  def get_num_dias = {
    // Returning Option[Int] gives a nullable integer column, so rows whose dates cannot be parsed
    // become null instead of failing the whole job.
    udf[Option[Int],String,String] ((fecha_inicial, fecha_final) => {
      val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")

      Try{
        val dias = Days.daysBetween(dateformat.parseDateTime(fecha_inicial), dateformat.parseDateTime(fecha_final)).getDays()
        dias} match {
        case Success(s) => Some(s)
        case Failure(_) => None //No hay problema, el casteo no se pudo dar por lo que devolveremos vacío.
      }
    })
  }
  
  def getMaxDataDatePart(schema_table_name: String, loadDate: String)(implicit sqlCtxt: SQLContext): String = {
    // Any failure in the query or in reading the first row is caught here and rethrown below with
    // a fixed message that does not carry the original cause.
    val ret = Try{sqlCtxt.sql(s"select max(data_date_part) from $schema_table_name where data_date_part <= $loadDate").map(_.getString(0)).first()}
    ret match {
      case Success(s) => s
      case Failure(e) => throw new Exception (s"Existe un valor de data_date_part <= $loadDate para la tabla $schema_table_name???")
    }
  } 

  //This method applies a criteria to identify ambiguous rows.
  //That criteria is: "At least one field has more than one distinct value"
  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // Each lookup below uses Map apply, so a missing field name throws NoSuchElementException; if
    // the set holds the same name twice, toMap keeps only one of its value sets. The || chain
    // stops at the first field with more than one distinct value.
    val rowAsMap: Map[String, Set[Any]] = row.toMap

    (rowAsMap("fec_data").size > 1 ||
    rowAsMap("aplicativo").size > 1 ||
    rowAsMap("cod_entidad").size > 1 ||
    rowAsMap("cod_sucursal").size > 1 ||
    rowAsMap("cod_contrato").size > 1 ||
    rowAsMap("nro_secuencia").size > 1 ||
    rowAsMap("nro_sec_renovacion").size > 1 ||
    rowAsMap("cod_moneda").size > 1 ||
    rowAsMap("cod_moneda_alm").size > 1 ||
    rowAsMap("cod_banca").size > 1 ||
    rowAsMap("nup_titular_cotitular").size > 1 ||
    rowAsMap("cod_producto").size > 1 ||
    rowAsMap("cod_subprodu").size > 1 ||
    rowAsMap("fec_alta").size > 1 ||
    rowAsMap("fec_vencimiento").size > 1 ||
    rowAsMap("num_plazo").size > 1 ||
    rowAsMap("tipo_tasa").size > 1 ||
    rowAsMap("tasa").size > 1 ||
    rowAsMap("base").size > 1 ||
    rowAsMap("valor_tasa_base").size > 1 ||
    rowAsMap("spread").size > 1 ||
    rowAsMap("tipo_spread").size > 1 ||
    rowAsMap("tasa_max").size > 1 ||
    rowAsMap("tasa_min").size > 1 ||
    rowAsMap("opcion_precancel").size > 1 ||
    rowAsMap("porc_fee_precancel").size > 1 ||
    rowAsMap("frec_repacto").size > 1 ||
    rowAsMap("fec_prox_rep_tasa").size > 1 ||
    rowAsMap("fec_cobro_pago").size > 1 ||
    rowAsMap("imp_int_repreciacion_mnac").size > 1 ||
    rowAsMap("ind_ajus_tasa").size > 1 ||
    rowAsMap("ind_ajus_cap").size > 1 ||
    rowAsMap("fec_liq_ajus_cap").size > 1 ||
    rowAsMap("fec_precancel").size > 1 ||
    rowAsMap("fec_prox_liq_ints").size > 1 ||
    rowAsMap("imp_capital_morig").size > 1 ||
    rowAsMap("cod_rubro_cap_morig").size > 1 ||
    rowAsMap("imp_capital_mnac").size > 1 ||
    rowAsMap("cod_rubro_cap_mnac").size > 1 ||
    rowAsMap("imp_int_morig").size > 1 ||
    rowAsMap("cod_rubro_int_morig").size > 1 ||
    rowAsMap("imp_int_mnac").size > 1 ||
    rowAsMap("cod_rubro_int_mnac").size > 1 ||
    rowAsMap("imp_aju_cap").size > 1 ||
    rowAsMap("cod_rubro_aju_cap").size > 1 ||
    rowAsMap("imp_int_dev").size > 1 ||
    rowAsMap("cod_rubro_int_dev").size > 1 ||
    rowAsMap("cant_pag_ints_rest").size > 1 ||
    rowAsMap("validez").size > 1 ||
    rowAsMap("cod_palm").size > 1 ||
    rowAsMap("cod_palm_padre").size > 1 ||
    rowAsMap("banda_liq").size > 1 ||
    rowAsMap("banda_tasa").size > 1 ||
    rowAsMap("cod_calidad_participacion").size > 1 ||
    rowAsMap("num_titulares_cotitulares").size > 1 ||
    rowAsMap("imp_tot_deposito_mnac").size > 1 ||
    rowAsMap("imp_tot_depo_garanb_mnac").size > 1 ||
    rowAsMap("ind_contrato_cubierto_sgd").size > 1 ||
    rowAsMap("tasa_limite").size > 1 ||
    rowAsMap("cod_motivo_no_cobertura").size > 1 ||
    rowAsMap("ind_garantizado").size > 1 ||
    rowAsMap("imp_tot_depo_garand_mnac").size > 1)
  }

}
