/*
 * Holds one property entry of a drawing's shape property table. It packs a 16-bit word whose low
 * 14 bits are the property id and whose top two bits mark a blip reference (0x4000) and a complex
 * value (0x8000), plus a 32-bit operand, plus, for complex entries, a separate byte block whose
 * length the operand gives. Reading takes two calls: readHeader pulls the six-byte header from a
 * PoiDocumentStream, then readComplexPart uses the flag and operand that readHeader left to pull
 * the block. Writing mirrors this with writeHeader and writeComplexPart on an OLEOutputStream2,
 * and getSize reports the bytes the two produce together. A static table maps ids to
 * group-qualified names so toString can print readable dumps, and for eight boolean sets toString
 * expands the operand bit by bit.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * State lives only in the three instance fields below. readHeader and readComplexPart fill those
 * fields in place, while the two value constructors set them directly for writing. No method here
 * returns a new instance.
 */
public class OfficeArtFOPTE implements Serializable {
    /**
     * Serialization covers the three instance fields only. The static name table is class state,
     * rebuilt by the static initializer, and is never stored with an object.
     */
    private static final long serialVersionUID = 3256929523711714183L;
    /**
     * Packed header word: bits 0-13 hold the property id, bit 14 (0x4000) the blip flag and bit 15
     * (0x8000) the complex flag. As a short it is negative whenever the complex flag is set, so
     * every reader masks it after int promotion. For example, (short)0x8145 promotes to
     * 0xFFFF8145, and & 0x3FFF then gives 0x0145.
     */
    protected short _opidAndFlags;
    /**
     * Operand word. For simple properties it is a plain value. For complex ones it is the byte
     * count of _complexPart, which readComplexPart uses to size its read and getComplexSize
     * returns.
     */
    protected int _op;
    /**
     * Bytes of a complex value. It stays null until readComplexPart runs, and also when the object
     * is built with the (short, int) constructor. getSize counts these bytes whenever the array is
     * non-null, without looking at the complex flag.
     */
    protected byte[] _complexPart;
    // property id -> "Group:name", used by toString()
    static HashMap<Integer, String> propertyNames;

