package com.melvarex.mozzo.store;

import static com.melvarex.mozzo.store.ContentStoreTest.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.GetFileInfoThread;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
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
		MozzoConsts.MOZZO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mozzo/";
		GenericConsts.FCCONTENTSTORE = "http://127.0.0.1:8089/store/";
		service = Robolectric.buildService(RemoteService.class).create().get();
		remote = IRemoteService.Stub.asInterface(service.onBind(new Intent(service, RemoteService.class)));
		remote.clientConnected(true);
		remote.setDir(MozzoConsts.MOZZO_DIR);
	}

	@Test
	public void downloadsAFreeIssueWithItsProgressAndFileInfos() throws Exception
	{
		MozzoIssue issue = new MozzoIssue();
		issue.contentId = "1001";
		assertFalse(issue.isOnHD(service));
		remote.download("1001", "http://127.0.0.1:8089/files/", false);
		long total = 0, current = 0, mz = 0;
		while (remote.isDownloading("1001"))
		{
			current = Math.max(current, remote.getCurrentLength("1001", null));
			total = Math.max(total, remote.getFileLength("1001", null));
			mz = Math.max(mz, remote.getFileLength("1001", "1001.mz"));
			Thread.sleep(2);
		}
		assertTrue(issue.isOnHD(service));
		File mzFile = new File(MozzoConsts.MOZZO_DIR, "1001.mz");
		assertEquals(mzFile.length(), mz);
		assertTrue(total > mz);
		assertEquals(total, current);
		assertTrue(new File(MozzoConsts.MOZZO_DIR, "1001/published.json").length() > 0);
		assertEquals(0, remote.getFileLength("1001", null));

		GetFileInfoThread infos = new GetFileInfoThread();
		infos.contentId = "1001";
		infos.start();
		infos.join(10000);
		assertEquals(String.valueOf(mzFile.length()), infos.result.get("MZLENGTH"));
		MozzoDatabase.init(service.getApplicationContext());
		Cursor c = MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[] { "MZDate", "IADate" }, "ContentID = ?", new String[] { "1001" }, null, null, null, true);
		assertTrue(c.moveToFirst());
		assertEquals(infos.result.get("MZDATE"), c.getString(0));
		assertEquals(infos.result.get("IADATE"), c.getString(1));
		c.close();
	}

	@Test
	public void aFailedDownloadLeavesNothing() throws Exception
	{
		remote.download("9999", "http://127.0.0.1:8089/files/", false);
		waitFor(() -> { try { return !remote.isDownloading("9999"); } catch (Exception e) { return false; } });
		String[] names = new File(MozzoConsts.MOZZO_DIR).list();
		for (String name : names == null ? new String[0] : names)
			assertFalse(name, name.startsWith("9999"));
		GetFileInfoThread infos = new GetFileInfoThread();
		infos.contentId = "9999";
		infos.run();
		assertNull(infos.result);
	}
}
