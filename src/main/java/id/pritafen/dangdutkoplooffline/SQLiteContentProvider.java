/*
 * Abstract ContentProvider base that gives each instance a ThreadLocal Boolean, inTransaction,
 * which starts empty on every thread.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.ContentProvider;

/**
 * Base {@link ContentProvider} for SQLite-backed providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction;
	public SQLiteContentProvider() {			
		inTransaction = new ThreadLocal<Boolean>();
	}	
}
