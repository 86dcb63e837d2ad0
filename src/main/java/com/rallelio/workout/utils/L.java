/*
 * Wraps Android's Log with null checks and a single debug switch, and routes errors to a reporting
 * hook. Each Logcat write runs only when isDebug is true, which follows the TEST_MODE constant.
 * Most error and exception overloads also ask shouldLogThisException before calling
 * logCrashlyticsException; that check allows reporting only outside debug mode and never for
 * common network failures. stacktraceToString turns a throwable into text for the Logcat path.
 */
package com.rallelio.workout.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public final class L
{
    /**
     * Compile-time switch read by isDebug; while it is false, every Logcat branch below is skipped
     * and only the reporting paths can run.
     */
    private static final boolean TEST_MODE = false;

    private L()
    {
        // Utility class
    }

    /**
     * Logs the full stack trace under the tag PST by way of e(String, String), so it is written
     * only in debug mode and is never reported.
     */
    public static void t(final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            L.e("PST", L.stacktraceToString(throwable));
        }
    }

    public static void t(final String tag, final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.d(tag, throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable));
        }
    }

    /**
     * Logcat and reporting are separate checks: in debug mode the trace is printed and nothing is
     * reported, and outside debug mode only non-network failures are reported.
     */
    public static void e(final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.e("", L.stacktraceToString(throwable));
        }
        if (shouldLogThisException(throwable))
        {
            logCrashlyticsException(throwable);
        }
    }

    /**
     * Unlike the throwable overloads, this reports every message outside debug mode, with no
     * network filter. The tag and message are joined with a space, so tag Sync and a null message
     * are reported as Sync null.
     */
    public static void e(final String tag, final String message)
    {
        if (message != null && isDebug())
        {
            Log.e(tag, message);
        }
        if (!isDebug())
        {
            logCrashlyticsException(tag + " " + message);
        }
    }

    public static void e(final String tag, final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.e(tag, L.stacktraceToString(throwable));
        }
        if (shouldLogThisException(throwable))
        {
            logCrashlyticsException(throwable, tag);
        }
    }

    /**
     * Logcat gets the entry only when the throwable is non-null, while the report text joins tag
     * and message, so a null message appears as the word null.
     */
    public static void e(final String tag, final String message, final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.e(tag, String.valueOf(message), throwable);
        }
        if (shouldLogThisException(throwable))
        {
            logCrashlyticsException(throwable, tag + " " + message);
        }
    }

    public static void d(final String tag, final String message)
    {
        if (message != null && isDebug())
        {
            Log.d(tag, message);
        }
    }

    public static void d(final String tag, final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.d(tag, throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable));
        }
    }

    public static void w(final String tag, final String message)
    {
        if (message != null && isDebug())
        {
            Log.w(tag, message);
        }
    }

    public static void w(final String tag, final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.w(tag, throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable));
        }
    }

    /**
     * Nothing is logged unless both message and throwable are non-null; the same rule holds for
     * the i and v overloads that take both.
     */
    public static void w(final String tag, final String message, final Throwable throwable)
    {
        if (throwable != null && message != null && isDebug())
        {
            Log.w(tag, message, throwable);
        }
    }

    public static void i(final String tag, final String message)
    {
        if (message != null && isDebug())
        {
            Log.i(tag, message);
        }
    }

    /**
     * Joins the extra parts with no separator, passing each through String.valueOf. For example,
     * i(tag, "a", "b", null) logs abnull, and the result goes through i(tag, message).
     */
    public static void i(final String tag, final String message, final String... messages)
    {
        if (message != null && isDebug())
        {
            final StringBuilder logStringBuilder = new StringBuilder();
            logStringBuilder.append(message);
            for (final String message2 : messages)
            {
                logStringBuilder.append(String.valueOf(message2));
            }
            i(tag, logStringBuilder.toString());
        }
    }

    public static void i(final String tag, final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.i(tag, throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable));
        }
    }

    public static void i(final String tag, final String message, final Throwable throwable)
    {
        if (throwable != null && message != null && isDebug())
        {
            Log.i(tag, message, throwable);
        }
    }

    public static void v(final String tag, final String message)
    {
        if (message != null && isDebug())
        {
            Log.v(tag, message);
        }
    }

    public static void v(final String tag, final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            Log.v(tag, throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable));
        }
    }

    public static void v(final String tag, final String message, final Throwable throwable)
    {
        if (throwable != null && message != null && isDebug())
        {
            Log.v(tag, message, throwable);
        }
    }

    public static void wtf(final String tag, final String message)
    {
        if (isDebug())
        {
            Log.wtf(tag, message);
        }
    }

    /**
     * The exception overloads print the trace under the tag ? in debug mode and otherwise report
     * through the same filter as e.
     */
    public static void exception(final Exception e)
    {
        if (e != null && isDebug())
        {
            L.e("?", L.stacktraceToString(e));
        }
        if (shouldLogThisException(e))
        {
            logCrashlyticsException(e);
        }
    }

    public static void exception(final Throwable throwable)
    {
        if (throwable != null && isDebug())
        {
            L.e("?", L.stacktraceToString(throwable));
        }
        if (shouldLogThisException(throwable))
        {
            logCrashlyticsException(throwable);
        }
    }

    /**
     * The message goes only to the report; the Logcat trace leaves it out.
     */
    public static void exception(final Throwable throwable, final String message)
    {
        if (throwable != null && isDebug())
        {
            L.e("?", L.stacktraceToString(throwable));
        }
        if (shouldLogThisException(throwable))
        {
            logCrashlyticsException(throwable, message);
        }
    }

    /**
     * A null throwable passes every instanceof test, so it is reported whenever debug mode is off.
     * Subclasses of the listed network exceptions are filtered as well.
     */
    public static boolean shouldLogThisException(final Throwable throwable)
    {
        return !isDebug() &&
                !(throwable instanceof SocketTimeoutException) &&
                !(throwable instanceof UnknownHostException) &&
                !(throwable instanceof ConnectException) &&
                !(throwable instanceof SocketException) &&
                !(throwable instanceof SSLHandshakeException);
    }

    /**
     * Returns the literal null for a null error. Otherwise it returns the error's toString, a
     * newline, the label Stacktrace: and the printed trace.
     */
    public static String stacktraceToString(final Throwable error)
    {
        // This value is kept if printing the trace throws, so the result then ends with ?null?
        // instead of a trace.
        String stacktrace = "?null?";
        if (error == null)
        {
            return "null";
        }
        else
        {
            StringWriter stringWriter = null;
            PrintWriter printWriter = null;
            try
            {
                stringWriter = new StringWriter();
                printWriter = new PrintWriter(stringWriter);
                error.printStackTrace(printWriter);
                stacktrace = stringWriter.toString();
            }
            catch (Exception e)
            {
                L.exception(e);
            }
            finally
            {
                // Both writers are closed through CloseableUtil, which ignores nulls and swallows
                // close failures, so the return below still runs.
                CloseableUtil.closeWithoutException(stringWriter);
                CloseableUtil.closeWithoutException(printWriter);
            }
            return error + "\nStacktrace: " + stacktrace;
        }
    }

    private static boolean isDebug()
    {
        if (TEST_MODE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void logCrashlyticsException(Throwable throwable, String context)
    {
    }

    public static void logCrashlyticsException(String message)
    {
    }

    public static void logCrashlyticsException(Throwable throwable)
    {
    }
}
