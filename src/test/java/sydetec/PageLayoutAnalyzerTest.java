/*
 * Runs PageLayoutAnalyzer.analyzePage on hand-built pages and checks the layout stored in a new
 * PptDocument. The tests cover grouping text into lines and blocks, ruled and merged tables,
 * underline colouring, shapes that take or colour text, fill and stroke merging, rotated text, and
 * the document's page list. Coordinates are chosen against PageBuilder's fixed 6-unit character
 * width and 10-unit height.
 */
package sydetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PageLayoutAnalyzerTest {

	/**
	 * Each call uses a fresh document, so the page's layout is always at index 0.
	 */
	private static LayoutUtil.PageLayout analyze(LayoutUtil.PageData page) throws Exception {
		PptDocument doc = new PptDocument();
		PageLayoutAnalyzer.analyzePage(doc, page);
		return doc.layouts.get(0);
	}

	private static String text(LayoutUtil.TableCell cell) {
		// Only the cell's first line is read; null means no text landed in the cell.
		return cell.lines == null ? null : cell.lines.get(0).toString();
	}

	@Test
	public void charsOnOneBaselineFormLinesAndBlocks() throws Exception {
		List<LayoutUtil.TextChar> chars = PageBuilder.text("Hello", 100, 100, 1);
		chars.addAll(PageBuilder.text("world", 140, 100, 6));
		// Index 7 is the r of world; moving it 1 unit down must not split the line. Hello ends at
		// 130 and world starts at 140, and that 10-unit gap becomes the asserted space.
		chars.get(7).y = 101;
		// again is 14 below, close enough to stay in the first block; Far is 86 further down and
		// starts a second block.
		chars.addAll(PageBuilder.text("again", 100, 114, 11));
		chars.addAll(PageBuilder.text("Far", 100, 200, 16));

		LayoutUtil.PageLayout pl = analyze(PageBuilder.page(chars));

		assertEquals(2, pl.rects.size());
		List<LayoutUtil.TextLine> first = pl.rects.get(0).lines;
		assertEquals(2, first.size());
		assertEquals("Hello world", first.get(0).toString());
		assertEquals("again", first.get(1).toString());
		assertEquals("Far", pl.rects.get(1).lines.get(0).toString());
	}

	@Test
	public void ruledTableTakesCharsIntoItsCells() throws Exception {
		// The grid spans 100..200 by 200..240. A lands in cell 0,0, B in 0,1 and C in 1,1, while
		// Out at y 300 lies outside the table and forms the only text shape.
		List<LayoutUtil.TextChar> chars = PageBuilder.text("A", 105, 215, 10);
		chars.addAll(PageBuilder.text("B", 155, 215, 11));
		chars.addAll(PageBuilder.text("C", 155, 235, 12));
		chars.addAll(PageBuilder.text("Out", 100, 300, 13));
		LayoutUtil.PageData page = PageBuilder.page(chars);
		page.rules.addAll(PageBuilder.grid(100, 200, 2, 2, 50, 20));

		LayoutUtil.PageLayout pl = analyze(page);

		assertEquals(1, pl.tables.size());
		LayoutUtil.Table table = pl.tables.get(0);
		assertEquals(2, table.rowCount);
		assertEquals(2, table.columnCount);
		assertEquals("A", text(table.rows[0].cells[0]));
		assertEquals("B", text(table.rows[0].cells[1]));
		assertNull(text(table.rows[1].cells[0]));
		assertEquals("C", text(table.rows[1].cells[1]));
		// Every grid rule became a border, so no plain lines remain.
		assertTrue(pl.lines.isEmpty());
		assertEquals(1, pl.rects.size());
		assertEquals("Out", pl.rects.get(0).lines.get(0).toString());
	}

	@Test
	public void mergedCellsTakeTheCharsOfTheCellsTheyCover() throws Exception {
		// Three columns and two rows: the line between columns 0 and 1 stops after row 0, and the
		// line between the rows stops after column 1.
		List<LayoutUtil.PathShape> rules = new ArrayList<LayoutUtil.PathShape>();
		rules.add(PageBuilder.rule(100, 200, 150, 1, 1, 0));
		rules.add(PageBuilder.rule(100, 220, 100, 1, 1, 0));
		rules.add(PageBuilder.rule(100, 240, 150, 1, 1, 0));
		rules.add(PageBuilder.rule(100, 200, 1, 40, 1, 0));
		rules.add(PageBuilder.rule(150, 200, 1, 20, 1, 0));
		rules.add(PageBuilder.rule(200, 200, 1, 40, 1, 0));
		rules.add(PageBuilder.rule(250, 200, 1, 40, 1, 0));
		// M at x 160 lies where column 1 of row 1 would be, but the missing line at x 150 merges
		// that area into cell 1,0. R lies in row 1 of column 2, which continues the cell above.
		List<LayoutUtil.TextChar> chars = PageBuilder.text("M", 160, 235, 10);
		chars.addAll(PageBuilder.text("R", 210, 235, 11));
		LayoutUtil.PageData page = PageBuilder.page(chars);
		page.rules.addAll(rules);

		LayoutUtil.Table table = analyze(page).tables.get(0);

		// Cell 1,0 spans both of its 50-unit columns, so cell 1,1 is null.
		assertNull(table.rows[1].cells[1]);
		assertEquals(100, table.rows[1].cells[0].width);
		assertEquals("M", text(table.rows[1].cells[0]));
		assertEquals("restart", table.rows[0].cells[2].cellText);
		assertEquals("continue", table.rows[1].cells[2].cellText);
		// The text of a continued cell is gathered into the restart cell above it.
		assertEquals("R", text(table.rows[0].cells[2]));
		assertNull(text(table.rows[1].cells[2]));
	}

	@Test
	public void underlineInACellColoursEveryCharItReaches() throws Exception {
		// The grid has one 60-wide column at x 90 and three rows of 20. The rows hold Hello at
		// 100..130, Hi at 100..112 and No at 100..112.
		List<LayoutUtil.TextChar> chars = PageBuilder.text("Hello", 100, 215, 10);
		// Underlines running past the end of a line, over its last character and right of it.
		chars.addAll(PageBuilder.text("Hi", 100, 235, 20));
		chars.addAll(PageBuilder.text("No", 100, 255, 30));
		LayoutUtil.PageData page = PageBuilder.page(chars);
		page.rules.addAll(PageBuilder.grid(90, 200, 1, 3, 60, 20));
		// Each underline sits 2 below its baseline and crosses no vertical grid rule, so it stays
		// a lone rule and is handed to the table.
		page.rules.add(PageBuilder.rule(100, 217, 30, 1, 2, 0xFF0000));
		page.rules.add(PageBuilder.rule(100, 237, 40, 1, 3, 0xFF0000));
		page.rules.add(PageBuilder.rule(120, 257, 25, 1, 4, 0xFF0000));

		LayoutUtil.PageLayout pl = analyze(page);

		assertEquals(3, pl.tables.get(0).underlineShapes.size());
		assertTrue(pl.lines.isEmpty());
		for (LayoutUtil.TextChar c : pl.tables.get(0).rows[0].cells[0].lines.get(0).chars) {
			assertEquals(c.text, "ff0000", ColorUtil.toHex(c.underlineColor));
		}
		List<LayoutUtil.TextChar> over = pl.tables.get(0).rows[1].cells[0].lines.get(0).chars;
		// The underline runs from the end of Hi at 112 to 140, and that stretch is filled by a tab
		// character 28 wide.
		assertEquals("\t", over.get(2).text);
		assertEquals(112, over.get(2).x);
		assertEquals(28, over.get(2).width);
		assertEquals("ff0000", ColorUtil.toHex(over.get(0).underlineColor));
		// The underline of No lies wholly right of the text, so the line gains a third character
		// with the underline's own x and width.
		LayoutUtil.TextChar right = pl.tables.get(0).rows[2].cells[0].lines.get(0).chars.get(2);
		assertEquals(120, right.x);
		assertEquals(25, right.width);
		assertEquals("ff0000", ColorUtil.toHex(right.underlineColor));
	}

	@Test
	public void linesAtOnePlaceOrderAsEqual() {
		LayoutUtil.TextLine a = new LayoutUtil.TextLine();
		LayoutUtil.TextLine b = new LayoutUtil.TextLine();
		a.x = b.x = 10;
		a.y = b.y = 20;
		// Lines with equal x and y compare as 0; with equal y, the smaller x comes first, and the
		// result is exactly -1 or 1.
		assertEquals(0, LayoutUtil.TextLine.lineComparator.compare(a, b));
		b.x = 30;
		assertEquals(-1, LayoutUtil.TextLine.lineComparator.compare(a, b));
		assertEquals(1, LayoutUtil.TextLine.lineComparator.compare(b, a));
	}

	@Test
	public void shapeTakesTheCharsInsideItAndAThinBandColoursItsChars() throws Exception {
		// Box lies inside the filled box at 300..400 by 300..350. Band lies within the 14-high
		// band at 50..250 by 88..102.
		List<LayoutUtil.TextChar> chars = PageBuilder.text("Box", 310, 330, 10);
		chars.addAll(PageBuilder.text("Band", 100, 100, 20));
		LayoutUtil.PageData page = PageBuilder.page(chars);
		LayoutUtil.PathShape box = PageBuilder.filled(300, 300, 100, 50, 0x00FF00, 1);
		LayoutUtil.PathShape band = PageBuilder.filled(50, 88, 200, 14, 0x0000FF, 2);
		page.shapes.add(box);
		page.shapes.add(band);

		LayoutUtil.PageLayout pl = analyze(page);

		assertEquals(2, pl.rects.size());
		assertSame(box, pl.rects.get(0));
		assertEquals("Box", box.lines.get(0).toString());
		assertEquals("Band", pl.rects.get(1).lines.get(0).toString());
		// Index 3 is the B of Band. The band's fill colour ends up in that character's cellIndex,
		// and the band stays a plain line while its text forms a separate text shape.
		assertEquals(0x0000FF, chars.get(3).cellIndex);
		assertTrue(pl.lines.contains(band));
	}

	@Test
	public void fillAndStrokeTwinsMergeAndAShapeUnderAnImageIsHollow() throws Exception {
		LayoutUtil.PageData page = PageBuilder.page(PageBuilder.text("Pic", 410, 430, 10));
		LayoutUtil.PathShape fill = PageBuilder.filled(100, 100, 80, 40, 0x00FF00, 1);
		// The stroke is offset by 1 and is 1 taller than the fill, and it is marked neither
		// horizontal nor vertical.
		LayoutUtil.PathShape stroke = PageBuilder.rule(101, 99, 80, 41, 2, 0xFF0000);
		stroke.horizontal = false;
		stroke.vertical = false;
		LayoutUtil.PathShape covered = PageBuilder.filled(400, 400, 100, 50, 0x0000FF, 3);
		// The covered shape overlaps the image at 390,390, which is 50 by 50.
		covered.order = 0;
		page.shapes.add(fill);
		page.shapes.add(stroke);
		page.shapes.add(covered);
		page.images = new ArrayList<LayoutUtil.ImageShape>();
		page.images.add(new LayoutUtil.ImageShape(null, "png", 390, 390, 50, 50, 1, null, 0, false, false, 4));

		LayoutUtil.PageLayout pl = analyze(page);

		// The fill absorbs its stroke twin: it becomes closed and carries both colours, so only
		// two lines remain, with fill first.
		assertEquals(2, pl.lines.size());
		assertSame(fill, pl.lines.get(0));
		assertTrue(fill.closed);
		assertEquals(0xFF0000, fill.sortKeyX);
		assertEquals(0x00FF00, fill.sortKeyY);
		assertTrue(covered.hollow);
		assertFalse(fill.hollow);
		// Pic lies inside the covered shape, yet the hollow shape takes no characters.
		assertNull(covered.chars);
	}

	@Test
	public void rotatedTextIsLaidOutPerAngle() throws Exception {
		LayoutUtil.PageData page = PageBuilder.page(new ArrayList<LayoutUtil.TextChar>());
		// The space in AB CD is absent from the asserted ABCD, so spaces are dropped from rotated
		// lines.
		List<LayoutUtil.TextChar> up = PageBuilder.text("AB CD", 100, 300, 1);
		List<LayoutUtil.TextChar> down = PageBuilder.text("XY", 200, 400, 6);
		for (LayoutUtil.TextChar c : up) {
			c.nestLevel = 90;
		}
		for (LayoutUtil.TextChar c : down) {
			c.nestLevel = 270;
		}
		page.charList.addAll(up);
		page.charList.addAll(down);

		LayoutUtil.PageLayout pl = analyze(page);

		// One rotated shape is made per angle, with the angle in lineWidth.
		assertEquals(2, pl.paths.size());
		for (LayoutUtil.PathShape shape : pl.paths) {
			assertEquals(shape.lineWidth == 90 ? "ABCD" : "XY", shape.lines.get(0).toString());
		}
		assertTrue(pl.paths.get(0).lineWidth != pl.paths.get(1).lineWidth);
	}

	@Test
	public void documentKeepsItsPagesWithSpacedLines() throws Exception {
		PptDocument doc = new PptDocument();
		List<LayoutUtil.TextChar> chars = PageBuilder.text("ab", 100, 100, 1);
		// ab ends at 112 and cd starts at 150; the asserted tab shows how this 38-unit gap is
		// spaced.
		chars.addAll(PageBuilder.text("cd", 150, 100, 3));
		LayoutUtil.PageData first = PageBuilder.page(chars);
		LayoutUtil.PageData second = PageBuilder.page(PageBuilder.text("x", 105, 215, 10));
		// x ends at 111 and y starts at 121, and that 10-unit gap inside the one-cell table
		// becomes a space.
		second.sortedChars.addAll(PageBuilder.text("y", 121, 215, 11));
		second.sortedChars.addAll(PageBuilder.text("z", 100, 300, 12));
		second.rules.addAll(PageBuilder.grid(100, 200, 1, 1, 50, 20));

		PageLayoutAnalyzer.analyzePage(doc, first);
		PageLayoutAnalyzer.analyzePage(doc, second);

		assertEquals(2, doc.pages.size());
		assertSame(first, doc.pages.get(0));
		assertSame(second, doc.pages.get(1));
		assertEquals("ab\tcd", doc.layouts.get(0).rects.get(0).lines.get(0).toString());
		assertEquals("x y", text(doc.layouts.get(1).tables.get(0).rows[0].cells[0]));
		assertEquals(1, doc.layouts.get(1).rects.get(0).order);
	}
}
