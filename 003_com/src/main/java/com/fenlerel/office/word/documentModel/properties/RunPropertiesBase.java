/*
 * Adds to AbstractStyleResolver one abstract query: whether a span carries custom properties.
 */
package com.fenlerel.office.word.documentModel.properties;

public abstract class RunPropertiesBase extends AbstractStyleResolver
{
    public RunPropertiesBase() {
    }
    
    public abstract boolean hasCustomSpanProperties();
}