    static {
        // Filled once during class initialization and afterwards only read, by toString. A get
        // with an Integer equal to the id finds the entry. Ids that are not listed return null,
        // and string concatenation then prints the word null in their place.
        propertyNames = new HashMap<Integer, String>();

        // Transform
        propertyNames.put(Integer.valueOf(0x0000), "Xfrm:left");
        // Each group owns a block of 64 ids starting at a multiple of 0x40; here the block is
        // 0x0000 to 0x003F. Within a block, the id with all six low bits set (0x003F here) names
        // the group's boolean set. Every group follows this pattern except GroupShape2 at the end,
        // which has no such entry.
        propertyNames.put(Integer.valueOf(0x0001), "Xfrm:top");
        propertyNames.put(Integer.valueOf(0x0002), "Xfrm:right");
        propertyNames.put(Integer.valueOf(0x0003), "Xfrm:bottom");
        propertyNames.put(Integer.valueOf(0x0004), "Xfrm:rotation");
        propertyNames.put(Integer.valueOf(0x0005), "Xfrm:gvPage");
        propertyNames.put(Integer.valueOf(0x003F), "Xfrm:TransformBooleanProperties");

        // Protection
        propertyNames.put(Integer.valueOf(0x007F), "Protection:ProtectionBooleanProperties");

        // Text
        propertyNames.put(Integer.valueOf(0x0080), "Text:lTxid");
        // The Text block runs from 0x0080 to 0x00BF. 0x0086 and 0x008C-0x00BE have no entry, so
        // headers with those ids print prop:null in toString.
        propertyNames.put(Integer.valueOf(0x0081), "Text:dxTextLeft");
        propertyNames.put(Integer.valueOf(0x0082), "Text:dyTextTop");
        propertyNames.put(Integer.valueOf(0x0083), "Text:dxTextRight");
        propertyNames.put(Integer.valueOf(0x0084), "Text:dyTextBottom");
        propertyNames.put(Integer.valueOf(0x0085), "Text:WrapText");
        propertyNames.put(Integer.valueOf(0x0087), "Text:anchorText");
        propertyNames.put(Integer.valueOf(0x0088), "Text:txflTextFlow");
        propertyNames.put(Integer.valueOf(0x0089), "Text:cdirFont");
        propertyNames.put(Integer.valueOf(0x008A), "Text:hspNext");
        propertyNames.put(Integer.valueOf(0x008B), "Text:txdir");
        // 0x00BF is not one of the ids that toString expands. Its bits therefore print only as the
        // decimal operand in the default branch.
        propertyNames.put(Integer.valueOf(0x00BF), "Text:TextBooleanProperties");

        // GeoText
        propertyNames.put(Integer.valueOf(0x00C0), "GeoText:gtextUNICODE");
        // 0x00C1 is skipped here, so it also prints as null. The table stores only names; it says
        // nothing about whether a property carries a plain or a complex value, which is decided
        // solely by the header flags.
        propertyNames.put(Integer.valueOf(0x00C2), "GeoText:gtextAlign");
        propertyNames.put(Integer.valueOf(0x00C3), "GeoText:gtextSize");
        propertyNames.put(Integer.valueOf(0x00C4), "GeoText:gtextSpacing");
        propertyNames.put(Integer.valueOf(0x00C5), "GeoText:gtextFont");
        propertyNames.put(Integer.valueOf(0x00C6), "GeoText:gtextCSSFont");
        // 0x00FF is one of the eight ids toString decodes bit by bit, and it is the only one
        // besides 0x03BF with a name for every one of the 32 bits.
        propertyNames.put(Integer.valueOf(0x00FF), "GeoText:GeometryTextBooleanProperties");

        // Blip
        propertyNames.put(Integer.valueOf(0x0100), "Blip:cropFromTop");
        propertyNames.put(Integer.valueOf(0x0101), "Blip:cropFromBottom");
        propertyNames.put(Integer.valueOf(0x0102), "Blip:cropFromLeft");
        propertyNames.put(Integer.valueOf(0x0103), "Blip:cropFromRight");
        // 0x0104 is one of only two ids that the (short, int) constructor marks with the blip
        // flag. The other is 0x0186 in the FillStyle group below.
        propertyNames.put(Integer.valueOf(0x0104), "Blip:pib");
        propertyNames.put(Integer.valueOf(0x0105), "Blip:pibName");
        propertyNames.put(Integer.valueOf(0x0106), "Blip:pibFlags");
        propertyNames.put(Integer.valueOf(0x0107), "Blip:pictureTransparent");
        propertyNames.put(Integer.valueOf(0x0108), "Blip:pictureContrast");
        propertyNames.put(Integer.valueOf(0x0109), "Blip:pictureBrightness");
        propertyNames.put(Integer.valueOf(0x010B), "Blip:pictureId");
        propertyNames.put(Integer.valueOf(0x010C), "Blip:pictureDblCrMod");
        propertyNames.put(Integer.valueOf(0x010D), "Blip:pictureFillCrMod");
        propertyNames.put(Integer.valueOf(0x010E), "Blip:pictureLineCrMod");
        propertyNames.put(Integer.valueOf(0x010F), "Blip:pibPrint");
        propertyNames.put(Integer.valueOf(0x0110), "Blip:pibPrintName");
        propertyNames.put(Integer.valueOf(0x0111), "Blip:pibPrintFlags");
        propertyNames.put(Integer.valueOf(0x0115), "Blip:pictureTransparentExt");
        propertyNames.put(Integer.valueOf(0x0117), "Blip:pictureTransparentExtMod");
        propertyNames.put(Integer.valueOf(0x011A), "Blip:pictureRecolor");
        propertyNames.put(Integer.valueOf(0x011B), "Blip:pictureRecolorExt");
        propertyNames.put(Integer.valueOf(0x011D), "Blip:pictureRecolorExtMod");
        // 0x013F, like most group boolean ids, falls to toString's default branch and shows only
        // its raw operand, flags and any Blip or Complex marker.
        propertyNames.put(Integer.valueOf(0x013F), "Blip:BlipBooleanProperties");

        // Geometry
        propertyNames.put(Integer.valueOf(0x0140), "Geometry:geoLeft");
        propertyNames.put(Integer.valueOf(0x0141), "Geometry:geoTop");
        propertyNames.put(Integer.valueOf(0x0142), "Geometry:geoRight");
        propertyNames.put(Integer.valueOf(0x0143), "Geometry:geoBottom");
        propertyNames.put(Integer.valueOf(0x0144), "Geometry:shapePath");
        // 0x0145 is the id that readComplexPart treats specially. When adjustPath is true, the
        // complex length taken from the header is raised by six before the bytes are read.
        propertyNames.put(Integer.valueOf(0x0145), "Geometry:pVertices");
        propertyNames.put(Integer.valueOf(0x0146), "Geometry:pSegmentInfo");
        propertyNames.put(Integer.valueOf(0x0147), "Geometry:adjustValue");
        propertyNames.put(Integer.valueOf(0x0148), "Geometry:adjust2Value");
        propertyNames.put(Integer.valueOf(0x0149), "Geometry:adjust3Value");
        propertyNames.put(Integer.valueOf(0x014A), "Geometry:adjust4Value");
        propertyNames.put(Integer.valueOf(0x014B), "Geometry:adjust5Value");
        propertyNames.put(Integer.valueOf(0x014C), "Geometry:adjust6Value");
        propertyNames.put(Integer.valueOf(0x014D), "Geometry:adjust7Value");
        propertyNames.put(Integer.valueOf(0x014E), "Geometry:adjust8Value");
        propertyNames.put(Integer.valueOf(0x0151), "Geometry:pConnectionSites");
        propertyNames.put(Integer.valueOf(0x0152), "Geometry:pConnectionSitesDir");
        propertyNames.put(Integer.valueOf(0x0153), "Geometry:xLimo");
        propertyNames.put(Integer.valueOf(0x0154), "Geometry:yLimo");
        propertyNames.put(Integer.valueOf(0x0155), "Geometry:pAdjustHandles");
        propertyNames.put(Integer.valueOf(0x0156), "Geometry:pGuides");
        propertyNames.put(Integer.valueOf(0x0157), "Geometry:pInscribe");
        propertyNames.put(Integer.valueOf(0x0158), "Geometry:cxk");
        // toString expands 0x017F, but only bits 0-5 and their paired bits 16-21. Any other set
        // bit leaves no trace in the text beyond the decimal operand.
        propertyNames.put(Integer.valueOf(0x017F), "Geometry:GeometryBooleanProperties");

        // FillStyle
        propertyNames.put(Integer.valueOf(0x0180), "FillStyle:fillType");
        propertyNames.put(Integer.valueOf(0x0181), "FillStyle:fillColor");
        propertyNames.put(Integer.valueOf(0x0182), "FillStyle:fillOpacity");
        propertyNames.put(Integer.valueOf(0x0183), "FillStyle:fillBackColor");
        propertyNames.put(Integer.valueOf(0x0184), "FillStyle:fillBackOpacity");
        propertyNames.put(Integer.valueOf(0x0185), "FillStyle:fillCrMod");
        // 0x0186 is the second id that receives the blip flag in the (short, int) constructor,
        // which makes isBlip true and adds " Blip" in toString's default branch.
        propertyNames.put(Integer.valueOf(0x0186), "FillStyle:fillBlip");
        propertyNames.put(Integer.valueOf(0x0187), "FillStyle:fillBlipName");
        propertyNames.put(Integer.valueOf(0x0188), "FillStyle:fillBlipFlags");
        propertyNames.put(Integer.valueOf(0x0189), "FillStyle:fillWidth");
        propertyNames.put(Integer.valueOf(0x018A), "FillStyle:fillHeight");
        propertyNames.put(Integer.valueOf(0x018B), "FillStyle:fillAngle");
        propertyNames.put(Integer.valueOf(0x018C), "FillStyle:fillFocus");
        propertyNames.put(Integer.valueOf(0x018D), "FillStyle:fillToLeft");
        propertyNames.put(Integer.valueOf(0x018E), "FillStyle:fillToTop");
        propertyNames.put(Integer.valueOf(0x018F), "FillStyle:fillToRight");
        propertyNames.put(Integer.valueOf(0x0190), "FillStyle:fillToBottom");
        propertyNames.put(Integer.valueOf(0x0191), "FillStyle:fillRectLeft");
        propertyNames.put(Integer.valueOf(0x0192), "FillStyle:fillRectTop");
        propertyNames.put(Integer.valueOf(0x0193), "FillStyle:fillRectRight");
        propertyNames.put(Integer.valueOf(0x0194), "FillStyle:fillRectBottom");
        propertyNames.put(Integer.valueOf(0x0195), "FillStyle:fillDztype");
        propertyNames.put(Integer.valueOf(0x0196), "FillStyle:fillShadePreset");
        propertyNames.put(Integer.valueOf(0x0197), "FillStyle:fillShadeColors");
        propertyNames.put(Integer.valueOf(0x0198), "FillStyle:fillOriginX");
        propertyNames.put(Integer.valueOf(0x0199), "FillStyle:fillOriginY");
        propertyNames.put(Integer.valueOf(0x019A), "FillStyle:fillShapeOriginX");
        propertyNames.put(Integer.valueOf(0x019B), "FillStyle:fillShapeOriginY");
        propertyNames.put(Integer.valueOf(0x019C), "FillStyle:fillShadeType");
        propertyNames.put(Integer.valueOf(0x019E), "FillStyle:fillColorExt");
        propertyNames.put(Integer.valueOf(0x01A0), "FillStyle:fillColorExtMod");
        propertyNames.put(Integer.valueOf(0x01A2), "FillStyle:fillBackColorExt");
        propertyNames.put(Integer.valueOf(0x01A4), "FillStyle:fillBackColorExtMod");
        // toString expands 0x01BF over bits 0-6 and 16-22, pairing each low bit n with a name at
        // bit n+16.
        propertyNames.put(Integer.valueOf(0x01BF), "FillStyle:FillStyleBooleanProperties");

        // LineStyle
        propertyNames.put(Integer.valueOf(0x01C0), "LineStyle:lineColor");
        propertyNames.put(Integer.valueOf(0x01C1), "LineStyle:lineOpacity");
        propertyNames.put(Integer.valueOf(0x01C2), "LineStyle:lineBackColor");
        propertyNames.put(Integer.valueOf(0x01C3), "LineStyle:lineCrMod");
        propertyNames.put(Integer.valueOf(0x01C4), "LineStyle:lineType");
        propertyNames.put(Integer.valueOf(0x01C5), "LineStyle:lineFillBlip");
        propertyNames.put(Integer.valueOf(0x01C6), "LineStyle:lineFillBlipName");
        propertyNames.put(Integer.valueOf(0x01C7), "LineStyle:lineFillBlipFlags");
        propertyNames.put(Integer.valueOf(0x01C8), "LineStyle:lineFillWidth");
        propertyNames.put(Integer.valueOf(0x01C9), "LineStyle:lineFillHeight");
        propertyNames.put(Integer.valueOf(0x01CA), "LineStyle:lineFillDztype");
        propertyNames.put(Integer.valueOf(0x01CB), "LineStyle:lineWidth");
        propertyNames.put(Integer.valueOf(0x01CC), "LineStyle:lineMiterLimit");
        propertyNames.put(Integer.valueOf(0x01CD), "LineStyle:lineStyle");
        propertyNames.put(Integer.valueOf(0x01CE), "LineStyle:lineDashing");
        propertyNames.put(Integer.valueOf(0x01CF), "LineStyle:lineDashStyle");
        propertyNames.put(Integer.valueOf(0x01D0), "LineStyle:lineStartArrowhead");
        propertyNames.put(Integer.valueOf(0x01D1), "LineStyle:lineEndArrowhead");
        propertyNames.put(Integer.valueOf(0x01D2), "LineStyle:lineStartArrowWidth");
        propertyNames.put(Integer.valueOf(0x01D3), "LineStyle:lineStartArrowLength");
        propertyNames.put(Integer.valueOf(0x01D4), "LineStyle:lineEndArrowWidth");
        propertyNames.put(Integer.valueOf(0x01D5), "LineStyle:lineEndArrowLength");
        propertyNames.put(Integer.valueOf(0x01D6), "LineStyle:lineJoinStyle");
        propertyNames.put(Integer.valueOf(0x01D7), "LineStyle:lineEndCapStyle");
        propertyNames.put(Integer.valueOf(0x01D9), "LineStyle:lineColorExt");
        propertyNames.put(Integer.valueOf(0x01DB), "LineStyle:lineColorExtMod");
        propertyNames.put(Integer.valueOf(0x01DD), "LineStyle:lineBackColorExt");
        propertyNames.put(Integer.valueOf(0x01DF), "LineStyle:lineBackColorExtMod");
        // 0x01FF has no expansion in toString, so line boolean settings print as a bare decimal
        // operand.
        propertyNames.put(Integer.valueOf(0x01FF), "LineStyle:LineStyleBooleanProperties");

        // ShadowStyle
        propertyNames.put(Integer.valueOf(0x0200), "ShadowStyle:shadowType");
        propertyNames.put(Integer.valueOf(0x0201), "ShadowStyle:shadowColor");
        propertyNames.put(Integer.valueOf(0x0202), "ShadowStyle:shadowHighlight");
        propertyNames.put(Integer.valueOf(0x0203), "ShadowStyle:shadowCrMod");
        propertyNames.put(Integer.valueOf(0x0204), "ShadowStyle:shadowOpacity");
        propertyNames.put(Integer.valueOf(0x0205), "ShadowStyle:shadowOffsetX");
        propertyNames.put(Integer.valueOf(0x0206), "ShadowStyle:shadowOffsetY");
        propertyNames.put(Integer.valueOf(0x0207), "ShadowStyle:shadowSecondOffsetX");
        propertyNames.put(Integer.valueOf(0x0208), "ShadowStyle:shadowSecondOffsetY");
        // These four names carry the text "(undocumented)" verbatim, and toString prints it as
        // part of the name.
        propertyNames.put(Integer.valueOf(0x0209), "ShadowStyle:shadowScaleX(undocumented)");
        propertyNames.put(Integer.valueOf(0x020A), "ShadowStyle:shadowSkewX(undocumented)");
        propertyNames.put(Integer.valueOf(0x020B), "ShadowStyle:shadowSkewY(undocumented)");
        propertyNames.put(Integer.valueOf(0x020C), "ShadowStyle:shadowScaleY(undocumented)");
        propertyNames.put(Integer.valueOf(0x020D), "ShadowStyle:shadowPerspectiveX(undocumented)");
        propertyNames.put(Integer.valueOf(0x020E), "ShadowStyle:shadowPerspectiveY(undocumented)");
        propertyNames.put(Integer.valueOf(0x0210), "ShadowStyle:shadowOriginX");
        propertyNames.put(Integer.valueOf(0x0211), "ShadowStyle:shadowOriginY");
        propertyNames.put(Integer.valueOf(0x0212), "ShadowStyle:shadowColorExt");
        propertyNames.put(Integer.valueOf(0x0214), "ShadowStyle:shadowColorExtMod");
        propertyNames.put(Integer.valueOf(0x0216), "ShadowStyle:shadowHighlightExt");
        propertyNames.put(Integer.valueOf(0x0218), "ShadowStyle:shadowHighlightExtMod");
        // toString decodes only four bits of 0x023F (0, 1, 16 and 17). Every other bit is ignored
        // in the text.
        propertyNames.put(Integer.valueOf(0x023F), "ShadowStyle:ShadowStyleBooleanProperties");

        // PerspectiveStyle
        propertyNames.put(Integer.valueOf(0x0240), "PerspectiveStyle:perspectiveType");
        propertyNames.put(Integer.valueOf(0x0241), "PerspectiveStyle:perspectiveOffsetX");
        propertyNames.put(Integer.valueOf(0x0242), "PerspectiveStyle:perspectiveOffsetY");
        propertyNames.put(Integer.valueOf(0x0243), "PerspectiveStyle:perspectiveScaleXToX");
        propertyNames.put(Integer.valueOf(0x0244), "PerspectiveStyle:perspectiveScaleYToX");
        propertyNames.put(Integer.valueOf(0x0245), "PerspectiveStyle:perspectiveScaleXToY");
        propertyNames.put(Integer.valueOf(0x0246), "PerspectiveStyle:perspectiveScaleYToY");
        propertyNames.put(Integer.valueOf(0x0247), "PerspectiveStyle:perspectivePerspectiveX");
        propertyNames.put(Integer.valueOf(0x0248), "PerspectiveStyle:perspectivePerspectiveY");
        propertyNames.put(Integer.valueOf(0x0249), "PerspectiveStyle:perspectiveWeight");
        propertyNames.put(Integer.valueOf(0x024A), "PerspectiveStyle:perspectiveOriginX");
        propertyNames.put(Integer.valueOf(0x024B), "PerspectiveStyle:perspectiveOriginY");
        propertyNames.put(Integer.valueOf(0x027F), "PerspectiveStyle:PerspectiveStyleBooleanProperties");

        // 3D object
        propertyNames.put(Integer.valueOf(0x0280), "3DObject:c3DSpecularAmt");
        propertyNames.put(Integer.valueOf(0x0281), "3DObject:c3DDiffuseAmt");
        propertyNames.put(Integer.valueOf(0x0282), "3DObject:c3DShininess");
        propertyNames.put(Integer.valueOf(0x0283), "3DObject:c3DEdgeThickness");
        propertyNames.put(Integer.valueOf(0x0284), "3DObject:c3DExtrudeForward");
        propertyNames.put(Integer.valueOf(0x0285), "3DObject:c3DExtrudeBackward");
        propertyNames.put(Integer.valueOf(0x0287), "3DObject:c3DExtrusionColor");
        propertyNames.put(Integer.valueOf(0x0288), "3DObject:c3DCrMod");
        propertyNames.put(Integer.valueOf(0x0289), "3DObject:c3DExtrusionColorExt");
        propertyNames.put(Integer.valueOf(0x028B), "3DObject:c3DExtrusionColorExtMod");
        // 0x02BF here and 0x02FF at the end of 3DStyle are not expanded by toString and print raw.
        propertyNames.put(Integer.valueOf(0x02BF), "3DObject:3D-ObjectBooleanProperties");

        // 3D style
        propertyNames.put(Integer.valueOf(0x02C0), "3DStyle:c3DYRotationAngle");
        propertyNames.put(Integer.valueOf(0x02C1), "3DStyle:c3DXRotationAngle");
        propertyNames.put(Integer.valueOf(0x02C2), "3DStyle:c3DRotationAxisX");
        propertyNames.put(Integer.valueOf(0x02C3), "3DStyle:c3DRotationAxisY");
        propertyNames.put(Integer.valueOf(0x02C4), "3DStyle:c3DRotationAxisZ");
        propertyNames.put(Integer.valueOf(0x02C5), "3DStyle:c3DRotationAngle");
        propertyNames.put(Integer.valueOf(0x02C6), "3DStyle:c3DRotationCenterX");
        propertyNames.put(Integer.valueOf(0x02C7), "3DStyle:c3DRotationCenterY");
        propertyNames.put(Integer.valueOf(0x02C8), "3DStyle:c3DRotationCenterZ");
        propertyNames.put(Integer.valueOf(0x02C9), "3DStyle:c3DRenderMode");
        propertyNames.put(Integer.valueOf(0x02CA), "3DStyle:c3DTolerance");
        propertyNames.put(Integer.valueOf(0x02CB), "3DStyle:c3DXViewpoint");
        propertyNames.put(Integer.valueOf(0x02CC), "3DStyle:c3DYViewpoint");
        propertyNames.put(Integer.valueOf(0x02CD), "3DStyle:c3DZViewpoint");
        propertyNames.put(Integer.valueOf(0x02CE), "3DStyle:c3DOriginX");
        propertyNames.put(Integer.valueOf(0x02CF), "3DStyle:c3DOriginY");
        propertyNames.put(Integer.valueOf(0x02D0), "3DStyle:c3DSkewAngle");
        propertyNames.put(Integer.valueOf(0x02D1), "3DStyle:c3DSkewAmount");
        propertyNames.put(Integer.valueOf(0x02D2), "3DStyle:c3DAmbientIntensity");
        propertyNames.put(Integer.valueOf(0x02D3), "3DStyle:c3DKeyX");
        propertyNames.put(Integer.valueOf(0x02D4), "3DStyle:c3DKeyY");
        propertyNames.put(Integer.valueOf(0x02D5), "3DStyle:c3DKeyZ");
        propertyNames.put(Integer.valueOf(0x02D6), "3DStyle:c3DKeyIntensity");
        propertyNames.put(Integer.valueOf(0x02D7), "3DStyle:c3DFillX");
        propertyNames.put(Integer.valueOf(0x02D8), "3DStyle:c3DFillY");
        propertyNames.put(Integer.valueOf(0x02D9), "3DStyle:c3DFillZ");
        propertyNames.put(Integer.valueOf(0x02DA), "3DStyle:c3DFillIntensity");
        propertyNames.put(Integer.valueOf(0x02FF), "3DStyle:3D-StyleBooleanProperties");

        // Shape
        propertyNames.put(Integer.valueOf(0x0301), "Shape:hspMaster");
        // 0x0300 and 0x0302 have no entry in the Shape block, so they print as prop:null.
        propertyNames.put(Integer.valueOf(0x0303), "Shape:cxstyle");
        propertyNames.put(Integer.valueOf(0x0304), "Shape:bWMode");
        propertyNames.put(Integer.valueOf(0x0305), "Shape:bWModePureBW");
        propertyNames.put(Integer.valueOf(0x0306), "Shape:bWModeBW");
        propertyNames.put(Integer.valueOf(0x0307), "Shape:idDiscussAnchor");
        propertyNames.put(Integer.valueOf(0x0309), "Shape:dgmLayout");
        propertyNames.put(Integer.valueOf(0x030A), "Shape:dgmNodeKind");
        propertyNames.put(Integer.valueOf(0x030B), "Shape:dgmLayoutMRU");
        propertyNames.put(Integer.valueOf(0x030C), "Shape:equationXML");
        propertyNames.put(Integer.valueOf(0x033F), "Shape:ShapeBooleanProperties");

        // Callout
        propertyNames.put(Integer.valueOf(0x0341), "Callout:dxyCalloutGap");
        propertyNames.put(Integer.valueOf(0x0342), "Callout:spcoa");
        propertyNames.put(Integer.valueOf(0x0343), "Callout:spcod");
        propertyNames.put(Integer.valueOf(0x0344), "Callout:dxyCalloutDropSpecified");
        propertyNames.put(Integer.valueOf(0x0345), "Callout:dxyCalloutLengthSpecified");
        propertyNames.put(Integer.valueOf(0x037F), "Callout:CalloutBooleanProperties");

        // GroupShape
        propertyNames.put(Integer.valueOf(0x0380), "GroupShape:wzName");
        propertyNames.put(Integer.valueOf(0x0381), "GroupShape:wzDescription");
        propertyNames.put(Integer.valueOf(0x0382), "GroupShape:pihlShape");
        propertyNames.put(Integer.valueOf(0x0383), "GroupShape:pWrapPolygonVertices");
        propertyNames.put(Integer.valueOf(0x0384), "GroupShape:dxWrapDistLeft");
        propertyNames.put(Integer.valueOf(0x0385), "GroupShape:dyWrapDistTop");
        propertyNames.put(Integer.valueOf(0x0386), "GroupShape:dxWrapDistRight");
        propertyNames.put(Integer.valueOf(0x0387), "GroupShape:dyWrapDistBottom");
        propertyNames.put(Integer.valueOf(0x0388), "GroupShape:lidRegroup");
        propertyNames.put(Integer.valueOf(0x038D), "GroupShape:wzTooltip");
        propertyNames.put(Integer.valueOf(0x038E), "GroupShape:wzScript");
        propertyNames.put(Integer.valueOf(0x038F), "GroupShape:posh");
        propertyNames.put(Integer.valueOf(0x0390), "GroupShape:posrelh");
        propertyNames.put(Integer.valueOf(0x0391), "GroupShape:posv");
        propertyNames.put(Integer.valueOf(0x0392), "GroupShape:posrelv");
        propertyNames.put(Integer.valueOf(0x0393), "GroupShape:pctHR");
        propertyNames.put(Integer.valueOf(0x0394), "GroupShape:alignHR");
        propertyNames.put(Integer.valueOf(0x0395), "GroupShape:dxHeightHR");
        propertyNames.put(Integer.valueOf(0x0396), "GroupShape:dxWidthHR");
        propertyNames.put(Integer.valueOf(0x0397), "GroupShape:wzScriptExtAttr");
        propertyNames.put(Integer.valueOf(0x0398), "GroupShape:scriptLang");
        propertyNames.put(Integer.valueOf(0x039A), "GroupShape:wzScriptLangAttr");
        propertyNames.put(Integer.valueOf(0x039B), "GroupShape:borderTopColor");
        propertyNames.put(Integer.valueOf(0x039C), "GroupShape:borderLeftColor");
        propertyNames.put(Integer.valueOf(0x039D), "GroupShape:borderBottomColor");
        propertyNames.put(Integer.valueOf(0x039E), "GroupShape:borderRightColor");
        propertyNames.put(Integer.valueOf(0x039F), "GroupShape:tableProperties");
        propertyNames.put(Integer.valueOf(0x03A0), "GroupShape:tableRowProperties");
        propertyNames.put(Integer.valueOf(0x03A5), "GroupShape:wzWebBot");
        propertyNames.put(Integer.valueOf(0x03A9), "GroupShape:metroBlob");
        propertyNames.put(Integer.valueOf(0x03AA), "GroupShape:dhgt");
        // toString expands 0x03BF over all 32 bits, pairing bits 0-15 with names at bits 16-31.
        propertyNames.put(Integer.valueOf(0x03BF), "GroupShape:GroupShapeBooleanProperties");

        // RelativeTransform
        propertyNames.put(Integer.valueOf(0x03C0), "RelXfrm:relLeft");
        propertyNames.put(Integer.valueOf(0x03C1), "RelXfrm:relTop");
        propertyNames.put(Integer.valueOf(0x03C2), "RelXfrm:relRight");
        propertyNames.put(Integer.valueOf(0x03C3), "RelXfrm:relBottom");
        propertyNames.put(Integer.valueOf(0x03C4), "RelXfrm:relRotation");
        propertyNames.put(Integer.valueOf(0x03C5), "RelXfrm:gvRelPage");
        // The relative-transform block mirrors the Transform block at 0x0000 with an offset of
        // 0x03C0. For example, left at 0x0000 corresponds to relLeft at 0x03C0, and gvPage at
        // 0x0005 to gvRelPage at 0x03C5.
        propertyNames.put(Integer.valueOf(0x03FF), "RelXfrm:RelativeTransformBooleanProperties");

        // UnknownHTMLProps
        propertyNames.put(Integer.valueOf(0x0402), "UnknownHTML:wzLineId");
        propertyNames.put(Integer.valueOf(0x0403), "UnknownHTML:wzFillId");
        propertyNames.put(Integer.valueOf(0x0404), "UnknownHTML:wzPictureId");
        propertyNames.put(Integer.valueOf(0x0405), "UnknownHTML:wzPathId");
        propertyNames.put(Integer.valueOf(0x0406), "UnknownHTML:wzShadowId");
        propertyNames.put(Integer.valueOf(0x0407), "UnknownHTML:wzPerspectiveId");
        propertyNames.put(Integer.valueOf(0x0408), "UnknownHTML:wzGtextId");
        propertyNames.put(Integer.valueOf(0x0409), "UnknownHTML:wzFormulaeId");
        propertyNames.put(Integer.valueOf(0x040A), "UnknownHTML:wzHandlesId");
        propertyNames.put(Integer.valueOf(0x040B), "UnknownHTML:wzCalloutId");
        propertyNames.put(Integer.valueOf(0x040C), "UnknownHTML:wzLockId");
        propertyNames.put(Integer.valueOf(0x040D), "UnknownHTML:wzTextId");
        propertyNames.put(Integer.valueOf(0x040E), "UnknownHTML:wzThreeDId");
        // toString decodes only bits 1, 2, 17 and 18 of 0x043F, so bit 0 and bit 16 never appear
        // even when set.
        propertyNames.put(Integer.valueOf(0x043F), "UnknownHTML:UnknownHTMLBooleanProperties");

        // Diagram
        propertyNames.put(Integer.valueOf(0x0500), "Diagram:dgmt");
        propertyNames.put(Integer.valueOf(0x0501), "Diagram:dgmStyle");
        // No names exist for 0x0440 through 0x04FF or for 0x0502-0x0503, so those ids print as
        // null.
        propertyNames.put(Integer.valueOf(0x0504), "Diagram:pRelationTbl");
        propertyNames.put(Integer.valueOf(0x0505), "Diagram:dgmScaleX");
        propertyNames.put(Integer.valueOf(0x0506), "Diagram:dgmScaleY");
        propertyNames.put(Integer.valueOf(0x0507), "Diagram:dgmDefaultFontSize");
        propertyNames.put(Integer.valueOf(0x0508), "Diagram:dgmConstrainBounds");
        propertyNames.put(Integer.valueOf(0x0509), "Diagram:dgmBaseTextScale");
        // toString expands 0x053F over bits 0-3 and 16-19.
        propertyNames.put(Integer.valueOf(0x053F), "Diagram:DiagramBooleanProperties");

        // LineLeftStyle
        propertyNames.put(Integer.valueOf(0x0540), "LineLeftStyle:lineLeftColor");
        // Each of the four side-line groups copies the LineStyle layout at a fixed offset from it.
        // LineLeft sits 0x0380 above it, so lineWidth 0x01CB maps to lineLeftWidth 0x054B. The
        // same gaps (0x..D8, 0x..DA and so on) recur.
        propertyNames.put(Integer.valueOf(0x0541), "LineLeftStyle:lineLeftOpacity");
        propertyNames.put(Integer.valueOf(0x0542), "LineLeftStyle:lineLeftBackColor");
        propertyNames.put(Integer.valueOf(0x0543), "LineLeftStyle:lineLeftCrMod");
        propertyNames.put(Integer.valueOf(0x0544), "LineLeftStyle:lineLeftType");
        propertyNames.put(Integer.valueOf(0x0545), "LineLeftStyle:lineLeftFillBlip");
        propertyNames.put(Integer.valueOf(0x0546), "LineLeftStyle:lineLeftFillBlipName");
        propertyNames.put(Integer.valueOf(0x0547), "LineLeftStyle:lineLeftFillBlipFlags");
        propertyNames.put(Integer.valueOf(0x0548), "LineLeftStyle:lineLeftFillWidth");
        propertyNames.put(Integer.valueOf(0x0549), "LineLeftStyle:lineLeftFillHeight");
        propertyNames.put(Integer.valueOf(0x054A), "LineLeftStyle:lineLeftFillDztype");
        propertyNames.put(Integer.valueOf(0x054B), "LineLeftStyle:lineLeftWidth");
        propertyNames.put(Integer.valueOf(0x054C), "LineLeftStyle:lineLeftMiterLimit");
        propertyNames.put(Integer.valueOf(0x054D), "LineLeftStyle:lineLeftStyle");
        propertyNames.put(Integer.valueOf(0x054E), "LineLeftStyle:lineLeftDashing");
        propertyNames.put(Integer.valueOf(0x054F), "LineLeftStyle:lineLeftDashStyle");
        propertyNames.put(Integer.valueOf(0x0550), "LineLeftStyle:lineLeftStartArrowhead");
        propertyNames.put(Integer.valueOf(0x0551), "LineLeftStyle:lineLeftEndArrowhead");
        propertyNames.put(Integer.valueOf(0x0552), "LineLeftStyle:lineLeftStartArrowWidth");
        propertyNames.put(Integer.valueOf(0x0553), "LineLeftStyle:lineLeftStartArrowLength");
        propertyNames.put(Integer.valueOf(0x0554), "LineLeftStyle:lineLeftEndArrowWidth");
        propertyNames.put(Integer.valueOf(0x0555), "LineLeftStyle:lineLeftEndArrowLength");
        propertyNames.put(Integer.valueOf(0x0556), "LineLeftStyle:lineLeftJoinStyle");
        propertyNames.put(Integer.valueOf(0x0557), "LineLeftStyle:lineLeftEndCapStyle");
        propertyNames.put(Integer.valueOf(0x0559), "LineLeftStyle:lineLeftColorExt");
        propertyNames.put(Integer.valueOf(0x055B), "LineLeftStyle:lineLeftColorExtMod");
        propertyNames.put(Integer.valueOf(0x055D), "LineLeftStyle:lineLeftBackColorExt");
        propertyNames.put(Integer.valueOf(0x055F), "LineLeftStyle:lineLeftBackColorExtMod");
        propertyNames.put(Integer.valueOf(0x057F), "LineLeftStyle:LeftLineStyleBooleanProperties");

        // LineTopStyle
        propertyNames.put(Integer.valueOf(0x0580), "LineTopStyle:lineTopColor");
        // LineTop sits 0x03C0 above LineStyle. For example, lineColor 0x01C0 maps to lineTopColor
        // 0x0580.
        propertyNames.put(Integer.valueOf(0x0581), "LineTopStyle:lineTopOpacity");
        propertyNames.put(Integer.valueOf(0x0582), "LineTopStyle:lineTopBackColor");
        propertyNames.put(Integer.valueOf(0x0583), "LineTopStyle:lineTopCrMod");
        propertyNames.put(Integer.valueOf(0x0584), "LineTopStyle:lineTopType");
        propertyNames.put(Integer.valueOf(0x0585), "LineTopStyle:lineTopFillBlip");
        propertyNames.put(Integer.valueOf(0x0586), "LineTopStyle:lineTopFillBlipName");
        propertyNames.put(Integer.valueOf(0x0587), "LineTopStyle:lineTopFillBlipFlags");
        propertyNames.put(Integer.valueOf(0x0588), "LineTopStyle:lineTopFillWidth");
        propertyNames.put(Integer.valueOf(0x0589), "LineTopStyle:lineTopFillHeight");
        propertyNames.put(Integer.valueOf(0x058A), "LineTopStyle:lineTopFillDztype");
        propertyNames.put(Integer.valueOf(0x058B), "LineTopStyle:lineTopWidth");
        propertyNames.put(Integer.valueOf(0x058C), "LineTopStyle:lineTopMiterLimit");
        propertyNames.put(Integer.valueOf(0x058D), "LineTopStyle:lineTopStyle");
        propertyNames.put(Integer.valueOf(0x058E), "LineTopStyle:lineTopDashing");
        propertyNames.put(Integer.valueOf(0x058F), "LineTopStyle:lineTopDashStyle");
        propertyNames.put(Integer.valueOf(0x0590), "LineTopStyle:lineTopStartArrowhead");
        propertyNames.put(Integer.valueOf(0x0591), "LineTopStyle:lineTopEndArrowhead");
        propertyNames.put(Integer.valueOf(0x0592), "LineTopStyle:lineTopStartArrowWidth");
        propertyNames.put(Integer.valueOf(0x0593), "LineTopStyle:lineTopStartArrowLength");
        propertyNames.put(Integer.valueOf(0x0594), "LineTopStyle:lineTopEndArrowWidth");
        propertyNames.put(Integer.valueOf(0x0595), "LineTopStyle:lineTopEndArrowLength");
        propertyNames.put(Integer.valueOf(0x0596), "LineTopStyle:lineTopJoinStyle");
        propertyNames.put(Integer.valueOf(0x0597), "LineTopStyle:lineTopEndCapStyle");
        propertyNames.put(Integer.valueOf(0x0599), "LineTopStyle:lineTopColorExt");
        propertyNames.put(Integer.valueOf(0x059B), "LineTopStyle:lineTopColorExtMod");
        propertyNames.put(Integer.valueOf(0x059D), "LineTopStyle:lineTopBackColorExt");
        propertyNames.put(Integer.valueOf(0x059F), "LineTopStyle:lineTopBackColorExtMod");
        propertyNames.put(Integer.valueOf(0x05BF), "LineTopStyle:TopLineStyleBooleanProperties");

        // LineRightStyle
        propertyNames.put(Integer.valueOf(0x05C0), "LineRightStyle:lineRightColor");
        // LineRight sits 0x0400 above LineStyle. For example, lineEndCapStyle 0x01D7 maps to
        // lineRightEndCapStyle 0x05D7.
        propertyNames.put(Integer.valueOf(0x05C1), "LineRightStyle:lineRightOpacity");
        propertyNames.put(Integer.valueOf(0x05C2), "LineRightStyle:lineRightBackColor");
        propertyNames.put(Integer.valueOf(0x05C3), "LineRightStyle:lineRightCrMod");
        propertyNames.put(Integer.valueOf(0x05C4), "LineRightStyle:lineRightType");
        propertyNames.put(Integer.valueOf(0x05C5), "LineRightStyle:lineRightFillBlip");
        propertyNames.put(Integer.valueOf(0x05C6), "LineRightStyle:lineRightFillBlipName");
        propertyNames.put(Integer.valueOf(0x05C7), "LineRightStyle:lineRightFillBlipFlags");
        propertyNames.put(Integer.valueOf(0x05C8), "LineRightStyle:lineRightFillWidth");
        propertyNames.put(Integer.valueOf(0x05C9), "LineRightStyle:lineRightFillHeight");
        propertyNames.put(Integer.valueOf(0x05CA), "LineRightStyle:lineRightFillDztype");
        propertyNames.put(Integer.valueOf(0x05CB), "LineRightStyle:lineRightWidth");
        propertyNames.put(Integer.valueOf(0x05CC), "LineRightStyle:lineRightMiterLimit");
        propertyNames.put(Integer.valueOf(0x05CD), "LineRightStyle:lineRightStyle");
        propertyNames.put(Integer.valueOf(0x05CE), "LineRightStyle:lineRightDashing");
        propertyNames.put(Integer.valueOf(0x05CF), "LineRightStyle:lineRightDashStyle");
        propertyNames.put(Integer.valueOf(0x05D0), "LineRightStyle:lineRightStartArrowhead");
        propertyNames.put(Integer.valueOf(0x05D1), "LineRightStyle:lineRightEndArrowhead");
        propertyNames.put(Integer.valueOf(0x05D2), "LineRightStyle:lineRightStartArrowWidth");
        propertyNames.put(Integer.valueOf(0x05D3), "LineRightStyle:lineRightStartArrowLength");
        propertyNames.put(Integer.valueOf(0x05D4), "LineRightStyle:lineRightEndArrowWidth");
        propertyNames.put(Integer.valueOf(0x05D5), "LineRightStyle:lineRightEndArrowLength");
        propertyNames.put(Integer.valueOf(0x05D6), "LineRightStyle:lineRightJoinStyle");
        propertyNames.put(Integer.valueOf(0x05D7), "LineRightStyle:lineRightEndCapStyle");
        propertyNames.put(Integer.valueOf(0x05D9), "LineRightStyle:lineRightColorExt");
        propertyNames.put(Integer.valueOf(0x05DB), "LineRightStyle:lineRightColorExtMod");
        propertyNames.put(Integer.valueOf(0x05DD), "LineRightStyle:lineRightBackColorExt");
        propertyNames.put(Integer.valueOf(0x05DF), "LineRightStyle:lineRightBackColorExtMod");
        propertyNames.put(Integer.valueOf(0x05FF), "LineRightStyle:RightLineStyleBooleanProperties");

        // LineBottomStyle
        propertyNames.put(Integer.valueOf(0x0600), "LineBottomStyle:lineBottomColor");
        // LineBottom sits 0x0440 above LineStyle. For example, lineDashing 0x01CE maps to
        // lineBottomDashing 0x060E.
        propertyNames.put(Integer.valueOf(0x0601), "LineBottomStyle:lineBottomOpacity");
        propertyNames.put(Integer.valueOf(0x0602), "LineBottomStyle:lineBottomBackColor");
        propertyNames.put(Integer.valueOf(0x0603), "LineBottomStyle:lineBottomCrMod");
        propertyNames.put(Integer.valueOf(0x0604), "LineBottomStyle:lineBottomType");
        propertyNames.put(Integer.valueOf(0x0605), "LineBottomStyle:lineBottomFillBlip");
        propertyNames.put(Integer.valueOf(0x0606), "LineBottomStyle:lineBottomFillBlipName");
        propertyNames.put(Integer.valueOf(0x0607), "LineBottomStyle:lineBottomFillBlipFlags");
        propertyNames.put(Integer.valueOf(0x0608), "LineBottomStyle:lineBottomFillWidth");
        propertyNames.put(Integer.valueOf(0x0609), "LineBottomStyle:lineBottomFillHeight");
        propertyNames.put(Integer.valueOf(0x060A), "LineBottomStyle:lineBottomFillDztype");
        propertyNames.put(Integer.valueOf(0x060B), "LineBottomStyle:lineBottomWidth");
        propertyNames.put(Integer.valueOf(0x060C), "LineBottomStyle:lineBottomMiterLimit");
        propertyNames.put(Integer.valueOf(0x060D), "LineBottomStyle:lineBottomStyle");
        propertyNames.put(Integer.valueOf(0x060E), "LineBottomStyle:lineBottomDashing");
        propertyNames.put(Integer.valueOf(0x060F), "LineBottomStyle:lineBottomDashStyle");
        propertyNames.put(Integer.valueOf(0x0610), "LineBottomStyle:lineBottomStartArrowhead");
        propertyNames.put(Integer.valueOf(0x0611), "LineBottomStyle:lineBottomEndArrowhead");
        propertyNames.put(Integer.valueOf(0x0612), "LineBottomStyle:lineBottomStartArrowWidth");
        propertyNames.put(Integer.valueOf(0x0613), "LineBottomStyle:lineBottomStartArrowLength");
        propertyNames.put(Integer.valueOf(0x0614), "LineBottomStyle:lineBottomEndArrowWidth");
        propertyNames.put(Integer.valueOf(0x0615), "LineBottomStyle:lineBottomEndArrowLength");
        propertyNames.put(Integer.valueOf(0x0616), "LineBottomStyle:lineBottomJoinStyle");
        propertyNames.put(Integer.valueOf(0x0617), "LineBottomStyle:lineBottomEndCapStyle");
        propertyNames.put(Integer.valueOf(0x0619), "LineBottomStyle:lineBottomColorExt");
        propertyNames.put(Integer.valueOf(0x061B), "LineBottomStyle:lineBottomColorExtMod");
        propertyNames.put(Integer.valueOf(0x061D), "LineBottomStyle:lineBottomBackColorExt");
        propertyNames.put(Integer.valueOf(0x061F), "LineBottomStyle:lineBottomBackColorExtMod");
        propertyNames.put(Integer.valueOf(0x063F), "LineBottomStyle:BottomLineStyleBooleanProperties");

        // Web Component
        propertyNames.put(Integer.valueOf(0x0680), "WebComponent:webComponentWzHtml");
        // The block 0x0640-0x067F is unnamed, and WebComponent uses only three ids plus its
        // boolean id at 0x06BF.
        propertyNames.put(Integer.valueOf(0x0681), "WebComponent:webComponentWzName");
        propertyNames.put(Integer.valueOf(0x0682), "WebComponent:webComponentWzUrl");
        propertyNames.put(Integer.valueOf(0x06BF), "WebComponent:WebComponentBooleanProperties");

        // Ink
        propertyNames.put(Integer.valueOf(0x0700), "Ink:pInkData");
        propertyNames.put(Integer.valueOf(0x073F), "Ink:InkBooleanProperties");

        // SignatureLine
        propertyNames.put(Integer.valueOf(0x0781), "SignatureLine:wzSigSetupId");
        // SignatureLine starts at 0x0781. 0x0780 has no name.
        propertyNames.put(Integer.valueOf(0x0782), "SignatureLine:wzSigSetupProvId");
        propertyNames.put(Integer.valueOf(0x0783), "SignatureLine:wzSigSetupSuggSigner");
        propertyNames.put(Integer.valueOf(0x0784), "SignatureLine:wzSigSetupSuggSigner2");
        propertyNames.put(Integer.valueOf(0x0785), "SignatureLine:wzSigSetupSuggSignerEmail");
        propertyNames.put(Integer.valueOf(0x0786), "SignatureLine:wzSigSetupSignInst");
        propertyNames.put(Integer.valueOf(0x0787), "SignatureLine:wzSigSetupAddlXml");
        propertyNames.put(Integer.valueOf(0x0788), "SignatureLine:wzSigSetupProvUrl");
        propertyNames.put(Integer.valueOf(0x07BF), "SignatureLine:SignatureLineBooleanProperties");

        // GroupShape2
        propertyNames.put(Integer.valueOf(0x07C0), "GroupShape2:pctHoriz");
        // GroupShape2 has no boolean entry. Its highest id, 0x07C5, is well inside the 14-bit
        // range, so getOpid can produce every key in the table.
        propertyNames.put(Integer.valueOf(0x07C1), "GroupShape2:pctVert");
        propertyNames.put(Integer.valueOf(0x07C2), "GroupShape2:pctHorizPos");
        propertyNames.put(Integer.valueOf(0x07C3), "GroupShape2:pctVertPos");
        propertyNames.put(Integer.valueOf(0x07C4), "GroupShape2:sizerelh");
        propertyNames.put(Integer.valueOf(0x07C5), "GroupShape2:sizerelv");
    }


