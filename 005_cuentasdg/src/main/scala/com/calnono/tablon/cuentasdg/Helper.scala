/*
 * Date-format conversions, day counting and a lookup of the latest table partition for the
 * cuentasdg Spark job, collected in one stateless object. The string converters and the Spark UDFs
 * use Joda-Time parsers with fixed patterns: compact "yyyyMMdd" and dashed "yyyy-MM-dd".
 * getMaxDataDatePart runs SQL through an implicit SQLContext to pick a partition at or before a
 * load date. pfIsAmbiguous checks one grouped record for columns that hold conflicting values.
 */
package com.calnono.tablon.cuentasdg

import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions.udf
import org.joda.time.Days
import org.joda.time.format.{DateTimeFormatter, DateTimeFormat}

import scala.util.{Try, Success, Failure}

object Helper {

  val logger = Logger.getLogger(this.getClass.getName)

  /**
   * Parses the compact eight-digit form and prints it with dashes; a string that does not match
   * the pattern makes Joda throw instead of returning a value.
   */
  def yyyyMMdd_TO_yyyy_MM_dd(fecha: String): String = {
    val yyyyMMdd = DateTimeFormat forPattern "yyyyMMdd"
    val yyyy_MM_dd = DateTimeFormat forPattern "yyyy-MM-dd"
    yyyy_MM_dd.print(yyyyMMdd.parseDateTime(fecha))
  }

  /**
   * Inverse of the method above; input must use dashes, otherwise parsing throws.
   */
  def yyyy_MM_dd_TO_yyyyMMdd(fecha: String): String = {
    val yyyyMMdd = DateTimeFormat forPattern "yyyyMMdd"
    val yyyy_MM_dd = DateTimeFormat forPattern "yyyy-MM-dd"
    yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
  }

  /**
   * Same conversion wrapped as a Spark UDF for column expressions; a parse failure is not caught,
   * so it fails the Spark task.
   */
  def yyyy_MM_dd_TO_yyyyMMdd_udf = udf { fecha: String =>
    val yyyyMMdd = DateTimeFormat forPattern "yyyyMMdd"
    val yyyy_MM_dd = DateTimeFormat forPattern "yyyy-MM-dd"
    yyyyMMdd.print(yyyy_MM_dd.parseDateTime(fecha))
  }

  /**
   * Counts whole days from the initial date to the final date; the result is negative when the
   * final date comes first.
   */
  def get_num_dias_entre_fechas(fecha_inicial: String, fecha_final: String): Int = {
    val dateformat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
    Days.daysBetween(
      dateformat.parseDateTime(fecha_inicial),
      dateformat.parseDateTime(fecha_final)
    ).getDays()
  }

  /**
   * UDF form of the day count; wrapping it in Try turns any parse failure into None, which Spark
   * writes as a null in the column.
   */
  def get_num_dias = udf { (fecha_inicial: String, fecha_final: String) =>
    val dateformat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
    val dias =  Try{Days.daysBetween(
      dateformat.parseDateTime(fecha_inicial),
      dateformat.parseDateTime(fecha_final)
    ).getDays()}
    dias match {
      case Success(s) => Some(s)
      case Failure(e) => None
    }
  }

  /*
    Devuelve el data_date_part maximo de una tabla que sea MENOR o IGUAL que el data_date_part pasado como parametro.
    Si la consulta falla, se lanza una excepcion.
  */
  def getMaxDataDatePart(schema_table_name: String, loadDate: String)(implicit sqlCtxt: SQLContext): String = {
    // The query always returns one row, because max is an aggregate, so first does not fail on an
    // empty match. Any failure, such as a missing table or a non-string column, is rethrown as a
    // plain Exception without its cause.
    val ret = Try(
      sqlCtxt.sql(s"select max(data_date_part) from $schema_table_name where data_date_part <= $loadDate")
        .map(row => row.getString(0)).first
    )
    ret match {
      case Success(s) => s
      case Failure(e) => throw new Exception(s"Existe un valor de data_date_part <= $loadDate para la tabla $schema_table_name???")
    }
  }

  /**
   * Each pair maps a column name to the set of distinct values seen for it. The result is true as
   * soon as any listed column has two or more values, for example fec_data mapped to two dates. If
   * a listed column is absent from the map, the lookup throws NoSuchElementException.
   */
  def pfIsAmbiguous(row: Set[(String, Set[Any])]) = {
    val rowAsMap = row.toMap
    (rowAsMap("fec_data").size > 1 ||
      rowAsMap("aplicativo").size > 1 ||
      rowAsMap("cod_entidad").size > 1 ||
      rowAsMap("cod_sucursal").size > 1 ||
      rowAsMap("num_cuenta").size > 1 ||
      rowAsMap("cod_producto").size > 1 ||
      rowAsMap("cod_subprodu").size > 1 ||
      rowAsMap("tipo_cuenta").size > 1 ||
      rowAsMap("cod_moneda").size > 1 ||
      rowAsMap("cod_moneda_alm").size > 1 ||
      rowAsMap("nup_titular_principal").size > 1 ||
      rowAsMap("nup_titular_cotitular").size > 1 ||
      rowAsMap("ind_garantizado").size > 1 ||
      rowAsMap("tipo_saldo").size > 1 ||
      rowAsMap("tasa").size > 1 ||
      rowAsMap("imp_saldo_morig").size > 1 ||
      rowAsMap("cod_rubro_cap_morig").size > 1 ||
      rowAsMap("imp_saldo_mnac").size > 1 ||
      rowAsMap("cod_rubro_cap_mnac").size > 1 ||
      rowAsMap("fec_int_acr").size > 1 ||
      rowAsMap("int_acr_morig").size > 1 ||
      rowAsMap("cod_rubro_int_acr_morig").size > 1 ||
      rowAsMap("int_acr_mnac").size > 1 ||
      rowAsMap("cod_rubro_int_acr_mnac").size > 1 ||
      rowAsMap("fec_int_deu").size > 1 ||
      rowAsMap("int_deu_morig").size > 1 ||
      rowAsMap("cod_rubro_int_deu_morig").size > 1 ||
      rowAsMap("int_deu_mnac").size > 1 ||
      rowAsMap("cod_rubro_int_deu_mnac").size > 1 ||
      rowAsMap("cod_sector").size > 1 ||
      rowAsMap("desc_sector").size > 1 ||
      rowAsMap("marca_vinculado").size > 1 ||
      rowAsMap("marca_mipyme").size > 1 ||
      rowAsMap("marca_piryp").size > 1 ||
      rowAsMap("marca_cta_sueldo").size > 1 ||
      rowAsMap("cod_banca").size > 1 ||
      rowAsMap("cod_palm").size > 1 ||
      rowAsMap("cod_palm_padre").size > 1 ||
      rowAsMap("num_titulares_cotitulares").size > 1 ||
      rowAsMap("imp_tot_deposito_mnac").size > 1 ||
      rowAsMap("imp_tot_depo_garanb_mnac").size > 1 ||
      rowAsMap("ind_contrato_cubierto_sgd").size > 1 ||
      rowAsMap("tasa_limite").size > 1 ||
      rowAsMap("cod_motivo_no_cobertura").size > 1 ||
      rowAsMap("imp_tot_depo_garand_mnac").size > 1 ||
      rowAsMap("ind_transaccional").size > 1)
  }

}
