/*
 * Declares an empty final class with no members or behaviour.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test;

public final class DebugScreenTests {}
