package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * The image data handler parses the imagedata VML elements
 * pertaining to the VML v namespace.
 */
public class ImageDataHandler extends ElementHandler 
{
    /**
     * This interface must be implemented by those 
     * who wants to receive the parsed data from the 
     * VML imagedata elements.
     */
    public static interface ImageDataListener 
    {
        /**
         * This method is called when the image id was parsed from the entire
         * VML imagedata element.
         * @param id The image id.
         */
        void setImageId(String id) throws OOXMLException;
        /**
         * This method is called when the image crop left for the image was parsed 
         * from the entire VML imagedata element.
         * @param cropLeft The image crop left for the image.
         */
        void setCropLeft(double cropLeft);
        /**
         * This method is called when the image crop top for the image was parsed 
         * from the entire VML imagedata element.
         * @param cropTop The image crop top for the image.
         */
        void setCropTop(double cropTop);
        /**
         * This method is called when the image crop right for the image was parsed 
         * from the entire VML imagedata element.
         * @param cropRight The image crop right for the image.
         */
        void setCropRight(double cropRight);
        /**
         * This method is called when the image crop bottom for the image was parsed 
         * from the entire VML imagedata element.
         * @param cropBottom The image crop bottom for the image.
         */
        void setCropBottom(double cropBottom);

        /**
         * This method is called when all the attributes of the imagedata
         * element have been parsed by the ImageDataHandler instance and
         * the properties have been notified to the listener.
         * @param elName The element name.
         * @param attributes The element attributes.
         * @param parser The parser.
         * @throws OOXMLException 
         */
        void onChildElement(
            String elName,
            Attributes attributes,
            BaseOoxmlHandler parser
        ) throws OOXMLException;
    }

    /**
     * Keeps a weak reference to the image data listener. Avoid circular references.
     */
    protected WeakReference<ImageDataListener> listener;
    
    
    /**
     * Creates a new ImageDataHandler instance.
     * @param imageDataListener The image data listener. It must not be null.
     */
    public ImageDataHandler(
            ImageDataListener imageDataListener)
    {
        super(-5, "imagedata");
        assert imageDataListener != null;
        listener = new WeakReference<ImageDataListener>(imageDataListener);
    }
    
    /**
     * Element handler method override.
     */
    @Override
    public void startElement(
            String elName, 
            Attributes attributes,
            BaseOoxmlHandler parser) throws OOXMLException
    {
        super.startElement(elName, attributes, parser);
        // The id is read by a qualified name built from the prefix registered for namespace -200,
        // not through getAttribute.
        String imageId = attributes.getValue(
                parser.findNamespaceById(-200).
                    getPrefix() + "id");
        if (imageId != null)
        {
            listener.get().setImageId(imageId);
        }
        
        // Each crop value is passed on only when it is present and parses. An absent value leaves
        // the listener's current value untouched.
        Double cropLeft = ValueParser.parsePercentOrFixed(
                getAttribute(attributes, "cropleft", parser));
        if (cropLeft != null)
        {
            listener.get().setCropLeft(cropLeft);
        }
        Double cropTop = ValueParser.parsePercentOrFixed(
                getAttribute(attributes, "croptop", parser));
        if (cropTop != null)
        {
            listener.get().setCropTop(cropTop);
        }
        Double cropRight = ValueParser.parsePercentOrFixed(
                getAttribute(attributes, "cropright", parser));
        if (cropRight != null)
        {
            listener.get().setCropRight(cropRight);
        }
        Double cropBottom = ValueParser.parsePercentOrFixed(
                getAttribute(attributes, "cropbottom", parser));
        if (cropBottom != null)
        {
            listener.get().setCropBottom(cropBottom);
        }
        // onChildElement is always called last, even when no setter fired, so the listener can
        // rely on the id and crop values already being applied.
        listener.get().onChildElement(elName, attributes, parser);
    }
}
