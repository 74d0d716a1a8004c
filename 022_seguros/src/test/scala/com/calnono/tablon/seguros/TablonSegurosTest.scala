/*
 * Runs the insurance driver end to end for an incremental load (-i N) and an initial load (-i S).
 * Before each run it seeds operations, payments and parameter tables, and for the incremental case
 * also the previous day's tablón. It then checks the rows written per policy and which rows go to
 * the inconsistencies table. Two further tests call the helper functions directly.
 */
package com.calnono.tablon.seguros

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import com.calnono.tablon.seguros.config.{Args, ArgsParser, TablonSegurosSettings}
import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonSegurosTest {

  /**
   * Every option the parser marks as required, with only the load type varying.
   */
  def args(carga: String) = Array("-c", "tablonseguros.conf", "-d", "20240110", "-t", "20240110120000", "-s", "datalake",
    "-j", "tablon_seguros", "-v", "staging", "-k", "target/checkpointdir", "-i", carga)

  /** An operation on trio (R1, poliza, 1); the other columns as given, else the same for every trio. */
  def op(poliza: String, endoso: String, operacion: String, values: (String, String)*): Seq[String] = {
    val given = Map("cod_plan" -> "PL1", "fec_alta" -> "20240105") ++ values
    // Columns are positional: ramo R1, certificate 1, channel 1, zone 2, branch 3, then segment,
    // product and plan codes, and the previous policy and certificate. After those come the
    // operation, an employee code and name, the cancellation fields, fec_alta and an instalment
    // amount of 10.5.
    Seq("R1", poliza, "1", endoso, "1", "2", "3", "S1", "SS1", "PR1", "TP1", "CP1", given("cod_plan"), "N1",
      given.getOrElse("num_poliza_ant", null), given.getOrElse("num_certificado_ant", null), operacion, "E1", "Ana",
      given.getOrElse("fec_anulacion", null), given.getOrElse("cod_causa_anulacion", null),
      given.getOrElse("cod_empleado_anulacion", null), given.getOrElse("nom_empleado_anulacion", null), given("fec_alta"), "10.5")
  }

  def parametros(implicit hive: HiveContext): Unit = {
    insert("datalake.param_seguros_ramos", null, Seq("R1", "Vida"))
    insert("datalake.param_seguros_canales", null, Seq("1", "Sucursal"))
    insert("datalake.param_seguros_sucursales", null, Seq("3", "Centro"))
    insert("datalake.param_seguros_segmentos", null, Seq("S1", "SS1", "Individuos", "Renta alta"))
    insert("datalake.param_seguros_productos", null, Seq("PR1", "R1", "Vida plus"))
    insert("datalake.param_seguros_tipo_producto", null, Seq("TP1", "Individual"))
    insert("datalake.param_seguros_clase_producto", null, Seq("CP1", "Temporal"))
    // Plan PLX has two descriptions, so a policy on PLX joins to two rows and becomes ambiguous.
    // PL1 has only one.
    insert("datalake.param_seguros_planes", null, Seq("R1", "PR1", "PL1", "Plan 1"), Seq("R1", "PR1", "PLX", "Plan X"),
      Seq("R1", "PR1", "PLX", "Plan X bis"))
    insert("datalake.param_seguros_anulaciones", null, Seq("5", "Impago"))
  }

  val columns = Seq("num_renovaciones", "fec_alta_primera_emision", "num_rehabilitaciones", "num_cuotas_pagadas",
    "num_cuotas_pagadas_acumulado", "ind_vigente", "ind_renovado", "fec_anulacion", "desc_causa_anulacion")

  /**
   * The map is keyed by policy number, so a policy written twice would keep only one row here.
   */
  def ok(implicit hive: HiveContext): Map[Any, Seq[Any]] =
    rows("select * from datalake.tablon_seguros where data_date_part = '20240110'").map(r => r("num_poliza") -> columns.map(r)).toMap

  /** P1 (in the tablón) renewed by P3 today, P2 (in the tablón) cancelled, P4 issued, P5 issued on a plan with two descriptions (ambiguous). */
  @Test def incrementalLoadAddsTodaysOperationsToTheTablon(): Unit = {
    TestHive { implicit hive =>
      datalake("022_seguros")
      // Creates the tablón from the same settings the driver will use, so the previous day's
      // partition can be seeded before the job runs.
      hive.sql(new TablonSegurosSettings(TablonSegurosDriver.loadParams(ConfigFactory.load("tablonseguros.conf"),
        ArgsParser.parse(args("N"), Args()).get)).createTablonSeguros)
      val anterior = Map("cod_ramo" -> "R1", "num_certificado" -> "1", "num_endoso" -> "1", "cod_canal" -> "1", "cod_zona" -> "2",
        "cod_sucursal" -> "3", "cod_segmento" -> "S1", "cod_subsegmento" -> "SS1", "cod_producto" -> "PR1", "cod_tip_producto" -> "TP1",
        "cod_clase_producto" -> "CP1", "cod_plan" -> "PL1", "num_persona" -> "N1", "fec_alta" -> "20230101",
        "fec_alta_primera_emision" -> "20230101", "imp_cuota" -> "10.5", "num_renovaciones" -> "0", "num_rehabilitaciones" -> "1",
        "num_cuotas_pagadas" -> "3", "num_cuotas_pagadas_acumulado" -> "3", "ind_vigente" -> "1", "ind_renovado" -> "0")
      val schema = hive.table("datalake.tablon_seguros").schema.dropRight(1)
      // P1 and P2 exist on 20240109 with 3 paid instalments, 1 rehabilitation and no renewals.
      insert("datalake.tablon_seguros", "20240109", Seq("P1", "P2").map(p => schema.map(c => (anterior + ("num_poliza" -> p)).getOrElse(c.name, null))): _*)
      insert("datalake.seguros_operaciones", "20240110", op("P3", "1", "RENOVACION", "num_poliza_ant" -> "P1", "num_certificado_ant" -> "1"),
        op("P2", "2", "ANULACION", "fec_anulacion" -> "20240110", "cod_causa_anulacion" -> "5", "cod_empleado_anulacion" -> "E2",
          "nom_empleado_anulacion" -> "Luis"), op("P4", "1", "EMISION"), op("P5", "1", "EMISION", "cod_plan" -> "PLX"))
      // Two payments for P3 on the load date.
      insert("datalake.seguros_pagos", "20240110", Seq("R1", "P3", "1", "20240110"), Seq("R1", "P3", "1", "20240110"))
      parametros
    }
    TablonSegurosDriver.main(args("N"))
    TestHive { implicit hive =>
      // P3 renews P1: its renewal count is 0+1, and it takes P1's first issue date and
      // rehabilitation count. Its 2 instalments paid today add to P1's 3 for an accumulated 5. P1
      // becomes renewed and no longer in force. P2 is cancelled with cause 5, which is described
      // as "Impago".
      assertEquals(Map(
        "P1" -> Seq(0, "20230101", 1, 3, 3, "0", "1", null, null),
        "P2" -> Seq(0, "20230101", 1, 3, 3, "0", "0", 20240110, "Impago"),
        "P3" -> Seq(1, "20230101", 1, 2, 5, "1", "0", null, null),
        "P4" -> Seq(0, "20240105", 0, 0, 0, "1", "0", null, null)), ok)
      val ko = rows("select num_poliza, desc_plan, reason from datalake.tablon_seguros_inconsistencias")
      // P5's plan matched two descriptions, so P5 is missing from the tablón and both variants go
      // to the inconsistencies table with the ambiguity reason.
      assertEquals(Set(Seq("P5", "Plan X", "Ambigüedad en algun(os) campo(s)"), Seq("P5", "Plan X bis", "Ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("num_poliza"), r("desc_plan"), r("reason"))).toSet)
    }
  }

  /** PA issued on 20240105 and rehabilitated today, PB renews PA today: both come from every operation up to the load date. */
  @Test def initialLoadReadsEveryOperationUpToTheLoadDate(): Unit = {
    TestHive { implicit hive =>
      datalake("022_seguros")
      insert("datalake.seguros_operaciones", "20240105", op("PA", "1", "EMISION"))
      insert("datalake.seguros_operaciones", "20240110", op("PA", "2", "REHABILITACION"),
        op("PB", "1", "RENOVACION", "num_poliza_ant" -> "PA", "num_certificado_ant" -> "1", "fec_alta" -> "20240110"))
      // Payments on two different dates give PA 2 paid instalments.
      insert("datalake.seguros_pagos", "20240106", Seq("R1", "PA", "1", "20240106"))
      insert("datalake.seguros_pagos", "20240110", Seq("R1", "PA", "1", "20240110"))
      parametros
    }
    TablonSegurosDriver.main(args("S"))
    TestHive { implicit hive =>
      // PA is renewed by PB, so it is no longer in force. PB has no renewal count or first issue
      // date, yet it carries a rehabilitation and an accumulated 2 instalments with none paid of
      // its own.
      assertEquals(Map(
        "PA" -> Seq(0, "20240105", 1, 2, 2, "0", "1", null, null),
        "PB" -> Seq(null, null, 1, 0, 2, "1", "0", null, null)), ok)
      // No plan is ambiguous here, so the inconsistency table stays empty.
      assertEquals(Nil, rows("select * from datalake.tablon_seguros_inconsistencias"))
    }
  }

  @Test def endorsementReductionsTakeTheLastValueAndCountRehabilitations(): Unit = {
    // The masActualizado functions keep the last element, e.g. "ANULACION" from EMISION followed
    // by ANULACION. An empty sequence gives null for strings and None for ints.
    // contarRehabilitaciones counts REHABILITACION entries, 2 here, and returns None when the
    // sequence is empty.
    val str = Helper.masActualizadoStr.f.asInstanceOf[Seq[String] => String]
    val int = Helper.masActualizadoInt.f.asInstanceOf[Seq[Int] => Option[Int]]
    val reha = Helper.contarRehabilitaciones.f.asInstanceOf[Seq[String] => Option[Int]]
    assertEquals("ANULACION", str(Seq("EMISION", "ANULACION")))
    assertEquals(null, str(Nil))
    assertEquals(None, int(Nil))
    assertEquals(Some(2), reha(Seq("REHABILITACION", "EMISION", "REHABILITACION")))
    assertEquals(None, reha(Nil))
  }

  @Test def segIsAmbiguousOnAnyDescribedColumn(): Unit = {
    val row = Set("desc_ramo", "num_endoso", "num_poliza_ant", "num_certificado_ant", "num_renovaciones", "num_rehabilitaciones",
      "cod_canal", "desc_canal", "cod_zona", "cod_sucursal", "desc_sucursal", "cod_segmento", "desc_segmento", "cod_subsegmento",
      "desc_subsegmento", "cod_producto", "desc_producto", "cod_tip_producto", "desc_tip_producto", "cod_clase_producto",
      "desc_clase_producto", "cod_plan", "desc_plan", "num_persona", "ind_vigente", "ind_renovado", "fec_alta",
      "fec_alta_primera_emision", "imp_cuota", "num_cuotas_pagadas", "num_cuotas_pagadas_acumulado", "cod_empleado_emision",
      "nom_empleado_emision", "fec_anulacion", "cod_causa_anulacion", "desc_causa_anulacion", "cod_empleado_anulacion",
      "nom_empleado_anulacion").map(_ -> Set[Any]("x"))
    // Each checked column holds one value. A second value in cod_ramo is not checked, but a second
    // value in desc_causa_anulacion makes the row ambiguous.
    assertFalse(Helper.segIsAmbiguous(row + ("cod_ramo" -> Set[Any]("R1", "R2"))))
    assertTrue(Helper.segIsAmbiguous(row - ("desc_causa_anulacion" -> Set[Any]("x")) + ("desc_causa_anulacion" -> Set[Any]("a", "b"))))
    // Each checked column is looked up by name, so a row lacking desc_plan throws
    // NoSuchElementException instead of returning false.
    try { Helper.segIsAmbiguous(row.filterNot(_._1 == "desc_plan")); fail() }
    catch { case _: NoSuchElementException => }
  }
}
