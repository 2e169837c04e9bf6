package com.inet.font;

/**
 * A renderer that writes PostScript. A font created for such a renderer is not shared with other renderers. The
 * renderer is handed in by the program that writes PostScript; without one, null is passed.
 */
public interface IRendererPostscript {
}
