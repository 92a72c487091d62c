/*
 * Tests a per-sender token bucket: each sender starts with a full burst, take spends one token,
 * and tokens refill at a set rate per second up to the burst. forget drops a sender so that it
 * starts full again.
 */
package dev.calbevel.armalib.core.network;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RequestBudgetTest {

    @Test
    void limitsEachSenderToItsBurst() {
        // With a burst of 2 and a refill of 0.001 tokens a second, ann's third take comes too soon
        // to earn a token back.
        RequestBudget<String> budget = new RequestBudget<>(2, 0.001);
        assertTrue(budget.take("ann"));
        assertTrue(budget.take("ann"));
        assertFalse(budget.take("ann"));
        assertTrue(budget.take("bob"));
        assertEquals(2, budget.senders());

        budget.forget("ann");
        assertEquals(1, budget.senders());
        assertTrue(budget.take("ann"), "a forgotten sender starts full again");
    }

    @Test
    void tokensRefillWithTimeUpToTheBurst() {
        long[] nanos = {0};
        // One token of burst, refilled at 2 per second, on a clock the test moves by hand.
        RequestBudget<String> budget = new RequestBudget<>(1, 2.0, () -> nanos[0]);
        assertTrue(budget.take("ann"));
        // 0.25 s at 2 per second gives 0.5 tokens, short of one. By 0.5 s the total is 1.0,
        // because the half counted at the refused take was kept.
        nanos[0] = 250_000_000L;
        assertFalse(budget.take("ann"), "half a token");
        nanos[0] = 500_000_000L;
        assertTrue(budget.take("ann"), "the half kept from the refused take");
        // Sixty seconds would earn 120 tokens, but only the burst of 1 is kept.
        nanos[0] = 60_000_000_000L;
        assertTrue(budget.take("ann"));
        assertFalse(budget.take("ann"), "a long wait still gives one burst");
    }
}
