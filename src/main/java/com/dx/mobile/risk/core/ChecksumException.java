package com.dx.mobile.risk.core;

/**
 * Checked failure that DeviceInfo.collectTags declares.
 */
public class ChecksumException extends Exception {
}
