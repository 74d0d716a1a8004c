// Stand-in for the in-house library com.calnono.supra.core (not shipped): only the members the parts call.
package com.calnono.supra.core.config

import com.typesafe.config.{Config, ConfigValueFactory}

import scala.language.implicitConversions

object ConfigFunctions {

  class ConfigFunctions(config: Config) {
    /** Sets a plain string value, so that a later getString(path) returns it. */
    def withValue(path: String, value: String): Config = config.withValue(path, ConfigValueFactory.fromAnyRef(value))
  }

  implicit def configToConfigFunctions(config: Config): ConfigFunctions = new ConfigFunctions(config)
}
