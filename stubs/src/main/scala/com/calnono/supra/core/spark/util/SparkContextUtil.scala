// Stand-in for the in-house library com.calnono.supra.core (not shipped): only the members the parts call.
package com.calnono.supra.core.spark.util

import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object SparkContextUtil {

  /** Creates the SparkContext and its HiveContext, hands the context to f and stops the SparkContext after it. */
  def withHiveContext[T](appName: String)(f: HiveContext => T): T = {
    val conf = new SparkConf().setAppName(appName)
      .setIfMissing("spark.master", "local[2]")
      // Spark loads the Hive client in an isolated class loader: give it this JVM's classpath, and share
      // java.sql (outside the boot loader since Java 9) and Derby, so several contexts can open one metastore.
      .setIfMissing("spark.sql.hive.metastore.jars", System.getProperty("java.class.path"))
      .setIfMissing("spark.sql.hive.metastore.sharedPrefixes", "java.,javax.sql,org.apache.derby")
    // The Hive metastore's DataNucleus 3.2 reads java.version as major.minor and, on "17.0.x", finds no
    // type mappings; -Djava.version is ignored by the JVM, so it is set here, before the HiveContext.
    System.setProperty("java.version", "1.8.0")
    val sparkContext = new SparkContext(conf)
    try f(new HiveContext(sparkContext)) finally sparkContext.stop()
  }
}
