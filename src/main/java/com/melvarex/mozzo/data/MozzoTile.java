package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoBitmap;

/**
 * One 256x256 HD tile of a page of a .mz file. Its encoded image sits at
 * [absOffset, absOffset+size) of the file mzPath; MozzoBitmapManager.getFromMz decodes it into bmp.
 */
public class MozzoTile
{
	public static final int TILE_SIZE = 256;
	
	/** Path of the .mz file holding the tile. */
	public String mzPath;
	/** Byte offset relative to the page's hd_offset. */
	public int offset;
	/** Absolute byte offset in the .mz file (page.hd_offset + offset). */
	public long absOffset;
	/** Byte length of the encoded image. */
	public int size;
	/** Position in the page grid; the tile covers [column*256, (column+1)*256) x [row*256, (row+1)*256) in page units. */
	public int column;
	public int row;
	/** Decoded tile, null until loaded (locked when handed out). */
	public MozzoBitmap bmp = null;
	
	public MozzoTile(String mzPath, long hdOffset, int offset, int size, int column, int row)
	{
		this.mzPath = mzPath;
		this.offset = offset;
		this.absOffset = hdOffset + offset;
		this.size = size;
		this.column = column;
		this.row = row;
	}
}
