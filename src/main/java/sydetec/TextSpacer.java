package sydetec;

import java.util.List;

import org.apache.pdfbox.text.TextPosition;

public final class TextSpacer {
	private float spaceRatio = 0.5F;
	private float charWidthRatio = 0.3F;

	/**
	 * Rewrites spacing in place for top-level chars. Runs of more than four spaces become a tab
	 * prefix, wide gaps get an inserted tab char, and small gaps get a leading space.
	 */
	public final void adjustSpacing(LayoutUtil.TextLine line) {
		float charWidth = -1.0F;
		float wrodSpaceAvg = -1.0F;

		float lastX = -1.0F;
		TextPosition lastPosition = null;
		List<LayoutUtil.TextChar> chars = line.chars;
		int size = chars.size();
		for (int i = 0; i < size; i++) {
			LayoutUtil.TextChar ch = chars.get(i);
			if (ch.nestLevel <= 0) {
				// A jump left of more than 20 units starts a new run, and no gap is measured
				// across it.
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

					LayoutUtil.TextChar nextChat = null;
					for (int j = i + 1; j < size; j++) {
						nextChat = chars.get(j);
						if (!nextChat.text.equals(" ")) {
							nextIndex = j;
							break;
						}
					}

					// Applies only when a non-space follows the run. Otherwise nextIndex stays at
					// i and the spaces are kept.
					if (nextIndex - i > 4) {
						lastX = (lastPosition = nextChat.position).getX() + lastPosition.getWidth();
						wrodSpaceAvg = lastPosition.getWidthOfSpace();

						for (int j = nextIndex - 1; j >= i; j--) {
							chars.remove(j);
						}
						size -= nextIndex - i;

						nextChat.text = ("\t" + nextChat.text);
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
					LayoutUtil.TextChar lastChat = chars.get(i - 1);
					lastChat.gapBefore = gap;
				}

				float spaceWidth;
				if ((wordSpace == 0.0F) || (Float.isNaN(wordSpace))) {
					// Without a usable space width, the char-based allowance always wins below.
					spaceWidth = 3.4028235E+38F;
				} else {
					// Half the space width, averaged with the previous char's space width when
					// there is one.
					spaceWidth = wrodSpaceAvg < 0.0F ? wordSpace * this.spaceRatio : (wordSpace + wrodSpaceAvg) / 2.0F * this.spaceRatio;
				}

				float cwidth = charWidth < 0.0F ? width : (charWidth + width) / 2.0F;
				float charSpace = cwidth * this.charWidthRatio;

				// Expected start is the previous end plus the smaller allowance. For example,
				// lastX=100 with allowance 1.5 gives 101.5; x=130 leaves a gap of 28.5, so a tab
				// char 28 wide is inserted.
				float expectX = -3.4028235E+38F;
				if (lastX != -1.0F) {
					if (charSpace > spaceWidth) {
						expectX = lastX + spaceWidth;
					} else {
						expectX = lastX + charSpace;
					}
				}

				if ((lastPosition != null) && (expectX != -3.4028235E+38F) && (expectX < x)) {
					if (x - expectX > 20.0F) {
						LayoutUtil.TextChar newTabChat = PageLayoutAnalyzer.createTabChar((int) expectX, ch.y, (int) (x - expectX), ch.height,
								ch.font);

						chars.add(i, newTabChat);
						size++;
						// The tab now sits at index i, so the index moves on to stay on ch.
						i++;
					} else if ((lastPosition.getUnicode() != null) && (!lastPosition.getUnicode().endsWith(" "))) {
						ch.text = (" " + ch.text);
					}
				}

				lastX = x + width;
				lastPosition = position;

				wrodSpaceAvg = wordSpace;
				charWidth = cwidth;
			}
		}
	}
}
