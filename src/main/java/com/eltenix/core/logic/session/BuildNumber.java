/*
 * Declares the empty public class BuildNumber, which has no fields or methods.
 */
package com.eltenix.core.logic.session;

public class BuildNumber {
}
