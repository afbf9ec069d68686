/*
 * Checks TextSpacer.adjustSpacing on one line built from two character runs at baseline 100. A
 * wide gap gains a synthetic tab character, and a narrow gap becomes a space without a new
 * character. A run of space characters before the next text turns into a tab prefixed to that
 * text.
 */
package sydetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextSpacerTest {

	private static LayoutUtil.TextLine line(String first, String second, int secondX) {
		LayoutUtil.TextLine line = new LayoutUtil.TextLine();
		line.chars.addAll(PageBuilder.text(first, 100, 100, 1));
		line.chars.addAll(PageBuilder.text(second, secondX, 100, 20));
		return line;
	}

	@Test
	public void wideGapGetsATabChar() {
		LayoutUtil.TextLine line = line("ab", "cd", 150);
		new TextSpacer().adjustSpacing(line);
		assertEquals("ab\tcd", line.toString());
		LayoutUtil.TextChar tab = line.chars.get(2);
		assertTrue(tab.synthetic);
		// ab ends at 112 and cd starts at 150; the tab covers 113 to 149.
		assertEquals(113, tab.x);
		assertEquals(36, tab.width);
	}

	@Test
	public void smallGapGetsALeadingSpace() {
		LayoutUtil.TextLine line = line("ab", "cd", 120);
		new TextSpacer().adjustSpacing(line);
		assertEquals("ab cd", line.toString());
		assertEquals(4, line.chars.size());
	}

	@Test
	public void runOfSpacesBecomesATabPrefix() {
		// The five spaces run from 112 to 142, where cd begins directly.
		LayoutUtil.TextLine line = line("ab     ", "cd", 142);
		new TextSpacer().adjustSpacing(line);
		assertEquals("ab\tcd", line.toString());
		assertEquals(4, line.chars.size());
		// The spaces are dropped and the tab is prefixed to c, so the count of 9 characters falls
		// to 4.
		assertEquals("\tc", line.chars.get(2).text);
	}
}
