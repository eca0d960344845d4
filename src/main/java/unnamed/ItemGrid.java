/*
 * Draws and drives a selectable grid of text labels and/or icons inside a bordered panel, with
 * optional wrapped text lines above the cells. When animFrames is set, it instead rotates five
 * icons along a fixed path. Constructors size the grid through initGrid and reset the selection.
 * activate makes the instance the static activeList, which paint checks before drawing selection
 * marks. handleKey moves selectedIndex and topRow and reports confirm presses through
 * forwardEvent, paint draws from that state each frame, and updateScroll adds a pixel scroll when
 * clipping is on. frameTick, bumped by paint, gates both the opening animation and key handling.
 */
package unnamed;

import control.GameHolder;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemGrid {
	public String[] labels;
	public String[] hints;
	public Image[] icons;
	public int originX;
	public int originY;
	public int visibleRows;
	public int columns;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Flat index row * columns + col; it stays -1 until a constructor calls reset, which sets it
	 * to 0.
	 */
	int selectedIndex = -1;
	/**
	 * First grid row drawn; rowCount is itemCount divided by columns, rounded up by initGrid.
	 */
	int topRow;
	int rowCount;
	public boolean highlightEnabled = true;
	public boolean showFrame = true;
	/**
	 * These lines are drawn above the cells, and paint pushes the cells down by 18 px per line
	 * plus 2.
	 */
	public String[] footerLines = null;
	public boolean clipToBounds;
	int scrollPixels;
	public int itemCount;
	/**
	 * Shared by all grids: only the one last activated draws its selection highlight, cursor and
	 * yellow box.
	 */
	static ItemGrid activeList;
	public byte textAlign;
	int textColor = GameCore.colorWhite;
	boolean visible;
	boolean wrapAround;
	int spacing = 2;
	int[] xPositions;
	int[] yPositions;
	boolean autoCenter = true;
	boolean closing;
	Image[] selectionImages;
	public Image[] animFrames;
	public int frameIndex;
	/**
	 * Both tables are indexed [layout][position], with 15 positions along the wheel path; layout 0
	 * is used when the screen is narrower than 175 px.
	 */
	public final int[][] columnOffsets = new int[][]{{30, 21, 13, 8, 7, 10, 17, 26, 34, 43, 50, 53, 52, 47, 39}, {32, 22, 13, 7, 6, 9, 17, 27, 37, 47, 55, 58, 57, 51, 42}};
	public final int[][] rowOffsets = new int[][]{{55, 57, 63, 71, 80, 89, 97, 101, 101, 97, 89, 80, 71, 63, 57}, {125, 127, 134, 143, 153, 164, 172, 177, 177, 172, 164, 153, 143, 134, 127}};
	/**
	 * Current path position of each of the five wheel icons; paint changes these entries while
	 * animating, so they persist between grids only through this instance.
	 */
	public final int[] slotIndices = new int[]{0, 3, 6, 9, 12};
	/**
	 * Frames of wheel rotation left: a positive value steps each icon one position back per paint,
	 * a negative one steps it forward; handleKey sets it to 3 or -3.
	 */
	int animSteps;
	public boolean locked;
	public boolean disabled = false;
	public boolean keyRepeat = true;
	public boolean multiSelect = false;
	public int frameTick;
	public int footerOffset;
	public int[] itemValues = null;
	public byte highlightMode;
	public byte disabledIndex = -2;
	public boolean keepOpen;
	public boolean focused;
	public boolean showIcons;

   /**
    * Grid with text labels; the cell count comes from labels, and null labels give an empty grid.
    */
   public ItemGrid(String text, String[] labels, int x, int y, int visibleRows, int columns, int cellWidth) {
      this.labels = labels;
      int count = 0;
      if(this.labels == null) {
         count = 0;
      } else {
         count = this.labels.length;
      }

      this.initGrid(count, x, y, visibleRows, columns);
      this.cellWidth = cellWidth;
      if(text != null) {
         // Runs after cellWidth is assigned because getContentWidth reads it; with cellWidth 60
         // and 2 columns the wrap width is 128 - 22 = 106.
         this.footerLines = GameCore.wrapText(text, this.getContentWidth() - 22);
      }
      // reset comes before activate, so the grid shows its first cell and becomes the active list
      // at once.
      this.reset();
      this.activate();
   }

   /**
    * closing stops the boxed selection highlight; with xPositions set, the cursor image is drawn
    * in place of the rounded rectangle.
    */
   public void dismiss() {
      this.showFrame = false;
      this.closing = true;
   }

   /**
    * Unlike the label constructor, this one does not call activate, so visible stays false and
    * paint draws nothing until activate or setVisible is called; icons must be non-null because
    * its length is read.
    */
   public ItemGrid(Image[] icons, int x, int y, int visibleRows, int columns) {
      this.icons = icons;
      this.initGrid(icons.length, x, y, visibleRows, columns);
      this.reset();
   }

	public void centerHorizontally(){
		this.originX = (GameCore.screenWidth - this.getContentWidth()) / 2;
	}

	public void centerVertically() {
		this.originY = (GameCore.screenHeight - this.getContentHeight()) / 2;
	}
	
	public void setPositions(int[] xPositions, int[] yPositions) {
		this.xPositions = xPositions;
		this.yPositions = yPositions;
	}
	
	/**
	 * 8 px of padding; the default 35 px cells in 3 columns give 113.
	 */
	public int getContentWidth() {
		return cellWidth * columns + 8;
	}

	/**
	 * With 2 footer lines, 20 px cells and 4 visible rows this gives 80 + 28 + 16 = 124.
	 */
	public int getContentHeight() {
		int footer = 0;
		if (this.footerLines != null) {
			footer = 14 * this.footerLines.length;
		}

		return cellHeight * this.visibleRows + footer + 16;
	}
	/**
	 * Sets the default 35 by 20 cell size; a columns value of zero makes the division throw
	 * ArithmeticException.
	 */
	private void initGrid(int count, int x, int y, int visibleRows, int columns) {
      this.originX = x;
      this.originY = y;
      this.visibleRows = visibleRows;
      this.columns = columns;
      this.cellWidth = 35;
      this.cellHeight = 20;
      this.itemCount = count;
      this.rowCount = count / this.columns;
      System.out.println("createList==============count===" + this.itemCount + "===" + this.rowCount + "===" + this.visibleRows);
      // Rounds up for a partial last row: 7 items in 3 columns gives 2, then 3.
      if(this.rowCount * this.columns < count) {
         ++this.rowCount;
      }

   }

	/**
	 * scrollPixels and slotIndices are not touched here.
	 */
	public void reset() {
		this.frameTick = 0;
		this.topRow = 0;
		this.selectedIndex = 0;
	}

	protected final void forwardEvent(int event, int index) {
		GameHolder.game.onMenuEvent(this, event, index);
	}

	public void activate() {
		activeList = this;
		setVisible(true);
	}

	public void setVisible(boolean visible) {
		// With autoCenter on, the x passed to a constructor is replaced by a centered value each
		// time visibility changes.
		if (autoCenter) {
			this.centerHorizontally();
		}

		this.visible = visible;
	}

	public void paint(Graphics graphics) {
		++this.frameTick;
		byte layout;
		if (GameCore.screenWidth < 175) {
			layout = 0;
		} else {
			layout = 1;
		}

		// Keeps the counter bounded; the code only compares it with small values and uses it
		// modulo 5.
		if (this.frameTick >= 10000) {
			this.frameTick = 10000;
		}

		if (this.visible) {
			if (this.animFrames != null) {
				// rotating wheel of five icons
				graphics.drawImage(this.animFrames[this.frameIndex], 30 + layout * 4, 78 + layout * 70, 0);
				// At rest the five icons sit at their positions, and the hint bubble over the
				// selected icon bobs 0 to 4 px with frameTick; selectedIndex must be 0 to 4 to
				// index hints and slotIndices.
				if (this.animSteps == 0) {
					for (int slot = 0; slot < 5; ++slot) {
						graphics.drawImage(this.icons[slot], this.columnOffsets[layout][this.slotIndices[slot]], this.rowOffsets[layout][this.slotIndices[slot]], 0);
					}

					if (this.hints != null) {
						GameCore.drawBorderedBox(graphics, this.columnOffsets[layout][this.slotIndices[this.selectedIndex]] - (GameCore.measureText(this.hints[this.selectedIndex], GameCore.mediumBoldFont) + 4) / 2 + 7, this.rowOffsets[layout][this.slotIndices[this.selectedIndex]] - 20 + this.frameTick % 5, GameCore.measureText(this.hints[this.selectedIndex], GameCore.mediumBoldFont) + 4, 23, true);
						GameCore.drawOutlinedText(graphics, this.hints[this.selectedIndex], this.columnOffsets[layout][this.slotIndices[this.selectedIndex]] - GameCore.measureText(this.hints[this.selectedIndex], GameCore.mediumBoldFont) / 2 + 7, this.rowOffsets[layout][this.slotIndices[this.selectedIndex]] - 17 + this.frameTick % 5, 0, GameCore.colorWhite);
					}
				}

				// Three paints each move every icon one position, matching the spacing of 3
				// between the starting positions 0, 3, 6, 9 and 12, so the wheel stops aligned;
				// position 0 wraps to 14.
				if (this.animSteps > 0) {
					for (int slot = 0; slot < 5; ++slot) {
						this.slotIndices[slot] = this.slotIndices[slot] - 1;
						if (this.slotIndices[slot] < 0) {
							this.slotIndices[slot] = 14;
						}

						graphics.drawImage(this.icons[slot], this.columnOffsets[layout][this.slotIndices[slot]], this.rowOffsets[layout][this.slotIndices[slot]], 0);
					}

					--this.animSteps;
				}

				if (this.animSteps < 0) {
					for (int slot = 0; slot < 5; ++slot) {
						this.slotIndices[slot] = this.slotIndices[slot] + 1;
						if (this.slotIndices[slot] > 14) {
							this.slotIndices[slot] = 0;
						}

						graphics.drawImage(this.icons[slot], this.columnOffsets[layout][this.slotIndices[slot]], this.rowOffsets[layout][this.slotIndices[slot]], 0);
					}

					++this.animSteps;
				}
			} else {
				int footerHeight = 0;
				if (this.footerLines == null) {
					footerHeight = 0;
				} else {
					footerHeight = this.footerLines.length * 18 + 2;
				}

				// Cells begin below the footer text, shifted further by footerOffset.
				int contentTop = footerHeight + this.footerOffset;
				if (this.showFrame) {
					int frameExtra = 8;
					// A frame with no rows, no columns or no labels is drawn 2 px shorter.
					if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
						frameExtra = 6;
					}

					// opening animation: the frame grows during the first ticks
					if (this.frameTick <= 2) {
						// On ticks 1 and 2 only a centered box is drawn, one sixth and then one
						// quarter of the full size, and the method returns; a 117 px panel grows
						// 19 then 29 px wide.
						int panelWidth = this.cellWidth * this.columns + 12;
						int panelHeight = this.cellHeight * this.visibleRows + frameExtra + contentTop + 6;
						int growWidth = panelWidth / 6;
						int growHeight = panelHeight / 6;
						if (this.frameTick == 2) {
							growWidth = panelWidth / 4;
							growHeight = panelHeight / 4;
						}

						GameCore.drawBorderedBox(graphics, this.originX - 2 + (panelWidth - growWidth) / 2, this.originY - 2 + (panelHeight - growHeight) / 2, growWidth, growHeight, true);
						return;
					}

					GameCore.drawBorderedBox(graphics, this.originX - 2, this.originY - 2, this.cellWidth * this.columns + 12, this.cellHeight * this.visibleRows + frameExtra + contentTop + 6, true);
				}

				if (this.footerLines != null) {
					for (int line = 0; line < this.footerLines.length; ++line) {
						// Black copy one pixel right and down as a shadow, then the text in
						// textColor on top.
						graphics.setColor(0);
						graphics.drawString(this.footerLines[line], this.originX + 8, this.originY + line * 18 + 5 + this.footerOffset, 4 | 16);
						graphics.setColor(this.textColor);
						graphics.drawString(this.footerLines[line], this.originX + 7, this.originY + line * 18 + 4 + this.footerOffset, 4 | 16);
					}
				}

				if (this.clipToBounds) {
					// The clip is restored to the full screen after the cell loop so later drawing
					// is not cut.
					graphics.setClip(this.originX + 3, this.originY + 3, this.getContentWidth() - 6, this.getContentHeight() - 6);
				}

				int inset = 0;

				// Draws every visible row slot, including ones past the last item; the icon and
				// label branches each check index against their array length.
				for (int row = this.topRow; row < this.topRow + this.visibleRows; ++row) {
					for (int col = 0; col < this.columns; ++col) {
						int cellX = this.originX + this.cellWidth * col + inset;
						int cellY = this.originY + this.cellHeight * (row - this.topRow) + inset;
						int index = row * this.columns + col;
						int markColor = -1;
						if (this.icons != null) {
							if (index < this.icons.length) {
								if (this.selectionImages != null) {
									// Background image behind each icon cell, before the selection
									// mark so the mark draws over it.
									GameCore.drawImageSafe(graphics, this.selectionImages[0], cellX + inset + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + contentTop - this.scrollPixels + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
								}

								if (this.selectedIndex == index && activeList == this && !this.closing) {
									if (this.icons[index] != null) {
										if (this.selectionImages == null) {
											GameCore.drawBorderedBox(graphics, cellX + inset + 2 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + contentTop - this.scrollPixels + 2 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2, this.icons[index].getWidth() + 5, this.icons[index].getHeight() + 5, false);
										} else {
											GameCore.drawImageSafe(graphics, this.selectionImages[1], cellX + inset + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + contentTop - this.scrollPixels + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
										}
									} else {
										GameCore.drawBorderedBox(graphics, cellX + inset + 4, cellY + contentTop - this.scrollPixels + 3, this.cellWidth, this.cellHeight, true);
									}
								}

								if (this.selectedIndex == index && activeList == this) {
									graphics.setColor(GameCore.colorYellow);
									// xPositions and yPositions are indexed by row, so a grid with
									// custom positions places one item per row.
									if (this.closing && this.xPositions != null) {
										GameCore.drawImageSafe(graphics, GameCore.cursorImg, this.xPositions[row] - 8, this.yPositions[row] - 6);
									} else if (this.xPositions != null) {
										graphics.drawRoundRect(this.xPositions[row], this.yPositions[row], 20, 20, 3, 3);
									}
								}

								if (this.xPositions == null) {
									if (this.icons[index] != null) {
										int iconOffset = 0;
										if (this.labels == null) {
											iconOffset = (this.cellWidth - this.icons[index].getWidth() - 1) / 2;
										}

										GameCore.drawImageSafe(graphics, this.icons[index], cellX + inset + 5 + iconOffset, cellY + contentTop - this.scrollPixels + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
										if (this.itemValues != null) {
											// The value shown comes through GameCore.ownedItems,
											// so itemValues is indexed by the owned item at this
											// cell, not by the cell itself.
											GameCanvas.drawDigits(graphics, GameCore.numberImage, "" + this.itemValues[GameCore.ownedItems[index]], cellX + inset + 14 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + contentTop - this.scrollPixels + 15 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2, 6, 0);
										}

										graphics.setColor(markColor);
										if (markColor > 0 && markColor != GameCore.colorWhite) {
											graphics.fillRect(cellX + inset + 5 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + contentTop - this.scrollPixels + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2, 3, 3);
										}
									}
								} else if (this.icons[index] != null) {
									GameCore.drawImageSafe(graphics, this.icons[index], this.xPositions[row] + (20 - this.icons[index].getWidth() - 1) / 2 + 1, this.yPositions[row] + (20 - this.icons[index].getHeight()) / 2 + 1);
									graphics.setColor(markColor);
									if (markColor > 0 && markColor != GameCore.colorWhite) {
										graphics.fillRect(this.xPositions[row] + (20 - this.icons[index].getWidth() - 1) / 2 + 1, this.yPositions[row] + (20 - this.icons[index].getHeight()) / 2 + 1, 3, 3);
									}
								}
							} else if (this.selectedIndex == index && activeList == this) {
								// A selected cell past the end of icons still gets a highlight
								// box.
								GameCore.drawBorderedBox(graphics, cellX + inset + 4, cellY + contentTop - this.scrollPixels + 3, this.cellWidth, this.cellHeight, true);
							}
						}

						if (this.labels != null) {
							int textOffset = 0;
							graphics.setColor(0);
							if (this.highlightEnabled && this.selectedIndex == index && activeList == this) {
								GameCore.drawBorderedBox(graphics, cellX + inset + 4, cellY + contentTop - this.scrollPixels + 2, this.cellWidth, this.cellHeight + 3, false);
							}

							if (this.textAlign == 1 && index < this.labels.length) {
								// Centers the label across the full row width, less 5 px.
								textOffset = (this.cellWidth * this.columns - GameCore.measureText(this.labels[index], GameCore.mediumBoldFont)) / 2 - 5;
							}

							if (this.selectedIndex == index && this.disabledIndex != index) {
								graphics.setColor(GameCore.colorYellow);
							} else {
								graphics.setColor(GameCore.colorWhite);
							}

							if (!this.highlightEnabled) {
								graphics.setColor(GameCore.colorWhite);
							}

							if (this.textAlign == 1 && index < this.labels.length) {
								textOffset = (this.cellWidth * this.columns - GameCore.measureText(this.labels[index], GameCore.mediumBoldFont)) / 2 - 5;
							}

							if (this.icons != null) {
								// Labels shift right by the first icon's width plus 5 so text sits
								// beside icons.
								textOffset += this.icons[0].getWidth() + 5;
							}

							if (index < this.labels.length) {
								// Only the last label is recolored: highlightMode -1 gives red and
								// 1 gives green, overriding the yellow selection color.
								if (index == this.labels.length - 1) {
									if (this.highlightMode == -1) {
										graphics.setColor(GameCore.colorRed);
									} else if (this.highlightMode == 1) {
										graphics.setColor(GameCore.colorGreen);
									}
								}

								graphics.drawString(this.labels[index], cellX + inset + 9 + textOffset, cellY + contentTop - this.scrollPixels + 5, Graphics.TOP | Graphics.LEFT);
							}
						}

						// Hint bubble 23 px tall sits just above the selected cell.
						if (this.selectedIndex == row * this.columns + col && this.hints != null) {
							GameCore.drawBorderedBox(graphics, cellX, cellY + contentTop - 23, GameCore.measureText(this.hints[row * this.columns + col], GameCore.mediumBoldFont) + 4, 23, true);
							GameCore.drawOutlinedText(graphics, this.hints[row * this.columns + col], cellX + 3, cellY + contentTop - 20, 0, GameCore.colorWhite);
						}
					}
				}

				graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			}
		}
	}

   public int getSelectedIndex() {
      // Returns -1 for an empty grid or a selection past the last item, such as a cursor placed on
      // an empty cell.
      return this.itemCount > 0 && this.selectedIndex < this.itemCount?this.selectedIndex:-1;
   }

	public void handleKey(int keyCode) {
		// Keys are ignored for the first three ticks, while the opening animation plays.
		if (this.highlightEnabled && this.frameTick > 3) {
			// Reports event 0 with the current selection when it lies on an item. disabledIndex is -2
			// by default, which no selection equals.
			if (GameCore.isConfirmKey(keyCode) && this.getSelectedIndex() >= 0 && this.getSelectedIndex() != this.disabledIndex) {
				this.forwardEvent(0, this.getSelectedIndex());
			}

			switch(keyCode) {
			// right
			case -4:
			case Canvas.KEY_NUM6:
				// In a multi-column grid that is not locked, right moves the cursor; otherwise it
				// turns the wheel.
				if (this.columns > 1 && !this.locked) {
					if (this.selectedIndex < this.itemCount - 1) {
						++this.selectedIndex;
						// With wrapAround the cursor stays in its row: in 3 columns, moving from 2
						// to 3 gives 3 % 3 == 0, so it goes back to 2. Without it, the view
						// scrolls once the cursor passes the middle visible row.
						if (this.wrapAround) {
							if (this.selectedIndex % this.columns == 0) {
								--this.selectedIndex;
							}
						} else if (this.rowCount - this.topRow > this.visibleRows && this.selectedIndex / this.columns - this.topRow >= this.visibleRows / 2) {
							++this.topRow;
						}
					} else if (!this.wrapAround) {
						// Past the last item the cursor returns to the first cell and the view to
						// the top.
						this.selectedIndex = 0;
						this.topRow = 0;
					}
				} else if (this.animSteps == 0) {
					// A new wheel step starts only after the previous one has finished; the
					// selection cycles through 0 to 4.
					++this.selectedIndex;
					if (this.selectedIndex > 4) {
						this.selectedIndex = 0;
					}

					this.animSteps = 3;
				}
				break;
			// left
			case -3:
			case Canvas.KEY_NUM4:
				if (this.columns > 1 && !this.locked) {
					if (this.selectedIndex == 0 && this.wrapAround) {
						;
					}

					// From the first cell without wrapAround, the cursor jumps to the last item
					// and the view scrolls so the last row is at the bottom.
					if (this.selectedIndex < 1) {
						if (!this.wrapAround) {
							this.selectedIndex = this.itemCount - 1;
							if (this.rowCount > this.visibleRows) {
								this.topRow = this.rowCount - this.visibleRows;
							} else {
								this.topRow = 0;
							}
						}
					} else {
						--this.selectedIndex;
						// Moving back into the previous row is undone under wrapAround; otherwise
						// the view scrolls up when the cursor is at or above the middle row.
						if (this.selectedIndex % this.columns == this.columns - 1) {
							if (this.wrapAround) {
								++this.selectedIndex;
							} else if (this.rowCount > this.visibleRows && this.selectedIndex / this.columns - this.topRow <= this.visibleRows / 2 && this.topRow > 0) {
								--this.topRow;
							}
						}
					}
				} else if (this.animSteps == 0) {
					--this.selectedIndex;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 4;
					}

					this.animSteps = -3;
				}
				break;
			// down
			case -2:
			case Canvas.KEY_NUM8:
				if (this.rowCount > 1) {
					// The view scrolls before the move when the cursor is on the bottom visible
					// row and more rows are below.
					if (this.rowCount - this.topRow > this.visibleRows && this.selectedIndex / this.columns - this.topRow >= this.visibleRows - 1) {
						++this.topRow;
					}

					this.selectedIndex += this.columns;
					if (this.selectedIndex > this.itemCount - 1) {
						if (!this.wrapAround) {
							this.topRow = 0;
							// Past the end without wrapAround, the cursor goes to the top row and
							// keeps its column: index 7 in 3 columns becomes 1.
							this.selectedIndex %= this.columns;
						} else {
							this.selectedIndex -= this.columns;
						}
					}
				}
				break;
			// up
			case -1:
			case Canvas.KEY_NUM2:
				if (this.rowCount > 1) {
					// The view scrolls up before the move when the cursor is on the top visible
					// row.
					if (this.topRow > 0 && this.selectedIndex / this.columns - this.topRow <= 0) {
						--this.topRow;
					}

					if (this.selectedIndex < this.columns) {
						if (!this.wrapAround) {
							int column = this.selectedIndex % this.columns;
							// From the top row, the cursor goes to the same column in the last
							// row, or to the last item if that row is shorter: with 8 items in 3
							// columns, lastColumn is 1, so column 0 goes to 7 + 0 - 1 = 6 and
							// column 2 goes to 7.
							int lastColumn = (this.itemCount - 1) % this.columns;
							if (column >= lastColumn) {
								this.selectedIndex = this.itemCount - 1;
							} else {
								this.selectedIndex = this.itemCount - 1 + column - lastColumn;
							}

							if (this.visibleRows > this.rowCount) {
								this.topRow = 0;
							} else {
								this.topRow = this.rowCount - this.visibleRows;
							}
						}
					} else {
						this.selectedIndex -= this.columns;
					}
				}
				break;
			default:
				break;
			}

		}
	}

	public void updateScroll() {
		// Each call moves the content up one pixel; after cellHeight pixels the offset resets and
		// topRow advances, stopping once the last row is in view.
		if (this.clipToBounds && this.topRow < this.rowCount - this.visibleRows) {
			++this.scrollPixels;
			if (this.scrollPixels >= this.cellHeight) {
				this.scrollPixels = 0;
				++this.topRow;
			}
		}

	}
}
