/*
 * Converts shape geometry between an Office Art option table and the document model's shape
 * properties. buildPathString walks the segment entries of option 326, consuming vertices from
 * option 325 in order, to produce a path string of command letters and coordinates; parseFormulas
 * decodes option 342 records into FormulaElements through toFormulaParam. writePathData goes the
 * other way: it turns each path command into a segment entry via createSegment and into vertex
 * points via the formula evaluator, carries the current point through advancePoint for relative
 * commands, and stores both arrays as options 325 and 326. writeFormulas stores one record per
 * formula, built by toFormulaRecord and toParamValue, as option 342; those two converters share
 * inverse lookup tables.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

import android.graphics.Point;
import android.util.SparseIntArray;

import com.fenlerel.office.util.MutableBoolean;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPT;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPTE;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.view.shape.ShapeFormulaEvaluator;

import java.util.ArrayList;

public class ShapeGeometryConverter
{
    /**
     * Indexed by path command instruction 0 to 18. Entries 0 to 7 are segment types (2 move, 0
     * line, 1 curve, 3 close, 4 end, with 5 to 7 repeating move, line and curve for the relative
     * instructions), which buildPathString writes as m, l, c, x and e. Entries 8 to 18 are escape
     * subtypes; for example, instruction 10 gives subtype 1, written as "ae".
     */
    static final byte[] SEGMENT_TYPE_MAP = {2, 0, 1, 3, 4, 2, 0, 1, 10, 11, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Maps option ids to formula parameter types for toFormulaParam, for example option 320 to
     * type 4. PARAM_ID_TO_FOPT holds the same pairs reversed for toParamValue, so both tables must
     * change together.
     */
    static final SparseIntArray FOPT_TO_PARAM_ID;
    static final SparseIntArray PARAM_ID_TO_FOPT;
    static
    {
        FOPT_TO_PARAM_ID = new SparseIntArray();
        FOPT_TO_PARAM_ID.put(320, 4);
        FOPT_TO_PARAM_ID.put(321, 5);
        FOPT_TO_PARAM_ID.put(322, 2);
        FOPT_TO_PARAM_ID.put(323, 3);
        FOPT_TO_PARAM_ID.put(339, 6);
        FOPT_TO_PARAM_ID.put(340, 7);
        FOPT_TO_PARAM_ID.put(1271, 10);
        FOPT_TO_PARAM_ID.put(1272, 11);
        FOPT_TO_PARAM_ID.put(1273, 12);
        FOPT_TO_PARAM_ID.put(1276, 13);
        FOPT_TO_PARAM_ID.put(1277, 14);
        FOPT_TO_PARAM_ID.put(1278, 15);
        FOPT_TO_PARAM_ID.put(1279, 16);

        PARAM_ID_TO_FOPT = new SparseIntArray();
        PARAM_ID_TO_FOPT.put(4, 320);
        PARAM_ID_TO_FOPT.put(5, 321);
        PARAM_ID_TO_FOPT.put(2, 322);
        PARAM_ID_TO_FOPT.put(3, 323);
        PARAM_ID_TO_FOPT.put(6, 339);
        PARAM_ID_TO_FOPT.put(7, 340);
        PARAM_ID_TO_FOPT.put(10, 1271);
        PARAM_ID_TO_FOPT.put(11, 1272);
        PARAM_ID_TO_FOPT.put(12, 1273);
        PARAM_ID_TO_FOPT.put(13, 1276);
        PARAM_ID_TO_FOPT.put(14, 1277);
        PARAM_ID_TO_FOPT.put(15, 1278);
        PARAM_ID_TO_FOPT.put(16, 1279);
    }

    /**
     * Converts the param type and param value to a shape geometry parameter ID
     * @param type Parameter type
     * @param value Parameter value
     * @return Shape geometry parameter ID
     */
    protected static int toParamValue(Byte type, Integer value)
    {
        int shapeFormulaParameter;

        // Types 1 and 0 add an index offset into a numeric range, type 17 keeps a literal value,
        // and every other type stands for one option whose id alone is stored. Examples: type 0
        // with value 3 gives 1027, type 1 with value 2 gives 329, and type 4 gives 320.
        if (type.byteValue() == 1)
            shapeFormulaParameter = value + 327;
        else if (type.byteValue() == 0)
            shapeFormulaParameter = value + 1024;
        else if (type.byteValue() == 17)
            shapeFormulaParameter = value;
        else
        {
            // The value is not unboxed on this branch, so the null value that toFormulaParam
            // stores for these types is accepted. The -1 default marks a type missing from the
            // table.
            Short fopt = (short)PARAM_ID_TO_FOPT.get(type.byteValue(), -1);
            assert fopt != -1;
            shapeFormulaParameter = fopt;
        }
        return shapeFormulaParameter;
    }

    /**
     * Advances the last point
     * @param segment The segment currently processed
     * @param lastPoint The point to be advanced
     * @param evaluator Formula evaluator
     */
    protected static Point advancePoint(PathCommand segment, Point lastPoint, ShapeFormulaEvaluator evaluator)
    {
        // Returns a new Point for commands that move the pen and the given lastPoint for all
        // others. The caller's Point is never modified, so the caller must use the returned value.
        switch (segment.getInstruction())
        {
            // Move and line commands end at their single absolute coordinate pair.
            case 0:
            case 1:
            {
                float[] values = evaluator.getCommandValues(segment);
                int x = (int)values[0];
                int y = (int)values[1];
                lastPoint = new Point(x, y);
                break;
            }

            // A curve carries three pairs; its end point is the third pair, at indices 4 and 5.
            case 2:
            {
                float[] values = evaluator.getCommandValues(segment);
                int x = (int)values[4];
                int y = (int)values[5];
                lastPoint = new Point(x, y);
                break;
            }

            // Relative move and line commands add their pair to the current point, so (100,50)
            // plus (10,-5) gives (110,45).
            case 5:
            case 6:
            {
                float[] values = evaluator.getCommandValues(segment);
                int x = lastPoint.x + (int)values[0];
                int y = lastPoint.y + (int)values[1];
                lastPoint = new Point(x, y);
                break;
            }
            // For a relative curve, the offset in its third pair (indices 4 and 5) moves the
            // current point.
            case 7:
            {
                float[] values = evaluator.getCommandValues(segment);
                int x = lastPoint.x + (int)values[4];
                int y = lastPoint.y + (int)values[5];
                lastPoint = new Point(x, y);
                break;
            }
            // Close, end and escape commands leave the current point unchanged.
            default:
                break;
        }
        return lastPoint;
    }

    /**
     * Builds the segment-info entry for one path command and reports through relative whether the
     * command's coordinates are relative, which holds for instructions 5, 6 and 7. The instruction
     * must lie in 0 to 18, the index range of SEGMENT_TYPE_MAP; outside that range the array
     * lookup throws.
     */
    protected static PathElement createSegment(PathCommand segment, MutableBoolean relative)
    {
        byte instruction = segment.getInstruction();

        relative._value = instruction == 5 || instruction == 6 || instruction == 7;

        Byte segmentType;
        // Instructions 0 to 7 become plain segments. Higher instructions leave segmentType null
        // and are written below as escape segments.
        if (instruction >= 0 && instruction <= 7)
            segmentType = SEGMENT_TYPE_MAP[instruction];
        else
            segmentType = null;

        PathElement segment1;
        if (segmentType != null)
        {
            short count;
            switch (segmentType)
            {
                // Move and end segments carry count 0, since buildPathString emits one vertex for
                // a move and none for an end. Line, curve and close segments carry count 1; for
                // example, instruction 2 gives type 1 with count 1, which is read back as one "c"
                // with three vertices.
                case 2:
                case 4:
                    count = 0;
                    break;
                default:
                    count = 1;
                    break;
            }
            segment1 = new PathElement(segmentType, count, null);
        }
        else
        {

            assert instruction >= 8 && instruction <= 18;
            Byte subType = SEGMENT_TYPE_MAP[instruction];
            short count2;

            // The count is the number of vertices the escape consumes in buildPathString: 3 for
            // one ae or al arc, 4 for one at, ar, wa or wr arc, 0 for nf and ns, and 1 for the qx,
            // qy and qb subtypes.
            switch (subType)
            {
                case 1:
                case 2:
                    count2 = 3;
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                    count2 = 4;
                    break;

                case 10:
                case 11:
                    count2 = 0;
                    break;

                default:
                    count2 = 1;
                    break;
            }
            assert subType != null;
            // Segment type 5 marks an escape whose subtype is kept separately. For example,
            // instruction 12 gives subtype 3 with count 4, which is read back as one "at" with
            // four vertices.
            segment1 = new PathElement((byte)5, count2, subType);
        }
        return segment1;
    }

    /**
     * Encodes a FormulaElement as a formula record. The function becomes the operator, and each
     * parameter becomes a value plus a flag that is set when the parameter is not a literal (type
     * 17). Absent parameters keep value 0 and a cleared flag. For example, a type 0 parameter with
     * index 3 gives value 1027 with the flag set, while a literal 500 gives 500 with the flag
     * cleared.
     */
    protected static ShapeFlagsRecord toFormulaRecord(FormulaElement formula)
    {
        ShapeFlagsRecord formulaRecord;
        short operatorValue = (short)formula.getFunction();
        int firstValue = 0;
        int secondValue = 0;
        int thirdValue = 0;
        boolean flagBit5 = false;
        boolean flagBit6 = false;
        boolean flagBit7 = false;

        if (operatorValue == 17)
        {
            // Function 17 requires a first parameter; the second and third slots stay zero.
            flagBit5 = formula.getParam1().getType().byteValue() != 17;
            firstValue = toParamValue(formula.getParam1().getType(), formula.getParam1().getValue());

            // A plain value is written with operator 0
            formulaRecord = new ShapeFlagsRecord((short)0, firstValue, secondValue, thirdValue, flagBit5, flagBit6, flagBit7);
        }
        else
        {
            // Functions 0 to 16 may use any of the three parameters, and each null parameter is
            // skipped.
            assert (operatorValue >= 0 && operatorValue <= 16);
            if (formula.getParam1() != null)
            {
                flagBit5 = formula.getParam1().getType().byteValue() != 17;
                firstValue = toParamValue(formula.getParam1().getType(), formula.getParam1().getValue());
            }

            if (formula.getParam2() != null)
            {
                flagBit6 = formula.getParam2().getType().byteValue() != 17;
                secondValue = toParamValue(formula.getParam2().getType(), formula.getParam2().getValue());
            }

            if (formula.getParam3() != null)
            {
                flagBit7 = formula.getParam3().getType().byteValue() != 17;
                thirdValue = toParamValue(formula.getParam3().getType(), formula.getParam3().getValue());
            }
            formulaRecord = new ShapeFlagsRecord(operatorValue, firstValue, secondValue, thirdValue, flagBit5, flagBit6, flagBit7);
        }
        return formulaRecord;
    }

    /**
     * Creates a {@code String} of shape path from the segment and vertex properties
     * @param opt The option table of the shape
     * @param shapeType The path type used when there is no segment information
     * @return Shape path or {@code null} if it doesn't exist
     */
    public static String buildPathString(OfficeArtFOPT opt, int shapeType)
    {
        // Option 326 holds the segment entries and option 325 holds the vertices, the same ids
        // that writePathData stores. Only complex properties carry array data, so simple ones are
        // treated as absent.
        OfficeArtFOPTE pathSegmentInfoProperty = opt.getOption(326);
        OfficeArtFOPTE pathInfoProperty = opt.getOption(325);
        IMsoArray msoSegmentsArray = null;
        IMsoArray msoPathInfoArray = null;
        if (pathSegmentInfoProperty != null && pathSegmentInfoProperty.isComplex())
            msoSegmentsArray = new IMsoArray(PathElement.factory, pathSegmentInfoProperty.getComplexPart());
        if (pathInfoProperty != null && pathInfoProperty.isComplex())
            msoPathInfoArray = new IMsoArray(PointElement2.ELEMENT_FACTORY, pathInfoProperty.getComplexPart());
        // A geometry with segment information is always a complex path
        if (msoSegmentsArray != null && msoSegmentsArray.getItems().size() > 0)
            shapeType = 4;
        // Type 4 is driven by segment entries. Types 0 and 1 read the vertices as an open or a
        // closed polyline. Any other type yields an empty string.
        String pathString;
        switch (shapeType)
        {
            case 4:
                // Both arrays are needed here; if either is missing, null is returned.
                if (msoSegmentsArray == null || msoPathInfoArray == null)
                    return null;
                ArrayList<ArrayElement> segments = msoSegmentsArray.getItems();
                ArrayList<ArrayElement> elements = msoPathInfoArray.getItems();
                if (segments == null || elements == null)
                    return null;
                // Index of the next unused vertex; segments consume vertices strictly in order.
                int points = 0;

                pathString = "";

                for (int i = 0; i < segments.size(); i++)
                {
                    PathElement segment = (PathElement)segments.get(i);
                    short count = segment.getData();
                    // Checking requiredPoints first keeps every elements.get below within range,
                    // and a segment needing more vertices than remain makes the whole result null.
                    // For example, with 5 vertices and points at 3, a curve of count 1 needs 3
                    // more; 6 > 5, so null is returned.
                    if (points + requiredPoints(segment) > elements.size())
                        return null;

                    switch (segment.getType())
                    {
                        // A move emits exactly one vertex and ignores count, which matches the
                        // count 0 that createSegment writes for it.
                        case 2:
                            pathString += "m";
                            pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                            pathString += ",";
                            pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                            points ++;
                            break;

                        // Each unit of count is one "l" with one vertex; count 0 writes nothing.
                        case 0:
                            for (int j = 0; j < count; j++)
                            {
                                pathString += "l";
                                pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                pathString += ",";
                                pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                points++;
                            }
                            break;

                        // Each unit of count is one "c" with three vertices, the third being the
                        // end point, as advancePoint also assumes.
                        case 1:
                            for (int j = 0; j < count; j++)
                            {
                                pathString += "c";
                                pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                pathString += ",";
                                pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                pathString += ",";
                                pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).x));
                                pathString += ",";
                                pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).y));
                                pathString += ",";
                                pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).x));
                                pathString += ",";
                                pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).y));
                                points += 3;
                            }
                            break;

                        // Close and end consume no vertices.
                        case 3:
                            pathString += "x";
                            break;

                        case 4:
                            pathString += "e";
                            break;

                        // When assertions are disabled, type 6 continues into the escape handling
                        // of type 5.
                        case 6:
                            assert false;
                            // falls through
                        case 5:
                            // Each escape subtype consumes vertices exactly as requiredPoints
                            // counts them.
                            switch (segment.getEscape())
                            {
                                case 1:
                                    // count / 3 rounds down, so count 6 writes two "ae" groups of
                                    // three vertices each, and count 7 would write the same two
                                    // groups.
                                    assert (count % 3 == 0);
                                    for (int j = 0; j < count / 3; j++)
                                    {
                                        pathString += "ae";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).y));
                                        points += 3;
                                    }
                                    break;

                                // Groups alternate starting with "al", so count 6 gives "al" and
                                // then "ae".
                                case 2:
                                    assert (count % 3 == 0);
                                    for (int j = 0; j < count / 3; j++)
                                    {
                                        String prefix;
                                        if (j % 2 == 0)
                                            prefix = "al";
                                        else
                                            prefix = "ae";
                                        pathString += prefix;
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points+ 1)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).y));
                                        points += 3;
                                    }
                                    break;

                                // Each group of four vertices writes one "at"; count / 4 rounds
                                // down.
                                case 3:
                                    assert (count % 4 == 0);
                                    for (int j = 0; j < count / 4; j++)
                                    {
                                        pathString += "at";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).y));
                                        points += 4;
                                    }
                                    break;

                                // Groups of four vertices alternate between "ar" and "at",
                                // starting with "ar".
                                case 4:
                                    assert (count % 4 == 0);
                                    for (int j = 0; j < count / 4; j++)
                                    {
                                        String prefix;
                                        if (j % 2 == 0)
                                            prefix = "ar";
                                        else
                                            prefix = "at";
                                        pathString += prefix;
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).y));
                                        points += 4;
                                    }
                                    break;

                                // One "wa" is written per group of four vertices.
                                case 5:
                                    assert (count % 4 == 0);
                                    for (int j = 0; j < count / 4; j++)
                                    {
                                        pathString += "wa";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).y));
                                        points += 4;
                                    }
                                    break;

                                // Groups of four vertices alternate between "wr" and "wa",
                                // starting with "wr".
                                case 6:
                                    assert (count % 4 == 0);
                                    for (int j = 0; j < count / 4; j++)
                                    {
                                        String prefix;
                                        if (j % 2 == 0)
                                            prefix = "wr";
                                        else
                                            prefix = "wa";
                                        pathString += prefix;
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 1)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 2)).y));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points + 3)).y));
                                        points += 4;
                                    }
                                    break;

                                // Each unit of count writes one vertex, alternating "qx" and "qy",
                                // so count 3 gives qx, qy, qx.
                                case 7:
                                    for (int j = 0; j < count; j++)
                                    {
                                        String prefix;
                                        if (j % 2 == 0)
                                            prefix = "qx";
                                        else
                                            prefix = "qy";

                                        pathString += prefix;

                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));

                                        points++;
                                    }
                                    break;

                                // Same as subtype 7, but the alternation starts with "qy".
                                case 8:
                                    for (int j = 0; j < count; j++)
                                    {
                                        String prefix;
                                        if (j % 2 == 0)
                                            prefix = "qy";
                                        else
                                            prefix = "qx";

                                        pathString += prefix;
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));

                                        points++;
                                    }
                                    break;

                                // "qb" is written once. Each unit of count then reads one vertex
                                // but advances points by 2, skipping every other vertex. So count
                                // 3 reads points, points + 2 and points + 4, needing the five
                                // vertices that requiredPoints returns.
                                case 9:
                                {

                                    pathString += "qb";
                                    for (int j = 0; j < count; j++)
                                    {
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).x));
                                        pathString += ",";
                                        pathString += formatCoordinate((((PointElement2)elements.get(points)).y));
                                        points += 2;
                                    }
                                    break;
                                }

                                // nf and ns consume no vertices.
                                case 10:
                                    pathString += "nf";
                                    break;

                                case 11:
                                    pathString += "ns";
                                    break;

                                // Subtypes 12 to 22 are accepted but emit nothing and consume no
                                // vertices.
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                    break;

                                default:
                                    assert false;
                                    break;
                            }
                            break;
                        default:
                            assert false;
                            break;
                    }
                }

                // The path always ends with "e": the letter is added unless the string already
                // ends in 'e', and an empty path becomes "e". For example, "m0,0l100,0x" becomes
                // "m0,0l100,0xe".
                if (pathString.length() == 0 || pathString.charAt(pathString.length() - 1) != 'e')
                    pathString += "e";
                break;

            // Without segment entries, the vertices form a polyline: the first is a move, each
            // later one is a line, and type 1 closes the shape. For example, (0,0), (10,0),
            // (10,10) as type 1 gives "m0,0l10,0l10,10xe".
            case 0:
            case 1:
                // With no vertices there is no path, so null is returned.
                if (msoPathInfoArray == null || msoPathInfoArray.getItems() == null || msoPathInfoArray.getItems().isEmpty())
                    pathString = null;
                else
                {
                    ArrayList<ArrayElement> pathItems = msoPathInfoArray.getItems();
                    // A single vertex produces only a move followed by "e".
                    assert (pathItems.size() >= 2);

                    pathString = "";
                    pathString += "m";
                    pathString += formatCoordinate((((PointElement2)pathItems.get(0)).x));
                    pathString += ",";
                    pathString += formatCoordinate((((PointElement2)pathItems.get(0)).y));
                    for (int i = 1; i < pathItems.size(); i ++)
                    {
                        pathString += "l";
                        pathString += formatCoordinate((((PointElement2)pathItems.get(i)).x));
                        pathString += ",";
                        pathString +=  formatCoordinate((((PointElement2)pathItems.get(i)).y));
                    }
                    if (shapeType == 1)
                        pathString += "x";
                    pathString += "e";
                }
                break;

            default:
                // Unknown shape types give an empty string rather than null.
                assert (false);
                pathString = "";
        }
        return pathString;
   }

    /**
     * Returns how many vertices a segment consumes in buildPathString, so the bounds check there
     * matches its loops. Types and escapes that read no vertices give 0.
     */
    private static int requiredPoints(PathElement segment)
    {
        int count = segment.getData();
        switch (segment.getType())
        {
            case 2:
                return 1;
            case 0:
                return count;
            case 1:
                return count * 3;
            case 5:
            case 6:
                switch (segment.getEscape())
                {
                    case 1:
                    case 2:
                        // Rounded down to whole groups of three, so count 7 gives 6.
                        return count / 3 * 3;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Rounded down to whole groups of four, so count 9 gives 8.
                        return count / 4 * 4;
                    case 7:
                    case 8:
                        return count;
                    case 9:
                        // qb reads every other vertex, so its last index read is 2 × (count − 1)
                        // past the start, which requires count × 2 − 1 vertices; count 0 reads
                        // none.
                        return count > 0 ? count * 2 - 1 : 0;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Gets a shape formulas.
     * @param opt The option table associated to the shape
     * @return A collection of formulas or {@code null} if the shape doesn't have formulas
     */
    public static ArrayList<FormulaElement> parseFormulas(OfficeArtFOPT opt)
    {
        // Get the formulas
        OfficeArtFOPTE formulaProperty = opt.getOption(342);
        // Only a complex property carries the formula array, so a missing or simple property means
        // the shape has no formulas.
        IMsoArray msoFormulaArray = null;
        if (formulaProperty != null && formulaProperty.isComplex())
            msoFormulaArray = new IMsoArray(ShapeFlagsRecord.recordFactory, formulaProperty.getComplexPart());
        else
            return null;

        // Create and add formula elements to the formulas collection
        ArrayList<ArrayElement> elements = msoFormulaArray.getItems();
        if (elements == null)
            return null;
        ArrayList<FormulaElement> formulas = new ArrayList<FormulaElement>();
        // Records are converted in stored order. Each record's instance becomes the function, and
        // each value is decoded together with its flag by toFormulaParam.
        for (int i = 0; i < elements.size(); i++)
        {
            ShapeFlagsRecord formulaElement = (ShapeFlagsRecord)elements.get(i);
            assert (formulaElement.instance >= 0 && formulaElement.instance <= 16);
            formulas.add(new FormulaElement((byte)formulaElement.instance, toFormulaParam(formulaElement.firstValue, formulaElement.flagBit5), toFormulaParam(formulaElement.secondValue, formulaElement.flagBit6), toFormulaParam(formulaElement.thirdValue, formulaElement.flagBit7)));
        }
        return formulas;
    }

    /**
     * Writes the path data.
     * @param shape The shape which holds the data
     * @param opt The option table associated to the shape
     */
    public static void writePathData(Shape shape, OfficeArtFOPT opt)
    {
        ShapeFormulaEvaluator evaluator = new ShapeFormulaEvaluator(shape, null, null);
        ArrayProperty commandList = (ArrayProperty)shape.getProperty(GraphicsProperties.pathList);
        // The shape must already hold a non-empty path list.
        assert (commandList != null && commandList.size() > 0);

        IMsoArray pathInfoArray = new IMsoArray();
        IMsoArray pathSegmentInfoArray = new IMsoArray();
        // The current point starts at the origin, so a leading relative command is taken relative
        // to (0,0).
        Point lastPoint = new Point(0, 0);

        for (int i = 0; i < commandList.size(); i++)
        {
            PathCommand command = (PathCommand)commandList.getElement(i);
            // A fresh flag is created for each command; createSegment sets it for instructions 5
            // to 7.
            MutableBoolean isRel = new MutableBoolean();
            PathElement segmentEntry = createSegment(command, isRel);

            if (segmentEntry != null)
            {
                pathSegmentInfoArray.add(segmentEntry);

                float[] values;

                // Relative commands pass through translatePath with the current point before
                // storing, while absolute commands are stored as evaluated.
                if (isRel._value)
                    values = evaluator.translatePath(command, lastPoint.x, lastPoint.y);
                else
                    values = evaluator.getCommandValues(command);

                if (values != null)
                {
                    // Values are taken in pairs as vertices and truncated to int, and an odd
                    // trailing value is dropped. For example, {10.7, 20.2, 30, 40} gives (10,20)
                    // and (30,40).
                    for (int k = 0; k < values.length - 1; k += 2)
                        pathInfoArray.add(new PointElement2((int)values[k], (int)values[k + 1]));
                }
                // The current point advances only after this command's values are stored, so the
                // command's own relative values are measured from the previous point.
                lastPoint = advancePoint(command, lastPoint, evaluator);

            }
        }

        // Both arrays are serialized and stored under the option ids that buildPathString reads:
        // 325 for vertices and 326 for segments.
        byte[] pathInfoData = pathInfoArray.getData();
        byte[] pathSegmentInfoArrayData = pathSegmentInfoArray.getData();

        // Add the path data
        opt.addOption(new OfficeArtFOPTE(325, pathInfoData));
        opt.addOption(new OfficeArtFOPTE(326, pathSegmentInfoArrayData));
    }

    /**
     * Writes the formulas for the given shape.
     * @param shape The shape which holds the data
     * @param opt The option table associated to the shape
     */
    public static void writeFormulas(Shape shape, OfficeArtFOPT opt)
    {
        // Get the formulas of the shape
        ArrayProperty formulaList = (ArrayProperty)shape.getProperty(GraphicsProperties.formulas);
        // A shape without a formulas property gets no option 342.
        if (formulaList != null)
        {
            IMsoArray shapeFlagsRecordsArray = new IMsoArray();

            for (int i = 0; i < formulaList.size(); i++)
            {
                // Records are added in list order, so each formula keeps its position in the
                // stored array.
                FormulaElement formula = (FormulaElement)formulaList.getElement(i);
                shapeFlagsRecordsArray.add(toFormulaRecord(formula));
            }

            byte[] formulaListData = shapeFlagsRecordsArray.getData();
            opt.addOption(new OfficeArtFOPTE(342, formulaListData));
        }
    }

    protected static String formatCoordinate(int value)
    {
        // For example, Integer.MIN_VALUE + 5 gives "@5", while 250 gives "250".
        String coordinate;
        // The lowest 128 integer values reference formula results
        if (value >= Integer.MIN_VALUE && value <= Integer.MIN_VALUE + 127)
            coordinate = "@" + (value - Integer.MIN_VALUE);
        else
            coordinate = String.valueOf(value);

        return coordinate;
    }

    /**
     * Reverses toParamValue. An unflagged value becomes a literal of type 17. A flagged value is
     * decoded by range: 1024 to 1151 gives type 0 with index value − 1024, and 327 to 334 gives
     * type 1 with index value − 327, so 1027 gives type 0 index 3. Other values are looked up as
     * option ids, so 320 gives type 4 with a null value, and 508 yields null.
     */
    protected static FormulaParam toFormulaParam(int param, boolean useParam)
    {
        FormulaParam formulaParam = null;
        if (!useParam)
            formulaParam = new FormulaParam((byte)17, param);
        else
        {
            if (param >= 1024 && param <= 1151)
                formulaParam = new FormulaParam((byte)0, param - 1024);
            else if (param >= 327 && param <= 334)
                formulaParam = new FormulaParam((byte)1, param - 327);
            else if (param == 508)
            {
                assert false;
                return null;
            }
            else
            {
                // An option id missing from FOPT_TO_PARAM_ID gives type -1. These types store no
                // value, because toParamValue rebuilds the option id from the type alone.
                Byte type = (byte)FOPT_TO_PARAM_ID.get((short)param, -1);
                assert type != -1;
                formulaParam = new FormulaParam(type, null);
            }
        }
        return formulaParam;
    }
}
