/*
 * An open Application subclass with no behaviour of its own.
 */
package base

import android.app.Application

open class BaseApplication : Application()
