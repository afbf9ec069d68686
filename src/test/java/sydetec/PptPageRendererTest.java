/*
 * Checks that rule groups which form no grid all stay plain lines. These are an L pair with only
 * one column line, a lone horizontal rule with no table to join, and a lone vertical rule. A
 * PageData with null rules and shapes gives no lines at all.
 */
package sydetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PptPageRendererTest {

	@Test
	public void rulesThatFormNoTableStayLines() {
		// detectTables reads only rules and shapes, so null characters and null shapes are allowed
		// here.
		LayoutUtil.PageData page = PageBuilder.page(null);
		page.shapes = null;
		page.rules.add(PageBuilder.rule(100, 100, 50, 1, 1, 0));
		page.rules.add(PageBuilder.rule(100, 100, 1, 50, 1, 0));
		page.rules.add(PageBuilder.rule(100, 300, 50, 1, 1, 0));
		page.rules.add(PageBuilder.rule(300, 100, 1, 50, 1, 0));

		LayoutUtil.PageLayout pl = PptPageRenderer.TableDetector.detectTables(page);

		assertTrue(pl.tables.isEmpty());
		assertEquals(4, pl.lines.size());
		assertTrue(pl.lines.containsAll(page.rules));
		assertTrue(PptPageRenderer.TableDetector.detectTables(new LayoutUtil.PageData()).lines.isEmpty());
	}
}
