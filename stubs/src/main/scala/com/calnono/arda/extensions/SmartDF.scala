// Stand-in for the in-house library com.calnono.arda.extensions (not shipped): only the members the parts call.
package com.calnono.arda.extensions

import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.types.{BooleanType, StructField}
import org.apache.spark.sql.{DataFrame, Row}

object SmartDF {

  implicit class SmartDFOperations(df: DataFrame) {

    /**
     * Groups the rows by the pkNames columns and gives func, for each group, every column (the key columns
     * left out when removePk) with the set of its non-null values in the group. Returns (ok, ko): the
     * distinct rows of the groups func finds unambiguous, and every row of the others with a "reason"
     * column holding msgTag.
     */
    def splitByFunc(pkNames: Set[String], removePk: Boolean, func: Set[(String, Set[Any])] => Boolean,
                    msgTag: String): (DataFrame, DataFrame) = {
      val keys = pkNames.toSeq.map(df.columns.indexOf(_))
      val columns = df.columns.zipWithIndex.filterNot { case (name, _) => removePk && pkNames(name) }
      val marked = df.rdd.map(_.toSeq).groupBy(values => keys.map(values)).flatMap { case (_, rows) =>
        val ambiguous = func(columns.map { case (name, i) => (name, rows.map(_(i)).filter(_ != null).toSet[Any]) }.toSet)
        rows.map(values => Row.fromSeq(values :+ ambiguous))
      }
      val split = df.sqlContext.createDataFrame(marked, df.schema.add(StructField("ambiguous", BooleanType))).cache()
      (split.filter(!col("ambiguous")).drop("ambiguous").distinct(),
        split.filter(col("ambiguous")).drop("ambiguous").withColumn("reason", lit(msgTag)))
    }
  }
}
