package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.crypto.ManifestDecryptor;
import com.fenlerel.office.word.convert.docx.DocxImage;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Image stored inside an ODF package. Each entry is read from the zip and passed through the
 * manifest decryptor before the caller sees it.
 */
public class OdtImage extends DocxImage
{
    private static final long serialVersionUID = -1819407824381005258L;
    private int _imageID = 0;
    private ManifestDecryptor _encryptedODF;
    
    public OdtImage()
    {
        
    }
    
    public OdtImage(ZipFile archive, String path, String mimeType, ManifestDecryptor encryptedODF)
    {
        _path = path;
        zipFile = archive;
        _mimeType = mimeType;
        _encryptedODF = encryptedODF;
    }
    
    /**
     * Returns null when no zip file is set or the path has no entry. When an entry is found,
     * the decryptor always wraps it, so a decryptor must be set along with the zip file.
     */
    @Override
    public InputStream openStream() 
    {
        try
        {
            if ( zipFile != null )
            {
                ZipEntry pictEntry = zipFile.getEntry(_path);
                if (pictEntry != null)
                    return _encryptedODF.wrapDecryptingStream(_path, zipFile.getInputStream(pictEntry));
            }
            return null;
        }
        catch (Throwable e)
        {
            // Every failure, including checked I/O exceptions, is rethrown unchanged but not
            // declared, so callers can't rely on a catch clause being enforced.
            throw sneakyThrow(e);
        }
    }

    public void setImageId(int id)
    {
        _imageID = id + 1;// ids start at 1
    }
    
    public String getImageName()
    {
        // setImageId(0) gives "image1". Before any setImageId call the name is "image0".
        return "image" + _imageID;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
