/*
 * Holds a domain and account identifier as two immutable strings.
 */
package com.intentsoftware.addapptr.internal

internal class SupplyChainData(val domain: String, val accountId: String)
