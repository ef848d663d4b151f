import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling tile-map background. Buffered mode keeps a screen-sized image used as a wrapping ring
 * buffer, so a scroll only redraws the newly exposed strips. Direct mode draws the visible tiles
 * straight to the screen on every paint.
 */
public final class TiledBackground {
	
	private final boolean buffered;
	private final int width;
	private final int height;
	private int offsetX, offsetY;
	
	private Image buffer;
	private Graphics bufferGraphics;
	private int lastOffsetX, lastOffsetY;
	private boolean dirty;
	
	private int columns;
	private short[] tileIndices;
	
	private final boolean retainSource;
	private Image tileSheet;
	private char[] tileSourceX, tileSourceY;
	private int tileWidth, tileHeight;
	
	public static TiledBackground createBuffered(int width, int height) { return new TiledBackground(true, false, width, height); }
	public static TiledBackground createDirect(int width, int height) { return new TiledBackground(false, false, width, height); }
	
	private TiledBackground(boolean isBuffered, boolean retain, int width, int height) {
		this.buffered = isBuffered;
		this.width = width;
		this.height = height;
		// The buffer is allocated once here, at the full view size, and is reused for every later
		// paint.
		if (isBuffered && this.buffer == null) {
			this.buffer = Image.createImage(width, height);
			this.bufferGraphics = this.buffer.getGraphics();
		}
		// Always false in this constructor, so every retainSource branch below takes the path that
		// keeps the sheet and source tables.
		retainSource = false;
	}
	
	/**
	 * Only records the offset; the buffer is brought up to date on the next paint.
	 */
	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
	
