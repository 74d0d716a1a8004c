/*
 * Runs TablonClientesDriver end to end on a test Hive lake. sources seeds every input for a date.
 * A run with flag FALSE builds the table and its inconsistencies. A run with TRUE recomputes risk
 * columns of a stored day. Seeding and checking happen in TestHive blocks separate from main,
 * which opens its own Hive context.
 */
package com.calnono.tablon.clientes

import com.calnono.tablon.TestHive
import com.calnono.tablon.TestHive._
import org.apache.spark.sql.hive.HiveContext
import org.junit.Assert._
import org.junit.Test

class TablonClientesTest {

  /**
   * The -t value is the date with "120000" appended, for example "20240102120000". The -p value
   * passes flagVuelta unchanged.
   */
  def args(date: String, flagVuelta: String): Array[String] = Array("-c", "tablonclientes.conf", "-d", date,
    "-t", date + "120000", "-s", "datalake", "-j", "tablon_clientes", "-v", "staging", "-k", "target/checkpointdir", "-p", flagVuelta)

  /** Persons 1 (F) and 2 (J) are consistent; person 3 has two valuations, so it is ambiguous. */
  def sources(date: String)(implicit hive: HiveContext): Unit = {
    datalake("002_clientes")
    // The test expects persona's sector codes "00000103" and "00000500" to match the parameters
    // "103" and "500", giving SE1 and SE2.
    insert("datalake.persona", date,
      Seq(date, "ODS1", "0001", "00000001", "F", "Ana", "Gil", "Paz", "AR", "00000103", "D", "111", "002", "0", "20240101", "20100101"),
      Seq(date, "ODS2", "0001", "00000002", "J", "Acme", "SA", "X", "AR", "00000500", "C", "222", "003", "0", "20240101", "20150101"),
      Seq(date, "ODS3", "0001", "00000003", "F", "Luis", "Rey", "Sol", "AR", "00000001", "D", "333", "001", "0", "20240101", "20200101"))
    // Person 1 (F) keeps birth date 19800101. Person 2 (J) gets its activity start, 19990101, as
    // fec_nacimiento.
    insert("datalake.personas", date, Seq("00000001", "19800101", "20000101", "A"), Seq("00000002", "19700101", "19990101", "B"))
    // Person 3's two valuations make it ambiguous, so each valuation becomes one inconsistency
    // row.
    insert("datalake.valoracion_cliente", date, Seq("00000001", "V1"), Seq("00000003", "V1"), Seq("00000003", "V2"))
    // TIT makes person 1 a holder ("1"). COT gives person 2 "0".
    insert("datalake.relacion_contrato_cliente", date, Seq("00000001", "0001", "TIT", "1", "P1", "A", null),
      Seq("00000002", "0001", "COT", "1", "P2", "A", null))
    // insert ignores the date when the table has no data_date_part column.
    insert("staging.parameters_sector_economico", null, Seq("SE1", "103"), Seq("SE2", "500"))
    // Listing person 2 here is what yields segment "EC" rather than person 1's "PF".
    insert("datalake.entidades_credito", date, Seq("00000002"))
    insert("datalake.rating_aqua_nilo", "20231231", Seq("00000001", "0.5"))
    // Only the 20231231 rating (0.5) is expected, so the partition after the load date is not
    // used.
    insert("datalake.rating_aqua_nilo", "20250101", Seq("00000001", "0.9"))
    Seq("score_comportamiento", "rating_sge", "relacion_persona_grupo_economico", "contratos_adsf").foreach { table =>
      // Each table gets one row with "00000009" in every column but the last, a person that
      // persona lacks.
      insert(s"datalake.$table", "20231231", hive.table(s"datalake.$table").columns.dropRight(1).map(_ => "00000009"))
    }
  }

  @Test def fullLoadSplitsConsistentAndAmbiguousClients(): Unit = {
    TestHive { implicit hive => sources("20240102") }
    TablonClientesDriver.main(args("20240102", "FALSE"))
    TestHive { implicit hive =>
      // Ambiguous person 3 is not expected among these keys.
      val ok = rows("select * from datalake.tablon_clientes where data_date_part = '20240102'").map(r => r("num_persona") -> r).toMap
      assertEquals(Set("00000001", "00000002"), ok.keySet)
      // nombre_persona is expected to be the three name fields joined by single spaces.
      assertEquals(Seq("Ana Gil Paz", "19800101", "1", "SE1", "0.5", "PF", "V1"),
        Seq("nombre_persona", "fec_nacimiento", "ind_titular", "cod_sector_economico", "coef_rating", "cod_segmento_corporativo", "val_cliente").map(ok("00000001")))
      assertEquals(Seq("19990101", "0", "SE2", null, "EC"),
        Seq("fec_nacimiento", "ind_titular", "cod_sector_economico", "coef_rating", "cod_segmento_corporativo").map(ok("00000002")))
      val ko = rows("select num_persona, val_cliente, reason from datalake.tablon_clientes_inconsistencias where data_date_part = '20240102'")
      assertEquals(Set(Map("num_persona" -> "00000003", "val_cliente" -> "V1", "reason" -> "Ambigüedad en algun(os) campo(s)"),
        Map("num_persona" -> "00000003", "val_cliente" -> "V2", "reason" -> "Ambigüedad en algun(os) campo(s)")), ko.toSet)
    }
  }

  @Test def vueltaRecomputesRiskIndicatorsOfThePreviousWorkingDay(): Unit = {
    TestHive { implicit hive => sources("20240102") }
    TablonClientesDriver.main(args("20240102", "FALSE"))
    TestHive { implicit hive =>
      // The third column gives 20240102 as the working day before 20240103, so the return run
      // targets the 20240102 partition.
      insert("datalake.calendario", "20240101", Seq("20240101", "2024-01-01", "20231229", null, null, "2024", "01", "0"),
        Seq("20240102", "2024-01-02", "20231229", null, null, "2024", "01", "1"),
        Seq("20240103", "2024-01-03", "20240102", null, null, "2024", "01", "1"))
      // Value "A" is expected to set the general and high risk flags to "1", while "X" leaves all
      // four at "0".
      insert("datalake.personas_valor_rgo", "20240103", Seq("00000001", "0001", "IND1", "A"), Seq("00000002", "0001", "IND2", "X"))
    }
    TablonClientesDriver.main(args("20240103", "TRUE"))
    TestHive { implicit hive =>
      val stored = rows("select * from datalake.tablon_clientes").map(r => r("num_persona") -> r).toMap
      // The return run writes into the existing partition and adds no 20240103 partition.
      assertEquals(Set("20240102"), rows("select distinct data_date_part from datalake.tablon_clientes").map(_("data_date_part")).toSet)
      val risk = Seq("ind_valoracion", "valor_ind_rgo", "ind_cliente_rgo", "ind_cliente_rgo_alto", "ind_cliente_rgo_medio", "ind_cliente_rgo_bajo")
      assertEquals(Seq("IND1", "A", "1", "1", "0", "0"), risk.map(stored("00000001")))
      assertEquals(Seq("IND2", "X", "0", "0", "0", "0"), risk.map(stored("00000002")))
      // Columns outside the risk set keep the values from the full load.
      assertEquals("Ana Gil Paz", stored("00000001")("nombre_persona"))
    }
  }
}
