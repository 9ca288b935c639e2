/*
 * Checks that the IP check accepts only four dot-separated numbers from 0 to 255.
 */
package com.solsara.lighting.UI.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetWorkUtilsTest {
    @Test
    public void validIpAcceptsOnlyAFullDottedQuad() {
        assertTrue(NetWorkUtils.ValidIp("192.168.4.1"));
        assertTrue(NetWorkUtils.ValidIp("255.255.255.0"));
        // Each bad string breaks one rule: empty, too few or too many parts, an empty part, a part
        // over 255, letters or a minus sign.
        for (String bad : new String[]{"", "192.168.4", "192.168.4.", "192.168..1", "256.1.1.1", "1.2.3.4.5", "a.b.c.d", "1.2.3.-4"}) {
            assertFalse(bad, NetWorkUtils.ValidIp(bad));
        }
    }
}
