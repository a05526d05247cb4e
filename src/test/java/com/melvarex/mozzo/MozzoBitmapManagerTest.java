package com.melvarex.mozzo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.melvarex.mozzo.data.MozzoTile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MozzoBitmapManagerTest
{
	private MozzoBitmapManager manager;

	@Before
	public void setUp()
	{
		manager = new MozzoBitmapManager();
		manager.context = RuntimeEnvironment.getApplication();
		MozzoConsts.MOZZO_DIR = RuntimeEnvironment.getApplication().getFilesDir() + "/Mozzo/";
	}

	private static byte[] png(int w, int h, int color)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void write(File f, byte[] data, int at) throws IOException
	{
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(new byte[at]);
			out.write(data);
		}
	}

	@Test
	public void roomIsMadeByUnloadingUnlockedBitmapsResourcesAndOldestFirst() throws IOException
	{
		manager.MAX_SIZE = manager.available = 145892;
		MozzoBitmap background = manager.getFromResources(R.drawable.splash_background); // 90x160: 57600 bytes
		MozzoBitmap close = manager.getFromResources(R.drawable.close); // 32x32: 4096 bytes
		byte[] tilePng = png(32, 32, 0xff336699);
		File mz = new File(MozzoConsts.MOZZO_DIR, "1001.mz");
		write(mz, tilePng, 40);
		MozzoTile tile = new MozzoTile(mz.getPath(), 30, 10, tilePng.length, 0, 0);
		manager.getFromMz(40, tilePng.length, tile, null, false);
		assertSame(background, manager.getFromResources(R.drawable.splash_background));
		MozzoBitmap logo = manager.getFromResources(R.drawable.logo); // 200x100: 80000 bytes, stays locked
		assertEquals(100, manager.available);
		background.lock = close.lock = tile.bmp.lock = false;

		// 4096 bytes more: one has to go, a resource before the tile, the least recently asked for first.
		MozzoBitmap icon = manager.getFromResources(R.drawable.login_icon);
		assertNotNull(icon);
		assertTrue(close.bmp.isRecycled());
		assertNull(manager.lockBitmap(close));
		assertFalse(background.bmp.isRecycled());
		assertNotNull(tile.bmp);

		// With every bitmap locked, what does not fit is refused and nothing is unloaded.
		manager.lockBitmap(background);
		manager.lockBitmap(tile.bmp);
		assertNull(manager.getFromResources(R.drawable.ripple_01));
		assertFalse(background.bmp.isRecycled());

		// -1 unloads every unlocked bitmap; the tile forgets its bitmap so that it is read again.
		background.lock = tile.bmp.lock = false;
		manager.freeUpSomeBmpSync(-1);
		assertNull(tile.bmp);
		assertTrue(background.bmp.isRecycled());
		assertFalse(logo.bmp.isRecycled() || icon.bmp.isRecycled());
		assertEquals(145892 - 80000 - 4096, manager.available);
	}

	@Test
	public void tilesAreDecodedFromTheirByteRangeOfTheMzFile() throws IOException
	{
		byte[] red = png(256, 256, 0xffcc2020), blue = png(256, 256, 0xff2020cc);
		File mz = new File(MozzoConsts.MOZZO_DIR, "1001.mz");
		byte[] both = new byte[red.length + blue.length];
		System.arraycopy(red, 0, both, 0, red.length);
		System.arraycopy(blue, 0, both, red.length, blue.length);
		write(mz, both, 100);
		MozzoTile tile = new MozzoTile(mz.getPath(), 100, red.length, blue.length, 0, 1);
		MozzoBitmap bmp = manager.getFromMz(tile.absOffset, tile.size, tile, null, false);
		assertSame(bmp, tile.bmp);
		assertEquals(256, bmp.width);
		assertEquals(0xff2020cc, bmp.bmp.getPixel(128, 128));
		assertTrue(bmp.lock);

		MozzoTile shifted = new MozzoTile(mz.getPath(), 100, 3, blue.length, 0, 0);
		try
		{
			manager.getFromMz(shifted.absOffset, shifted.size, shifted, null, false);
			fail();
		}
		catch (IOException e)
		{
			assertNull(shifted.bmp);
		}
	}

	@Test
	public void issueFilesAreReadFromTheIssuesFolder() throws IOException
	{
		try
		{
			manager.getFromHD("1001.png");
			fail();
		}
		catch (FileNotFoundException e) { }
		write(new File(MozzoConsts.MOZZO_DIR, "1001.png"), png(20, 30, 0xff10a010), 0);
		assertEquals(30, manager.getFromHD("1001.png").height);

		manager.contentId = "1001";
		write(new File(MozzoConsts.MOZZO_DIR, "1001/button.png"), png(10, 10, 0xffa01010), 0);
		assertNull(manager.findFromZip("button.png"));
		MozzoBitmap button = manager.getFromZip("button.png");
		assertEquals(0xffa01010, button.bmp.getPixel(5, 5));
		assertSame(button, manager.findFromZip("button.png"));
		manager.unload(button);
		assertNull(manager.findFromZip("button.png"));
	}
}
