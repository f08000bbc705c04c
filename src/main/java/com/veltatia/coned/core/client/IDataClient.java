package com.veltatia.coned.core.client;

import com.veltatia.coned.core.exceptions.DataException;

/**
 * Interface for clients that load data from a data source.
 * 
 */
public interface IDataClient {

	/**
	 * Returns the data from specified data source.
	 * 
	 * @param loadUrl
	 *            source URL
	 * @return result as String
	 * @throws DataException
	 *             if the data could not be loaded
	 */
	String getData(final String loadUrl) throws DataException;
}
