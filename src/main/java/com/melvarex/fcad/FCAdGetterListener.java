/*
 * Receives an FCAdGetter's outcome: the fetched ad JSON, or a failure.
 */
package com.melvarex.fcad;

public interface FCAdGetterListener 
{
	void onJSONReceived(String a_sAdJSON);
	void onError();
}
