/*
 * Defines a five-level logging interface whose companion forwards each call to a lazily created
 * default logger, which writes to Android logcat under one fixed tag. Callers such as ResultCode
 * use the companion directly; the first call creates the logger and later calls reuse the stored
 * instance.
 */
package app.auth

import android.util.Log

interface BioLogger {
    fun info(msg: String)

    fun error(msg: String)

    fun verbose(msg: String)

    fun debug(msg: String)

    fun warning(msg: String)

  companion object LOG {
    private var logger: BioLogger? = null

    fun info(msg: String) {
      getLogger().info(msg)
    }

    fun error(msg: String) {
      getLogger().error(msg)
    }

    fun verbose(msg: String) {
      getLogger().verbose(msg)
    }

    fun debug(msg: String) {
      getLogger().debug(msg)
    }

    fun warning(msg: String) {
      getLogger().warning(msg)
    }

    fun getLogger(): BioLogger {
      // Once a logger is stored it is returned without taking the lock.
      logger?.let { return it }
      // the property reference is a shared singleton and serves as the lock
      synchronized(Any::javaClass) {
        logger = LogcatLogger()
      }
      return logger!!
    }
  }

  private class LogcatLogger : BioLogger {
    override fun info(msg: String) {
      Log.i("BioShareLog", msg)
    }

    override fun error(msg: String) {
      Log.e("BioShareLog", msg)
    }

    override fun verbose(msg: String) {
      Log.v("BioShareLog", msg)
    }

    override fun debug(msg: String) {
      Log.d("BioShareLog", msg)
    }

    override fun warning(msg: String) {
      Log.w("BioShareLog", msg)
    }
  }
}
