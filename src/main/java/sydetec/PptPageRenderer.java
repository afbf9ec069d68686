/*
 * Groups the page's rules into tables before layout analysis. detectTables floods from each rule
 * through crosses to collect connected horizontal and vertical rules. buildTable turns each group
 * into a grid, using lineCoordinates for the column and row lines and hasRule for each cell edge.
 * Every comparison allows 2 units of slack. Lone horizontal rules are matched to tables only after
 * all groups are built, so such a rule can join any table on the page.
 */
package sydetec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Page rendering steps that run before the layout analysis.
 */
public final class PptPageRenderer {

	/**
	 * Finds ruled tables: horizontal and vertical rules that touch or cross each other, within 2
	 * units, with at least two distinct lines of each kind.
	 */
	static final class TableDetector {

		/**
		 * Returns a new layout holding the tables found in page.rules, each with the underline rules
		 * inside it, and in lines every shape plus the rules that belong to no table.
		 */
		static LayoutUtil.PageLayout detectTables(LayoutUtil.PageData page) {
			// A null rule list acts as empty, so a blank PageData gives no tables and only its
			// shapes as lines.
			List<LayoutUtil.PathShape> rules = page.rules == null ? new ArrayList<LayoutUtil.PathShape>() : page.rules;
			LayoutUtil.PageLayout pl = new LayoutUtil.PageLayout();
			pl.tables = new ArrayList<LayoutUtil.Table>();
			pl.lines = new ArrayList<LayoutUtil.PathShape>();
			if (page.shapes != null) {
				pl.lines.addAll(page.shapes);
			}

			// A horizontal rule that touches no vertical one stays alone and may be an underline.
			List<LayoutUtil.PathShape> loneRules = new ArrayList<LayoutUtil.PathShape>();
			// Marks rules already placed in a group, so each rule joins exactly one group.
			boolean[] seen = new boolean[rules.size()];
			for (int i = 0; i < rules.size(); i++) {
				if (seen[i]) {
					continue;
				}
				seen[i] = true;
				List<LayoutUtil.PathShape> group = new ArrayList<LayoutUtil.PathShape>();
				group.add(rules.get(i));
				// The group grows while k walks it, so rules crossing a newly added rule join as
				// well, not only those crossing the first one.
				for (int k = 0; k < group.size(); k++) {
					for (int j = 0; j < rules.size(); j++) {
						if (!seen[j] && crosses(group.get(k), rules.get(j))) {
							seen[j] = true;
							group.add(rules.get(j));
						}
					}
				}
				LayoutUtil.Table table = buildTable(group);
				if (table != null) {
					pl.tables.add(table);
				} else if (group.size() == 1 && rules.get(i).horizontal) {
					loneRules.add(rules.get(i));
				} else {
					pl.lines.addAll(group);
				}
			}

			mainloop:
			for (LayoutUtil.PathShape rule : loneRules) {
				for (LayoutUtil.Table table : pl.tables) {
					// The rule must fit inside the table's width and have its y between the top
					// and bottom edges, inclusive; the first matching table takes it.
					if (rule.x >= table.x && rule.x + rule.width <= table.x + table.width && rule.y >= table.y
							&& rule.y <= table.y + table.height) {
						table.underlineShapes.add(rule);
						continue mainloop;
					}
				}
				pl.lines.add(rule);
			}
			return pl;
		}

		/**
		 * True when one rule is horizontal, the other vertical, and their bounds touch within 2.
		 */
		private static boolean crosses(LayoutUtil.PathShape a, LayoutUtil.PathShape b) {
			if (!(a.horizontal && b.vertical || a.vertical && b.horizontal)) {
				return false;
			}
			// Bounds overlap, widened by 2 on each side. For example, a horizontal rule at x 100
			// to 150 and a vertical one at x 152 still touch, since 152 - 2 <= 150.
			return a.x - 2 <= b.x + b.width && b.x - 2 <= a.x + a.width && a.y - 2 <= b.y + b.height && b.y - 2 <= a.y + a.height;
		}

