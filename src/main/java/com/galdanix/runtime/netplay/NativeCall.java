/*
 * Declares a marker annotation with no members; since it has no @Retention, it keeps Java's
 * default class-file retention.
 */
package com.galdanix.runtime.netplay;

public @interface NativeCall {
}
