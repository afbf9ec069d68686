/*
 * Collects analyzed pages and their layouts in two parallel lists, so the same index always pairs
 * a page with its layout. addPage is the only shown method that fills them. Before storing, it
 * passes every text line of the layout's text shapes and table cells through the shared spacer in
 * PageLayoutAnalyzer.helper.
 */
package sydetec;

import java.util.ArrayList;
import java.util.List;

/**
 * Output document: keeps each analyzed page with its layout, in the order added, and the counters
 * that give every built shape its own order and index.
 */
public final class PptDocument {
	public int minTop;
	public int defaultScale;
	/**
	 * Parallel to layouts: addPage appends to both lists in the same call.
	 */
	final List<LayoutUtil.PageData> pages = new ArrayList<LayoutUtil.PageData>();
	final List<LayoutUtil.PageLayout> layouts = new ArrayList<LayoutUtil.PageLayout>();

	/**
	 * Keeps the page and its layout, and rewrites the spacing of every line in its text shapes and
	 * table cells for output.
	 */
	public void addPage(LayoutUtil.PageData page, LayoutUtil.PageLayout pl) {
		for (LayoutUtil.PathShape shape : pl.rects) {
			adjustSpacing(shape.lines);
		}
		for (LayoutUtil.Table table : pl.tables) {
			for (LayoutUtil.TableRow row : table.rows) {
				for (LayoutUtil.TableCell cell : row.cells) {
					// A cell covered by a merge from its left is null in the row, so it has no
					// lines to space.
					if (cell != null) {
						adjustSpacing(cell.lines);
					}
				}
			}
		}
		this.pages.add(page);
		this.layouts.add(pl);
	}

	private static void adjustSpacing(List<LayoutUtil.TextLine> lines) {
		// Shapes and cells that received no text keep null lines.
		if (lines == null) {
			return;
		}
		for (LayoutUtil.TextLine line : lines) {
			PageLayoutAnalyzer.helper.adjustSpacing(line);
		}
	}
}
