/*
 * Data model for laying out text, images and vector paths taken from PDFBox pages. Every placed
 * element extends BaseShape, a java.awt.Rectangle with integer bounds plus a draw order, so
 * elements of different kinds can be sorted by drawOrderComparator. TextChars are grouped into
 * TextLines, whose fitToChars or fitColumnBounds recomputes the line bounds from its chars;
 * TextBlock.fitToLines then derives block bounds from those lines. Other comparators order chars
 * by sequence or x, lines and paths by y and x, and shapes by order.
 */
package sydetec;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.text.TextPosition;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;

public final class LayoutUtil {
	private static Jc centerJc = new Jc();
	private static Jc leftJc = new Jc();
	private static Jc rightJc = new Jc();
	private static Jc distributeJc = new Jc();
	private static Jc bothJc = new Jc();
	static {
		centerJc.setVal(JcEnumeration.CENTER);
		leftJc.setVal(JcEnumeration.LEFT);
		rightJc.setVal(JcEnumeration.RIGHT);
		distributeJc.setVal(JcEnumeration.DISTRIBUTE);
		bothJc.setVal(JcEnumeration.BOTH);
	}

	/**
	 * Everything gathered for one page: raw and sorted chars, lines, images, shapes, rules, a draw
	 * counter and the rotation.
	 */
	public static final class PageData {
		public int pageNumber;
		public List<TextChar> charList;
		public List<TextChar> sortedChars;
		public List<TextLine> lines;
		public List<ImageShape> images;
		public List<PathShape> shapes;
		public List<PathShape> rules;
		public int drawCounter;
		public int rotation;

	}

	public static final class ImageShape extends LayoutUtil.BaseShape {
		BufferedImage image;
		int zindex;
		public String suffix;
		int rotation;
		public String clipXml;
		public boolean flipH;
		public boolean flipV;

		/**
		 * Leaves bounds, rotation, flips and drawOrder at zero or false, and keeps suffix as given
		 * even when null.
		 */
		public ImageShape(BufferedImage image, int index, String suffix, int zindex) {
			this.image = image;
			this.suffix = suffix;
			this.zindex = zindex;
		}

		public ImageShape(BufferedImage image, String suffix, int px, int py, int width, int height, int zindex, String clipXml,
				int rotation, boolean flipH, boolean flipV, int order) {
			this.image = image;
			this.x = px;
			this.y = py;
			this.width = width;
			this.height = height;
			this.suffix = suffix == null ? "png" : suffix;
			this.zindex = zindex;
			this.clipXml = clipXml;
			this.rotation = rotation;
			this.flipH = flipH;
			this.flipV = flipV;
			this.drawOrder = order;
		}
	}

	/**
	 * Run of chars on one line; its Rectangle bounds change only when fitToChars or
	 * fitColumnBounds is called.
	 */
	public static final class TextLine extends LayoutUtil.BaseShape {
		public List<LayoutUtil.TextChar> chars = new ArrayList<LayoutUtil.TextChar>();
		public int index;
		private int maxFontSize;
		public boolean wrapped = false;
		public List<Integer> tabStops;
		/**
		 * Underlined ranges as (start, end, color) triples, end exclusive.
		 */
		public List<Integer> underlines;

		/**
		 * Orders by y, then x: (x=50,y=10) sorts before (x=5,y=12), and lines with equal y go left
		 * to right; the result is 0 only when both y and x match.
		 */
		public static final Comparator<TextLine> lineComparator = new Comparator<TextLine>() {

			public int compare(TextLine p1, TextLine p2) {
				if (p1.y > p2.y) {
					return 1;
				} else {
					if ((p1.y >= p2.y) && (p1.x > p2.x)) {
						return 1;
					} else if ((p1.y == p2.y) && (p1.x == p2.x)) {
						return 0;
					} else {
						return -1;
					}
				}
			}
		};

