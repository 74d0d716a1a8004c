/*
 * Spark UDFs that turn tenor codes such as "3M" into day and month counts, compute a maturity date
 * from an info date and a tenor, and derive a tenor multiplier from the gap between the two dates.
 * The day and month counts are meant to be passed back into the maturity UDF, whose output feeds
 * the multiplier UDF. A separate check flags a grouped row whose listed columns hold conflicting
 * values.
 */
package com.calnono.tablon.portafolio.curva.sens

import org.apache.spark.sql.functions.udf

import org.joda.time.format.DateTimeFormat
import org.joda.time.Days

object TableOperations {
   def computeCodTenorEnDias = udf {
     // The last character picks the unit and the rest must be an integer, so "3M" gives 90 and
     // "2Y" gives 730. An empty code or an unknown suffix gives 0, while a non-numeric prefix
     // throws NumberFormatException.
     cod_tenor: String => cod_tenor.takeRight(1) match {
       case "D" => cod_tenor.dropRight(1).toInt
       case "M" => cod_tenor.dropRight(1).toInt*30
       case "Y" => cod_tenor.dropRight(1).toInt*365
       case _ => 0
     }
   }

   def computeCodTenorEnMeses = udf {
     // Day tenors count as 0 months, so "2Y" gives 24 and "10D" gives 0.
     cod_tenor: String => cod_tenor.takeRight(1) match {
       case "D" => 0
       case "M" => cod_tenor.dropRight(1).toInt
       case "Y" => cod_tenor.dropRight(1).toInt*12
       case _ => 0
     }
   }

   def computeFecMaturity = udf {
     (fec_info: String, cod_tenor: String, cod_tenor_en_dias: Int, cod_tenor_en_meses: Int) => {
       val ddMMyyyyPattern = DateTimeFormat.forPattern("ddMMyyyy");
       val dd_MM_yyyyPattern = DateTimeFormat.forPattern("dd-MM-yyyy");
       // Stripping dashes lets "15-01-2024" and "15012024" both parse, and the day must come first
       // because the month branch reads it from the first two characters.
       val fecInfoDate = ddMMyyyyPattern.parseDateTime(fec_info.replaceAll("-", ""));
       cod_tenor.takeRight(1) match {
         case "D" => fecInfoDate.plusDays(cod_tenor_en_dias).toString(dd_MM_yyyyPattern)
         case _ =>
         {
           // Month-based tenors: go to the last day of the month before the target month, then add the original day
           val diasMes = (fec_info take 2).toInt
           val fecIniMesDate = ddMMyyyyPattern.parseDateTime( "01"+(fec_info.replaceAll("-", "") substring (2)))
           // For "15-01-2024" with 1 month, the start 01-01-2024 plus one month minus one day is
           // 31-01-2024, and adding 15 days gives 15-02-2024.
           val fecFinMesResultado = fecIniMesDate.plusMonths(cod_tenor_en_meses).minusDays(1)
           fecFinMesResultado.plusDays(diasMes).toString(dd_MM_yyyyPattern)
         }
       }
     }
   }

   def computeNumMultiTenor = udf {
    (fec_info: String, fec_maturity: String) => {
       val ddMMyyyyPattern = DateTimeFormat.forPattern("ddMMyyyy");
       val fecInfoDate = ddMMyyyyPattern.parseDateTime(fec_info.replaceAll("-", ""));
       val fecMaturityDate = ddMMyyyyPattern.parseDateTime(fec_maturity.replaceAll("-", ""));
       // daysBetween counts whole days, so 365 days gives 1.0 and 91 days gives about 0.5; a
       // maturity before the info date makes the argument negative and the result NaN.
       math.sqrt(Days.daysBetween(fecInfoDate, fecMaturityDate).getDays / 365.0)
    }
   }

   object udfPrintUtility{
     def print(data: String) = { println(data) }
   }

  /**
   * Each pair is a column name with its distinct values, and every listed name must be present
   * because a missing key throws NoSuchElementException.
   */
  def pfIsAmbiguous(row: Set[(String, Set[Any])]) = {

    val rowAsMap = (row toMap)

    ( rowAsMap("cod_divisa").size > 1 ||
      rowAsMap("coef_sens_posicion_10pb").size > 1 ||
      rowAsMap("cod_curva_sens_bono_1y_10pb").size > 1 ||
      rowAsMap("coef_sens_bono_1y_10pb").size > 1 ||
      rowAsMap("imp_sens_pos_diaria").size > 1 ||
      rowAsMap("coef_liquidez_max").size > 1 ||
      rowAsMap("coef_trigger").size > 1 ||
      rowAsMap("coef_exc_1_dia").size > 1 ||
      rowAsMap("porc_sens_bid").size > 1 ||
      rowAsMap("porc_sens_ask").size > 1 ||
      rowAsMap("coef_puntos_basicos").size > 1 ||
      rowAsMap("coef_bidask_spread").size > 1 ||
      rowAsMap("fec_maturity").size > 1 ||
      rowAsMap("num_mult_tenor").size > 1 ||
      rowAsMap("num_mult_volumen").size > 1 ||
      rowAsMap("imp_prov_x_liquidez").size > 1 ||
      rowAsMap("imp_total_sens_arg_ars2").size > 1 ||
      rowAsMap("porc_distribucion_arg_ars2").size > 1 ||
      rowAsMap("coef_fx_exposure").size > 1 )

  }

}
