/*
 * Defines the integer ids under which a drawing's properties are stored in a
 * HashMapElementProperties map, the Property type each id accepts, and a shared DEFAULT set of
 * starting values. Ids are handed out in declaration order from a counter, and many public names
 * are aliases that share one numbered id. A static table maps each id to its Property class, and
 * isValidProperty admits a value only when its id is in that table and the value is an instance of
 * that class. Static initialisation runs from top to bottom: first the ids, then the type table,
 * then DEFAULT and its values.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class DrawingProperties extends HashMapElementProperties 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Maps each property id to the Property class it accepts; SparseArray.get returns null for an
     * id that was never put, and isValidProperty treats that as invalid.
     */
    final private static SparseArray<Class> propertyClasses = new SparseArray<Class>();
    
    /**
     * Static fields initialise in textual order, so PROPERTY_ID_01 is 2600 and PROPERTY_ID_21 is
     * 2620. Because every id comes from this counter, none of them is a compile-time constant, and
     * none can be used as a case label in a switch.
     */
    private static int nextPropertyId = 2600;
    
    public final static int PROPERTY_ID_01 = nextPropertyId++;
    
    public final static int PROPERTY_ID_02 = nextPropertyId++;
    
    public final static int PROPERTY_ID_03 = nextPropertyId++;
    
    public final static int PROPERTY_ID_04 = nextPropertyId++;
    
    public final static int PROPERTY_ID_05 = nextPropertyId++;

    public final static int PROPERTY_ID_06 = nextPropertyId++;
        
    public final static int PROPERTY_ID_07 = nextPropertyId++;
    
    public final static int PROPERTY_ID_08 = nextPropertyId++;
    
    public final static int PROPERTY_ID_09 = nextPropertyId++;
    
    public final static int PROPERTY_ID_10 = nextPropertyId++;

    public final static int PROPERTY_ID_11 = nextPropertyId++;
        
    public final static int PROPERTY_ID_12 = nextPropertyId++;
    
    public final static int PROPERTY_ID_13 = nextPropertyId++;
    
    public final static int PROPERTY_ID_14 = nextPropertyId++;
    
    public final static int PROPERTY_ID_15 = nextPropertyId++;

    public final static int PROPERTY_ID_16 = nextPropertyId++;
    
    public final static int PROPERTY_ID_17 = nextPropertyId++;
    
    public final static int PROPERTY_ID_18 = nextPropertyId++;
    
    public final static int PROPERTY_ID_19 = nextPropertyId++;
    
    public final static int PROPERTY_ID_20 = nextPropertyId++;
    
    public final static int PROPERTY_ID_21 = nextPropertyId++;

    /**
     * Ids appended after PROPERTY_ID_21 (2621 upward); appending keeps the earlier ids stable.
     */
    public final static int WRAP_SIDE = nextPropertyId++;
    /**
     * Counting on from WRAP_SIDE at 2621, PCT_WIDTH is 2622 and the last one, CHART_XLSX_FILE, is
     * 2638.
     */
    public final static int PCT_WIDTH = nextPropertyId++;
    public final static int PCT_HEIGHT = nextPropertyId++;
    public final static int WIDTH_REL_FROM = nextPropertyId++;
    public final static int HEIGHT_REL_FROM = nextPropertyId++;
    public final static int LAYOUT_ID = nextPropertyId++;
    public final static int LAYOUT_WIDTH = nextPropertyId++;
    public final static int LAYOUT_HEIGHT = nextPropertyId++;
    public final static int LAYOUT_LEFT = nextPropertyId++;
    public final static int LAYOUT_TOP = nextPropertyId++;
    public final static int PATH_ID = nextPropertyId++;
    /** Crop insets of the picture, IntProperty. */
    public final static int CROP_LEFT = nextPropertyId++;
    public final static int CROP_TOP = nextPropertyId++;
    public final static int CROP_RIGHT = nextPropertyId++;
    public final static int CROP_BOTTOM = nextPropertyId++;
    /**
     * Unlike the int ids around it, this id is registered for DoubleProperty values.
     */
    public final static int BOUNDS_WIDTH = nextPropertyId++;
    /**
     * Both chart ids are registered for StringProperty values.
     */
    public final static int CHART_XML_FILE = nextPropertyId++;
    public final static int CHART_XLSX_FILE = nextPropertyId++;

    /**
     * Meaning of the numbered ids, as the readers and writers use them (Drawing, DrawingHandler,
     * PictureDrawingWriter, EscherDocumentWriter): 01 image id, 02/03 size (EMU), 04 wrap type
     * (default 3; 0 is inline), 05/06 top/left offset, 07-10 horizontal/vertical alignment and
     * what they are relative to, 11-14 wrap distances (left, top, right, bottom), 15 z-index,
     * 16 behind text, 17 rotation in degrees.
     */
    public final static int IMAGE_ID = PROPERTY_ID_01;
    /** A picture's shape id (Drawing.getShapeId) is its image source id. */
    public final static int SHAPE_ID = PROPERTY_ID_01;
    /**
     * Several public names share one numbered id, so TOP, OFFSET_Y, VERTICAL_OFFSET and TOP_POS
     * all read and write the same map entry.
     */
    public final static int WIDTH = PROPERTY_ID_02;
    public final static int HEIGHT = PROPERTY_ID_03;
    public final static int WRAP_TYPE = PROPERTY_ID_04;
    public final static int PLACEMENT = PROPERTY_ID_04;
    public final static int TOP = PROPERTY_ID_05;
    public final static int OFFSET_Y = PROPERTY_ID_05;
    public final static int VERTICAL_OFFSET = PROPERTY_ID_05;
    public final static int TOP_POS = PROPERTY_ID_05;
    public final static int LEFT = PROPERTY_ID_06;
    public final static int OFFSET_X = PROPERTY_ID_06;
    public final static int HORIZONTAL_OFFSET = PROPERTY_ID_06;
    public final static int LEFT_POS = PROPERTY_ID_06;
    public final static int MSO_POS_HORIZONTAL = PROPERTY_ID_07;
    public final static int HORIZONTAL_POSITION = PROPERTY_ID_07;
    public final static int MSO_POS_HORIZONTAL_RELATIVE = PROPERTY_ID_08;
    public final static int RELATIVE_X = PROPERTY_ID_08;
    public final static int RELATIVE_FROM = PROPERTY_ID_08;
    public final static int MSO_POS_VERTICAL = PROPERTY_ID_09;
    public final static int VERTICAL_POSITION = PROPERTY_ID_09;
    public final static int MSO_POS_VERTICAL_RELATIVE = PROPERTY_ID_10;
    public final static int RELATIVE_Y = PROPERTY_ID_10;
    public final static int DIST_LEFT = PROPERTY_ID_11;
    public final static int DISTANCE_LEFT = PROPERTY_ID_11;
    public final static int MSO_WRAP_DISTANCE_LEFT = PROPERTY_ID_11;
    public final static int DIST_TOP = PROPERTY_ID_12;
    public final static int DISTANCE_TOP = PROPERTY_ID_12;
    public final static int MSO_WRAP_DISTANCE_TOP = PROPERTY_ID_12;
    public final static int DIST_RIGHT = PROPERTY_ID_13;
    public final static int DISTANCE_RIGHT = PROPERTY_ID_13;
    public final static int MSO_WRAP_DISTANCE_RIGHT = PROPERTY_ID_13;
    public final static int DIST_BOTTOM = PROPERTY_ID_14;
    public final static int DISTANCE_BOTTOM = PROPERTY_ID_14;
    public final static int MSO_WRAP_DISTANCE_BOTTOM = PROPERTY_ID_14;
    public final static int Z_INDEX = PROPERTY_ID_15;
    public final static int BEHIND_DOC = PROPERTY_ID_16;
    /**
     * PROPERTY_ID_18 to PROPERTY_ID_21 have no alias here, but they are still registered below as
     * DoubleProperty ids.
     */
    public final static int ROTATION = PROPERTY_ID_17;
    
    static
    {
        // This call runs after every id field above has its value, because the static block comes
        // after them in the text.
        PropertyNameRegistry.registerAllIntFields(DrawingProperties.class);

        // Id 1 lies outside the 2600 range and accepts SimpleUnknownDataProperty.
        propertyClasses.put(1, SimpleUnknownDataProperty.class);
        propertyClasses.put(PROPERTY_ID_01, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_02, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_03, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_04, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_05, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_06, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_07, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_08, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_09, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_10, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_11, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_13, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_12, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_14, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_15, IntProperty.class);
        // PROPERTY_ID_16 takes a BooleanProperty and PROPERTY_ID_17 to PROPERTY_ID_21 take
        // DoubleProperty; every lower numbered id takes an IntProperty.
        propertyClasses.put(PROPERTY_ID_16, BooleanProperty.class);
        propertyClasses.put(PROPERTY_ID_17, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_18, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_19, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_20, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_21, DoubleProperty.class);
        propertyClasses.put(WRAP_SIDE, IntProperty.class);
        propertyClasses.put(PCT_WIDTH, IntProperty.class);
        propertyClasses.put(PCT_HEIGHT, IntProperty.class);
        propertyClasses.put(WIDTH_REL_FROM, IntProperty.class);
        propertyClasses.put(HEIGHT_REL_FROM, IntProperty.class);
        propertyClasses.put(LAYOUT_ID, IntProperty.class);
        propertyClasses.put(LAYOUT_WIDTH, IntProperty.class);
        propertyClasses.put(LAYOUT_HEIGHT, IntProperty.class);
        propertyClasses.put(LAYOUT_LEFT, IntProperty.class);
        propertyClasses.put(LAYOUT_TOP, IntProperty.class);
        propertyClasses.put(PATH_ID, IntProperty.class);
        propertyClasses.put(CROP_LEFT, IntProperty.class);
        propertyClasses.put(CROP_TOP, IntProperty.class);
        propertyClasses.put(CROP_RIGHT, IntProperty.class);
        propertyClasses.put(CROP_BOTTOM, IntProperty.class);
        propertyClasses.put(BOUNDS_WIDTH, DoubleProperty.class);
        propertyClasses.put(CHART_XML_FILE, StringProperty.class);
        propertyClasses.put(CHART_XLSX_FILE, StringProperty.class);
    }
    
    /**
     * DEFAULT is declared below the block that fills the type table, so that table is already
     * complete when DEFAULT is created and given its values.
     */
    public final static DrawingProperties DEFAULT = new DrawingProperties();
    
    static 
    {
        // Among the int entries, only the wrap type (3) and the left and right wrap distances
        // (118872 each) differ from IntProperty.defaultValue.
        DEFAULT.setProperty(PROPERTY_ID_04, IntProperty.create(3));
        
        DEFAULT.setProperty(PROPERTY_ID_05, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_06, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_07, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_08, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_09, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_10, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_11, IntProperty.create(118872));
        DEFAULT.setProperty(PROPERTY_ID_12, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_13, IntProperty.create(118872));
        DEFAULT.setProperty(PROPERTY_ID_14, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_15, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_16, BooleanProperty.falseValue);

        DEFAULT.setProperty(PROPERTY_ID_17, DoubleProperty.zero);
        // Defaults are set for ids 04 to 17 plus WRAP_SIDE. Image id, width, height,
        // PROPERTY_ID_18 to PROPERTY_ID_21 and the other appended ids have no default entry.
        DEFAULT.setProperty(WRAP_SIDE, IntProperty.defaultValue);
    }
    
    @Override
    public boolean isValidProperty(int id, Property property)
    {
        // The check passes only when the id is in the table and the value is an instance of the
        // registered class or one of its subclasses. An unregistered id such as 2639, or a null
        // property, gives false.
        Class c = propertyClasses.get(id);
        if (c != null)
            return c.isInstance(property);
        return false;
    }    
}
