package com.calnono.tablon.especies

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import com.calnono.tablon.especies.config.{Args, ArgsParser, TablonEspeciesSettings}
import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonEspeciesTest {

  /** Working days from 2023-12-28 to 2024-01-10: the load month, the last ones of December and the year's first. */
  val laborables = Seq("20231228", "20231229", "20240102", "20240103", "20240104", "20240105", "20240108", "20240109", "20240110")

  def dia(d: String) = s"${d.take(4)}-${d.slice(4, 6)}-${d.drop(6)}"

  /**
   * The bond B1 of the trading book in pesos, bought the load date, B2 of the Alco book in dollars, B3 with two
   * maturities in the SAM referential (ambiguous).
   */
  def sources(date: String)(implicit hive: HiveContext): Unit = {
    datalake("009_especies")
    insert("datalake.calendario", "20231201", laborables.sliding(2).toSeq.map { case Seq(ant, d) =>
      Seq(d, dia(d), ant, if (d.startsWith("2024")) "20231229" else "20231130", null, d.take(4), d.slice(4, 6), "1")
    }: _*)
    val fecha = dia(date)
    insert("datalake.posiciones_bonos", date, Seq(fecha, "SAM", "B1", "TRD", "D", "0072", "100", "120", fecha),
      Seq(fecha, "SAM", "B2", "ALC", "D", "0072", "50", "50", fecha), Seq(fecha, "SAM", "B3", "TRD", "D", "0072", "10", "10", fecha),
      Seq(fecha, "SAM", "B3", "TRD", "D", "0072", "10", "20", fecha))
    insert("datalake.cubo_bam_concertacion", date, Seq(fecha, "SAM", "B1", "TRD", "D", "101", "0", "20", "0"))
    insert("datalake.especies_sam", date, Seq("B1", "B2", "B3", "B3").zipWithIndex.map { case (e, i) =>
      Seq(fecha, e, "365", "30", "DTSC", if (e == "B2") "USD" else "ARS", null, "2023-01-10", s"202${5 + i / 3}-01-10", null, null, null)
    }: _*)
    insert("datalake.relacion_especie_alias_precio", date, Seq(fecha, "SAM", "B1", "AC-B1", "AIRE-B1", "BON", "102"),
      Seq("2024-01-09", "SAM", "B1", "AC-B1", "AIRE-B1", "BON", "100"))
    insert("datalake.relacion_especie_portafolio", date, Seq("B1", "TRD", "2024-01-01", "P1", "S"))
    insert("datalake.calendario_mercado", date,
      Seq("2023-12-29", "1.05", "1.001", "1.04", "1.03", "1.002", "1.003", "0.4", "0.3", "0.2"),
      Seq("2024-01-09", "1.001", "1.0005", "1.001", "1.001", "1.0005", "1.0005", "0.4", "0.3", "0.2"),
      Seq(fecha, "1.0015", "1.0005", "1.002", "1.002", "1.0005", "1.0005", "0.4", "0.3", "0.2"))
    insert("datalake.asset_control_fx_spot", date, Seq(fecha, "FX-USDARS-SPOT", "800"))
  }

  /** The output tables, created as the Job creates them, for the rows a test puts in them before the run. */
  def outputTable(date: String)(implicit hive: HiveContext): Unit = {
    val settings = new TablonEspeciesSettings(TablonEspeciesDriver.loadParams(ConfigFactory.load("tablonespecies.conf"),
      ArgsParser.parse(args(date, "-o", "FALSE", "-l", "IDA"), Args()).get))
    Seq(settings.createIfNotExistsTablonEspecies, settings.createIfNotExistsTablonEspeciesInconsistencias).foreach(hive.sql)
  }

  def args(date: String, load: String*): Array[String] = Array("-c", "tablonespecies.conf", "-d", date, "-s", "datalake",
    "-j", "tablon_especies", "-v", "staging", "-i", "datalake", "-k", "target/checkpointdir") ++ load

  def especies(date: String)(implicit hive: HiveContext): Map[Any, Map[String, Any]] =
    rows(s"select * from datalake.tablon_especies where data_date_part = '$date'").map(r => r("cod_especie") -> r).toMap

  /**
   * B1 carried 10 (indexed) from 2024-01-09, whose accumulated factor is 1.001; the day indexes by 1.0005: its cost of
   * carry is 10 * 1.001 * 0.0005. The previous day is a working day of the month, so the month's net adds the day's to 5.
   */
  @Test def especiesIdaBuildsTheDayWithCarryAndMonthlyNet(): Unit = {
    TestHive { implicit hive =>
      sources("20240110")
      outputTable("20240110")
      insertNamed("datalake.tablon_especies", "20240109", "fec_info" -> "2024-01-09", "cod_sis_origen" -> "SAM",
        "cod_especie" -> "B1", "cod_cartera" -> "TRD", "cod_disponibilidad" -> "D", "cod_moneda_emision" -> "ARS",
        "coef_carry_indexado" -> "10", "imp_neto_mes_merc" -> "5")
    }
    TablonEspeciesDriver.main(args("20240110", "-o", "FALSE", "-l", "IDA"))
    TestHive { implicit hive =>
      val ok = especies("20240110")
      assertEquals(Set("B1", "B2"), ok.keySet)
      val b1 = ok("B1")
      assertEquals(Seq("P1", "AC-B1", 102.0, 120.0, "DIARIO"),
        Seq("cod_portafolio", "cod_especie_ac", "precio_mercado", "num_posicion_final", "periodicidad").map(b1))
      assertEquals(10 * 1.001 * 0.0005, b1("imp_cost_of_carry").asInstanceOf[Double], 1e-9)
      assertEquals(b1("imp_neto_dia_merc").asInstanceOf[Double] + 5, b1("imp_neto_mes_merc").asInstanceOf[Double], 1e-9)
      assertEquals(Seq("ALC", "USD", 800.0), Seq("cod_cartera", "cod_moneda_emision", "imp_cotizacion_usd").map(ok("B2")))
      val ko = rows("select cod_especie, fec_vencimiento, reason from datalake.tablon_especies_inconsistencias")
      assertEquals(Set(Seq("B3", "2025-01-10", "ambigüedad en algun(os) campo(s)"), Seq("B3", "2026-01-10", "ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_especie"), r("fec_vencimiento"), r("reason"))).toSet)
    }
  }

  /** 2024-01-08 is the month's fifth working day: IDA runs as MENSUAL, and -o TRUE takes the PD of pd_originacion_bonos. */
  @Test def especiesIdaOnTheFifthWorkingDayRunsMonthlyWithPdOriginacion(): Unit = {
    TestHive { implicit hive =>
      sources("20240108")
      insert("datalake.pd_originacion_bonos", "20240101", Seq("2024-01-08", "SAM", "B1", "TRD", "D", "0.07"))
    }
    TablonEspeciesDriver.main(args("20240108", "-o", "TRUE", "-l", "IDA"))
    TestHive { implicit hive =>
      val ok = especies("20240108")
      assertEquals(Seq("MENSUAL", "0.07"), Seq("periodicidad", "pd_lt_ifrs9_temporal").map(ok("B1")))
      assertEquals(Seq("MENSUAL", null), Seq("periodicidad", "pd_lt_ifrs9_temporal").map(ok("B2")))
    }
  }

  /**
   * The return takes stage, portfolio and expected loss from the IFRS9 models, and shares the provision by position;
   * it keeps the day's inconsistencies of the IDA.
   */
  @Test def especiesVueltaTakesIfrs9Results(): Unit = {
    TestHive { implicit hive =>
      sources("20240110")
      outputTable("20240110")
      insertNamed("datalake.tablon_especies", "20240110", "fec_info" -> "2024-01-10", "cod_sis_origen" -> "SAM",
        "cod_especie" -> "B1", "cod_cartera" -> "TRD", "cod_disponibilidad" -> "D", "num_posicion_inicial" -> "100",
        "num_meses_vigencia" -> "12")
      insert("datalake.modellica_staging", "20240110", Seq(null, null, "2", "SAM", "B1", "TRD", "400"))
      insert("datalake.modellica_expected_loss", "20240110", Seq(null, "RETAIL", "0.05", "SAM", "B1", "TRD"))
      insertNamed("datalake.tablon_especies_inconsistencias", "20240110", "cod_especie" -> "B3", "reason" -> "x")
    }
    TablonEspeciesDriver.main(args("20240110", "-o", "FALSE", "-l", "VUELTA"))
    TestHive { implicit hive =>
      assertEquals(Seq("2", "RETAIL", "0.05", 0.0), Seq("final_stage", "portfolio_ifrs9", "pd_lt_ifrs9_temporal", "provision_amount")
        .map(especies("20240110").apply("B1")))
      assertEquals(Seq(Map("cod_especie" -> "B3")), rows("select cod_especie from datalake.tablon_especies_inconsistencias"))
    }
  }

  /**
   * Sold out or with the same sign: a long position realizes the net sale at the sale price, a short one the net
   * purchase at the purchase price, both against the previous market price.
   */
  @Test def realizadoTakesThePriceOfTheNetTrade(): Unit = {
    val realizado = Helper.get_imp_realizado_x_udf.f.asInstanceOf[(Double, Double, Double, Double, Double, Double, Double) => Double]
    assertEquals(100 * (12 - 9.0), realizado(100, 0, 10, 12, 9, 0, 100), 0.0)
    assertEquals(20 * (12 - 9.0), realizado(100, 80, 10, 12, 9, 0, 20), 0.0)
    assertEquals(-50 * (10 - 9.0), realizado(-100, -50, 10, 12, 9, 50, 0), 0.0)
  }

  def especie(fecha: String, carry: Double, acum: Double, index: Double, cartera: String = "ALC", moneda: String = "USD") =
    EspeciesDsl.EspecieOpt(Some("x"), Some(fecha), Some("SAM"), Some("B1"), Some(cartera), Some("D"), Some(moneda), None,
      Some(carry), Some(1.0), None, Some(2 * carry), Some(2.0), Some(acum), Some(index), Some(acum), Some(index),
      Some(acum * 2), Some(index), None, None)

  /**
   * The first working day of the year grows the previous date's carry with the previous year's last coefficients of
   * the book (Alco in dollars: the fourth and sixth); other dates with the previous date's accumulated factor and their
   * own indexation; a book without coefficients keeps its amount.
   */
  @Test def ajusteAnioAnteriorUsesLastYearsCoefficientsOnTheFirstWorkingDay(): Unit = {
    val ajuste = EspeciesDsl.ajusteAnioAnterior("2024-01-02", 1.05, 1.001, 1.04, 1.03, 1.002, 1.003, "TRD", "ERR", "ALC", "INV", "ARS") _
    val historia = Seq(especie("2024-01-03", 30, 1.0, 1.0004), especie("2023-12-29", 10, 1.5, 1.1), especie("2024-01-02", 20, 1.0, 1.0003))
    val carry = ajuste(historia).map(e => e.fec_info.get -> (e.imp_cost_of_carry_aux.get, e.imp_cost_of_carry_aux_liq.get)).toMap
    assertEquals((1.0, 2.0), carry("2023-12-29"))
    assertEquals(10 * 1.03 * 0.003, carry("2024-01-02")._1, 1e-12)
    assertEquals(20 * 1.03 * 0.003, carry("2024-01-02")._2, 1e-12)
    assertEquals(20 * 2.0 * 0.0004, carry("2024-01-03")._1, 1e-12)
    assertEquals(Seq(1.0, 1.0), ajuste(historia.map(_.copy(cod_cartera = Some("OTRA")))).map(_.imp_cost_of_carry_aux.get).drop(1).toSeq)
  }

  def mes(fecha: String, neto: Double, flag: String, dia: Int, diaAnt: Int) =
    EspeciesDsl.EspecieOpt2(Some("x"), Some(fecha), Some("SAM"), Some("B1"), Some("TRD"), Some("D"), Some("ARS"), Some(3.0),
      None, Some(1.5), None, None, Some(neto), None, Some(100.0), None, Some(dia), Some(diaAnt),
      if (flag == "anio") Some(fecha) else None, if (flag == "natural") Some(fecha) else None,
      if (flag == "nonatural") Some(fecha) else None, if (flag == "lab") Some(fecha) else None)

  /**
   * The month's net restarts on the year's or the month's first day, adds the carry on a first working day after the
   * first natural one, accumulates after a working day, and adds the indexed previous carry after non-working days.
   */
  @Test def ajusteMensualAccumulatesTheMonthByCalendarFlags(): Unit = {
    val ajuste = EspeciesDsl.ajusteMensual("TRD", "ERR", "ALC", "INV", "ARS") _
    val historia = Seq(mes("2024-02-01", 7, "natural", 1, 31), mes("2024-01-31", 4, "lab", 31, 30), mes("2024-02-02", 2, "lab", 2, 1),
      mes("2024-02-05", 1, "", 5, 2), mes("2024-03-04", 6, "nonatural", 4, 29))
    val neto = ajuste(historia).map(e => e.fec_info.get -> e.imp_neto_mes_merc_aux.get).toMap
    assertEquals(100.0, neto("2024-01-31"), 0.0)
    assertEquals(7.0, neto("2024-02-01"), 0.0)
    assertEquals(9.0, neto("2024-02-02"), 0.0)
    assertEquals(1 + 9 + 3 * math.pow(1.5, 2) / 0.5, neto("2024-02-05"), 1e-12)
    assertEquals(6 + 3 * math.pow(-0.5, -3) / 0.5, neto("2024-03-04"), 1e-12)
  }
}
