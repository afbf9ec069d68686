/*
 * Builds PageData parts by hand for the tests. Each character also gets a pdfbox TextPosition for
 * a 10 pt Helvetica glyph at the same spot, with the baseline flipped to PDF's bottom-up y by
 * PAGE_HEIGHT - baseline. Shapes carry their colours in sort-key fields: rule puts the stroke
 * colour in sortKeyX and filled puts the fill colour in sortKeyY, which the analyzer tests read
 * back.
 */
package sydetec;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

/**
 * Builds page parts by hand, as a caller that converts a PDF would: 10 pt Helvetica characters 6
 * units wide and 10 high with y at the baseline, and ruling lines. Orders count up in drawing
 * order.
 */
final class PageBuilder {
	static final PDFont HELVETICA = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	/**
	 * US Letter size in points, used only to build each TextPosition.
	 */
	static final float PAGE_WIDTH = 612;
	static final float PAGE_HEIGHT = 792;

	/**
	 * One character a letter of text, 6 apart from x on, with sequence, rowIndex and drawOrder
	 * counting up from order.
	 */
	static List<LayoutUtil.TextChar> text(String text, int x, int baseline, int order) {
		List<LayoutUtil.TextChar> chars = new ArrayList<LayoutUtil.TextChar>();
		for (int i = 0; i < text.length(); i++) {
			// For example, text("ab", 100, 100, 1) gives a at x 100 with order 1 and b at x 106
			// with order 2.
			chars.add(chr(text.substring(i, i + 1), x + 6 * i, baseline, order + i));
		}
		return chars;
	}

	static LayoutUtil.TextChar chr(String text, int x, int baseline, int order) {
		LayoutUtil.TextChar c = new LayoutUtil.TextChar(text, text.charAt(0), x, baseline, 6, 10, 0);
		c.font = new LayoutUtil.FontInfo().configure("Helvetica", HELVETICA.getName(), 10);
		c.sequence = order;
		c.rowIndex = order;
		c.drawOrder = order;
		// Helvetica's space width is in thousandths of the font size, scaled here to 10 pt.
		float spaceWidth = HELVETICA.getSpaceWidth() * 10 / 1000;
		// The matrix scales by 10 and places the glyph at x and the flipped baseline; the end x of
		// x + 6 matches the 6-unit width.
		c.position = new TextPosition(0, PAGE_WIDTH, PAGE_HEIGHT, new Matrix(10, 0, 0, 10, x, PAGE_HEIGHT - baseline), x + 6,
				PAGE_HEIGHT - baseline, 10, 6, spaceWidth, text, new int[] { text.charAt(0) }, HELVETICA, 10, 10);
		return c;
	}

	/**
	 * A ruling line, horizontal when it is wider than high, stroked in color.
	 */
	static LayoutUtil.PathShape rule(int x, int y, int width, int height, int order, int color) {
		LayoutUtil.PathShape rule = new LayoutUtil.PathShape();
		rule.setBounds(x, y, width, height);
		// A square rule counts as vertical.
		rule.horizontal = width > height;
		rule.vertical = !rule.horizontal;
		rule.drawOrder = order;
		rule.sortKeyX = color;
		return rule;
	}

	/**
	 * A rectangle filled in fill.
	 */
	static LayoutUtil.PathShape filled(int x, int y, int width, int height, int fill, int order) {
		LayoutUtil.PathShape shape = new LayoutUtil.PathShape();
		shape.setBounds(x, y, width, height);
		shape.filled = true;
		shape.sortKeyY = fill;
		shape.drawOrder = order;
		return shape;
	}

	/**
	 * The outer and inner rules of a grid of columns by rows cells, each cellWidth by cellHeight.
	 */
	static List<LayoutUtil.PathShape> grid(int x, int y, int columns, int rows, int cellWidth, int cellHeight) {
		List<LayoutUtil.PathShape> rules = new ArrayList<LayoutUtil.PathShape>();
		for (int i = 0; i <= rows; i++) {
			// rows + 1 horizontal rules across the full width, then columns + 1 vertical ones down
			// the full height, all with order 1 and colour 0.
			rules.add(rule(x, y + i * cellHeight, columns * cellWidth, 1, 1, 0));
		}
		for (int j = 0; j <= columns; j++) {
			rules.add(rule(x + j * cellWidth, y, 1, rows * cellHeight, 1, 0));
		}
		return rules;
	}

	static LayoutUtil.PageData page(List<LayoutUtil.TextChar> chars) {
		LayoutUtil.PageData page = new LayoutUtil.PageData();
		// The caller's list itself, so characters added to it later still belong to the page.
		page.sortedChars = chars;
		page.charList = new ArrayList<LayoutUtil.TextChar>();
		page.shapes = new ArrayList<LayoutUtil.PathShape>();
		page.rules = new ArrayList<LayoutUtil.PathShape>();
		return page;
	}
}