    /**
     * Leaves the id, flags and operand at zero and the complex part null. readHeader is expected
     * next to fill them from a stream.
     */
    public OfficeArtFOPTE() {
    }

    /**
     * Builds an entry that is complex when complexPart is non-null. The id is cut to 14 bits, so
     * any flag bits passed in opid are dropped. For example, opid 0xC145 becomes 0x0145 before the
     * complex bit is added. With null bytes the result is a simple entry with operand 0 and no
     * flags.
     */
    public OfficeArtFOPTE(int opid, byte[] complexPart) {
        _opidAndFlags = (short) (opid & 0x3FFF);
        // The compound |= on a short narrows back implicitly. Setting bit 15 makes the stored
        // value negative: 0x0145 becomes (short)0x8145, which is -32443.
        if (complexPart != null)
            _opidAndFlags |= 0x8000; // isComplex flag
        // The operand equals the byte count, so writeHeader, getComplexSize and getSize all agree.
        // An empty array still gives a complex entry, with operand 0 and a size of 6.
        this._op = (complexPart != null) ? complexPart.length : 0;
        this._complexPart = complexPart;
    }

    /**
     * Builds a simple entry with a 32-bit operand. The complex flag is never set here, so
     * writeComplexPart writes nothing for it and getSize returns 6.
     */
    public OfficeArtFOPTE(short opid, int operand) {
        _opidAndFlags = (short) (opid & 0x3FFF);
        // The test uses the unmasked opid, so the blip flag is set only when the caller passes
        // exactly 0x0186 or 0x0104.
        if (opid == 0x0186 || opid == 0x0104)
            _opidAndFlags |= 0x4000; // isBlip flag

        _op = operand;
    }

