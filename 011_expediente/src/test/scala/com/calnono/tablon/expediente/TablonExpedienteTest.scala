/*
 * Runs TablonExpedienteDriver.main end to end against a test Hive. One TestHive block seeds the
 * source tables, the driver then runs with all seven required options, and a second block reads
 * back the case table and its inconsistencies table.
 */
package com.calnono.tablon.expediente

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.junit.Assert._
import org.junit.Test

class TablonExpedienteTest {

  /** Case C1 closed and communicated, C2 still open, C3 with two domains (ambiguous). */
  @Test def expedienteJobBuildsCasesAndSplitsAmbiguousOnes(): Unit = {
    TestHive { implicit hive =>
      datalake("011_expediente")
      // C3 has two rows that differ only in domain, D1 and D2, and is expected in the
      // inconsistencies table as one row per domain.
      insert("datalake.expedientes", "20240110", Seq("SGC", "C1", "20240101", "S", "D1"), Seq("SGC", "C2", "20240102", "S", "D1"),
        Seq("SGC", "C3", "20240103", "S", "D1"), Seq("SGC", "C3", "20240103", "S", "D2"))
      insert("datalake.gestion_alertas_cambio_estados", "20240110", Seq("C1", "1", "Abierto", "20240101"),
        Seq("C1", "3", "Cerrado", "20240105"), Seq("C2", "1", "Abierto", "20240102"))
      insert("datalake.resolucion_alcance", "20240110", Seq("C1", "COM", "20240108"), Seq("C2", "OTRA", "20240108"))
    }
    // The -d value equals the partition seeded above and the data_date_part queried below.
    TablonExpedienteDriver.main(Array("-c", "tablonexpediente.conf", "-d", "20240110", "-t", "20240110120000",
      "-s", "datalake", "-j", "tablon_expediente", "-v", "staging", "-k", "target/checkpointdir"))
    TestHive { implicit hive =>
      val ok = rows("select * from datalake.tablon_expediente where data_date_part = '20240110'").map(r => r("cod_id_caso") -> r).toMap
      assertEquals(Set("C1", "C2"), ok.keySet)
      val columns = Seq("fec_cierre", "fec_comunic_regulador", "num_dif_dias_abierto_cerrado", "ind_comunic_regulador",
        "ind_pendiente", "cod_estado_actual", "desc_estado_actual", "cod_primer_estado", "fec_primer_cierre")
      // C1 opened on 20240101 and closed on 20240105, giving 4 days, and its COM resolution
      // supplies 20240108 and flag 1. C2 is still open, so it is expected with nulls, flag 0 and
      // pending 1.
      assertEquals(Seq("20240105", "20240108", "4", "1", "0", "3", "Cerrado", "3", "20240105"), columns.map(ok("C1")))
      assertEquals(Seq(null, null, null, "0", "1", "1", "Abierto", null, null), columns.map(ok("C2")))
      val ko = rows("select cod_id_caso, cod_dominio, reason from datalake.tablon_expediente_inconsistencias")
      assertEquals(Set(Seq("C3", "D1", "Ambigüedad en algun(os) campo(s)"), Seq("C3", "D2", "Ambigüedad en algun(os) campo(s)")),
        ko.map(r => Seq(r("cod_id_caso"), r("cod_dominio"), r("reason"))).toSet)
    }
  }
}
