/*
 * Tests the BAM job end to end against a test Hive and checks Helper.bamIsAmbiguous directly. The
 * end-to-end test builds full-width source rows with operacion and seeds two partitions of
 * operations plus FX, portfolio and operation-type lookups. It then runs the driver and compares
 * chosen columns per operation, along with the ambiguous rows.
 */
package com.calnono.tablon.operaciones.bam

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonOperacionesBamTest {

  /** A row of datalake.operaciones_bam: every column "x" or a number, but the given ones. */
  def operacion(values: (String, String)*)(implicit hive: HiveContext): Seq[String] = {
    val given = values.toMap
    // Drops the schema's last column, where Hive places the partition column, because insert takes
    // the partition value separately; double columns get "10" so numeric defaults parse.
    hive.table("datalake.operaciones_bam").schema.dropRight(1).map(c =>
      given.getOrElse(c.name, if (c.dataType.typeName == "double") "10" else "x"))
  }

  /** OP1 in USD through the FX spot price; OP2..OP4 in ARS: a modification as before, one changed since, a cancellation;
    * OP5 twice with two local species (ambiguous). The run leaves no checkpoint behind. */
  @Test def bamJobPricesOperationsAndSplitsAmbiguousOnes(): Unit = {
    TestHive { implicit hive =>
      datalake("012_bam")
      // The extra pairs come after the defaults, and toMap keeps the last value for a key, so they
      // override; OP3's earlier fec_concertacion is set this way.
      def sam(op: String, dir: String, more: (String, String)*) = operacion(Seq("interfaz" -> "OPERACIONES_SAM",
        "fec_info" -> "20240110", "cod_operacion" -> op, "cod_dir_operacion" -> dir, "cod_moneda_negociacion" -> "ARS",
        "fec_concertacion" -> "20240105", "cod_tip_operacion" -> "T1", "precio_cotiza_mneg" -> "2") ++ more: _*)
      // OP1's 100 negotiated in USD times the 350.5 spot gives the expected 35050.0. The ARS rows
      // default imp_negociado to 10, so price 2 gives 20.0.
      insert("datalake.operaciones_bam", "20240110",
        operacion("interfaz" -> "TRANSACCIONES_SAM", "fec_info" -> "20240110", "cod_operacion" -> "OP1", "cod_dir_operacion" -> "C",
          "cod_moneda_negociacion" -> "USD", "imp_negociado" -> "100", "cod_especie_sis_origen" -> "E1", "cod_cartera" -> "K1"),
        sam("OP2", "COMPRA", "ind_alta_mod_canc" -> "M"), sam("OP3", "VENTA", "ind_alta_mod_canc" -> "M"),
        sam("OP4", "VENTA", "ind_alta_mod_canc" -> "C"), sam("OP5", "VENTA", "cod_especie_local" -> "L1"),
        sam("OP5", "VENTA", "cod_especie_local" -> "L2"))
      // The previous day's partition. OP2 matches its earlier version and is expected with no
      // previous date and ind_afecta_resultados N. OP3 moved from 20240101 and is expected with
      // that date and S.
      insert("datalake.operaciones_bam", "20240109", sam("OP2", "COMPRA"), sam("OP3", "VENTA", "fec_concertacion" -> "20240101"))
      insert("datalake.asset_control_fx_spot", "20240110", Seq("20240110", "FX-USDARS-SPOT", "350.5"))
      insert("datalake.relacion_especie_portafolio", "20240101", Seq("E1", "K1", "20240101", "P1"))
      insert("datalake.tipo_operaciones", "20240101", Seq("T1", "RV"))
    }
    // File.list returns null when the directory is missing, which Option turns into an empty set;
    // the table's own subdirectory is excluded before comparing.
    def checkpoints = Option(new java.io.File("target/checkpointdir").list()).toSet.flatten - "operaciones_bam_tablon"
    val before = checkpoints
    TablonOperacionesBamDriver.main(Array("-c", "tablonoperacionesbam.conf", "-d", "20240110", "-s", "datalake",
      "-j", "operaciones_bam_tablon", "-v", "staging", "-k", "target/checkpointdir"))
    // Asserts that the run adds or removes no other entry under the checkpoint directory.
    assertEquals(before, checkpoints)
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.operaciones_bam_tablon where data_date_part = '20240110'").map(r => r("cod_operacion") -> r).toMap
      assertEquals(Set("OP1", "OP2", "OP3", "OP4"), ok.keySet)
      val columns = Seq("cod_dir_operacion", "precio_cotiza_mneg", "imp_negociado_ars", "cod_tip_instrumento",
        "ind_afecta_resultados", "fec_concertacion_anterior", "num_cantidad_negociada", "cod_origen_dato")
      assertEquals(Seq("C", 350.5, 35050.0, "BON", "S", null, 10.0, "TRANSACCIONES_SAM"), columns.map(ok("OP1")))
      assertEquals(Seq("E", 2.0, 20.0, "ACC", "N", null, 10.0, "OPERACIONES_SAM"), columns.map(ok("OP2")))
      assertEquals(Seq("S", 2.0, 20.0, "ACC", "S", "20240101", 10.0, "OPERACIONES_SAM"), columns.map(ok("OP3")))
      // The cancellation OP4 is expected with price, amount and quantity all zero.
      assertEquals(Seq("S", 0.0, 0.0, "ACC", "S", null, 0.0, "OPERACIONES_SAM"), columns.map(ok("OP4")))
      val ko = rows("select cod_operacion, cod_especie_local, reason from datalake.operaciones_bam_tablon_inconsistencias")
      assertEquals(Set(Seq("OP5", "L1", "ambigüedad en alguna(s) métrica(s)"), Seq("OP5", "L2", "ambigüedad en alguna(s) métrica(s)")),
        ko.map(r => Seq(r("cod_operacion"), r("cod_especie_local"), r("reason"))).toSet)
    }
  }

  @Test def bamIsAmbiguousOnlyOnItsMetrics(): Unit = {
    val metrics = Set("cod_tip_operacion", "cod_especie_sis_origen", "cod_especie_local", "num_cantidad_negociada",
      "cod_moneda_negociacion", "precio_especie_mneg", "imp_negociado", "precio_cotiza_mneg", "imp_negociado_ars",
      "cod_cliente_sis_origen", "num_per_cliente", "fec_concertacion", "fec_vencimiento", "cod_cartera", "cod_portafolio",
      "cod_portafolio_seg", "cod_operacion_referida", "ind_anulado_x_rojo", "fec_carga", "ind_pase", "cod_ubicacion_mercado",
      "coef_ratio_local", "cod_tip_instrumento", "cod_disponibilidad", "precio_liq", "num_cantidad_liq", "fec_liquidacion",
      "ind_alta_mod_canc", "ind_afecta_resultados", "fec_concertacion_anterior").map(_ -> Set[Any](1))
    // cod_origen_dato is not among the tested metrics, so two values there leave the row
    // unambiguous.
    assertFalse(Helper.bamIsAmbiguous(metrics + ("cod_origen_dato" -> Set[Any]("A", "B"))))
    assertTrue(Helper.bamIsAmbiguous(metrics - ("fec_concertacion_anterior" -> Set[Any](1)) + ("fec_concertacion_anterior" -> Set[Any](1, 2))))
  }
}
