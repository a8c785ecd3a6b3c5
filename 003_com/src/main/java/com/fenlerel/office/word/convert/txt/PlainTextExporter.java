/*
 * Writes a document's text to a file as plain text in a chosen encoding, walking the text one span
 * run at a time. A run that holds a drawing or a special character is written as a single space.
 * For a drawing that points at an image, exportDocument also makes a temp-file copy of the image
 * when it is not already a file, and records it in imageSourceMap. setTargetFile afterwards swaps
 * those copies into the document's image slots and drops the map, so it relies on exportDocument
 * having run first.
 */
package com.fenlerel.office.word.convert.txt;

import com.fenlerel.office.exceptions.ExportCanceledException;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.EncodedTextWriter;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.convert.ExporterBase;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.implementation.DocumentRangeCopier;
import com.fenlerel.office.word.documentModel.implementation.ImageFile;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class PlainTextExporter extends ExporterBase
{

  private String                  encoding;
  /**
   * Maps each image source, as acquired from the document, to its temp-file copy. The map exists
   * only from the start of exportDocument until setTargetFile ends.
   */
  private Map<IImageSource, IImageSource> imageSourceMap;

  public PlainTextExporter(String encoding)
  {
    super();
    this.encoding = encoding;
  }

  // Keeps a file copy of images that are not already stored as files
  private void replaceImage(int drawingIndex)
  {
    IImageSource src = _wordDocument.acquireImageSource(drawingIndex);
    try
    {
    IImageSource finalSrc = src instanceof ReplaceableImageSource ? ((ReplaceableImageSource)src)
        .getSource() : src;
    // The unwrapped source decides whether a copy is needed, but the map key is the source as
    // acquired, which is what setTargetFile later looks up.
    if (!(finalSrc instanceof ImageFile))
    {
      ImageFile imageFile = DocumentRangeCopier.saveImageToTempFile(finalSrc, _wordDocument, tempFiles);
      imageSourceMap.put(src, imageFile);
    }
    }
    finally
    {
      _wordDocument.releaseImageSource(drawingIndex);
    }
  }

  @Override
  public void setTargetFile(File output)
  {
    for (int imageId = 0; imageId < _wordDocument.getImageSourceCount(); ++imageId)
    {
      // The source is needed only as a lookup key, so its slot is released at once. Slots with no
      // copy in the map keep their current source.
      IImageSource src = _wordDocument.acquireImageSource(imageId);
      _wordDocument.releaseImageSource(imageId);
      IImageSource imgCopy = imageSourceMap.get(src);
      if (imgCopy != null)
        _wordDocument.setImageSource(imageId, imgCopy);
    }
    imageSourceMap = null;
  }

  @Override
  protected void exportDocument() throws ExportCanceledException, IOException
  {
    RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
    try
    {
    // The file may hold an earlier, longer save (save.tmp is reused): it is cut first.
    raf.setLength(0);
    EncodedTextWriter out = new EncodedTextWriter(raf, encoding);

    ElementRangeSink dc = _wordDocument.getTextDocument();
    imageSourceMap = new HashMap<>();
    int totalLength = dc.getLength();
    for (int s = 0; s < totalLength;)
    {
      // e is the length of the run of characters from s that share the same span properties. Each
      // pass handles one run, and s then moves to the run's end.
      int e = dc.getElementLength(s, ElementPropertiesType.spanProperties);
      ElementProperties props = dc.getProperties(s, ElementPropertiesType.spanProperties);
      int drawingIdx = props.getIntProperty(SpanProperties.DRAWING_INDEX, -1);
      if (drawingIdx != -1)
      {
        // A drawing run yields one space whatever its length. A Drawing without IMAGE_ID is
        // written but gets no image copy.
        out.write(" ");
        DrawingLayout graphic = _wordDocument.getGraphic(drawingIdx);
        if (graphic instanceof Drawing)
        {
          IntProperty idProp = (IntProperty) ((Drawing) graphic).getProperty(DrawingProperties.IMAGE_ID);
          if (idProp != null)
          {
            int id = idProp.getValue();
            replaceImage(id);
          }
        }
      }
      else if (props.getBooleanProperty(SpanProperties.SPECIAL_CHARACTER, false))
          out.write(" ");
      else
        out.write(dc.getText(s, e));
      s += e;
      checkCanceled();
      // The multiply is done in long so s*1000 cannot overflow int. Progress is on a 0..1000
      // scale; for example, s=3 of totalLength=12 gives 250. A totalLength of 0 never reaches this
      // line, because the loop does not run.
      setProgress((int) ((long) s * 1000 / totalLength));
    }
    out.flush();
    }
    finally
    {
      raf.close();
    }
  }

  @Override
  public Converter createConverter()
  {
    return null;
  }

  @Override
  public boolean isCompatible(Converter outputOptions)
  {
    return false;
  }
}