	public final void paint(Graphics g) {
		if (buffered) {
			// Determine which edge(s)-of-the-screen to redraw
			if (dirty) { // map changed -- redraw the whole buffer
				dirty = false;
				// Setting the last offset a full view away forces both strip widths to clamp to
				// width and height, so the whole buffer is redrawn.
				lastOffsetX = offsetX - width;
				lastOffsetY = offsetY - height;
			}
			if (lastOffsetX != offsetX || lastOffsetY != offsetY) {
				int stripX = offsetX;
				// The strip is clamped to the view size, so a jump larger than the view redraws
				// the view only once. For example, with width 176 and a move from 0 to 10, the
				// strip is 10 wide.
				int stripWidth = Math.min(width, Math.abs(lastOffsetX - offsetX));
				// Scrolling right exposes the right-hand edge, so the strip starts at offsetX+166
				// in the example; scrolling left keeps it at offsetX.
				if (lastOffsetX < offsetX) stripX += width - stripWidth;
				lastOffsetX = offsetX;
				
				int stripY = offsetY;
				int stripHeight = Math.min(height, Math.abs(lastOffsetY - offsetY));
				if (lastOffsetY < offsetY) stripY += height - stripHeight;
				lastOffsetY = offsetY;
				
				// Redraw edge(s) which need it
				if (stripWidth == width && stripHeight == height) {
					// The whole buffer is stale: redraw it in one pass
					drawWrapped(offsetX, offsetY, stripWidth, stripHeight);
				} else {
					// Diagonal scrolls redraw the vertical strip at full height and the horizontal
					// strip at full width, so their corner is drawn twice.
					if (stripWidth > 0) drawWrapped(stripX, offsetY, stripWidth, height);
					if (stripHeight > 0) drawWrapped(offsetX, stripY, width, stripHeight);
				}
			}
			
			// Blit the wrapped buffer to the screen
			int txnX = offsetX % width;
			// The buffer holds world pixel (x,y) at (x mod width, y mod height). A negative offset
			// gives a negative remainder here, which the region math below does not handle.
			int txnY = offsetY % height;
			if (txnX == 0) {
				if (txnY == 0) {
					// No transformation needed:
					//  0,0 -> 0,0 : W,H
					GameCanvas.drawRegion(buffer, 0, 0, width, height, g, 0, 0);
				} else {
					// Simple transformation 1 of 2: 2 blits
					//  0,txnY -> 0,0 : W,H-txnY
					//  0,0 -> 0,H-txnY : W,txnY
					int subH = height - txnY;
					GameCanvas.drawRegion(buffer, 0, txnY, width, subH, g, 0, 0);
					GameCanvas.drawRegion(buffer, 0, 0, width, txnY, g, 0, subH);
				}
			} else if (txnY == 0) {
				// Simple transformation 2 of 2: 2 blits
				//  txnX,0 -> 0,0 : W-txnX,H
				//  0,0 -> W-txnX,0 : txnX,H
				int subW = width - txnX;
				GameCanvas.drawRegion(buffer, txnX, 0, subW, height, g, 0, 0);
				GameCanvas.drawRegion(buffer, 0, 0, txnX, height, g, subW, 0);
			} else {
				// Complicated transformation: 4 blits
				//  txnX,txnY -> 0,0 : W-txnX,H-txnY
				//  0,txnY -> W-txnX,0 : txnX,H-txnY
				//  txnX,0 -> 0,H-txnY : W-txnX,txnY
				//  0,0 -> W-txnX,H-txnY : txnX,txnY
				int subH = height - txnY;
				int subW = width - txnX;
				GameCanvas.drawRegion(buffer, txnX, txnY, subW, subH, g, 0, 0);
				GameCanvas.drawRegion(buffer, 0, txnY, txnX, subH, g, subW, 0);
				GameCanvas.drawRegion(buffer, txnX, 0, subW, txnY, g, 0, subH);
				GameCanvas.drawRegion(buffer, 0, 0, txnX, txnY, g, subW, subH);
			}
		} else {
			// Draw the tiles straight to the screen, limited to the clip rectangle
			int worldX = offsetX, worldY = offsetY, screenX = 0, screenY = 0, destW = width, destH = height, overlap;
			
			// Perform left-hand clipping
			if ((overlap = g.getClipX() - screenX) > 0) {
				destW -= overlap;
				worldX += overlap;
				screenX += overlap;
			}
			// Perform right-hand clipping
			if ((overlap = screenX + destW - (g.getClipX() + g.getClipWidth())) > 0) {
				destW -= overlap;
			}
			// Perform top clipping
			if ((overlap = g.getClipY() - screenY) > 0) {
				destH -= overlap;
				worldY += overlap;
				screenY += overlap;
			}
			// Perform bottom clipping
			if ((overlap = screenY + destH - (g.getClipY() + g.getClipHeight())) > 0) {
				destH -= overlap;
			}
			
			// Draw it
			if (destW > 0 && destH > 0) {
				drawTiles(g, worldX, worldY, screenX, screenY, destW, destH);
			}
		}
	}
	/**
	 * Draws world rectangle x,y,w,h into the ring buffer, splitting it where it crosses the
	 * buffer's right or bottom edge. w and h must not exceed the view size.
	 */
	private void drawWrapped(int x, int y, int w, int h) {
		int bufferX = x % width;
		int bufferY = y % height;
		
		// Could the area extend past the edge of the buffer along either dimension?
		int overlapX = bufferX+w-width;
		int overlapY = bufferY+h-height;
		if (overlapX <= 0) {
			if (overlapY <= 0) {
				// Simple area, no wrapping needed.
				// (0..maxX,0..maxY)
				drawTiles(bufferGraphics, x, y, bufferX, bufferY, w, h);
			} else {
				// X is fine, Y needs wrapping
				// 2 regions: split on the Y axis
				// (0..maxX)(0..maxY-overlapY)
				// (0..maxX)(maxY-overlapY..maxY)
				int subH = h-overlapY;
				drawTiles(bufferGraphics, x, y, bufferX, bufferY, w, subH);
				drawTiles(bufferGraphics, x, y+subH, bufferX, 0, w, overlapY);
			}
		} else {
			int subW = w-overlapX;
			if (overlapY <= 0) {
				// X needs wrapping, Y is fine
				// 2 regions: split on the X axis
				// (0..maxX-overlapX,0..maxY)
				// (maxX-overlapX..maxX,0..maxY)
				drawTiles(bufferGraphics, x, y, bufferX, bufferY, subW, h);
				drawTiles(bufferGraphics, x+subW, y, 0, bufferY, overlapX, h);
			} else {
				int subH = h-overlapY;
				// Both need wrapping.
				// 4 regions: split on the X and Y axes
				// (0..maxX-overlapX,0..maxY-overlapY)
				// (0..maxX-overlapX,maxY-overlapY..maxY)
				// (maxX-overlapX..maxX,maxY-overlapY..maxY)
				// (maxX-overlapX..maxX,0..maxY-overlapY)
				drawTiles(bufferGraphics, x, y, bufferX, bufferY, subW, subH);
				drawTiles(bufferGraphics, x, y+subH, bufferX, 0, subW, overlapY);
				drawTiles(bufferGraphics, x+subW, y+subH, 0, 0, overlapX, overlapY);
				drawTiles(bufferGraphics, x+subW, y, 0, bufferY, overlapX, subH);
			}
		}
	}
	/**
	 * Draws world rectangle worldX,worldY,destTW,destTH to g, with its top-left at
	 * outX,outY. Does nothing until a tile sheet is set.
	 */
	private void drawTiles(Graphics g, int worldX, int worldY, int outX, int outY, int destTW, int destTH) {
		if (this.tileIndices != null) {
			// Empty cells draw nothing, so a strip of the buffer is first cleared to white, the
			// colour of a new buffer.
			if (g == bufferGraphics) {
				g.setColor(0xffffff);
				g.fillRect(outX, outY, destTW, destTH);
			}
			int mapX0 = worldX / tileWidth;
			int mapX1 = (worldX + destTW - 1) / tileWidth;
			int mapX = mapX1 - mapX0;
			int mapY1 = (worldY + destTH - 1) / tileHeight;
			// Index of the bottom-right cell, since the walk runs backwards.
			int mapOffset = mapX1 + mapY1 * columns;
			int mapY = mapY1 - (worldY / tileHeight);
			int drawLeftOffset = worldX % tileWidth;
			int drawTopOffset = worldY % tileHeight;
			// Pixels to trim from the right of the last tile. For example, tile width 16, left
			// offset 5 and width 20 end at 25, so 7 are trimmed (32 minus 25).
			int drawRightOffset = -(drawLeftOffset + destTW) % tileWidth;
			if (drawRightOffset < 0) drawRightOffset += tileWidth;
			int drawBottomOffset = -(drawTopOffset + destTH) % tileHeight;
			if (drawBottomOffset < 0) drawBottomOffset += tileHeight;
			int xOff = outX - drawLeftOffset + tileWidth * mapX;
			int yOff = outY - drawTopOffset + tileHeight * mapY;
			int todoX = mapX, todoY = mapY;
			// Walk the cells from the bottom-right corner back to the top-left
			while (todoY >= 0) {
				while (todoX >= 0) {
					// The walk assumes every cell in the range lies inside the map; a rectangle
					// beyond the map gives out-of-range or wrapped-around indices.
					short cell = tileIndices[mapOffset--];
					int drawLeftChop = 0, drawTopChop = 0, drawRightChop = 0, drawBottomChop = 0;
					// The low 12 bits hold the tile number plus one; zero is an empty cell
					int tileIndex = cell & 0xfff;
					if (tileIndex > 0) {
						tileIndex--;
						if (todoX == 0) {
							drawLeftChop = drawLeftOffset;
						}
						if (todoX == mapX) {
							drawRightChop = drawRightOffset;
						}
						if (todoY == 0) {
							drawTopChop = drawTopOffset;
						}
						if (todoY == mapY) {
							drawBottomChop = drawBottomOffset;
						}
						
						// Chop the edge tiles so the drawn area stays within the requested rectangle
						if (!retainSource) {
							g.drawRegion(tileSheet, tileSourceX[tileIndex]+drawLeftChop, tileSourceY[tileIndex]+drawTopChop, this.tileWidth-drawLeftChop-drawRightChop, this.tileHeight-drawTopChop-drawBottomChop, 0, xOff+drawLeftChop, yOff+drawTopChop, 20);
						}
					}
					todoX--;
					xOff -= tileWidth;
				}
				todoX += mapX + 1;
				// Rewinds to the right-most column of the row above.
				mapOffset += mapX + 1 - columns;
				xOff += tileWidth * (mapX + 1);
				// Overwrites the line before it; the column start is recomputed from scratch.
				xOff = outX - drawLeftOffset + tileWidth * mapX;
				todoY--;
				yOff = outY - drawTopOffset + tileHeight * todoY;
			}
		}
	}
	
