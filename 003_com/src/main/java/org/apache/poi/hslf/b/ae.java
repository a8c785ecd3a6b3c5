/*
 * Maps a numeric shape type to a display name, using a fixed table for low type numbers and the
 * switch below for anything outside it.
 */
package org.apache.poi.hslf.b;

/**
 * Names of the shape types.
 */
public class ae {

    /**
     * Each entry's position in the array is its shape type number, so inserting or removing an
     * entry shifts the name of every later type; for example, index 3 is Ellipse and index 20 is
     * Line.
     */
    private static final String[] NAMES = {
        "NotPrimitive", "Rectangle", "RoundRectangle", "Ellipse", "Diamond", "IsocelesTriangle",
        "RightTriangle", "Parallelogram", "Trapezoid", "Hexagon", "Octagon", "Plus", "Star", "Arrow",
        "ThickArrow", "HomePlate", "Cube", "Balloon", "Seal", "Arc", "Line", "Plaque", "Can", "Donut",
        "TextSimple", "TextOctagon", "TextHexagon", "TextCurve", "TextWave", "TextRing",
        "TextOnCurve", "TextOnRing", "StraightConnector1", "BentConnector2", "BentConnector3",
        "BentConnector4", "BentConnector5", "CurvedConnector2", "CurvedConnector3",
        "CurvedConnector4", "CurvedConnector5", "Callout1", "Callout2", "Callout3", "AccentCallout1",
        "AccentCallout2", "AccentCallout3", "BorderCallout1", "BorderCallout2", "BorderCallout3",
        "AccentBorderCallout1", "AccentBorderCallout2", "AccentBorderCallout3", "Ribbon", "Ribbon2",
        "Chevron", "Pentagon", "NoSmoking", "Seal8", "Seal16", "Seal32", "WedgeRectCallout",
        "WedgeRRectCallout", "WedgeEllipseCallout", "Wave", "FoldedCorner", "LeftArrow", "DownArrow",
        "UpArrow", "LeftRightArrow", "UpDownArrow", "IrregularSeal1", "IrregularSeal2",
        "LightningBolt", "Heart", "PictureFrame", "QuadArrow", "LeftArrowCallout",
        "RightArrowCallout", "UpArrowCallout", "DownArrowCallout", "LeftRightArrowCallout",
        "UpDownArrowCallout", "QuadArrowCallout", "Bevel", "LeftBracket", "RightBracket",
        "LeftBrace", "RightBrace", "LeftUpArrow", "BentUpArrow", "BentArrow", "Seal24",
        "StripedRightArrow", "NotchedRightArrow", "BlockArc", "SmileyFace", "VerticalScroll",
        "HorizontalScroll", "CircularArrow", "NotchedCircularArrow", "UturnArrow",
        "CurvedRightArrow", "CurvedLeftArrow", "CurvedUpArrow", "CurvedDownArrow", "CloudCallout",
        "EllipseRibbon", "EllipseRibbon2", "FlowChartProcess", "FlowChartDecision",
        "FlowChartInputOutput", "FlowChartPredefinedProcess", "FlowChartInternalStorage",
        "FlowChartDocument", "FlowChartMultidocument", "FlowChartTerminator", "FlowChartPreparation",
        "FlowChartManualInput", "FlowChartManualOperation", "FlowChartConnector", "FlowChartPunchedCard",
        "FlowChartPunchedTape", "FlowChartSummingJunction", "FlowChartOr", "FlowChartCollate",
        "FlowChartSort", "FlowChartExtract", "FlowChartMerge", "FlowChartOfflineStorage",
        "FlowChartOnlineStorage", "FlowChartMagneticTape", "FlowChartMagneticDisk",
        "FlowChartMagneticDrum", "FlowChartDisplay", "FlowChartDelay",
    };

    /**
     * Never returns null, since every input ends in the table, a named case or the generated
     * fallback.
     */
    public static String yR(int type) {
        // This bounds check keeps negative or too-large types from throwing
        // ArrayIndexOutOfBoundsException and sends them to the switch instead.
        if (type >= 0 && type < NAMES.length) {
            return NAMES[type];
        }
        // Only 201 and 202 have names outside the table, so a type past the table's end other than
        // these, or any negative type, gets the generated form: -1 gives "Shape-1" and 500 gives
        // "Shape500".
        switch (type) {
            case 201:
                return "HostControl";
            case 202:
                return "TextBox";
            default:
                return "Shape" + type;
        }
    }
}
