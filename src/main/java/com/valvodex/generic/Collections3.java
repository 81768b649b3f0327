package com.valvodex.generic;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Null-safe collection helpers.
 */
public final class Collections3 {
    private Collections3() {
    }

    public static <T> List<T> emptyListIfNull(List<T> list) {
        // Null gives the shared immutable empty list; adding to the result then throws.
        return list == null ? Collections.emptyList() : list;
    }

    public static <T> Set<T> emptySetIfNull(Set<T> set) {
        return set == null ? Collections.emptySet() : set;
    }
}
