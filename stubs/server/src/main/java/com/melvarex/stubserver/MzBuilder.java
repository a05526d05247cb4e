// Stand-in for the publisher's issue packager: builds an issue's .mz file from its page images
// (stubs/data/issues/<contentId>/pages/*.png, in name order, all of one size).
// Layout: 4-byte big-endian header length N, N bytes of UTF-8 JSON header, then the images:
// {"width":W,"height":H,"pages":[{"offset","size","hd_offset","hd_rows","hd_tiles":[[offset,size],...]}]}
// per page one half-size PNG of the whole page (absolute offset) and the 256x256 PNG tiles of the
// full-size page, column by column, their offsets relative to hd_offset.
package com.melvarex.stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class MzBuilder
{
	public static final int TILE = 256;

	public static byte[] build(File a_issueDir) throws IOException
	{
		File[] a_files = new File(a_issueDir, "pages").listFiles((a_dir, a_name) -> a_name.endsWith(".png"));
		if (a_files == null || a_files.length == 0)
			throw new IOException("no page images in " + a_issueDir);
		Arrays.sort(a_files);
		int a_width = 0, a_height = 0;
		ByteArrayOutputStream a_data = new ByteArrayOutputStream();
		List<long[]> a_pages = new ArrayList<long[]>();		// offset, size, hd_offset, hd_rows (relative to the data)
		List<List<long[]>> a_tiles = new ArrayList<List<long[]>>();
		for (File a_file : a_files)
		{
			BufferedImage a_page = ImageIO.read(a_file);
			if (a_width == 0)
			{
				a_width = a_page.getWidth();
				a_height = a_page.getHeight();
			}
			BufferedImage a_small = new BufferedImage(Math.max(1, a_page.getWidth() / 2), Math.max(1, a_page.getHeight() / 2), BufferedImage.TYPE_INT_RGB);
			Graphics2D a_g = a_small.createGraphics();
			a_g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			a_g.drawImage(a_page, 0, 0, a_small.getWidth(), a_small.getHeight(), null);
			a_g.dispose();
			long a_offset = a_data.size();
			byte[] a_png = png(a_small);
			a_data.write(a_png);
			long a_hdOffset = a_data.size();
			int a_rows = (a_page.getHeight() + TILE - 1) / TILE;
			List<long[]> a_list = new ArrayList<long[]>();
			for (int a_x = 0; a_x < a_page.getWidth(); a_x += TILE)
			{
				for (int a_y = 0; a_y < a_page.getHeight(); a_y += TILE)
				{
					byte[] a_tile = png(a_page.getSubimage(a_x, a_y, Math.min(TILE, a_page.getWidth() - a_x), Math.min(TILE, a_page.getHeight() - a_y)));
					a_list.add(new long[] { a_data.size() - a_hdOffset, a_tile.length });
					a_data.write(a_tile);
				}
			}
			a_pages.add(new long[] { a_offset, a_png.length, a_hdOffset, a_rows });
			a_tiles.add(a_list);
		}
		// The header's length depends on the absolute offsets written in it: repeat until it is stable.
		byte[] a_header = new byte[0];
		int a_base;
		do
		{
			a_base = 4 + a_header.length;
			a_header = header(a_width, a_height, a_pages, a_tiles, a_base).getBytes(StandardCharsets.UTF_8);
		}
		while (a_base != 4 + a_header.length);
		ByteArrayOutputStream a_out = new ByteArrayOutputStream();
		int a_n = a_header.length;
		a_out.write(new byte[] { (byte) (a_n >>> 24), (byte) (a_n >>> 16), (byte) (a_n >>> 8), (byte) a_n });
		a_out.write(a_header);
		a_data.writeTo(a_out);
		return a_out.toByteArray();
	}

	private static String header(int a_width, int a_height, List<long[]> a_pages, List<List<long[]>> a_tiles, int a_base)
	{
		StringBuilder a_sb = new StringBuilder("{\"width\":" + a_width + ",\"height\":" + a_height + ",\"pages\":[");
		for (int a_i = 0; a_i < a_pages.size(); a_i++)
		{
			long[] a_p = a_pages.get(a_i);
			a_sb.append(a_i == 0 ? "" : ",").append("{\"offset\":").append(a_base + a_p[0]).append(",\"size\":").append(a_p[1])
				.append(",\"hd_offset\":").append(a_base + a_p[2]).append(",\"hd_rows\":").append(a_p[3]).append(",\"hd_tiles\":[");
			List<long[]> a_list = a_tiles.get(a_i);
			for (int a_t = 0; a_t < a_list.size(); a_t++)
				a_sb.append(a_t == 0 ? "" : ",").append("[").append(a_list.get(a_t)[0]).append(",").append(a_list.get(a_t)[1]).append("]");
			a_sb.append("]}");
		}
		return a_sb.append("]}").toString();
	}

	private static byte[] png(BufferedImage a_image) throws IOException
	{
		ByteArrayOutputStream a_out = new ByteArrayOutputStream();
		ImageIO.write(a_image, "png", a_out);
		return a_out.toByteArray();
	}
}
