/*
 * Checks which IP addresses count as publicly routable. Only literal addresses are used. Private,
 * loopback, shared, documentation, reserved, unspecified, unique-local, link-local and multicast
 * addresses are refused, and so is null. IPv6 forms that carry an IPv4 address are judged by that
 * address.
 */
package dev.calbevel.armalib.core.ui;

import org.junit.jupiter.api.Test;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.junit.jupiter.api.Assertions.*;

/** Literal addresses only: nothing here looks a name up or sends anything. */
class PublicAddressTest {

    static boolean routable(String literal) throws UnknownHostException {
        // getByName on a literal address parses it without a name lookup.
        return PublicAddress.isPubliclyRoutable(InetAddress.getByName(literal));
    }

    /** An IPv6 address whose bytes 8 to 11 are {@code b8..b11} and last four an IPv4 address. */
    static boolean routable6(int b8, int b9, int b10, int b11, int... v4) throws UnknownHostException {
        // Bytes 0 to 7 stay zero, since a new byte array starts zeroed.
        byte[] bytes = new byte[16];
        int[] tail = {b8, b9, b10, b11, v4[0], v4[1], v4[2], v4[3]};
        for (int i = 0; i < 8; i++) {
            // The cast keeps the low eight bits, so 0xFF is stored as the byte −1.
            bytes[8 + i] = (byte) tail[i];
        }
        // Building the Inet6Address from bytes keeps it IPv6; getByName would turn an IPv4-mapped
        // literal into an Inet4Address.
        return PublicAddress.isPubliclyRoutable(Inet6Address.getByAddress(null, bytes, -1));
    }

    @Test
    void tellsWhetherAnAddressReachesThePublicInternet() throws UnknownHostException {
        assertTrue(routable("93.184.216.34"));
        assertTrue(routable("2606:4700::1111"));
        for (String local : new String[] {"10.1.2.3", "192.168.1.1", "172.20.0.1", "127.0.0.1", "100.64.0.1",
                "198.51.100.7", "240.0.0.1", "0.0.0.0", "fd00::1", "2001:db8::1", "fe80::1", "::1", "ff02::1"}) {
            assertFalse(routable(local), local);
        }
        assertFalse(PublicAddress.isPubliclyRoutable(null));
    }

    @Test
    void ipv6FormsThatCarryAnIpv4AddressAreJudgedByIt() throws UnknownHostException {
        assertTrue(routable("2002:5db8:d822::1"), "6to4");
        assertFalse(routable("2002:a00:1::1"));
        // Teredo stores the client's IPv4 address with every bit inverted: a247:27dd inverts to
        // 5db8:d822, and 3f57:fefe inverts to c0a8:0101.
        assertTrue(routable("2001:0:1:2:3:4:a247:27dd"), "Teredo, inverted");
        assertFalse(routable("2001:0:1:2:3:4:3f57:fefe"), "192.168.1.1");
        assertTrue(routable("64:ff9b::5db8:d822"), "NAT64");
        assertFalse(routable("64:ff9b::a00:1"));
        assertTrue(routable6(0, 0, 0xFF, 0xFF, 93, 184, 216, 34), "IPv4-mapped");
        assertFalse(routable6(0, 0, 0xFF, 0xFF, 10, 0, 0, 1));
        // The IPv4-translated form has 0xFFFF in bytes 8 and 9 rather than in bytes 10 and 11.
        assertTrue(routable6(0xFF, 0xFF, 0, 0, 93, 184, 216, 34), "IPv4-translated");
        assertFalse(routable6(0xFF, 0xFF, 0, 0, 192, 168, 0, 1));
        // These prefixes are refused even though they carry the public address 93.184.216.34.
        assertFalse(routable("64:ff9b:1::5db8:d822"), "local-use NAT64");
        assertFalse(routable("2001:2::1"), "benchmarking");
        assertFalse(routable("::5db8:d822"), "IPv4-compatible");
    }
}
