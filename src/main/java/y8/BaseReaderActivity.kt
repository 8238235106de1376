/*
 * Gives card screens a Logger per class, a screen title taken from titleText() (none by default),
 * and an operation that is ADD unless a subclass overrides getOperation.
 */
package y8

import logging.Logger
import tc.BaseActivity

/** Base of the card reading screens: their title and logger, and the operation a USB screen runs. */
abstract class BaseReaderActivity : BaseActivity() {
    val logger = Logger(javaClass.simpleName)

    enum class UsbActivityType { ACTIVATE, ADD, CHECK_BALANCE }

    open fun titleText(): String? = null

    override fun getScreenTitle() = titleText()

    open fun getOperation() = UsbActivityType.ADD
}
