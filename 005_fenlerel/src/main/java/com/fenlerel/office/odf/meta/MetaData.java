package com.fenlerel.office.odf.meta;

import java.io.Serializable;

/**
 * The document information of an ODF package's meta.xml: title, subject, description and
 * author. Fields missing from the file stay null.
 */
public class MetaData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String title;
    private String subject;
    private String description;
    private String author;
    private String initialAuthor;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * The author: dc:creator (who last saved it) or, when that is missing,
     * meta:initial-creator.
     */
    public String getAuthor()
    {
        return (author != null) ? author : initialAuthor;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setInitialAuthor(String initialAuthor)
    {
        this.initialAuthor = initialAuthor;
    }
}
