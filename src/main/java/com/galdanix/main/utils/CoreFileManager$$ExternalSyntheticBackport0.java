/*
 * Declares an empty final class with no fields or methods.
 */
package com.galdanix.main.utils;

public final class CoreFileManager$$ExternalSyntheticBackport0 {
}
