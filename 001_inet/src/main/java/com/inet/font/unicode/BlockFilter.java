/*
 * Decides per Unicode block whether BlockCollector keeps it.
 */
package com.inet.font.unicode;

public interface BlockFilter {

  boolean acceptBlock( UnicodeCharBlock block );

  boolean isConfigured();
}
