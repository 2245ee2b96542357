/*
 * Abstract ContentProvider base that creates a per-thread flag slot for each instance, left empty
 * here.
 */
package com.mivorio.dev622020.app682037;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction;

    public SQLiteContentProvider()
    {
		super();

	    inTransaction = new ThreadLocal<>();
    }
}
