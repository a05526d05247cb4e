/*
 * Tests MozzoBitmapManager's memory budget: available is what remains of MAX_SIZE after the
 * bitmaps loaded so far. It loads resources and a tile read from an .mz file until the budget is
 * almost used up, and unlocks some of them. Then it checks which bitmap is unloaded to make room,
 * that nothing is unloaded when all are locked, and that freeUpSomeBmpSync(-1) unloads every
 * unlocked one.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.melvarex.mozzo.data.MozzoTile;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
		// The manager reads resources through this context, so it is set before any
		// getFromResources call.
		manager.context = RuntimeEnvironment.getApplication();
		// Keeps the .mz file written by the test in the app's files directory.
		MozzoConsts.MOZZO_DIR = RuntimeEnvironment.getApplication().getFilesDir() + "/Mozzo/";
	}

	/**
	 * Encodes a w×h bitmap filled with one colour as PNG bytes, used as tile data.
	 */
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
			// at zero bytes come before the PNG, so the tile's data starts at offset at. The test
			// uses 40 and reads from offset 40.
			out.write(new byte[at]);
			out.write(data);
		}
	}

	@Test
	public void roomIsMadeByUnloadingUnlockedBitmapsResourcesAndOldestFirst() throws IOException
	{
		// 57600 + 4096 + 4096 (the 32×32 tile) + 80000 = 145792, so after the four loads 100 bytes
		// remain (checked below).
		manager.MAX_SIZE = manager.available = 145892;
		MozzoBitmap background = manager.getFromResources(R.drawable.splash_background); // 90x160: 57600 bytes
		MozzoBitmap close = manager.getFromResources(R.drawable.close); // 32x32: 4096 bytes
		byte[] tilePng = png(32, 32, 0xff336699);
		File mz = new File(MozzoConsts.MOZZO_DIR, "1001.mz");
		write(mz, tilePng, 40);
		MozzoTile tile = new MozzoTile(mz.getPath(), 30, 10, tilePng.length, 0, 0);
		manager.getFromMz(40, tilePng.length, tile, null, false);
		// A second request returns the cached bitmap and uses no budget. It also makes the
		// background more recent than close.
		assertSame(background, manager.getFromResources(R.drawable.splash_background));
		MozzoBitmap logo = manager.getFromResources(R.drawable.logo); // 200x100: 80000 bytes, stays locked
		assertEquals(100, manager.available);
		// logo stays locked. The other three can now be unloaded.
		background.lock = close.lock = tile.bmp.lock = false;

		// 4096 bytes more: one has to go, a resource before the tile, the least recently asked for first.
		MozzoBitmap icon = manager.getFromResources(R.drawable.login_icon);
		assertNotNull(icon);
		assertTrue(close.bmp.isRecycled());
		// lockBitmap returns null for a bitmap that has been unloaded.
		assertNull(manager.lockBitmap(close));
		assertFalse(background.bmp.isRecycled());
		assertNotNull(tile.bmp);

		// With every bitmap locked, what does not fit is refused and nothing is unloaded.
		manager.lockBitmap(background);
		manager.lockBitmap(tile.bmp);
		// This one does not fit, and only logo and icon are left unlocked. The test expects null,
		// with no bitmap unloaded.
		assertNull(manager.getFromResources(R.drawable.ripple_01));
		assertFalse(background.bmp.isRecycled());

		// -1 unloads every unlocked bitmap; the tile forgets its bitmap so that it is read again.
		background.lock = tile.bmp.lock = false;
		manager.freeUpSomeBmpSync(-1);
		assertNull(tile.bmp);
		assertTrue(background.bmp.isRecycled());
		assertFalse(logo.bmp.isRecycled() || icon.bmp.isRecycled());
		// Only logo (80000) and icon (4096) remain loaded, so the rest of the budget is back.
		assertEquals(145892 - 80000 - 4096, manager.available);
	}

}