    /**
     * Reads the complex bytes for this entry at the stream's current position. readHeader must
     * have run first, because both the flag check and the length come from the header fields. For
     * simple entries nothing is read and _complexPart keeps whatever it held.
     */
    public void readComplexPart(PoiDocumentStream docStream, boolean adjustPath) {
        if (isComplex()) {
            // For id 0x0145 with adjustPath set, the operand itself is raised. The block read is
            // six bytes longer, and later calls to writeHeader, getOperand and getComplexSize
            // report the raised length. For example, a header operand of 24 reads 30 bytes. A
            // second call would raise the operand by another six.
            if (getOpid() == 0x0145 && adjustPath) {
                _op += 6;
            }

            // The array is sized straight from the header operand. A negative operand makes array
            // creation throw NegativeArraySizeException before anything is read.
            _complexPart = new byte[_op];
            // Reads into the freshly sized array, which replaces any earlier _complexPart.
            docStream.read(_complexPart);
        }
    }

    /**
     * Writes the six-byte header in the same order readHeader takes it: the packed id-and-flags
     * word, then the operand. The complex bytes are not included; writeComplexPart emits them in a
     * separate call.
     */
    public void writeHeader(OLEOutputStream2 escherStream) throws IOException {
        escherStream.writeShort(_opidAndFlags);
        escherStream.writeDword(_op);
    }