	/**
	 *  Sets up an empty map of the given size and cuts the tile sheet into tiles of the given size.
	 */
	public final void setTileSheet(int columns, int rows, Image tileSheet, int tileWidth, int tileHeight) {
		// Replaces any previous map and sheet; all cells start at 0, meaning empty.
		clearTiles();
		this.columns = columns;
		tileIndices = new short[columns * rows];
		
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		int tileSheetWidth = tileSheet.getWidth();
		int tileSheetHeight = tileSheet.getHeight();
		// Tiles are numbered row-major across the sheet. Any partial tiles at the right or bottom
		// edges are dropped.
		int tileCount = (tileSheetWidth / this.tileWidth) * (tileSheetHeight / this.tileHeight);
		int maxSourceX = tileSheetWidth - this.tileWidth;
		int maxSourceY = tileSheetHeight - this.tileHeight;

		if(!retainSource) {
			this.tileSheet = tileSheet;
			tileSourceX = new char[tileCount];
			tileSourceY = new char[tileCount];
			tileCount = 0;
			for (int y = 0; y <= maxSourceY; y+= this.tileHeight) {
				for (int x = 0; x <= maxSourceX; x += this.tileWidth) {
					// Source coordinates are stored as char, so they are only valid for sheets up
					// to 65535 pixels.
					tileSourceX[tileCount] = (char) x;
					tileSourceY[tileCount] = (char) y;
					tileCount++;
				}
			}
		}
	}
	
	public final void clearTiles() {
		tileIndices = null;
		if(!retainSource) {
			tileSheet = null;
			tileSourceX = tileSourceY = null;
		}
	}
	
	/**
	 * index is the tile number plus one, with 0 for empty. Only the low 12 bits are drawn. Marks
	 * the buffer for a full redraw.
	 */
	public final void setTile(int cellX, int cellY, int index) {
		tileIndices[cellY * columns + cellX] = (short) index;
		dirty = true;
	}
	
	public final int getTile(int cellX, int cellY) {
		return tileIndices[cellY * columns + cellX];
	}
}
