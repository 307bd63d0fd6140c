package com.alipay.mobile.common.logging.api;

/**
 * Stand-in for the scan SDK's base logging entry point. The module only looks it up by name, as
 * the sign that the SDK's base is installed.
 */
public class LoggerFactory {
}