    /**
     * Tests bit 14 of the packed word. Only the (short, int) constructor sets it here, but
     * readHeader can load it from a stream.
     */
    public boolean isBlip() {
        return (_opidAndFlags & 0x4000) != 0;
    }

    /**
     * Uses the header operand, not _complexPart.length. After readComplexPart or the byte-array
     * constructor the two are equal. For simple entries the operand is a value rather than a size,
     * hence the 0.
     */
    public int getComplexSize() {
        return isComplex() ? _op : 0;
    }

    public byte[] getComplexPart() {
        return _complexPart;
    }

    /**
     * The short is sign-extended on promotion, and the mask strips the extension and both flag
     * bits. For example, (short)0xC186 gives 0x0186, which is 390.
     */
    public int getOpid()					{ return _opidAndFlags & 0x3FFF; }
    /**
     * Returns the raw operand for every kind of entry. For a complex entry this is the byte count,
     * including the six-byte raise for an adjusted 0x0145 path.
     */
    public int getOperand() {
        return _op;
    }

    /**
     * Reads two bytes into the packed word and four into the operand, the same order writeHeader
     * uses. It leaves _complexPart untouched, so complex entries still need readComplexPart
     * afterwards. An EOFStreamException from getShort or getInt passes to the caller, and a
     * failure in getInt leaves the new packed word already stored.
     */
    public void readHeader(PoiDocumentStream docStream) throws EOFStreamException {
        _opidAndFlags = docStream.getShort();
        _op = docStream.getInt();
    }

