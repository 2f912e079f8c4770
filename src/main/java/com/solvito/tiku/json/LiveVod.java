/*
 * A plain holder that DatabaseUtil fills and stores; status is "" for an id with no row.
 */
package com.solvito.tiku.json;

/**
 * A download record of the local database: its status and, when finished, its local path.
 */
public class LiveVod {
	public String status;
	public String localPath;
}
