/*
 * Builds one sample page with PageBuilder: three text lines, a 2 by 2 ruled table with a coloured
 * underline inside it, a filled box with text, and characters marked with nestLevel 90. It then
 * runs PageLayoutAnalyzer.analyzePage and prints the text shapes, table cells and rotated shapes
 * that the document kept. The static order counter gives each character, rule and shape a rising
 * draw order, so the add calls and order++ uses must follow the page's drawing order.
 */
package sydetec;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills one page by hand, as a caller that converts a PDF would, analyzes it and prints the layout
 * that the document received.
 */
public final class LayoutExample {
	/**
	 * Next sequence and draw order; add moves it on by one per character.
	 */
	private static int order = 10;

	private static void add(List<LayoutUtil.TextChar> chars, String text, int x, int baseline) {
		chars.addAll(PageBuilder.text(text, x, baseline, order));
		order += text.length();
	}

	public static void main(String[] args) throws Exception {
		List<LayoutUtil.TextChar> chars = new ArrayList<LayoutUtil.TextChar>();
		add(chars, "Quarterly report", 72, 100);
		add(chars, "Sales rose in May", 72, 130);
		add(chars, "and again in June.", 72, 144);

		// The page keeps chars itself as sortedChars, so characters added to chars after this line
		// still reach the analyzer.
		LayoutUtil.PageData page = PageBuilder.page(chars);
		page.rules.addAll(PageBuilder.grid(72, 200, 2, 2, 100, 20));
		add(chars, "Item", 77, 215);
		add(chars, "Qty", 177, 215);
		add(chars, "Pens", 77, 235);
		add(chars, "12", 177, 235);
		// The rule spans x 77 to 101 at y 237, crosses no vertical line of the grid and lies
		// inside the table's 72..272 by 200..240 bounds. It therefore becomes one of that table's
		// underline shapes.
		page.rules.add(PageBuilder.rule(77, 237, 24, 1, order++, 0xCC0000));

		page.shapes.add(PageBuilder.filled(300, 300, 150, 60, 0xEEEEEE, order++));
		add(chars, "Boxed note", 310, 330);

		// These characters go to charList rather than sortedChars; the angle in nestLevel shows up
		// later as lineWidth on the shapes in pl.paths.
		for (LayoutUtil.TextChar c : PageBuilder.text("Side", 500, 500, order)) {
			c.nestLevel = 90;
			page.charList.add(c);
		}

		PptDocument doc = new PptDocument();
		PageLayoutAnalyzer.analyzePage(doc, page);
		LayoutUtil.PageLayout pl = doc.layouts.get(0);

		for (LayoutUtil.PathShape shape : pl.rects) {
			System.out.println("Text shape at " + shape.x + "," + shape.y + " (" + shape.width + "x" + shape.height + "):");
			for (LayoutUtil.TextLine line : shape.lines) {
				System.out.println("  " + line);
			}
		}
		for (LayoutUtil.Table table : pl.tables) {
			System.out.println("Table of " + table.rowCount + " rows and " + table.columnCount + " columns:");
			for (int i = 0; i < table.rowCount; i++) {
				for (int j = 0; j < table.columnCount; j++) {
					LayoutUtil.TableCell cell = table.rows[i].cells[j];
					// Null cells are covered by a merge, and cells that got no text have null
					// lines.
					if (cell == null || cell.lines == null) {
						continue;
					}
					// The underlined characters are printed after the cell's text, with their colour.
					StringBuilder text = new StringBuilder();
					StringBuilder underlined = new StringBuilder();
					String color = null;
					for (LayoutUtil.TextChar c : cell.lines.get(0).chars) {
						text.append(c.text);
						if (c.underlineColor != Integer.MIN_VALUE) {
							underlined.append(c.text);
							color = ColorUtil.toHex(c.underlineColor);
						}
					}
					text.append(color == null ? "" : " (underlined \"" + underlined + "\" in #" + color + ")");
					System.out.println("  cell " + i + "," + j + ": " + text);
				}
			}
		}
		for (LayoutUtil.PathShape shape : pl.paths) {
			// A rotated shape carries its angle in lineWidth and its text in its first line.
			System.out.println("Rotated " + (int) shape.lineWidth + " degrees: " + shape.lines.get(0));
		}
	}
}
