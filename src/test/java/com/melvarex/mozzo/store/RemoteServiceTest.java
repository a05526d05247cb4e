/*
 * Starts the stub server, creates RemoteService and binds to it through its AIDL interface, then
 * asks it to download issue 9999 and checks the outcome. Once the service says the download is
 * over, no file or folder whose name starts with 9999 may remain in MOZZO_DIR, and
 * GetFileInfoThread finds no info for that id.
 */
package com.melvarex.mozzo.store;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.GetFileInfoThread;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.stubserver.StubServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest
{
	private RemoteService service;
	private IRemoteService remote;

	@Before
	public void setUp() throws Exception
	{
		StubServer.start();
		// MOZZO_DIR is placed under Robolectric's external storage for each test, before the
		// service is told about it.
		MozzoConsts.MOZZO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mozzo/";
		GenericConsts.FCCONTENTSTORE = "http://127.0.0.1:8089/store/";
		service = Robolectric.buildService(RemoteService.class).create().get();
		// The binder from onBind is wrapped by the generated Stub, so the test calls the service
		// through the same interface clients use.
		remote = IRemoteService.Stub.asInterface(service.onBind(new Intent(service, RemoteService.class)));
		remote.clientConnected(true);
		remote.setDir(MozzoConsts.MOZZO_DIR);
	}

	@Test
	public void aFailedDownloadLeavesNothing() throws Exception
	{
		remote.download("9999", "http://127.0.0.1:8089/files/", false);
		// An exception from isDownloading counts as still downloading, so the wait goes on up to
		// 10 s.
		waitFor(() -> { try { return !remote.isDownloading("9999"); } catch (Exception e) { return false; } }, 10000);
		String[] names = new File(MozzoConsts.MOZZO_DIR).list();
		// list returns null when the folder does not exist, which counts as nothing left behind.
		for (String name : names == null ? new String[0] : names)
			assertFalse(name, name.startsWith("9999"));
		GetFileInfoThread infos = new GetFileInfoThread();
		infos.contentId = "9999";
		// run is called directly, so the lookup happens on the test thread and result can be read
		// at once.
		infos.run();
		assertNull(infos.result);
	}
}
