/*
 * Builds one instance from creator on the first getInstance call using double-checked locking;
 * later arguments are ignored.
 */
package app.auth

open class SingletonHolder<T: Any, in A> (private var creator: ((A) -> T)?) {
  @Volatile
  private var instance: T? = null

  fun getInstance(arg: A): T {
    return instance ?: synchronized(this) {
      var i = instance
      if (i == null) {
        i = creator!!(arg)
        instance = i
        creator = null
      }
      i
    }
  }
}
