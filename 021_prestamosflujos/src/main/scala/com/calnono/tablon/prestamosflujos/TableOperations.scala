/*
 * Builds Spark UDFs that derive intermediate columns from row values. They pick a due date and an
 * interest amount by rate type, split capital by status, count days between dates, and assign rate
 * and liquidity bands. The with* UDFs parse an encoded bucket table and match a day count, and the
 * compute* UDFs choose between a given bucket and a fixed label. pfIsAmbiguous reports whether any
 * listed column holds conflicting values for one grouping key.
 */
package com.calnono.tablon.prestamosflujos
import org.apache.spark.sql.functions._
import org.joda.time.format.DateTimeFormat
import org.joda.time.Days

object TableOperations {

  /*
  ############################################
  # FUNCIONES DE CALCULO DE CAMPOS INTERMEDIOS
  ############################################
   */

  def computeFecVencimiento =  udf((cod_tip_tasa: String, fec_vencimiento: String, fec_prox: String, param: String) =>  {
    // param is a comma-separated list of rate codes; for listed codes the earlier date wins by
    // plain string comparison.
    if (param.split(",").contains(cod_tip_tasa)){
      if (fec_vencimiento > fec_prox)
        fec_prox
      else
        fec_vencimiento
    }
    else
      fec_vencimiento
})

  def computeCapitalOrig = udf((estado:String,imp_capital:Double,porc_ajuste_capital :Double) =>
    estado match {
    case "V" => Some(imp_capital)
    // Complement of computeAjusteCapital: with capital 1000 and rate 0.1 this gives 900 and the
    // adjustment gives 100. Any other status yields null.
    case "N" => Some(imp_capital-imp_capital*porc_ajuste_capital)
    case _   => None
  })

  def computeRepreciacion = udf((cod_tip_tasa: String, fec_vencimiento: String, fec_prox: String, param: String, imp_intereses_mnac:Double) =>{
    if (param.split(",").contains(cod_tip_tasa)) {
      // Mirrors computeFecVencimiento: interest is zeroed exactly when that UDF would swap in
      // fec_prox.
      if (fec_vencimiento > fec_prox) {
        0.0
      }
      else
        imp_intereses_mnac
    }
    else
      imp_intereses_mnac
        })

  def computeAjusteCapital = udf((estado:String,imp_ajuste:Double,imp_capital:Double,porc_ajuste:Double) =>
    estado match {
      case "V" => Some(imp_ajuste)
      case "N" => Some(imp_capital*porc_ajuste)
      case _ => None })

  def calculateDiffDias = udf((fec_ini:String, fec_fin:String)=>{
    if (fec_ini == null || fec_fin == null)
      None
    else {
      val dateformat = DateTimeFormat.forPattern("yyyy-MM-dd")
      val fec_ini_dt = dateformat.parseDateTime(fec_ini)
      val fec_fin_dt = dateformat.parseDateTime(fec_fin)
      // Negative when fec_fin precedes fec_ini; unparsable text throws.
      Some(Days.daysBetween(fec_ini_dt,fec_fin_dt).getDays)
    }
  })

  def computeBandaTasa = udf((cod_estado:String,ind_facturado:String,bucket:String)=> {
    if(cod_estado == "V" || ind_facturado == "N")
      "NIB"
    else
      bucket
  })

  def withBandaTasa = udf((tabla_bucket:String,v_dias:Int,ind_facturado:String,cod_estado:String) =>{

    // Table format is "min:max:label" entries joined by "#", e.g. "1:30:A#31:60:B".
    val buckets = tabla_bucket.split("#").map{_.split(":")}.map(t => (t(0).toInt,t(1).toInt,t(2)))  // colocar en formato para castear

    if (v_dias > 0 && ind_facturado != "N" && cod_estado != "V")
      // Both bounds are inclusive, so 30 maps to A above. The first match wins, and no match
      // yields null.
      buckets.filter(t => v_dias >= t._1 && v_dias <= t._2).headOption.getOrElse((0,0,null))._3
    else
      "NIB"
  })

  def computeBandaLiq = udf((fec_venc_mas_fec_data:Boolean, ind_facturado:String, bucket:String)=> {
    if (fec_venc_mas_fec_data)
      "1D"
    else{
      if(ind_facturado == "N")
        "1D"
      else
        bucket
    }
  })

  def withBandaLiq = udf((tabla_bucket:String,v_dias:Int,ind_facturado:String) =>{

    val buckets = tabla_bucket.split("#").map{_.split(":")}.map(t => (t(0).toInt,t(1).toInt,t(2)))  // colocar en formato para castear

    if (v_dias > 0 && ind_facturado != "N")
      // Lower bound is exclusive here: with "0:30:A#30:60:B", 30 maps to A and 31 to B.
      buckets.filter(t => v_dias > t._1 && v_dias <= t._2).headOption.getOrElse((0,0,null))._3
    else
      "1D"
  })

  def pfIsAmbiguous(row:Set[(String, Set[Any])]): Boolean = {
    /** Returns true if there is a column with more
      * than one different value for the same grouping
      *  key
      */
    val rowAsMap = row.toMap
    // Each entry pairs a column name with its distinct values. A missing name throws
    // NoSuchElementException.
    if (rowAsMap("aplicativo").size>1
      || rowAsMap("fec_vencimiento").size>1
      || rowAsMap("fec_cobro_pago").size>1
      || rowAsMap("cod_estado").size>1
      || rowAsMap("imp_capital_morig").size>1
      || rowAsMap("cod_rubro_cap_morig").size>1
      || rowAsMap("imp_capital_mnac").size>1
      || rowAsMap("cod_rubro_cap_mnac").size>1
      || rowAsMap("imp_capital_orig_resid").size>1
      || rowAsMap("imp_interes_morig").size>1
      || rowAsMap("cod_rubro_int_morig").size>1
      || rowAsMap("imp_interes_mnac").size>1
      || rowAsMap("cod_rubro_int_mnac").size>1
      || rowAsMap("imp_int_repreciacion_mnac").size>1
      || rowAsMap("imp_aju_cap").size>1
      || rowAsMap("imp_aju_cap_vencido").size>1
      || rowAsMap("cod_rubro_aju_cap_ven").size>1
      || rowAsMap("cod_palm").size>1
      || rowAsMap("cod_palm_padre").size>1
      || rowAsMap("banda_liq").size>1
      || rowAsMap("banda_tasa").size>1
    )
      true
    else
      false

  }

}
