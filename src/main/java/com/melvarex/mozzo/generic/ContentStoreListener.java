package com.melvarex.mozzo.generic;

public interface ContentStoreListener
{
	/** Called on the UI thread once the catalogue is loaded (ContentStore.ready is set). */
	void contentStoreInitialized();
}
