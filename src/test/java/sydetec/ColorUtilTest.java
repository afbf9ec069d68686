/*
 * Checks that ColorUtil.toHex gives the six hex digits without alpha, and null for
 * Integer.MIN_VALUE.
 */
package sydetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ColorUtilTest {

	@Test
	public void toHexDropsAlphaAndReadsMinValueAsNoColor() {
		assertEquals("336699", ColorUtil.toHex(0xFF336699));
		assertNull(ColorUtil.toHex(Integer.MIN_VALUE));
	}
}
