/*
 * Turns keys into display text; translate must return text, translateOptional may return null.
 */
package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UITranslator 
{
    @Nonnull 
    String translate(@Nonnull String key);
    
    @Nullable
    String translateOptional(@Nonnull String key);
}
