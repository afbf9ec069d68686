/*
 * Formats packed RGB ints as hex strings and holds sets of ASCII and full-width sentence-ending
 * and comma marks.
 */
package sydetec;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.jaxb.Context;

public final class ColorUtil {
	public static String toHex(int color) {
		if (color == Integer.MIN_VALUE) {
			return null;
		}
		// Bits above the low 24 are masked off, so 0x80FF0080 gives "ff0080"; Integer.MIN_VALUE
		// above yields null instead.
		int r = color >> 16 & 0xFF;
		int g = color >> 8 & 0xFF;
		int b = color & 0xFF;
		return String.format("%02x%02x%02x", r, g, b);
	}

	private static final Set<String> sentenceEnders = new HashSet<String>();
	private static final Set<String> commaMarks = new HashSet<String>();
	static {
		Context.getWmlObjectFactory();

		sentenceEnders.add(".");
		sentenceEnders.add("。");
		sentenceEnders.add(":");
		sentenceEnders.add("：");
		sentenceEnders.add("?");
		sentenceEnders.add("？");

		commaMarks.add(",");
		commaMarks.add("，");
	}
}
