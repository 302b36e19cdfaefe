/*
 * Every method hands its call straight to Timber at a fixed priority. The name picks the priority:
 * log, d, debug and the other log names go to debug; i and info go to info; w, warn and logWarning
 * go to warn; e, error, report and printStackTrace go to error. logFormatted is the one exception,
 * and there the overload decides. Nothing is stored here except the tag, which Timber holds per
 * thread. Logging only reaches a file once the trees are planted.
 */
package logging

import timber.log.Timber

/**
 * The app's logger, under every name its callers use (Logger, `instance`, `logger`,
 * `errorLogger`, `root`): each call goes to Timber, whose trees planted in App write the log file
 * and hand errors to the crash reporter. A message followed by args is a format string.
 */
object Logger {
    /**
     * These four properties return this same object, so a tag set through one of them is used by
     * the next call made through any of the others.
     */
    val instance: Logger get() = this
    val logger: Logger get() = this
    val errorLogger: Logger get() = this
    val root: Logger get() = this

    /** The tag is used by the next call only, as with Timber.tag. */
    @JvmStatic fun tag(tag: String): Logger = apply { Timber.tag(tag) }
    /**
     * Same as tag. Timber keeps the explicit tag per thread, so it has to be set on the same
     * thread that makes the next call.
     */
    @JvmStatic fun withTag(tag: String): Logger = tag(tag)

    /**
     * With no args, Timber logs the message as it is without formatting, so a lone percent sign in
     * the message does not throw.
     */
    @JvmStatic fun log(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun log(t: Throwable?, message: String?, vararg args: Any?) = Timber.d(t, message, *args)
    /**
     * With only a throwable, Timber uses its stack trace as the message; a null throwable together
     * with a null message logs nothing.
     */
    @JvmStatic fun log(t: Throwable?) = Timber.d(t)
    @JvmStatic fun d(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun debug(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun logDebug(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun logMessage(message: String?, vararg args: Any?) = Timber.d(message, *args)
    /**
     * This overload logs at debug, but the logFormatted overload that takes a throwable logs at
     * error.
     */
    @JvmStatic fun logFormatted(message: String?, vararg args: Any?) = Timber.d(message, *args)

    @JvmStatic fun i(message: String?, vararg args: Any?) = Timber.i(message, *args)
    @JvmStatic fun info(message: String?, vararg args: Any?) = Timber.i(message, *args)
    @JvmStatic fun logInfo(message: String?, vararg args: Any?) = Timber.i(message, *args)

    @JvmStatic fun w(message: String?, vararg args: Any?) = Timber.w(message, *args)
    @JvmStatic fun w(t: Throwable?, message: String?, vararg args: Any?) = Timber.w(t, message, *args)
    @JvmStatic fun warn(message: String?, vararg args: Any?) = Timber.w(message, *args)
    @JvmStatic fun warn(t: Throwable?, message: String?, vararg args: Any?) = Timber.w(t, message, *args)
    @JvmStatic fun logWarning(t: Throwable?) = Timber.w(t)
    @JvmStatic fun logWarning(t: Throwable?, message: String?, vararg args: Any?) = Timber.w(t, message, *args)

    /**
     * Calls at error priority are the ones the trees also hand to the crash reporter, so only real
     * failures belong here.
     */
    @JvmStatic fun e(message: String?, vararg args: Any?) = Timber.e(message, *args)
    @JvmStatic fun e(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun e(t: Throwable?) = Timber.e(t)
    @JvmStatic fun error(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun error(t: Throwable?) = Timber.e(t)
    @JvmStatic fun logError(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun logError(t: Throwable?) = Timber.e(t)
    @JvmStatic fun logErrorWithMessage(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun logException(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun logException(t: Throwable?) = Timber.e(t)
    @JvmStatic fun logFormatted(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun logE(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun logE(t: Throwable?) = Timber.e(t)
    /**
     * report and printStackTrace both log at error like e(t). printStackTrace writes nothing to
     * standard error itself.
     */
    @JvmStatic fun report(t: Throwable?) = Timber.e(t)
    @JvmStatic fun printStackTrace(t: Throwable?) = Timber.e(t)
}
