/*
 * Keeps, for each page key, the set of viewers looking at it, in a concurrent map of concurrent
 * key sets. add creates a page's set on first use; remove and removeEverywhere only shrink sets
 * and never delete a page, which is why pages counts emptied pages until clear.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A viewer registry: per page, which viewers are looking. Generic over the viewer type.
 */
public final class PageViewers<V> {
    private final Map<String, Set<V>> byPage = new ConcurrentHashMap<>();

    public void add(String page, V viewer) {
        // computeIfAbsent creates the set atomically, so two first viewers of one page end up in
        // the same set.
        this.byPage.computeIfAbsent(page, k -> ConcurrentHashMap.newKeySet()).add(viewer);
    }

    public void remove(String page, V viewer) {
        Set<V> viewers = this.byPage.get(page);
        if (viewers != null) {
            viewers.remove(viewer);
        }
    }

    /** Removes the viewer from every page at once. */
    public void removeEverywhere(V viewer) {
        for (Set<V> viewers : this.byPage.values()) {
            viewers.remove(viewer);
        }
    }

    /** Snapshot of the viewers on a page, safe to iterate while the registry changes. */
    public List<V> of(String page) {
        Set<V> viewers = this.byPage.get(page);
        return viewers == null ? List.of() : List.copyOf(viewers);
    }

    /** Pages that ever had a viewer since the last clear, including pages whose viewers have all left. */
    public int pages() {
        return this.byPage.size();
    }

    public void clear() {
        this.byPage.clear();
    }
}
