package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

/**
 * A WordArt object of a .doc file: the document shows it as a vector graphic, and its picture
 * record (PICF with the OfficeArt shape) is kept as read so that saving as .doc writes it back.
 */
public class DocWordArt implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final PICFAndOfficeArtData picture;

    public DocWordArt(PICFAndOfficeArtData picture)
    {
        this.picture = picture;
    }

    /**
     * Writes the picture record at the stream's position (the Data stream offset the character
     * run of the object points to).
     */
    public void writeTo(OLEOutputStream2 dataStream)
    {
        picture.write(dataStream);
    }
}