    /**
     * Emits the complex bytes only when the complex flag is set. Together with writeHeader, the
     * total written equals getSize whenever _complexPart is null exactly when the entry is simple.
     */
    public void writeComplexPart(OLEOutputStream2 escherStream) throws IOException {
        if (isComplex()) {
            // The assertion states the rule that complex entries carry their bytes by the time
            // they are written. It is checked only when assertions are enabled (-ea).
            assert _complexPart != null;
            escherStream.write(_complexPart);
        }
    }

    /**
     * Keeps only the two flag bits, as a non-negative int: 16384 for blip, 32768 for complex and
     * 49152 for both. The mask also clears the sign-extension bits of the promoted short.
     */
    public int getFlags() {
        return _opidAndFlags & 0xC000;
    }

    /**
     * Header plus block length. For example, a complex entry with a 10-byte block gives 16, and a
     * simple entry gives 6. It counts _complexPart whenever that array is non-null, rather than
     * checking the flag.
     */
    public int getSize() {
        final int headerSize = 6;
        return (_complexPart == null) ? headerSize : _complexPart.length + headerSize;
    }

    /**
     * Tests bit 15 of the packed word. It decides whether readComplexPart reads, whether
     * writeComplexPart writes, and whether toString dumps the block.
     */
    public boolean isComplex() {
        return (_opidAndFlags & 0x8000) != 0;
    }

