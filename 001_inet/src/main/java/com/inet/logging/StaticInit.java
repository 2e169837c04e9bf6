package com.inet.logging;

/**
 * Base class of the logging classes that need the static setup of {@link LogSetup} before they are used.
 */
class StaticInit extends LogSetup {
}