		/**
		 * Builds the grid of a rule group, or returns null when it has fewer than two distinct
		 * column or row lines. A cell whose left line is missing is null, and the cell to its left
		 * takes its width. A cell whose top line is missing continues the cell above it, which
		 * restarts the merge.
		 */
		private static LayoutUtil.Table buildTable(List<LayoutUtil.PathShape> rules) {
			// Column lines come from the vertical rules and row lines from the horizontal ones.
			int[] columnX = lineCoordinates(rules, false);
			int[] rowY = lineCoordinates(rules, true);
			if (columnX.length < 2 || rowY.length < 2) {
				return null;
			}
			LayoutUtil.Table table = new LayoutUtil.Table();
			table.columnX = columnX;
			table.rowY = rowY;
			table.columnCount = columnX.length - 1;
			table.rowCount = rowY.length - 1;
			// For example, a 2 by 2 grid at 100,200 with 50 by 20 cells gives columnX 100,150,200,
			// rowY 200,220,240 and bounds 100,200,100,40.
			table.setBounds(columnX[0], rowY[0], columnX[table.columnCount] - columnX[0], rowY[table.rowCount] - rowY[0]);
			// The table takes the earliest draw order among its rules.
			table.drawOrder = Integer.MAX_VALUE;
			for (LayoutUtil.PathShape rule : rules) {
				table.drawOrder = Math.min(table.drawOrder, rule.drawOrder);
			}
			table.bordered = true;
			table.borders = rules;
			table.underlineShapes = new ArrayList<LayoutUtil.PathShape>();

			table.rows = new LayoutUtil.TableRow[table.rowCount];
			for (int i = 0; i < table.rowCount; i++) {
				LayoutUtil.TableRow row = new LayoutUtil.TableRow(rowY[i], rowY[i + 1] - rowY[i]);
				row.cells = new LayoutUtil.TableCell[table.columnCount];
				// The last cell started in this row; a missing vertical line widens it instead of
				// starting a new cell.
				LayoutUtil.TableCell left = null;
				for (int j = 0; j < table.columnCount; j++) {
					// The first column always starts a cell, because left is still null, even when
					// its left border is missing.
					if (left != null && !hasRule(rules, false, columnX[j], rowY[i], rowY[i + 1])) {
						left.width += columnX[j + 1] - columnX[j];
						continue;
					}
					left = new LayoutUtil.TableCell(columnX[j], rowY[i], row.rowHeight);
					left.width = columnX[j + 1] - columnX[j];
					row.cells[j] = left;
					// Row 0 never continues. Only this cell's own column span is checked for a top
					// line, even when later columns widen it.
					if (i > 0 && !hasRule(rules, true, rowY[i], columnX[j], columnX[j + 1])) {
						left.cellText = "continue";
						LayoutUtil.TableCell above = table.rows[i - 1].cells[j];
						// The top cell of a vertical merge gets restart and the cells below keep
						// continue. When the cell above is null because it was merged left,
						// nothing is marked.
						if (above != null && !"continue".equals(above.cellText)) {
							above.cellText = "restart";
						}
					}
				}
				table.rows[i] = row;
			}
			return table;
		}

		/**
		 * The distinct y of the horizontal rules, or x of the vertical ones, sorted. Values within 2
		 * of the previous one count as the same line.
		 */
		private static int[] lineCoordinates(List<LayoutUtil.PathShape> rules, boolean horizontal) {
			List<Integer> values = new ArrayList<Integer>();
			for (LayoutUtil.PathShape rule : rules) {
				if (horizontal ? rule.horizontal : rule.vertical) {
					values.add(horizontal ? rule.y : rule.x);
				}
			}
			Collections.sort(values);
			List<Integer> lines = new ArrayList<Integer>();
			for (Integer value : values) {
				// Compares with the last kept line, not the previous raw value, so 100, 102, 104
				// give 100 and 104.
				if (lines.isEmpty() || value - lines.get(lines.size() - 1) > 2) {
					lines.add(value);
				}
			}
			int[] result = new int[lines.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = lines.get(i);
			}
			return result;
		}

		/**
		 * True when a horizontal rule runs along y = at from x = from to x = to, or a vertical one
		 * along x = at from y = from to y = to, within 2.
		 */
		private static boolean hasRule(List<LayoutUtil.PathShape> rules, boolean horizontal, int at, int from, int to) {
			for (LayoutUtil.PathShape rule : rules) {
				// The rule must lie within 2 of at and span from..to with 2 of slack at each end.
				// For example, a horizontal rule at x 100 with width 100 covers 102..198 but not
				// 100..205.
				if (horizontal ? rule.horizontal && Math.abs(rule.y - at) <= 2 && rule.x <= from + 2 && rule.x + rule.width >= to - 2
						: rule.vertical && Math.abs(rule.x - at) <= 2 && rule.y <= from + 2 && rule.y + rule.height >= to - 2) {
					return true;
				}
			}
			return false;
		}
	}
}
