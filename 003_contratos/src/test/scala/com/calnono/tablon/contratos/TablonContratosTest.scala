package com.calnono.tablon.contratos

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import com.calnono.tablon.contratos.config.{Args, ArgsParser, TablonContratosSettings}
import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonContratosTest {

  val date = "20240110"

  /** An ODS row of product 40 in centre 001 of tabla_origen, load kind (DIA or MES), account and currency given. */
  def ods(cuenta: String, divisa: String, tabla: String, carga: String, subprodu: String = "P01", vencimiento: String = "20250110") =
    Seq(date, s"ODS$cuenta", "0072", "001", cuenta, "40", subprodu, divisa, "20230110", vencimiento, "0", "SIS1", "C", "24",
      "1000", "2000", "1000", tabla, "F", "FI", "M", "M", "0.45", carga)

  def id(cuenta: String, divisa: String = "ARS") = s"0072_001_${cuenta}_40_P01_$divisa"

  /**
   * C100 in pesos, C200 in dollars, C300 with two maturities (its PRE and PLZ rows), C400 of a subproduct the
   * subproducto table lacks; tables of which the DSL takes the newest partition each get a row.
   */
  def sources(carga: String)(implicit hive: HiveContext): Unit = {
    datalake("003_contratos")
    insert("datalake.ods_contratos", date, ods("100", "ARS", "PRE", carga), ods("200", "USD", "PRE", carga),
      ods("300", "ARS", "PRE", carga), ods("300", "ARS", "PLZ", carga, vencimiento = "20260110"),
      ods("400", "ARS", "PRE", carga, subprodu = "P99"))
    insert("datalake.cotizacion", date, Seq("ARS", "2024-01-10", "1"), Seq("USD", "2024-01-10", "800"))
    insert("datalake.relacion_contrato_cliente", date, Seq("N1", "0072", "TIT", "001", "100", "A", null, "40", "P01", "20230110"),
      Seq("N2", "0072", "TIT", "001", "200", "A", null, "40", "P01", "20230110"))
    insert("datalake.maestro_atributos", date,
      Seq("40", "SIS1", "PRE", "FEC_ALTA_CTO,FEC_VENCIMIENTO,IMP_INI_MO,IMP_LIM_CREDITO_ML,IMP_DISP_ML,PLZ_CONTRACTUAL,TASA_INT"),
      Seq("40", "SIS1", "PLZ", "FEC_VENCIMIENTO"))
    insert("datalake.subproducto", date, Seq("P01", "Prestamos"))
    insert("datalake.gestion_de_mora_tardia", date, Seq(id("200", "USD"), "MO", "M1", "10", "1", "1", "1", "1", "1", null))
    insert("datalake.contratos_garra", date, Seq(id("100"), "5", "2"))
    insert("datalake.garantia", date, Seq(id("100"), "ARS", "500", "USD", "2"))
    insert("datalake.marca_comite", date, Seq("N9", "NO", "NO"))
    insert("datalake.producto", date, Seq("0072", "40", "S", "D1"))
    insert("datalake.contratos_adsf", date, Seq(null, null, id("100"), "1000"), Seq(null, null, id("200", "USD"), "8000"))
    insert("datalake.contratos_deudores_adic", date, Seq(id("200", "USD"), "PREST"))
    insert("datalake.calendario", date, Seq(date, "2024-01-10", "20240109", "20231229", "", "2024", "01", "1"))
    Seq("marca_contingente", "perfilesbp", "marcas_riesgo", "marca_exclusion", "vuelco_contratos",
      "detalle_contratos_contingente", "detalle_contratos_banktrade", "pd_originacion").foreach(t => insert(s"datalake.$t", date, Seq("X")))
  }

  def args(load: String*): Array[String] = Array("-c", "tabloncontratos.conf", "-d", date, "-s", "datalake", "-j", "contratos",
    "-v", "staging", "-i", "datalake", "-k", "target/checkpointdir") ++ load

  /** The output tables, created as the Job creates them, for the rows a test puts in them before the run. */
  def outputTables(load: String*)(implicit hive: HiveContext): Unit = {
    val settings = new TablonContratosSettings(TablonContratosDriver.loadParams(ConfigFactory.load("tabloncontratos.conf"),
      ArgsParser.parse(args(load: _*), Args()).get))(hive)
    Seq(settings.createTableDtCtoOds, settings.createTableContratos, settings.createTableContratosInconsistencias).foreach(hive.sql)
  }

  def contratos(implicit hive: HiveContext): Map[Any, Map[String, Any]] =
    rows(s"select * from datalake.contratos where data_date_part = '$date'").map(r => r("idf_cto_supra") -> r).toMap

  /** The row's values of columns, decimals as Scala BigDecimal so that they compare with the expected ones. */
  def values(row: Map[String, Any], columns: Seq[String]): Seq[Any] =
    columns.map(row).map { case d: java.math.BigDecimal => BigDecimal(d) case v => v }

  def inconsistencias(implicit hive: HiveContext): Set[(Any, Any)] =
    rows(s"select idf_cto_supra, razon from datalake.contratos_inconsistencias where data_date_part = '$date'")
      .map(r => r("idf_cto_supra") -> r("razon")).toSet

  /** C100 was not delinquent on the previous working day, 20240109: entering delinquency today, its risk is its entry. */
  @Test def contratosIdaDiaBuildsContractsAndInconsistencies(): Unit = {
    TestHive { implicit hive =>
      sources("DIA")
      outputTables("-m", "DIA", "-o", "FALSE", "-l", "IDA")
      insertNamed("datalake.contratos", "20240109", "idf_cto_supra" -> id("100"), "idf_cto_supra_original" -> id("100"),
        "ind_moroso" -> "0", "imp_riesgo" -> "400")
    }
    TablonContratosDriver.main(args("-m", "DIA", "-o", "FALSE", "-l", "IDA"))
    TestHive { implicit hive =>
      assertEquals(5, rows(s"select * from datalake.dt_cto_ods where data_date_part = '$date'").size)
      val ok = contratos
      assertEquals(Set(id("100"), id("200", "USD"), id("300")), ok.keySet)
      val columns = Seq("imp_ini_mo", "num_persona", "cod_marca_definitiva", "ind_moroso", "imp_entrada_mora", "imp_escritura",
        "imp_max_cobertura", "marca_ptmo_personal")
      assertEquals(Seq(BigDecimal(1000), "N1", null, 1, BigDecimal(1000), BigDecimal(500), BigDecimal(1600), "N"),
        values(ok(id("100")), columns))
      assertEquals(Seq(BigDecimal(800000), "N2", "MO", 1, "S"),
        values(ok(id("200", "USD")), Seq("imp_ini_mo", "num_persona", "cod_marca_definitiva", "ind_moroso", "marca_ptmo_personal")))
      assertEquals(Set(id("400").replace("P01", "P99") -> "cod_subprodu_alt NO encontrado en tabla subproducto",
        id("300") -> "INCONSISTENTE", id("300") -> "DUPLICADO"), inconsistencias)
    }
  }

  /**
   * The month's load reads the MES rows of the ODS and the newest relations up to five days after the date (N3 holds
   * C300 from 20240112 on); with -o TRUE the provision comes from pd_originacion.
   */
  @Test def contratosIdaMesTakesMonthlySourcesAndPdOriginacion(): Unit = {
    TestHive { implicit hive =>
      sources("MES")
      insert("datalake.ods_contratos", date, ods("500", "ARS", "PRE", "DIA"))
      insert("datalake.relacion_contrato_cliente", "20240112", Seq("N3", "0072", "TIT", "001", "300", "A", null, "40", "P01", "20230110"))
      insert("datalake.pd_originacion", date, Seq(id("100"), "50", "0.1", "2"))
    }
    TablonContratosDriver.main(args("-m", "MES", "-o", "TRUE", "-l", "IDA"))
    TestHive { implicit hive =>
      val ok = contratos
      assertEquals(Set(id("100"), id("200", "USD"), id("300")), ok.keySet)
      assertEquals(Seq(null, null, "N3"), Seq(id("100"), id("200", "USD"), id("300")).map(ok(_)("num_persona")))
      assertEquals(Seq(BigDecimal(50), "0.1", "2"),
        values(ok(id("100")), Seq("provision_amount", "pd_lt_ifrs9_temporal", "final_stage")))
      assertTrue(inconsistencias.contains(id("300") -> "INCONSISTENTE"))
    }
  }

  /** The return takes the stored contracts' provision and stage from the staging model, and the PD only where it had none. */
  @Test def contratosVueltaTakesIfrs9Results(): Unit = {
    TestHive { implicit hive =>
      datalake("003_contratos")
      outputTables("-m", "DIA", "-o", "FALSE", "-l", "VUELTA")
      insertNamed("datalake.contratos", date, "idf_cto_supra" -> id("100"), "provision_amount" -> "1", "pd_lt_ifrs9_temporal" -> "0.2")
      insertNamed("datalake.contratos", date, "idf_cto_supra" -> id("200", "USD"), "final_stage" -> "1")
      insert("datalake.modellica_staging", date, Seq(id("100"), "70", "3"), Seq(id("200", "USD"), "80", "2"))
      insert("datalake.modellica_expected_loss", date, Seq(id("100"), "RETAIL", "0.5"), Seq(id("200", "USD"), "RETAIL", "0.6"))
    }
    TablonContratosDriver.main(args("-m", "DIA", "-o", "FALSE", "-l", "VUELTA"))
    TestHive { implicit hive =>
      val ok = contratos
      val columns = Seq("provision_amount", "final_stage", "pd_lt_ifrs9_temporal", "portfolio_ifrs9")
      assertEquals(Seq(BigDecimal(70), "3", "0.2", "RETAIL"), values(ok(id("100")), columns))
      assertEquals(Seq(BigDecimal(80), "2", "0.6", "RETAIL"), values(ok(id("200", "USD")), columns))
    }
  }

  /** Entry, exit, increase and decrease of delinquency between the previous and today's state of a contract. */
  @Test def importeMoraFollowsTheChangeOfState(): Unit = {
    val mora = Helper.getImporteMora.f.asInstanceOf[(Int, Int, Double, Double, String) => Double]
    assertEquals(100.0, mora(0, 1, 40.0, 100.0, "imp_entrada_mora"), 0.0)
    assertEquals(40.0, mora(1, 0, 40.0, 100.0, "imp_salida_mora"), 0.0)
    assertEquals(60.0, mora(1, 1, 40.0, 100.0, "imp_incremento_mora"), 0.0)
    assertEquals(0.0, mora(1, 1, 40.0, 100.0, "imp_decremento_mora"), 0.0)
    assertEquals(0.0, mora(0, 1, 40.0, 100.0, "imp_salida_mora"), 0.0)
    val entrada = Helper.getImpEntradaMora.f.asInstanceOf[(String, String, Double, Double) => Double]
    assertEquals(100.0, entrada("0", "1", 100.0, 5.0), 0.0)
    assertEquals(5.0, entrada("1", "1", 150.0, 5.0), 0.0)
  }

  /** A definitive mark counts as a delinquency mark only when it is one of the listed marks, whole. */
  @Test def indMorosoTakesWholeMarksOfTheList(): Unit = {
    val moroso = Helper.getIndMoroso.f.asInstanceOf[(Double, String, String, String, String, String, String, String, String, String) => Int]
    def marca(definitiva: String) = moroso(10.0, "M", definitiva, "P1", "S1", "FA", "RF", "GM", "SD", "MO,IR")
    assertEquals(1, marca("IR"))
    assertEquals(0, marca("O,I"))
    assertEquals(0, marca(null))
  }

  /** A chain of transfers resolved on the last allowed iteration gives each contract its last one; a later one is circular. */
  @Test def idfCtoSupraOriginalFollowsTheChainOfTransfers(): Unit = {
    TestHive { implicit hive =>
      hive.sparkContext.setCheckpointDir("target/checkpointdir")
      val traspasos = hive.createDataFrame(Seq(("A", "B"), ("B", "C"), ("C", "D"), ("D", "E"))).toDF("idf_cto_supra", "idf_cto_supra_traspasado")
      assertEquals(Map("A" -> "E", "B" -> "E", "C" -> "E", "D" -> "E"),
        Helper.idfCtoSupraOriginalFromCierres(traspasos, 3).collect().map(r => r.getString(0) -> r.getString(1)).toMap)
      assertTrue(scala.util.Try(Helper.idfCtoSupraOriginalFromCierres(traspasos, 2).count()).isFailure)
    }
  }
}