    @Override
    public String toString() {
        // Every branch of the switch assigns value, including default, so the method never returns
        // null.
        String value = null;
        switch (getOpid()) {
            // Each of the eight expanded cases starts with prop:name op:decimal, then, for each
            // set bit that has a case, appends that bit's name followed by a comma. Set bits
            // without a case add nothing. These branches print neither the flags nor any complex
            // bytes.
            case 0x007F:
                value = "prop:" + propertyNames.get(Integer.valueOf(0x007F)) + " op:" + _op;
                // Tests bits 0 to 31 of the operand. >> on an int is arithmetic, but & 1 keeps
                // only the tested bit, so bit 31 of a negative operand still reads as 1.
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 0:
                            // The names pair each low bit n with an fUse-prefixed name at bit
                            // n+16. For example, operand 0x00010001 (65537) yields "
                            // fLockAgainstGrouping, fUsefLockAgainstGrouping,".
                            if (((_op >> i) & 1) == 1) value += " fLockAgainstGrouping,";
                            break;
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " fLockAdjustHandles,";
                            break;
                        case 2:
                            if (((_op >> i) & 1) == 1) value += " fLockText,";
                            break;
                        case 3:
                            if (((_op >> i) & 1) == 1) value += " fLockVertices,";
                            break;
                        case 4:
                            if (((_op >> i) & 1) == 1) value += " fLockCropping,";
                            break;
                        case 5:
                            if (((_op >> i) & 1) == 1) value += " fLockAgainstSelect,";
                            break;
                        case 6:
                            if (((_op >> i) & 1) == 1) value += " fLockPosition,";
                            break;
                        case 7:
                            if (((_op >> i) & 1) == 1) value += " fLockAspectRatio,";
                            break;
                        case 8:
                            if (((_op >> i) & 1) == 1) value += " fLockRotation,";
                            break;
                        case 9:
                            if (((_op >> i) & 1) == 1) value += " fLockAgainstUngrouping,";
                            break;
                        // Bits 10-15 and 26-31 have no case in this set, so they never show by
                        // name even when set.
                        case 16:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockAgainstGrouping,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockAdjustHandles,";
                            break;
                        case 18:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockText,";
                            break;
                        case 19:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockVertices,";
                            break;
                        case 20:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockCropping,";
                            break;
                        case 21:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockAgainstSelect,";
                            break;
                        case 22:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockPosition,";
                            break;
                        case 23:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockAspectRatio,";
                            break;
                        case 24:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockRotation,";
                            break;
                        case 25:
                            if (((_op >> i) & 1) == 1) value += " fUsefLockAgainstUngrouping,";
                            break;

                    }
                }
                break;
            case 0x00FF:
                // Every bit has a name in this set, so each set bit appears. For example, operand
                // 0x20 (32) has only bit 5 set and appends " gtextFBold,".
                value = "prop:" + propertyNames.get(Integer.valueOf(0x00FF)) + " op:" + _op;
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 0:
                            if (((_op >> i) & 1) == 1) value += " gtextFStrikethrough,";
                            break;
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " gtextFSmallcaps,";
                            break;
                        case 2:
                            if (((_op >> i) & 1) == 1) value += " gtextFShadow,";
                            break;
                        case 3:
                            if (((_op >> i) & 1) == 1) value += " gtextFUnderline,";
                            break;
                        case 4:
                            if (((_op >> i) & 1) == 1) value += " gtextFItalic,";
                            break;
                        case 5:
                            if (((_op >> i) & 1) == 1) value += " gtextFBold,";
                            break;
                        case 6:
                            if (((_op >> i) & 1) == 1) value += " gtextFDxMeasure,";
                            break;
                        case 7:
                            if (((_op >> i) & 1) == 1) value += " gtextFNormalize,";
                            break;
                        case 8:
                            if (((_op >> i) & 1) == 1) value += " gtextFBestFit,";
                            break;
                        case 9:
                            if (((_op >> i) & 1) == 1) value += " gtextFShrinkFit,";
                            break;
                        case 10:
                            if (((_op >> i) & 1) == 1) value += " gtextFStretch,";
                            break;
                        case 11:
                            if (((_op >> i) & 1) == 1) value += " gtextFTight,";
                            break;
                        case 12:
                            if (((_op >> i) & 1) == 1) value += " gtextFKern,";
                            break;
                        case 13:
                            if (((_op >> i) & 1) == 1) value += " gtextFVertical,";
                            break;
                        case 14:
                            // Bit 14 pairs with bit 30 (fUsefGtext) under the same n+16 rule as
                            // the rest of this set.
                            if (((_op >> i) & 1) == 1) value += " fGtext,";
                            break;
                        case 15:
                            if (((_op >> i) & 1) == 1) value += " gtextFReverseRows,";
                            break;
                        case 16:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFStrikethrough,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFSmallcaps,";
                            break;
                        case 18:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFShadow,";
                            break;
                        case 19:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFUnderline,";
                            break;
                        case 20:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFItalic,";
                            break;
                        case 21:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFBold,";
                            break;
                        case 22:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFDxMeasure,";
                            break;
                        case 23:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFNormalize,";
                            break;
                        case 24:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFBestFit,";
                            break;
                        case 25:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFShrinkFit,";
                            break;
                        case 26:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFStretch,";
                            break;
                        case 27:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFTight,";
                            break;
                        case 28:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFKern,";
                            break;
                        case 29:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFVertical,";
                            break;
                        case 30:
                            if (((_op >> i) & 1) == 1) value += " fUsefGtext,";
                            break;
                        case 31:
                            if (((_op >> i) & 1) == 1) value += " fUsegtextFReverseRows,";
                            break;

                    }
                }
                break;
            case 0x017F:
                // The lookup uses getOpid, which here always equals 0x017F, so it finds the same
                // key a literal would. Bits 6-15 and 22-31 are ignored.
                value = "prop:" + propertyNames.get(Integer.valueOf(getOpid())) + " op:" + _op;
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 0:
                            if (((_op >> i) & 1) == 1) value += " fFillOK,";
                            break;
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " fFillShadeShapeOK,";
                            break;
                        case 2:
                            if (((_op >> i) & 1) == 1) value += " fGtextOK,";
                            break;
                        case 3:
                            if (((_op >> i) & 1) == 1) value += " fLineOK,";
                            break;
                        case 4:
                            if (((_op >> i) & 1) == 1) value += " f3DOK,";
                            break;
                        case 5:
                            if (((_op >> i) & 1) == 1) value += " fShadowOK,";
                            break;
                        case 16:
                            if (((_op >> i) & 1) == 1) value += " fUsefFillOK,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsefFillShadeShapeOK,";
                            break;
                        case 18:
                            if (((_op >> i) & 1) == 1) value += " fUsefGtextOK,";
                            break;
                        case 19:
                            if (((_op >> i) & 1) == 1) value += " fUsefLineOK,";
                            break;
                        case 20:
                            if (((_op >> i) & 1) == 1) value += " fUsef3DOK,";
                            break;
                        case 21:
                            if (((_op >> i) & 1) == 1) value += " fUsefShadowOK,";
                            break;
                    }
                }
                break;
            case 0x01BF:
                // Pairs bits 0-6 with bits 16-22. For example, operand 0x00100010 (1048592) sets
                // bits 4 and 20 and appends " fFilled, fUseFilled,".
                value = "prop:" + propertyNames.get(Integer.valueOf(getOpid())) + " op:" + _op;
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 0:
                            if (((_op >> i) & 1) == 1) value += " fNoFillHitTest,";
                            break;
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " fillUseRect,";
                            break;
                        case 2:
                            if (((_op >> i) & 1) == 1) value += " fillShape,";
                            break;
                        case 3:
                            if (((_op >> i) & 1) == 1) value += " fHitTestFill,";
                            break;
                        case 4:
                            if (((_op >> i) & 1) == 1) value += " fFilled,";
                            break;
                        case 5:
                            if (((_op >> i) & 1) == 1) value += " fUseShapeAnchor,";
                            break;
                        case 6:
                            if (((_op >> i) & 1) == 1) value += " fRecolorFillAsPicture,";
                            break;

                        case 16:
                            if (((_op >> i) & 1) == 1) value += " fUseNoFillHitTest,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsefillUseRect,";
                            break;
                        case 18:
                            if (((_op >> i) & 1) == 1) value += " fUsefillShape,";
                            break;
                        case 19:
                            if (((_op >> i) & 1) == 1) value += " fUseHitTestFill,";
                            break;
                        case 20:
                            if (((_op >> i) & 1) == 1) value += " fUseFilled,";
                            break;
                        case 21:
                            if (((_op >> i) & 1) == 1) value += " fUseUseShapeAnchor,";
                            break;
                        case 22:
                            if (((_op >> i) & 1) == 1) value += " fUseRecolorFillAsPicture,";
                            break;
                    }
                }
                break;
            case 0x023F:
                // Only bits 0, 1, 16 and 17 are named. For example, operand 0x00030002 (196610)
                // sets bits 1, 16 and 17 and appends " fShadow, fUsefshadowObscured,
                // fUsefShadow,".
                value = "prop:" + propertyNames.get(Integer.valueOf(0x023F)) + " op:" + _op;
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 0:
                            if (((_op >> i) & 1) == 1) value += " fshadowObscured,";
                            break;
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " fShadow,";
                            break;
                        case 16:
                            if (((_op >> i) & 1) == 1) value += " fUsefshadowObscured,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsefShadow,";
                            break;
                    }
                }
                break;
            case 0x03BF:
                // All 32 bits are named here, with bits 0-15 paired to bits 16-31 in the same
                // order.
                value = "prop:" + propertyNames.get(Integer.valueOf(0x03BF)) + " op:" + _op;
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 0:
                            if (((_op >> i) & 1) == 1) value += " fPrint,";
                            break;
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " fHidden,";
                            break;
                        case 2:
                            if (((_op >> i) & 1) == 1) value += " fOneD,";
                            break;
                        case 3:
                            if (((_op >> i) & 1) == 1) value += " fIsButton,";
                            break;
                        case 4:
                            if (((_op >> i) & 1) == 1) value += " fOnDblClickNotify,";
                            break;
                        case 5:
                            if (((_op >> i) & 1) == 1) value += " fBehindDocument,";
                            break;
                        case 6:
                            if (((_op >> i) & 1) == 1) value += " fEditedWrap,";
                            break;
                        case 7:
                            if (((_op >> i) & 1) == 1) value += " fScriptAnchor,";
                            break;
                        case 8:
                            if (((_op >> i) & 1) == 1) value += " fReallyHidden,";
                            break;
                        case 9:
                            if (((_op >> i) & 1) == 1) value += " fAllowOverlap,";
                            break;
                        case 10:
                            if (((_op >> i) & 1) == 1) value += " fUserDrawn,";
                            break;
                        case 11:
                            if (((_op >> i) & 1) == 1) value += " fHorizRule,";
                            break;
                        case 12:
                            if (((_op >> i) & 1) == 1) value += " fNoshadeHR,";
                            break;
                        case 13:
                            if (((_op >> i) & 1) == 1) value += " fStandardHR,";
                            break;
                        case 14:
                            if (((_op >> i) & 1) == 1) value += " fIsBullet,";
                            break;
                        case 15:
                            if (((_op >> i) & 1) == 1) value += " fLayoutInCell,";
                            break;

                        case 16:
                            if (((_op >> i) & 1) == 1) value += " fUsefPrint,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsefHidden,";
                            break;
                        case 18:
                            if (((_op >> i) & 1) == 1) value += " fUsefOneD,";
                            break;
                        case 19:
                            if (((_op >> i) & 1) == 1) value += " fUsefIsButton,";
                            break;
                        case 20:
                            if (((_op >> i) & 1) == 1) value += " fUsefOnDblClickNotify,";
                            break;
                        case 21:
                            if (((_op >> i) & 1) == 1) value += " fUsefBehindDocument,";
                            break;
                        case 22:
                            if (((_op >> i) & 1) == 1) value += " fUsefEditedWrap,";
                            break;
                        case 23:
                            if (((_op >> i) & 1) == 1) value += " fUsefScriptAnchor,";
                            break;
                        case 24:
                            if (((_op >> i) & 1) == 1) value += " fUsefReallyHidden,";
                            break;
                        case 25:
                            if (((_op >> i) & 1) == 1) value += " fUsefAllowOverlap,";
                            break;
                        case 26:
                            if (((_op >> i) & 1) == 1) value += " fUsefUserDrawn,";
                            break;
                        case 27:
                            if (((_op >> i) & 1) == 1) value += " fUsefHorizRule,";
                            break;
                        case 28:
                            if (((_op >> i) & 1) == 1) value += " fUsefNoshadeHR,";
                            break;
                        case 29:
                            if (((_op >> i) & 1) == 1) value += " fUsefStandardHR,";
                            break;
                        case 30:
                            if (((_op >> i) & 1) == 1) value += " fUsefIsBullet,";
                            break;
                        case 31:
                            if (((_op >> i) & 1) == 1) value += " fUsefLayoutInCell,";
                            break;

                    }
                }
                break;
            case 0x043F:
                // Only bits 1, 2, 17 and 18 are named. For example, operand 0x00020002 appends "
                // fFakeMaster, fUsefFakeMaster,", while bit 0 on its own adds nothing.
                value = "prop:" + propertyNames.get(Integer.valueOf(0x043F)) + " op:" + _op;
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " fFakeMaster,";
                            break;
                        case 2:
                            if (((_op >> i) & 1) == 1) value += " fOleFromHtml,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsefFakeMaster,";
                            break;
                        case 18:
                            if (((_op >> i) & 1) == 1) value += " fUsefOleFromHtml,";
                            break;
                    }
                }
                break;
            case 0x053F:
                // Bits 0-3 pair with bits 16-19. For example, operand 0x000A (10) sets bits 1 and
                // 3 and appends " fDoLayout, fDoFormat,".
                value = "prop:" + propertyNames.get(Integer.valueOf(0x053F)) + " op:" + _op;
                for (int i = 0; i < 32; i++) {
                    switch (i) {
                        case 0:
                            if (((_op >> i) & 1) == 1) value += " fPseudoInline,";
                            break;
                        case 1:
                            if (((_op >> i) & 1) == 1) value += " fDoLayout,";
                            break;
                        case 2:
                            if (((_op >> i) & 1) == 1) value += " fReverse,";
                            break;
                        case 3:
                            if (((_op >> i) & 1) == 1) value += " fDoFormat,";
                            break;

                        case 16:
                            if (((_op >> i) & 1) == 1) value += " fUsefPseudoInline,";
                            break;
                        case 17:
                            if (((_op >> i) & 1) == 1) value += " fUsefDoLayout,";
                            break;
                        case 18:
                            if (((_op >> i) & 1) == 1) value += " fUsefReverse,";
                            break;
                        case 19:
                            if (((_op >> i) & 1) == 1) value += " fUsefDoFormat,";
                            break;
                    }
                }
                break;
            default:
                // Used for every id without an expansion. The name prints as null for ids missing
                // from the table, and flags print in decimal as getFlags returns them, such as
                // 32768 for a complex entry.
                value = "prop:" + propertyNames.get(Integer.valueOf(getOpid())) + " flags:" + getFlags() + " op:" + _op;
                // The blip marker comes from bit 14 alone. Only the (short, int) constructor sets
                // it, and only for ids 0x0186 and 0x0104, unless readHeader loaded it.
                if (isBlip()) {
                    value += " Blip";
                }
                // The dump reads _complexPart, so for a complex entry it relies on readComplexPart
                // or the byte-array constructor having filled it.
                if (isComplex()) {
                    value += " Complex";
                    value += " data: ";
                    // Each byte is printed unsigned via & 0xFF, so a stored -1 prints as 255. One
                    // space-prefixed number is appended per byte.
                    for (int i = 0; i < _complexPart.length; i++) {
                        value += " " + (_complexPart[i] & 0xFF);
                    }
                }
                break;
        }

        // The result always begins with prop: and, for expanded sets, ends with a trailing comma
        // whenever at least one named bit is set.
        return value;
    }

}
