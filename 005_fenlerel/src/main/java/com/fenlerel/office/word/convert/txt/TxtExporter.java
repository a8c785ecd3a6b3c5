/*
 * Writes the document's text to outputFile in the given encoding, walking the text one
 * span-property run at a time. Runs that carry an index in SpanProperties.eastAsianLayout, and
 * runs flagged allCaps, become a single space each. For a Drawing reached through that index, any
 * image that is not already an ImageFile is saved to a temporary file and recorded in
 * replacedSources. restoreImages needs doExport to have run first: it swaps those saved files into
 * the document's image sources and then drops the map.
 */
package com.fenlerel.office.word.convert.txt;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.LocalLocationFactory;
import com.fenlerel.office.word.convert.ExporterBase;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.implementation.DocumentCopier;
import com.fenlerel.office.word.documentModel.implementation.ImageFile;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class TxtExporter extends ExporterBase
{
	private String encoding;
	/**
	 * Maps each image source, as acquired from the document, to the ImageFile saved for it. The
	 * map is built in doExport and read and cleared in restoreImages.
	 */
	private Map<IImageSource, IImageSource> replacedSources;
	
	public TxtExporter(String encoding)
	{
		this.encoding = encoding;
	}
	
	@Override
	protected void doExport()
	{
		RandomAccessFile raFile = null;
		try
		{
			raFile = new RandomAccessFile(outputFile, "rw");
			LocalLocationFactory locationFactory =
					new LocalLocationFactory(raFile, encoding);
			
			DocumentModelCore document = _wordDocument.getCore();
			replacedSources = new HashMap<IImageSource, IImageSource>();
			// i always sits at the start of a span run, and each pass advances it by that run's
			// length, so the loop ends exactly at textLength. An empty document skips the loop,
			// which also keeps the progress division from meeting a zero.
			for (int i = 0, textLength = document.getTextLength(); i < textLength;)
			{
				int runLength = document.getRunLength(i,
						ElementPropertiesType.spanProperties);
				
				ElementProperties elProps =
						document.getElementProperties(i,
								ElementPropertiesType.spanProperties);
				
				// A value other than -1 is used as a graphic element index. A run flagged allCaps
				// is written as one space whatever its length, so a five-character run shrinks to
				// one character of output.
				int v = elProps.getIntProperty(SpanProperties.eastAsianLayout, -1);
				if (v != -1)
				{
					// Graphic elements are written as a single space
					locationFactory.writeText(" ");
					
					GraphicElement elem = ((GraphicElement) _wordDocument.
							getGraphicElement(v));
					if (elem instanceof Drawing)
					{
						Drawing drawing = (Drawing) elem;
						IntProperty drawingKey =
								(IntProperty) drawing
										.getProperty(DrawingProperties.drawingKeyB);
						if (drawingKey != null)
						{
							int drawingKeyId = drawingKey.getValue();
							copyImage(drawingKeyId);
						}
					}
				}
				else if(elProps.getBooleanProperty(SpanProperties.allCaps, false))
					locationFactory.writeText(" ");
				else
					locationFactory.writeText(document.getText(i, runLength));
				
				i += runLength;
				
				throwIfCanceled();
				
				// Progress is in thousandths. The product is taken as a long because, for
				// instance, i = 3,000,000 times 1000 exceeds the int range.
				reportProgress((int) ((long) i * 1000 / textLength));
			}
			
			locationFactory.finish();
			raFile.close();
		}
		catch (Throwable e)
		{
			// The file is closed quietly so that a failure in close cannot hide the original
			// error, which is then rethrown unchanged.
			if (raFile != null)
			{
				try
				{
					raFile.close();
				}
				catch (Throwable ignored)
				{
				}
			}
			throw rethrow(e);
		}
	}
	
	// Images that are not file based are saved to files and remembered for restoreImages()
	private void copyImage(int drawingKeyId)
	{
		IImageSource src =
				_wordDocument.acquireImageSource(drawingKeyId);
		
		IImageSource realSrc;
		if (src instanceof ReplaceableImageSource)
			realSrc = ((ReplaceableImageSource) src).getSource();
		else
			realSrc = src;
		
		if (!(realSrc instanceof ImageFile))
		{
			ImageFile image = DocumentCopier.saveImageToFile(realSrc, _wordDocument,
					tempFiles);
			
			// The key is src as acquired, which may be the ReplaceableImageSource wrapper, because
			// restoreImages looks up whatever acquireImageSource returns for each index.
			replacedSources.put(src, image);
		}
		
		// Each acquire is paired with a release, also when no file had to be written.
		_wordDocument.releaseImageSource(drawingKeyId);
	}
	
	@Override
	public boolean startExport(Converter outputSink)
	{
		return false;
	}
	
	@Override
	public Converter getOutputSink()
	{
		return null;
	}
	
	@Override
	public void restoreImages(File imagesFolder)
	{
		for (int i = 0; i < _wordDocument.getImageSourceCount(); ++i)
		{
			IImageSource imgSource = _wordDocument.acquireImageSource(i);
			// The source is released straight away, since only the object reference is needed for
			// the map lookup. Indexes without an entry are left unchanged.
			_wordDocument.releaseImageSource(i);
			
			IImageSource replaceSrc = replacedSources.get(imgSource);
			if (replaceSrc != null)
				_wordDocument.setImageSource(i, replaceSrc);
		}
		
		replacedSources = null;
	}
	
	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call, so any Throwable leaves without being
		// declared. Callers write throw rethrow(e) so the statement is seen as ending, though the
		// method itself never returns.
		throw (T) thrown;
	}
}
