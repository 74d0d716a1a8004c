// Stand-in for the in-house library com.calnono.supra.core (not shipped): only the members the parts call.
package com.calnono.supra.core.spark.util.hdfs

import java.io.InputStream

import org.apache.hadoop.fs.Path
import org.apache.spark.SparkConf
import org.apache.spark.deploy.SparkHadoopUtil

trait HdfsFunctions {

  /** Opens path through the Hadoop FileSystem of conf, hands the stream to f and closes it. */
  def withHdfsFile[T](conf: SparkConf, path: String)(f: InputStream => T): T = {
    val hdfsPath = new Path(path)
    val in = hdfsPath.getFileSystem(SparkHadoopUtil.get.newConfiguration(conf)).open(hdfsPath)
    try f(in) finally in.close()
  }
}
