/*
 * Declares an empty public final class with no fields or methods.
 */
package com.solrolin.app;

public final class BinancePayNotice$$ExternalSyntheticBackportWithForwarding0 {
}
