package com.galdanix.pcsx2arm64;

/**
 * Wrapper class for resource locating constants.
 */
public final class R {

  private R() {}
}
