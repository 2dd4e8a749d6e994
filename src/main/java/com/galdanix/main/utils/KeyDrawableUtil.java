/*
 * Declares a public class that has no fields or methods.
 */
package com.galdanix.main.utils;

public class KeyDrawableUtil {
}
