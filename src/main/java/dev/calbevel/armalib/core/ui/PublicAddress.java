/*
 * Decides whether an address is publicly routable. It first rejects the kinds InetAddress itself
 * reports as local or multicast, then reserved ranges written out byte by byte. IPv6 addresses
 * that embed an IPv4 address are judged by that address through the same IPv4 table. Null yields
 * false.
 */
package dev.calbevel.armalib.core.ui;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/** Whether an address reaches the public Internet. */
public final class PublicAddress {

    private PublicAddress() {}

    public static boolean isPubliclyRoutable(InetAddress address) {
        if (address == null
                || address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        // getAddress gives 16 bytes for IPv6 and 4 for IPv4, and the IPv6 helpers index up to byte
        // 15, so they run only inside the Inet6Address branch.
        byte[] bytes = address.getAddress();
        if (address instanceof Inet6Address) {
            // Local-use NAT64 and benchmarking ranges are never public; addresses carrying an IPv4 address are judged by it.
            if (localNat64(bytes) || benchmarking(bytes)) return false;
            byte[] v4 = carriedIpv4(bytes);
            if (v4 != null) return isPublicV4(v4);
            if ((bytes[0] & 0xFE) == 0xFC) return false; // fc00::/7 unique-local
            if ((bytes[0] & 0xFF) == 0x20 && (bytes[1] & 0xFF) == 0x01 && bytes[2] == 0x0D && (bytes[3] & 0xFF) == 0xB8) return false; // 2001:db8::/32 documentation
            // This is reached only when no IPv4 address is carried, and any address whose first 12
            // bytes are all zero is refused.
            return !zero(bytes, 0, 12);
        }
        return address instanceof Inet4Address && isPublicV4(bytes);
    }

    private static boolean localNat64(byte[] bytes) {
        return bytes[0] == 0 && bytes[1] == 100 && (bytes[2] & 0xFF) == 0xFF && (bytes[3] & 0xFF) == 0x9B && bytes[4] == 0 && bytes[5] == 1;
    }

    private static boolean benchmarking(byte[] bytes) {
        return bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0x00 && bytes[3] == 0x02 && bytes[4] == 0 && bytes[5] == 0;
    }

    /** The IPv4 address embedded in an address, or null if it carries none. */
    private static byte[] carriedIpv4(byte[] bytes) {
        // 6to4 holds the IPv4 address right after the two prefix bytes.
        if ((bytes[0] & 0xFF) == 0x20 && bytes[1] == 0x02) { // 2002::/16
            return new byte[] { bytes[2], bytes[3], bytes[4], bytes[5] };
        }
        if ((bytes[0] & 0xFF) == 0x20 && bytes[1] == 0x01 && bytes[2] == 0 && bytes[3] == 0) { // 2001::/32
            // Teredo stores its client IPv4 address with every bit inverted in the last four
            // bytes, and ~ restores it.
            return new byte[] { (byte) ~bytes[12], (byte) ~bytes[13], (byte) ~bytes[14], (byte) ~bytes[15] };
        }
        boolean nat64 = bytes[0] == 0 && bytes[1] == 100 && (bytes[2] & 0xFF) == 0xFF && (bytes[3] & 0xFF) == 0x9B;
        // Accepts the NAT64 prefix followed by zeros through byte 11, or the IPv4-mapped form of
        // ten zero bytes and then two 0xFF bytes.
        boolean nat64OrMapped = (nat64 && zero(bytes, 4, 12)) || (zero(bytes, 0, 10) && (bytes[10] & 0xFF) == 0xFF && (bytes[11] & 0xFF) == 0xFF);
        // In this form and both above, the IPv4 address is the last four bytes.
        boolean translated = zero(bytes, 0, 8) && (bytes[8] & 0xFF) == 0xFF && (bytes[9] & 0xFF) == 0xFF && zero(bytes, 10, 12);
        if (nat64OrMapped || translated) {
            return new byte[] { bytes[12], bytes[13], bytes[14], bytes[15] };
        }
        return null;
    }

    private static boolean zero(byte[] bytes, int from, int to) {
        for (int i = from; i < to; i++) if (bytes[i] != 0) return false;
        return true;
    }

    private static boolean isPublicV4(byte[] bytes) {
        // Masking with 0xFF turns Java's signed bytes into 0 to 255, so 192 compares as 192 rather
        // than -64.
        int b0 = bytes[0] & 0xFF;
        int b1 = bytes[1] & 0xFF;
        int b2 = bytes[2] & 0xFF;
        if (b0 == 0 || b0 == 10 || b0 == 127) return false;          // 0/8, 10/8, 127/8
        if (b0 == 100 && b1 >= 64 && b1 <= 127) return false;        // 100.64/10 carrier-grade NAT
        if (b0 == 169 && b1 == 254) return false;                    // 169.254/16
        if (b0 == 172 && b1 >= 16 && b1 <= 31) return false;         // 172.16/12
        if (b0 == 192 && b1 == 168) return false;                    // 192.168/16
        if (b0 == 192 && b1 == 0 && b2 == 0) return false;           // 192.0.0/24 IETF protocol
        if (b0 == 192 && b1 == 0 && b2 == 2) return false;           // 192.0.2/24 documentation
        if (b0 == 198 && (b1 == 18 || b1 == 19)) return false;       // 198.18/15 benchmarking
        if (b0 == 198 && b1 == 51 && b2 == 100) return false;        // 198.51.100/24 documentation
        if (b0 == 203 && b1 == 0 && b2 == 113) return false;         // 203.0.113/24 documentation
        // Refuses 224 and above, covering multicast, 240/4 and the broadcast address.
        return b0 < 224; // anything from multicast up is not a host
    }
}
