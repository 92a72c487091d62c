/*
 * Checks the page viewer registry: viewers are added and removed per page, one viewer can be
 * removed from every page, and an emptied page still counts until clear.
 */
package dev.calbevel.armalib.core.config;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PageViewersTest {

    @Test
    void tracksWhoIsLookingAtWhichPage() {
        PageViewers<String> viewers = new PageViewers<>();
        viewers.add("client", "ann");
        viewers.add("client", "bob");
        viewers.add("server", "ann");
        viewers.remove("client", "bob");
        assertEquals(List.of("ann"), viewers.of("client"));

        viewers.removeEverywhere("ann");
        assertEquals(List.of(), viewers.of("client"));
        assertEquals(List.of(), viewers.of("server"));
        // Both pages still count after their last viewer left, and only clear brings the count to
        // 0.
        assertEquals(2, viewers.pages(), "emptied pages count until clear");
        viewers.clear();
        assertEquals(0, viewers.pages());
    }
}
