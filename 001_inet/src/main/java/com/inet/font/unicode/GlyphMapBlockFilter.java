package com.inet.font.unicode;

import com.inet.font.CharGlyphMap;

import javax.annotation.Nonnull;

public class GlyphMapBlockFilter implements BlockFilter {

  private CharGlyphMap glyphMap;

  public GlyphMapBlockFilter( @Nonnull CharGlyphMap glyphMap ) {
    this.glyphMap = glyphMap;
  }

  @Override
  public boolean acceptBlock( UnicodeCharBlock unicodeCharBlock ) {
    // For a block from 0x400 to 0x4FF the samples are 0x400, 0x4FF and (0x400 + 0x4FF) / 2 =
    // 0x47F.
    return glyphMap.get( unicodeCharBlock.getFirstChar() ) != '\uFFFF'
        || glyphMap.get( unicodeCharBlock.getLastChar() ) != '\uFFFF'
        || glyphMap.get( (unicodeCharBlock.getFirstChar() + unicodeCharBlock.getLastChar()) / 2 ) != '\uFFFF';
  }

  @Override
  public boolean isConfigured() {
    return this.glyphMap != null;
  }

}