		/**
		 * Takes x from the first char and the right edge from the last, so chars should already be
		 * in left-to-right order; chars at x=10 width 5 and x=30 width 8 give x=10, width=28.
		 */
		public final void fitToChars() {
			if (this.chars.size() <= 0) {
				return;
			}
			LayoutUtil.TextChar firstChar = this.chars.get(0);
			LayoutUtil.TextChar lastChar = this.chars.get(this.chars.size() - 1);

			this.x = firstChar.x;
			this.width = (lastChar.x + lastChar.width - this.x);

			this.height = Integer.MIN_VALUE;
			this.maxFontSize = Integer.MIN_VALUE;
			for (int i = 0; i < this.chars.size(); i++) {
				LayoutUtil.TextChar ch = this.chars.get(i);
				// Synthetic chars and single spaces are left out so they cannot raise the line
				// height or maxFontSize; if no char qualifies, both stay Integer.MIN_VALUE.
				if ((!ch.synthetic) && (!ch.text.equals(" "))) {
					if (this.height < ch.height) {
						this.height = ch.height;
					}
					if (ch.font.halfPoints > this.maxFontSize) {
						this.maxFontSize = ch.font.halfPoints;
					}
				}
			}

			// Char y is treated as the bottom edge, so the line's top is the first char's y minus
			// the tallest height: y=100 with height 12 gives 88.
			this.y = (firstChar.y - this.height);
		}

		/**
		 * Restores reading order by sequence; Collections.sort is stable, so chars with equal
		 * sequence keep their current relative order.
		 */
		public final void sortChars() {
			if (this.chars.size() <= 0) {
				return;
			}
			Collections.sort(this.chars, TextChar.orderComparator);
		}

		/**
		 * Bounds for chars stacked top to bottom: height runs from the first char's top to the
		 * last char's y, and width is the widest char. Unlike fitToChars, spaces and synthetic
		 * chars count here. A first char at y=100 with height 10 and a last char at y=160 give
		 * y=90, height=70.
		 */
		public final void fitColumnBounds() {
			if (this.chars.size() <= 0) {
				return;
			}
			LayoutUtil.TextChar firstChar = this.chars.get(0);
			LayoutUtil.TextChar lastChar = this.chars.get(this.chars.size() - 1);

			this.x = firstChar.x;
			this.height = (lastChar.y - (firstChar.y - firstChar.height));

			this.width = Integer.MIN_VALUE;
			this.maxFontSize = Integer.MIN_VALUE;
			for (int i = 0; i < this.chars.size(); i++) {
				LayoutUtil.TextChar ch = this.chars.get(i);
				if (this.width < ch.width) {
					this.width = ch.width;
				}
				if (ch.font.halfPoints > this.maxFontSize) {
					this.maxFontSize = ch.font.halfPoints;
				}
			}

			this.y = (firstChar.y - firstChar.height);
		}

