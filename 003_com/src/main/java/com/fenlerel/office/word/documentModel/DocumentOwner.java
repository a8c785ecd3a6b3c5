package com.fenlerel.office.word.documentModel;

/**
 * The host that a document model belongs to (the editor that opened it). It opens the bundled
 * parts, such as the default styles, by name.
 */
public interface DocumentOwner extends DocumentStore
{
}
