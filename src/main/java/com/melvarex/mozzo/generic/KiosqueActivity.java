package com.melvarex.mozzo.generic;

/**
 * Host of the kiosque screen: LibraryActivity's host for a KiosqueController built from the login reply
 * (extra "KIOSQUES").
 */
public class KiosqueActivity extends LibraryActivity
{
	@Override
	protected LibraryController createController()
	{
		return new KiosqueController(this, getIntent().getStringExtra("KIOSQUES"));
	}
}
