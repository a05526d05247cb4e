package com.melvarex.mozzo;

import java.io.File;
import java.io.IOException;

/**
 * The one place that resolves issue files: under MozzoConsts.MOZZO_DIR, or under overloadedDir
 * when it is set.
 */
public class MozzoFileProxy
{
	/** Folder that replaces MOZZO_DIR for downloads and reading, null when unused. */
	public static String overloadedDir = null;

	private static File root()
	{
		return new File(overloadedDir != null ? overloadedDir : MozzoConsts.MOZZO_DIR);
	}

	/** A file given relative to the issues folder, e.g. "1001.mz" or "1001/published.json". */
	public static File getFile(String path)
	{
		return new File(root(), path);
	}

	/** An asset of an issue: contentId/name. */
	public static File getFile(String name, String contentId)
	{
		return new File(new File(root(), contentId), name);
	}

	public static File getDir(String path)
	{
		return new File(root(), path);
	}

	/**
	 * Moves every file and folder of fromDir into toDir, then deletes fromDir. Nothing happens when
	 * fromDir does not exist. An entry that cannot be moved throws an IOException.
	 */
	public static void moveDirContents(String fromDir, String toDir) throws IOException
	{
		File from = new File(fromDir);
		File[] entries = from.listFiles();
		if (entries == null)
			return;
		File to = new File(toDir);
		to.mkdirs();
		for (File entry : entries)
		{
			if (!entry.renameTo(new File(to, entry.getName())))
				throw new IOException("Cannot move " + entry + " to " + toDir);
		}
		from.delete();
	}
}
