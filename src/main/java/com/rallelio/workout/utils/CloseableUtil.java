/*
 * Closes resources quietly: a null argument is skipped, and any Exception from close is logged
 * through L and swallowed, so callers can use these methods in finally blocks.
 */
package com.rallelio.workout.utils;

import android.database.Cursor;

import java.io.Closeable;

public class CloseableUtil
{
    private static final String TAG = CloseableUtil.class.getSimpleName();

    /**
     * Close the closeable and catch any exceptions that would otherwise arise
     *
     * @param closeable The closeable to close
     */
    public static void closeWithoutException(final Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (final Exception exception)
        {
            L.e(TAG, exception);
        }
    }

    /**
     * Cursor overload with the same null check and the same swallowing of exceptions.
     */
    public static void closeWithoutException(Cursor cursor)
    {
        try
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch (final Exception exception)
        {
            L.e(TAG, exception);
        }
    }
}
