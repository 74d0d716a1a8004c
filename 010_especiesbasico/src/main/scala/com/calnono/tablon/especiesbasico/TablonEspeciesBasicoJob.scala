package com.calnono.tablon.especiesbasico

import com.calnono.supra.core.spark.util.SQLSparkJob
import com.calnono.tablon.especiesbasico.EspeciesBasicoDsl._
import com.calnono.tablon.especiesbasico.config._
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

object TablonEspeciesBasicoJob extends SQLSparkJob {

  /**
   * The species are written to $database.$table, then read back from it and split into consistent rows (written
   * again there) and inconsistent ones.
   */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {

    implicit val properties = new TablonEspeciesBasicoSettings(config)
    import properties._

    // The target tables must exist before the stages below write to them.
    sqlContext.sql(createIfNotExistsTablonEspeciesBasico)
    sqlContext.sql(createIfNotExistsEspeciesBasicoIncons)

    loadTablesEspeciesBasico().select_especiesbasico.save(s"$database.$table")

    loadTablonEspeciesBasico().smartGroup match {
      case (ok, ko) =>
        ok.select_especiesbasico.save(s"$database.$table")
        ko.select_especiesbasico_incons.save(s"$database.${table}_inconsistencias")
    }
  }
}
