// Stand-in for an Android-internal interface that ACRA 4.9.2 was built against and that the
// Android of today no longer ships: a yes/no test of a value.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