		public final String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < this.chars.size(); i++) {
				sb.append((this.chars.get(i)).text);
			}
			return sb.toString();
		}
	}

	public static final class FontInfo {
		public String fontName;
		public String family;
		public int halfPoints;
		public String description;

		/**
		 * Stores the size as truncated half-points, so 10.5 gives 21 and 10.3 gives 20, and
		 * returns this so the call can be chained.
		 */
		public final FontInfo configure(String family, String fontName, float fontSize) {
			this.family = family;
			this.fontName = fontName;
			this.halfPoints = ((int) (fontSize * 2.0F));
			this.description = (family + " " + fontName + " " + fontSize);
			return this;
		}

		public final String toString() {
			return this.description;
		}
	}

	public static final class TextChar extends LayoutUtil.BaseShape {
		public String text;
		public int code;
		public LayoutUtil.FontInfo font;
		public int color;
		public int lineNumber = -1;
		public int segment;
		/**
		 * Stays -1 unless TextSpacer.adjustSpacing finds the following char starting more than 2
		 * units before this one ends; it then holds that negative gap.
		 */
		public float gapBefore = -1F;
		public int rowIndex;
		public int sequence;
		public float charSpacing;
		public boolean synthetic;
		public int cellIndex = -1;
		public int nestLevel;
		public int indent;
		public int flags;
		public TextPosition position;
		/**
		 * Integer.MIN_VALUE means not underlined.
		 */
		public int underlineColor = Integer.MIN_VALUE;

		public TextChar() {
		}

		public TextChar(String str, int code, int x, int y, int width, int height, int color) {
			this.text = str;
			this.code = code;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.color = color;
		}

		/**
		 * Sets bit 0x4 without touching the other flag bits, so repeated calls give the same
		 * result.
		 */
		public final void markBreak() {
			this.flags |= 0x4;
		}

		/**
		 * Orders by x, then rowIndex; y is ignored, so chars with the same x and rowIndex compare
		 * equal wherever they sit vertically.
		 */
		public static final Comparator<TextChar> positionComparator = new Comparator<TextChar>() {
			public int compare(LayoutUtil.TextChar p1, LayoutUtil.TextChar p2) {
				if (p1.x > p2.x) {
					return 1;
				}
				if (p1.x < p2.x) {
					return -1;
				}
				if (p1.rowIndex > p2.rowIndex) {
					return 1;
				}
				if (p1.rowIndex < p2.rowIndex) {
					return -1;
				}
				return 0;
			}
		};

		public static final Comparator<TextChar> orderComparator = new Comparator<TextChar>() {
			public int compare(LayoutUtil.TextChar p1, LayoutUtil.TextChar p2) {
				if (p1.sequence > p2.sequence) {
					return 1;
				}
				if (p1.sequence < p2.sequence) {
					return -1;
				}
				return 0;
			}
		};
	}

	/**
	 * Common base of the placed types: int Rectangle bounds plus a draw order, so different kinds
	 * can share rectangleYComparator and drawOrderComparator.
	 */
	public static class BaseShape extends Rectangle {
		public int drawOrder;
	}

	public static final class PathShape extends LayoutUtil.BaseShape {
		int unusedIndex;
		float unusedRatio;
		public int strokeWidth = -1;

		public int order;
		public int strokeIndex = -1;

		public Paint fillPaint;
		public GeneralPath path = null;
		public float lineWidth;
		public boolean transparent = false;

		public boolean vertical;
		public boolean horizontal;

		public boolean clipped;

		public int sortKeyX = Integer.MIN_VALUE;
		public int sortKeyY = Integer.MIN_VALUE;

		public boolean filled;
		public boolean hollow;
		public boolean rounded;
		public boolean closed;
		public boolean shadowed;
		String label = null;
		public List<LayoutUtil.TextChar> chars;
		List<LayoutUtil.TextLine> lines;

		public static final Comparator<PathShape> orderComparator = new Comparator<PathShape>() {
			public int compare(LayoutUtil.PathShape p1, LayoutUtil.PathShape p2) {
				if (p1.order > p2.order) {
					return 1;
				}
				if (p1.order < p2.order) {
					return -1;
				}
				return 0;
			}
		};

		/**
		 * Orders by x, then y, then width; height never takes part, so two shapes that differ only
		 * in height compare equal.
		 */
		public static final Comparator<PathShape> xyComparator = new Comparator<PathShape>() {
			public int compare(LayoutUtil.PathShape p1, LayoutUtil.PathShape p2) {
				if (p1.x > p2.x) {
					return 1;
				}
				if (p1.x < p2.x) {
					return -1;
				}
				if (p1.y > p2.y) {
					return 1;
				}
				if (p1.y < p2.y) {
					return -1;
				}

				if (p1.width > p2.width) {
					return 1;
				}
				if (p1.width < p2.width) {
					return -1;
				}

				return 0;
			}
		};

		/**
		 * Same tie-breaking as xyComparator, but with y compared before x, giving top-to-bottom,
		 * then left-to-right order.
		 */
		public static final Comparator<PathShape> yxComparator = new Comparator<PathShape>() {
			public int compare(LayoutUtil.PathShape p1, LayoutUtil.PathShape p2) {
				if (p1.y > p2.y) {
					return 1;
				}
				if (p1.y < p2.y) {
					return -1;
				}
				if (p1.x > p2.x) {
					return 1;
				}
				if (p1.x < p2.x) {
					return -1;
				}

				if (p1.width > p2.width) {
					return 1;
				}
				if (p1.width < p2.width) {
					return -1;
				}

				return 0;
			}
		};

		public final String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[" + "x=" + this.x + ",y=" + this.y + ",width=" + this.width + ",height=" + this.height + "]");

			return sb.toString();
		}
	}

	public static final class ShapeGroup extends LayoutUtil.BaseShape {
		List<LayoutUtil.PathShape> shapes = new ArrayList<LayoutUtil.PathShape>();
		private int top = Integer.MAX_VALUE;
		int left = Integer.MAX_VALUE;

		int bottom = Integer.MIN_VALUE;
		int right = Integer.MIN_VALUE;

		/**
		 * Grows a union box: left and top start at Integer.MAX_VALUE and right and bottom at
		 * Integer.MIN_VALUE, so the first shape sets them outright. Shapes (0,0,10,10) then
		 * (20,5,5,30) give x=0, y=0, width=25, height=35.
		 */
		public final void addShape(LayoutUtil.PathShape shape) {
			this.left = (this.left < shape.x ? this.left : shape.x);
			this.top = (this.top < shape.y ? this.top : shape.y);

			this.right = (this.right > shape.x + shape.width ? this.right : shape.x + shape.width);
			this.bottom = (this.bottom > shape.y + shape.height ? this.bottom : shape.y + shape.height);
			this.shapes.add(shape);

			this.x = this.left;
			this.y = this.top;
			this.width = (this.right - this.left);
			this.height = (this.bottom - this.top);
		}
	}

	public static final class TextBlock extends LayoutUtil.BaseShape {
		List<LayoutUtil.TextLine> lines = new ArrayList<LayoutUtil.TextLine>();

		/**
		 * Top comes from the first line and bottom from the last, so lines should be sorted by y;
		 * left and right are the extremes over all lines. Lines (10,100,50,12) and (5,115,80,12)
		 * give x=5, y=100, width=80, height=27.
		 */
		public final void fitToLines() {
			if (this.lines.size() <= 0) {
				return;
			}
			LayoutUtil.TextLine firstLine = this.lines.get(0);
			LayoutUtil.TextLine lastLine = this.lines.get(this.lines.size() - 1);

			this.y = firstLine.y;
			this.height = (lastLine.y + lastLine.height - this.y);
			int left = Integer.MAX_VALUE;
			int right = 0;
			for (Rectangle rect : this.lines) {
				if (left > rect.x) {
					left = rect.x;
				}
				if (right < rect.x + rect.width) {
					right = rect.x + rect.width;
				}
			}
			this.x = left;
			this.width = (right - this.x);
		}
	}

	public static final class TableCell extends LayoutUtil.BaseShape {
		public int startColumn = -1;
		public int rowSpan = -1;
		public String cellText = null;
		List<LayoutUtil.TextLine> lines;
		public List<LayoutUtil.TextChar> chars;

		public TableCell() {
		}

		public TableCell(int x) {
			this.x = x;
		}

		public TableCell(int x, int y, int height) {
			this.x = x;
			this.y = y;
			this.height = height;
		}
	}

	public static final class TableRow {
		int rowHeight;
		int top;
		LayoutUtil.TableCell[] cells;

		public TableRow() {
		}

		public TableRow(int top, int height) {
			this.top = top;
			this.rowHeight = height;
		}
	}

	public static final class Table extends LayoutUtil.BaseShape {
		int columnCount;
		int rowCount;
		int[] columnX;
		int[] rowY;
		LayoutUtil.TableRow[] rows;
		public boolean bordered;
		public int order = Integer.MIN_VALUE;

		public List<LayoutUtil.PathShape> borders;
		public List<LayoutUtil.PathShape> underlineShapes;

		/**
		 * Walks the rows and cells in order, skipping null cells and cells without lines; rows and
		 * each row's cells must be non-null. Once the text passes 50 chars, it cuts the trailing
		 * newline and appends dots, so only a short preview is returned.
		 */
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[table]:\n");
			for (LayoutUtil.TableRow row : this.rows) {
				for (LayoutUtil.TableCell cell : row.cells) {
					if ((cell != null) && (cell.lines != null)) {
						for (LayoutUtil.TextLine line : cell.lines) {
							if (sb.length() > 50) {
								sb.delete(sb.length() - 1, sb.length()).append("........");
								return sb.toString();
							}

							sb.append(line).append("\n");
						}
					}

				}

			}

			return sb.toString();
		}
	}

	public static final class PageLayout {
		public List<LayoutUtil.PathShape> paths;
		List<LayoutUtil.PathShape> lines;
		List<LayoutUtil.PathShape> rects;
		List<LayoutUtil.Table> tables;
	}

	public static final Comparator<Rectangle> rectangleYComparator = new Comparator<Rectangle>() {
		public int compare(Rectangle p1, Rectangle p2) {
			if (p1.y > p2.y) {
				return 1;
			}
			if (p1.y < p2.y) {
				return -1;
			}
			return 0;
		}
	};
	/**
	 * Orders any BaseShape subclass by ascending drawOrder, so images, paths and text can be
	 * merged into one sequence.
	 */
	public static final Comparator<BaseShape> drawOrderComparator = new Comparator<BaseShape>() {
		public int compare(LayoutUtil.BaseShape p1, LayoutUtil.BaseShape p2) {
			if (p1.drawOrder > p2.drawOrder) {
				return 1;
			}
			if (p1.drawOrder < p2.drawOrder) {
				return -1;
			}
			return 0;
		}
	};
}
