/*
 * Rebuilds the spacing inside one TextLine by comparing each char's PDFBox position with where the
 * previous char ended. Wide gaps get a tab char from PageLayoutAnalyzer.createTabChar and smaller
 * ones a leading space. Runs of more than four spaces collapse into a tab prefix on the next char,
 * and line.chars is edited in place.
 */
package sydetec;

import java.util.List;

import org.apache.pdfbox.text.TextPosition;

public final class TextSpacer {
	/**
	 * A gap counts once it passes the smaller of two thresholds: half the averaged word space, or
	 * 0.3 of the averaged char width.
	 */
	private float spaceRatio = 0.5F;
	private float charWidthRatio = 0.3F;

	public final void adjustSpacing(LayoutUtil.TextLine line) {
		float charWidth = -1.0F;
		float lastWordSpace = -1.0F;

		float lastX = -1.0F;
		TextPosition lastPosition = null;
		List<LayoutUtil.TextChar> chars = line.chars;
		int size = chars.size();
		for (int i = 0; i < size; i++) {
			LayoutUtil.TextChar ch = chars.get(i);
			// Chars with nestLevel above zero are skipped and leave lastX and lastPosition
			// unchanged.
			if (ch.nestLevel <= 0) {
				if ((lastPosition != null) && (ch.x - lastPosition.getX() < -20.0F)) {
					lastX = (lastPosition = ch.position).getX() + lastPosition.getWidth();
					continue;
				}
				if ((ch.synthetic) && (ch.text.equals("\t"))) {
					lastX = ch.x + ch.width;
					continue;
				}

				if ((ch.text.equals(" ")) && (!ch.synthetic)) {
					int nextIndex = i;

					LayoutUtil.TextChar nextChar = null;
					for (int j = i + 1; j < size; j++) {
						nextChar = chars.get(j);
						if (!nextChar.text.equals(" ")) {
							nextIndex = j;
							break;
						}
					}

					// Needs five or more spaces before a non-space char; a run that lasts to the
					// end of the line keeps nextIndex equal to i and is left alone.
					if (nextIndex - i > 4) {
						lastX = (lastPosition = nextChar.position).getX() + lastPosition.getWidth();
						lastWordSpace = lastPosition.getWidthOfSpace();

						for (int j = nextIndex - 1; j >= i; j--) {
							chars.remove(j);
						}
						size -= nextIndex - i;

						nextChar.text = ("\t" + nextChar.text);
						continue;
					}
				}
				TextPosition position = ch.position;
				if ((lastPosition != null)
						&& ((position.getFont() != lastPosition.getFont()) || (position.getFontSize() != lastPosition.getFontSize()))) {
					charWidth = -1.0F;
				}

				float x = position.getX();
				float width = position.getWidth();
				float wordSpace = position.getWidthOfSpace();

				float gap;
				if ((lastPosition != null) && ((gap = x - lastPosition.getX() - lastPosition.getWidth()) < -2.0F)) {
					chars.get(i - 1).gapBefore = gap;
				}

				float spaceWidth;
				if ((wordSpace == 0.0F) || (Float.isNaN(wordSpace))) {
					spaceWidth = Float.MAX_VALUE;
				} else {
					spaceWidth = lastWordSpace < 0.0F ? wordSpace * this.spaceRatio : (wordSpace + lastWordSpace) / 2.0F * this.spaceRatio;
				}

				float cwidth = charWidth < 0.0F ? width : (charWidth + width) / 2.0F;
				float charSpace = cwidth * this.charWidthRatio;

				float expectX = -Float.MAX_VALUE;
				if (lastX != -1.0F) {
					if (charSpace > spaceWidth) {
						expectX = lastX + spaceWidth;
					} else {
						expectX = lastX + charSpace;
					}
				}

				if ((lastPosition != null) && (expectX != -Float.MAX_VALUE) && (expectX < x)) {
					// For example, lastX=100, spaceWidth=2.5 and charSpace=1.8 give expectX=101.8.
					// A char at x=130 then gets a 28-unit tab inserted before it, and one at x=105
					// gets just a leading space.
					if (x - expectX > 20.0F) {
						LayoutUtil.TextChar tabChar = PageLayoutAnalyzer.createTabChar((int) expectX, ch.y, (int) (x - expectX), ch.height,
								ch.font);

						chars.add(i, tabChar);
						size++;
						i++;
					} else if ((lastPosition.getUnicode() != null) && (!lastPosition.getUnicode().endsWith(" "))) {
						ch.text = (" " + ch.text);
					}
				}

				lastX = x + width;
				lastPosition = position;

				lastWordSpace = wordSpace;
				charWidth = cwidth;
			}
		}
	}
}
