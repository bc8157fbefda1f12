/*
 * How a currency accrual came in: earned in the game, or bought.
 */
package com.eltenix.core.data.consts;

public enum AccrualType {
    Earned,
    Purchased
}
