/*
 * Reads the sig element of a font entry and reports it as a FontSignature. startElement fills the
 * four _fsUsb slots from the usb0 to usb3 attributes and the two _fsCsb slots from csb0 and csb1,
 * parsing each as hex bits with ColorUtils.parseHexBits. It then hands the signature to the
 * SignatureListener given at construction, which is held weakly.
 */
package com.fenlerel.office.word.convert.docx.font;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.util.ColorUtils;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;

import java.lang.ref.WeakReference;

public class SignatureHandler extends ElementHandler
{
    public interface SignatureListener
    {
        public void onSignature(FontSignatureProperty.FontSignature signature);
    }

    protected WeakReference<SignatureListener> owner;

    public SignatureHandler(SignatureListener owner)
    {
        super("sig");
        assert (owner != null);
        this.owner = new WeakReference<SignatureListener>(owner);
    }

    @Override
    public void startElement(String name, org.xml.sax.Attributes attrs, BaseOoxmlHandler context)
    {
        super.startElement(name, attrs, context);

        String fsUsb0Raw;
        // A new signature object per element, so values from an earlier sig element never leak
        // into this one.
        FontSignatureProperty.FontSignature signature = new FontSignatureProperty.FontSignature();

        // Each attribute is optional and handled on its own; a missing one leaves its array slot
        // as the FontSignature constructor set it, while the other slots are still filled.
        fsUsb0Raw = getAttribute(attrs, "usb0", context);
        if (fsUsb0Raw != null)
        {
            int fsUsb0 = ColorUtils.parseHexBits(fsUsb0Raw);
            signature._fsUsb[0] = fsUsb0;
        }

        fsUsb0Raw = getAttribute(attrs, "usb1", context);
        if (fsUsb0Raw != null)
        {
            int fsUsb1 = ColorUtils.parseHexBits(fsUsb0Raw);
            signature._fsUsb[1] = fsUsb1;
        }

        fsUsb0Raw = getAttribute(attrs, "usb2", context);
        if (fsUsb0Raw != null)
        {
            int fsUsb2 = ColorUtils.parseHexBits(fsUsb0Raw);
            signature._fsUsb[2] = fsUsb2;
        }

        fsUsb0Raw = getAttribute(attrs, "usb3", context);
        if (fsUsb0Raw != null)
        {
            int fsUsb3 = ColorUtils.parseHexBits(fsUsb0Raw);
            signature._fsUsb[3] = fsUsb3;
        }

        fsUsb0Raw = getAttribute(attrs, "csb0", context);
        if (fsUsb0Raw != null)
        {
            int fsCsb0 = ColorUtils.parseHexBits(fsUsb0Raw);
            signature._fsCsb[0] = fsCsb0;
        }

        fsUsb0Raw = getAttribute(attrs, "csb1", context);
        if (fsUsb0Raw != null)
        {
            int fsCsb1 = ColorUtils.parseHexBits(fsUsb0Raw);
            signature._fsCsb[1] = fsCsb1;
        }

        // The listener is called once per sig element even when none of the six attributes is
        // present.
        owner.get().onSignature(signature);
    }
}
