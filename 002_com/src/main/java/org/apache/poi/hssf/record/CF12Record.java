/*
 * Holds one conditional-formatting rule record, either parsed from a RecordInputStream or built
 * with defaults and then shaped by the setters, and writes it back into a byte array. The input
 * constructor reads the fixed header, the DXFN12 block (DxfnBlock), up to three formula token
 * arrays and the template fields. It then hands the tail to ColorScaleRule when the condition type
 * is 3, or to DataBarRule when it is 4. computeSize and a() walk the same layout, so the length
 * written in the header and the bytes produced stay in step. Threshold and color getters consult
 * only the rule that matches _ct and fall back to fixed values otherwise.
 */
package org.apache.poi.hssf.record;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.hssf.record.formula.at;
import org.apache.poi.util.LittleEndian;

/**
 * Both constructors leave _dxfn12 and _tParams non-null. Only the rule matching _ct counts toward
 * size, output and the threshold getters; a rule of the other kind may stay set after
 * setConditionType but is then ignored.
 */
public class CF12Record extends Record implements Cloneable {
    private static final long serialVersionUID = 9086043458175887318L;
    public final static short sid = 0x087a;

    /**
     * Holds the first short of the body; the default constructor sets it to sid, and a() writes it
     * back unchanged.
     */
    protected short _rt;
    /**
     * Selects which tail rule is parsed, sized and written: 3 for a color scale and 4 for a data
     * bar, per the code's own comments.
     */
    protected byte _ct;
    /**
     * setComparisonOperator keeps this within 0..8.
     */
    protected byte _cp;

    /**
     * Read from the stream, but a() recomputes both from _formula1 and _formula2 before writing,
     * so a value stored here never reaches the output directly.
     */
    protected short _rgce1Size;
    protected short _rgce2Size;
    
    protected DxfnBlock _dxfn12;
    private at[] _formula1;
    private at[] _formula2;
    private at[] _formula3;
    private byte _flags;
    private short _priority;
    private short _templateId;
    private byte _templateParamsSizeInBytes;
    private byte[] _tParams;

    private ColorScaleRule _gradient;
    private DataBarRule _databar;

    /**
     * Returns this record itself through getSelf; bzv below does the same for the RecordBase view.
     */
    @Override
    public Record bzu() {
        return getSelf();
    }

    @Override
    public RecordBase bzv() {
        return getSelf();
    }

    /**
     * Builds a new record field by field. _dxfn12 goes through DxfnBlock.copy and _tParams is
     * cloned; neither needs a null check because every constructor allocates both. The formula
     * arrays are assigned by reference, and the two rules are copied by the helpers below.
     */
    @Override
    public Object clone() {
        CF12Record rec = new CF12Record();
        rec._rt = _rt;
        rec._ct = _ct;
        rec._cp = _cp;
        rec._rgce1Size = _rgce1Size;
        rec._rgce2Size = _rgce2Size;
        rec._dxfn12 = _dxfn12.copy();
        rec._formula1 = _formula1;
        rec._formula2 = _formula2;
        rec._formula3 = _formula3;
        rec._flags = _flags;
        rec._priority = _priority;
        rec._templateId = _templateId;
        rec._templateParamsSizeInBytes = _templateParamsSizeInBytes;
        rec._tParams = _tParams.clone();
        rec._gradient = copyGradient(_gradient);
        rec._databar = copyDatabar(_databar);
        return rec;
    }

    /**
     * Returns null for null, so a record without a data bar clones to one without; otherwise it
     * copies every field, with _formula1 and _formula2 assigned by reference.
     */
    private static DataBarRule copyDatabar(DataBarRule src) {
        if (src == null)
            return null;
        DataBarRule d = new DataBarRule();
        d.unknownShort = src.unknownShort;
        d.unknownByte = src.unknownByte;
        d._flags = src._flags;
        d.unknownByte2 = src.unknownByte2;
        d.percentMax = src.percentMax;
        d.colorType = src.colorType;
        d.color = src.color;
        d.reservedDouble = src.reservedDouble;
        d.minType = src.minType;
        d.minFormulaSize = src.minFormulaSize;
        d._formula1 = src._formula1;
        d.minValue = src.minValue;
        d.maxType = src.maxType;
        d.maxFormulaSize = src.maxFormulaSize;
        d._formula2 = src._formula2;
        d.maxValue = src.maxValue;
        return d;
    }

    /**
     * criteria is cloned only as an array, but colors is rebuilt with new ColorScaleThreshold
     * objects, so setColorForPercent on the copy leaves the source's colors unchanged.
     */
    private static ColorScaleRule copyGradient(ColorScaleRule src) {
        if (src == null)
            return null;
        ColorScaleRule g = new ColorScaleRule();
        g.unknownShort = src.unknownShort;
        g.unknownByte = src.unknownByte;
        g.criterionCount = src.criterionCount;
        g.colorCount = src.colorCount;
        g._flags = src._flags;
        g.criteria = (src.criteria == null) ? null : src.criteria.clone();
        if (src.colors != null) {
            g.colors = new ColorScaleRule.ColorScaleThreshold[src.colors.length];
            for (int i = 0; i < src.colors.length; i++) {
                ColorScaleRule.ColorScaleThreshold t = new ColorScaleRule.ColorScaleThreshold();
                t.value = src.colors[i].value;
                t.colorType = src.colors[i].colorType;
                t.color = src.colors[i].color;
                t.reservedDouble = src.colors[i].reservedDouble;
                g.colors[i] = t;
            }
        }
        return g;
    }

    /**
     * The default is type 3 with no ColorScaleRule attached, so computeSize adds no tail and
     * getThresholdPercent falls back to 0 and 100. To build a real scale, call
     * setConditionType(3), then setThresholdCount, then setColorForPercent, in that order: the
     * latter two do nothing while _gradient is null.
     */
    public CF12Record () {
        _rt = sid;
        
        _rgce1Size = 0;
        _rgce2Size = 0;
        _formula1 = null;
        _formula2 = null;
        _formula3 = null;
        
        _dxfn12 = new DxfnBlock();
        
        _ct = 3; // GRADIENT by default
        _cp = 0;
        _flags = 0;
        _priority = 1;
        _templateId = 0;
        // The template parameter area is a fixed 16 bytes, and computeSize and a() also count 16.
        _templateParamsSizeInBytes = 16;
        _tParams = new byte[_templateParamsSizeInBytes];
        
        _gradient = null;
        _databar = null;
    }

    /**
     * Reads the fields in exact stream order. Any change here must be mirrored in computeSize and
     * a(), or the header length will not match the bytes written.
     */
    public CF12Record (RecordInputStream in) {
        // rt, then five shorts that are skipped
        _rt = in.readShort();
        in.readShort();
        in.readShort();
        in.readShort();
        in.readShort();
        in.readShort();

        // condition type and condition operator
        _ct = in.readByte();
        _cp = in.readByte();

        // sizes of the first two formulas
        _rgce1Size = in.readShort();
        _rgce2Size = in.readShort();

        // DXFN12 - record containing DXF format information for CF
        _dxfn12 = new DxfnBlock();
        _dxfn12.readFrom(in);

        // Formulas are read only for positive sizes; otherwise the array stays null, and both
        // sizing and writing then pass that null array to CFRuleRecord.e.
        if (_rgce1Size > 0) {
            _formula1 = at.b(_rgce1Size, in);
        }

        if (_rgce2Size > 0) {
            _formula2 = at.b(_rgce2Size, in);
        }
        
        // size of the third formula
        short ordinaryFormulaSize = in.readShort();

        // The third size is kept only in this local, so a() derives it again from _formula3 on
        // every write.
        if (ordinaryFormulaSize > 0) {
            _formula3 = at.b(ordinaryFormulaSize, in);
        }

        _flags = in.readByte();
        _priority = in.readShort();
        _templateId = in.readShort();
        _templateParamsSizeInBytes = in.readByte();
        // Always reads 16 bytes, independent of _templateParamsSizeInBytes, matching the 16
        // counted by computeSize.
        _tParams = new byte[16];
        in.N(_tParams, 0, _tParams.length);

        // color scale 
        if (_ct == 3) {
            // The tail is parsed only for types 3 and 4, the same two cases that computeSize and
            // a() add.
            _gradient = new ColorScaleRule();
            _gradient.readFrom(in);
        }
        else if (_ct == 4) {
            _databar = new DataBarRule();
            _databar.readFrom(in);
        }
        else {
            // other types are not parsed; skip the rest of the record
            in.bHS();
        }
    }

    @Override
    public short bzs() {
        return sid;
    }

    /**
     * Counts only the body; aFJ and a() add the 4-byte header. With an empty DXFN block (6 bytes),
     * the fixed fields come to 2+10+2+4+6+2+1+5+16 = 48 bytes, to which the three formula sizes
     * and the matching rule's size are added.
     */
    private int computeSize() {
        int size =
                2  // rt
                + 10  // five unused shorts
                + 2  // ct, cp
                + 2 + 2  // rgce sizes
                + _dxfn12.getSize()  
                + CFRuleRecord.e(_formula1)
                + CFRuleRecord.e(_formula2)
                + 2	// rgceSize3
                + CFRuleRecord.e(_formula3)
                + 1  // flags
                + 5  // priority, template ID, template params size
                + 16 // template params
                ;

        // A rule is counted only when it exists and matches _ct, the same test a() applies before
        // writing it.
        if (_ct == 3 && _gradient != null) {
            size += _gradient.getSize();
        }
        else if (_ct == 4 && _databar != null) {
            size += _databar.getSize();
        }
        
        return size;
    }

    /**
     * Writes sid and the body length as the header, then the body, starting at offset, and returns
     * body length plus 4; data must have room for aFJ() bytes from offset. Every pos advance must
     * match the width counted in computeSize, because the header length comes from computeSize
     * before any body byte is written.
     */
    @Override
    public final int a (final int offset, final byte [] data, q context) {
        int pos = offset;
        
        // header
        LittleEndian.R(data, pos, sid);	pos += 2;
        // The length is taken up front; the DXF and rule serializers later refresh their own size
        // fields from the same getSize values that computeSize used.
        final int recsize = computeSize();
        LittleEndian.R(data, pos, recsize);	pos += 2;

        // rt followed by five unused shorts
        LittleEndian.R(data, pos, _rt);	pos += 2;
        LittleEndian.R(data, pos, 0x0000);	pos += 2;
        LittleEndian.R(data, pos, 0x0000);	pos += 2;
        LittleEndian.R(data, pos, 0x0000);	pos += 2;
        LittleEndian.R(data, pos, 0x0000);	pos += 2;
        LittleEndian.R(data, pos, 0x0000);	pos += 2;

        // the conditional formatting type and operator
        data[pos++] = _ct;
        data[pos++] = _cp;
        
        // rgce
        _rgce1Size = (short) CFRuleRecord.e(_formula1);
        _rgce2Size = (short) CFRuleRecord.e(_formula2);

        LittleEndian.R(data, pos, _rgce1Size);	pos += 2;
        LittleEndian.R(data, pos, _rgce2Size);	pos += 2;

        // serialize returns its byte count (6 when no DXF rule exists), which puts pos right after
        // the block.
        pos += _dxfn12.serialize(pos, data);
        
        if (_formula1 != null) {
        	pos += at.a(_formula1, data, pos, context);
        }
        if (_formula2 != null) {
        	pos += at.a(_formula2, data, pos, context);
        }
        
        // The third size has no field; it is derived from _formula3 on each write, ahead of its
        // tokens.
        LittleEndian.R(data, pos, (short) CFRuleRecord.e(_formula3));	pos += 2;
        if (_formula3 != null) {
        	pos += at.a(_formula3, data, pos, context);
        }
       
        data[pos++] = _flags;
        LittleEndian.R(data, pos, _priority);	pos += 2;
        LittleEndian.R(data, pos, _templateId);	pos += 2;
        
        // The size byte is forced to 16 to match the 16 parameter bytes that computeSize counts.
        _templateParamsSizeInBytes = 16;
        data[pos++] = _templateParamsSizeInBytes; // template params size
        // template params are written as zeros
        for (int i = 0; i < 16; i++) {
        	data[pos++] = 0x00;
        }
        
        // Uses the same _ct and null test as computeSize, so only the counted rule is written.
        if (_ct == 3 && _gradient != null) {
            pos += _gradient.serialize(pos, data, context);
        }
        else if (_ct == 4 && _databar != null) {
            pos += _databar.serialize(pos, data, context);
        }

        // Header plus body, the same value aFJ() returns.
        return recsize + 4;
    }

    /**
     * Never returns null: an empty block gets a new rule, and from then on serialize writes the
     * DXF block instead of the 6-byte empty form.
     */
    public CFRuleRecord.a getDxfn() {
        return _dxfn12.getOrCreateRule();
    }
    
    /**
     * Total bytes a() writes: the body from computeSize plus the 4-byte header.
     */
    @Override
    public final int aFJ() {
        return computeSize() + 4;
    }

    /**
     * Prints only the name and the sid in upper-case hex, for example "[CondFmt12Record] (0x87A)";
     * no field values appear.
     */
    @Override
    public final String toString () {
        StringBuffer buffer = new StringBuffer();

        buffer.append("[").append("CondFmt12Record").append("] (0x");
        buffer.append(Integer.toHexString(sid).toUpperCase() + ")\n");
        buffer.append("[/").append("CondFmt12Record").append("]\n");
        return buffer.toString();
    }

    public final CF12Record getSelf() {
        return this;
    }

    /**
     * Get the condition type field for this record.
     * @return the condition type
     */
    public int getConditionType() {
        return _ct;
    }

    public int getPriority() {
    	return (int) _priority;
    }

    /**
     * Get the number of parts into which the color scale is divided.
     * 
     * @return number of parts in color scale:
     *    0 for a data bar
     *    2 for a simple 2-color scale
     *    3 for a 3-color scale
     */
    public int getThresholdCount() {
        // Gives the color count of the scale for type 3 with a rule, and 0 for type 3 without a
        // rule, for type 4 and for any other type.
        int nThresholds = 0;
        if (_ct == 3) {
            if (_gradient != null)
            {
                nThresholds = _gradient.getColorCount();
            }
        }
        else if (_ct == 4) {
            // data bars have no thresholds
        }
        return nThresholds;
    }

    /**
     * Get the data-bar color
     *   Only valid for condition type 4 (data bars).
     *
     * @param book reference to workbook needed for resolving palette colors
     * @return The RGBA color (alpha = high byte)
     */
    public int getDataBarColor(org.apache.poi.hssf.usermodel.at book) {
        // Returns 0 unless the record is a data bar and has a DataBarRule.
        return (_ct == 4 && _databar != null)?_databar.getColor(book):0;
    }

    /**
     * Get the color at a particular threshold of a color scale.
     *  Not valid for data bars.
     *
     * @param threshold threshold/division within color scale 0 to (getThresholdCount()-1)
     * @param book reference to workbook needed for resolving palette colors
     * @return The RGBA color (alpha = high byte)
     */
    public int getThresholdColor(int threshold, org.apache.poi.hssf.usermodel.at book) {
        // Returns 0 for non-scale records and, through ColorScaleRule.getColorAt, for out-of-range
        // thresholds.
        return (_ct == 3 && _gradient != null)?_gradient.getColorAt(threshold, book):0;
    }

    /**
     * Get the percentage at a particular threshold of a color scale.
     *  Not valid for data bars.
     * 
     * @param threshold threshold/division within color scale 0 to (getThresholdCount()-1)
     * @return 0-100
     */
    public int getThresholdPercent(int threshold) {
        // Without a ColorScaleRule, a type-3 record acts as a default 2-color scale: threshold 0
        // gives 0 and any higher threshold gives 100. Other types always give 0.
        int percent = 0;
        if (_ct == 3) {
            if (_gradient == null) {
                // simple 2-color scale, default
                if (threshold > 0)
                    percent = 100;
            }
            else {
                percent = _gradient.getPercentAt(threshold);
            }
        }
        return percent;
    }


    /**
     * Set the condition type field for this record.
     * @param ct the condition type
     */
    public void setConditionType(byte ct) {
        // Only works while the current _ct is 3 or 4 and ct is non-negative. Any other ct, for
        // example 5, passes the test, is stored, and matches no case, so the rules are left as
        // they were. Later calls are then ignored, because _ct is no longer 3 or 4.
        if (ct >= 0 && (_ct == 4 || _ct == 3)) {
            _ct = ct;
        
            switch(_ct) {
                case 3:
                    // color scale
                    _templateId = 2;
                    // A fresh rule replaces any existing one, so earlier thresholds and colors are
                    // lost; a rule of the other kind is left in place but ignored while _ct
                    // differs.
                    _gradient = new ColorScaleRule();
                    break;
                case 4:
                    // data bar
                    _templateId = 3;
                    _databar = new DataBarRule();
                    break;
            }
        }
    }

    /**
     * Set the comparison operator field for the record.
     *  The allowed values are 0 to 8.
     *
     * @param cp The comparison operator to use.
     */
    public void setComparisonOperator(byte cp) {
        // Values outside 0..8 are ignored and leave _cp unchanged.
        if (cp >= 0 && cp <= 8)
            _cp = cp;
    }
    
    /**
     * Set the rule's priority.
     *  
     * @param priority The rule's priority.
     */
    public void setPriority(short priority) {
    	_priority = priority;
    }
    
    /**
     * Set the data bar color
     *   Only valid for data bars.
     *
     * @param color the RGB color code
     */
    public void setColor(int color) {
        // Ignored unless a DataBarRule exists, that is, after setConditionType(4) or after parsing
        // a type-4 record.
        if (_databar != null)
            _databar.setColor(color);
    }

    /**
     * Set the number of parts into which the color scale is divided.
     * 
     * @param threshCount
     *    2 for a simple 2-color scale
     *    3 for a 3-color scale
     */
    public void setThresholdCount(int threshCount) {
        // Ignored while no ColorScaleRule exists; counts outside 0..3 are also ignored, in
        // ColorScaleRule.setCount.
        if (_gradient != null)
            _gradient.setCount(threshCount);
    }

    /**
     * Set the color at a particular threshold of a color scale.
     *  Not valid for data bars.
     *
     * @param color the RGB color code
     * @param percent threshold percentage (0..100)
     */
    public void setColorForPercent(int color, int percent) {
        // Ignored while no ColorScaleRule exists. setThresholdCount must run first, because
        // ColorScaleRule.setColorForPercent indexes its colors array.
        if (_gradient != null)
            _gradient.setColorForPercent(color, percent);
    }

    
    /**
     * Holds the DXFN12 structure: a size field followed by a DXF block,
     * or a reserved short when the size is 0.
     */
    protected static class DxfnBlock implements Cloneable {
        protected int _size;  // length of the DXF block, excluding the size field
        protected short reserved;  // read but always written as 0
        protected CFRuleRecord.a _dxfn;
        /**
         * Bytes of the declared size left over after readFrom parses the DXF rule, kept as opaque
         * data; set only by readFrom.
         */
        protected byte[] trailingData;
        
        @Override
        public Object clone() {
            return copy();
        }
        
        public DxfnBlock() {
            _size = 0;
            reserved = 0;
            _dxfn = null;
            trailingData = null;
        }
        
        /**
         * Writes the 4-byte size, then either the 2-byte reserved field (6 bytes in total, with
         * size 0) or the DXF rule, and returns getSize().
         */
        public int serialize(int offset, byte[] data) {
        	int pos = offset;
            if (_dxfn == null) {
            	_size = 0;
                LittleEndian.E(data, pos, _size);
                pos += 4;
                LittleEndian.a(data, pos, reserved);
                pos += 2;
            	return 6;
            }
            
            // _size is refreshed from the rule, so the written length matches the rule bytes that
            // follow.
            _size = _dxfn.getSize();
            LittleEndian.E(data, pos, _size);
            pos += 4;
            pos += _dxfn.g(pos, data);
            return getSize();
        }
        
        /**
         * 6 for an empty block (a 4-byte size plus the reserved short); otherwise the rule size
         * plus the 4-byte size field.
         */
        public int getSize() {
            if (_dxfn == null)
                return 6;
            else
                return _dxfn.getSize() + 4;
        }
        
        /**
         * A declared size of 0 means no DXF rule, and a reserved short follows. Otherwise the rule
         * is parsed, and any bytes of the declared size it did not consume are read as trailing
         * data.
         */
        public void readFrom(RecordInputStream in) {
            _size = in.readInt();
            

            if (_size  == 0) {
                _dxfn = null;
                reserved = in.readShort();
                reserved = 0;
            }
            else {
                // Should have the dxf block
                _dxfn = new CFRuleRecord.a();
                _dxfn.b(in);
                
                // Example: _size 100 with a parsed rule of 90 bytes leaves 10 trailing bytes, read
                // in one chunk; 9900 trailing bytes are read in chunks of 4096, 4096 and 1708. A
                // difference of zero or less reads nothing.
                int tDataLength = _size - _dxfn.getSize();
                
                trailingData = null;
                if (tDataLength > 0) {
                    // Currently viewed as opaque data; read in chunks so that
                    // memory grows only with the bytes actually present
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[Math.min(tDataLength, 4096)];
                    int left = tDataLength;
                    while (left > 0) {
                        int n = Math.min(left, chunk.length);
                        in.N(chunk, 0, n);
                        buf.write(chunk, 0, n);
                        left -= n;
                    }
                    trailingData = buf.toByteArray();
                }
            }
        }
    
        /**
         * Copies _size and takes the rule from _dxfn.bBI() when one exists; reserved keeps its
         * default of 0, and trailingData stays null.
         */
        public DxfnBlock copy() {
            DxfnBlock dup = new DxfnBlock();
            dup._size = this._size;
            dup._dxfn = null;
            if (this._dxfn != null) {
                dup._dxfn = this._dxfn.bBI();
            }
            
            return dup;
        }
        
        public CFRuleRecord.a getOrCreateRule() {
            if (_dxfn == null)
                _dxfn = new CFRuleRecord.a();
            return _dxfn;
        }
    }
    

    
    /**
     * Tail of a type-4 record: a flags byte and a percentMax byte, a color, and a min and a max
     * bound. Each bound is a type byte, a formula size, optional formula tokens and an optional
     * 8-byte constant.
     */
    protected static class DataBarRule {
        protected short unknownShort = 0;
        protected byte unknownByte = 0;
        protected byte _flags = 0;
        protected byte unknownByte2 = 0;
        protected byte percentMax = 100;
        
        protected int colorType = 0x02; // 1 = palette index, 2 = direct color
        protected int color = 0x00;  // the color with red and blue bytes swapped
        protected double reservedDouble = 0.0;

        /**
         * Bound types 2 and 3 carry no constant; any other type without a formula is followed by
         * an 8-byte minValue or maxValue.
         */
        protected byte minType = 0x02;
        /**
         * Refreshed from _formula1 and _formula2 on each getSize and serialize, so sizes read from
         * the stream are replaced.
         */
        protected short minFormulaSize;
        protected at[] _formula1;
        protected double minValue;

        protected byte maxType = 0x03;
        protected short maxFormulaSize;
        protected at[] _formula2;
        protected double maxValue;

        /**
         * The field order must mirror readFrom. Returns getSize(), which applies the same
         * formula-size and constant rules as the writes here.
         */
        public int serialize(int offset, byte[] data, q context) {
            int pos = offset;
            
            minFormulaSize = (short) CFRuleRecord.e(_formula1);
            maxFormulaSize = (short) CFRuleRecord.e(_formula2);
            
            LittleEndian.a(data, pos, unknownShort);  pos += 2;
            data[pos++] = unknownByte;
            data[pos++] = _flags;
            data[pos++] = unknownByte2;
            data[pos++] = percentMax;

            LittleEndian.E(data, pos, colorType);  pos += 4;
            LittleEndian.E(data, pos, color);  pos += 4;
            LittleEndian.a(data, pos, reservedDouble);  pos += 8;
            data[pos++] = minType;
            
            LittleEndian.a(data, pos, minFormulaSize);  pos += 2;
            if (minFormulaSize > 0)
                pos += at.a(_formula1, data, pos, context);
            // The constant is written under the same condition readFrom uses to read it, so a
            // read-write round trip keeps the layout.
            if (minFormulaSize == 0 && (minType != 0x02 && minType != 0x03)) {
                LittleEndian.a(data, pos, minValue);  pos += 8;
            }
            
            data[pos++] = maxType;
            LittleEndian.a(data, pos, maxFormulaSize);  pos += 2;
            if (maxFormulaSize > 0)
                pos += at.a(_formula2, data, pos, context);
            if (maxFormulaSize == 0 && (maxType != 0x02 && maxType != 0x03)) {
                LittleEndian.a(data, pos, maxValue);  pos += 8;
            }
            
            return getSize();
        }
        
        /**
         * 22 bytes of fixed fields (2+1+1+1+1+4+4+8), then for each bound 3 bytes for the type and
         * size, plus its formula bytes, plus 8 for a constant. Example: with both formula sizes 0,
         * minType 2 and maxType 3 give 22+3+3 = 28; changing minType to 0 adds 8, for 36.
         */
        public int getSize() {
            int recordLen = 22;
            
            minFormulaSize = (short) CFRuleRecord.e(_formula1);
            maxFormulaSize = (short) CFRuleRecord.e(_formula2);
            
            recordLen += 3 + minFormulaSize + 3 + maxFormulaSize;

            if (minFormulaSize == 0 && (minType != 0x02 && minType != 0x03)) {
                recordLen += 8;
            }
            if (maxFormulaSize == 0 && (maxType != 0x02 && maxType != 0x03)) {
                recordLen += 8;
            }
    		
            return recordLen;
        }
        
        /**
         * Reads in the order serialize writes. minValue and maxValue keep their previous values
         * when no constant is present.
         */
        public void readFrom(RecordInputStream in) {
            unknownShort = in.readShort();
            unknownByte = in.readByte();
            _flags = in.readByte();
            unknownByte2 = in.readByte();
            percentMax = in.readByte();
            colorType = in.readInt();
            color = in.readInt();
            reservedDouble = in.readDouble();
            minType = in.readByte();
            minFormulaSize = in.readShort();
            if (minFormulaSize > 0) {
                _formula1 = at.b(minFormulaSize, in);
            }
            // without a formula, a constant min value follows unless the type is 2 or 3
            if (minFormulaSize == 0 && (minType != 0x02 && minType != 0x03)) {
                // read in the 8-byte double value
                minValue = in.readDouble();
            }
            
            maxType = in.readByte();
            maxFormulaSize = in.readShort();
            if (maxFormulaSize > 0) {
                _formula2 = at.b(maxFormulaSize, in);
            }
            // without a formula, a constant max value follows unless the type is 2 or 3
            if (maxFormulaSize == 0 && (maxType != 0x02 && maxType != 0x03)) {
                // read in the 8-byte double value
                maxValue = in.readDouble();
            }
        }
        
        /**
         * Keeps the top byte, swaps the lowest and third bytes, and marks the color as direct.
         * Example: 0x00112233 is stored as 0x00332211. The & 0xFF after >> 24 removes sign
         * extension, so an alpha byte of 0xFF survives.
         */
        public void setColor(int color) {
            this.color = 0x00;
            this.color |= (((color & 0xFF000000) >> 24) & 0xFF) << 24;
            this.color |= ((color & 0x00FF) << 16) & 0x00FF0000;
            this.color |= (((color & 0x00FF00) >> 8) & 0xFF) << 8;
            this.color |= ((color & 0x00FF0000) >> 16) & 0x0000FF;

            this.colorType = 0x02; // direct color
        }

        /**
         * Type 2 undoes the swap made by setColor, so a stored 0x00332211 returns 0x00112233. Type
         * 1 passes color as a short to book.bSH().f. Any other type gives 0.
         */
        public int getColor(org.apache.poi.hssf.usermodel.at book) {
            int rgba = 0x00;
            if (this.colorType == 0x02) {
                rgba |= (((color & 0xFF000000) >> 24) & 0xFF) << 24;
                rgba |= ((color & 0x00FF) << 16) & 0x00FF0000;
                rgba |= (((color & 0x00FF00) >> 8) & 0xFF) << 8;
                rgba |= ((color & 0x00FF0000) >> 16) & 0x0000FF;
            }
            else if (this.colorType == 0x01) {
                rgba = book.bSH().f((short)this.color, false);
            }
            return rgba;
        }
    }
    

    /**
     * Tail of a type-3 record: counts and flags, followed by criterionCount criteria and
     * colorCount thresholds. serialize and getSize index criteria and colors by those counts, so
     * the arrays must hold at least that many entries; readFrom and setCount keep them in step.
     */
    protected static class ColorScaleRule {
        protected short unknownShort = 0;
        protected byte unknownByte = 0;
        /**
         * Both counts default to 2, but criteria and colors stay null until readFrom or setCount
         * fills them.
         */
        protected byte criterionCount = 2;
        protected byte colorCount = 2;
        protected byte _flags = 0x03;

        protected ColorScaleCriterion[] criteria;
        protected ColorScaleThreshold[] colors;

        public int serialize(int offset, byte[] data, q context) {
            int pos = offset;
            
            LittleEndian.a(data, pos, unknownShort);  pos += 2;
            data[pos++] = unknownByte;
            data[pos++] = criterionCount;
            data[pos++] = colorCount;
            data[pos++] = _flags;

            if (criterionCount > 0) {
                for (int i = 0; i < criterionCount; i++) {
                    pos += criteria[i].serialize(pos, data, context);
                }
            }

            if (colorCount > 0) {
                for (int i = 0; i < colorCount; i++) {
                    pos += colors[i].serialize(pos, data);
                }
            }

            return getSize();
        }
        
        /**
         * 6 fixed bytes, plus each criterion's size, plus 24 per threshold. Example: after
         * setCount(3), with formula sizes of 0, the criteria of types 2, 5 and 3 take 11, 19 and
         * 11 bytes and the three thresholds take 72, for 6+41+72 = 119.
         */
        public int getSize() {
            int recordLen = 6;
            
            if (criterionCount > 0) {
                for (int i = 0; i < criterionCount; i++) {
                    recordLen += criteria[i].getSize();
                }
            }

            if (colorCount > 0) {
                for (int i = 0; i < colorCount; i++) {
                    recordLen += colors[i].getSize();
                }
            }

            return recordLen;
        }
        
        /**
         * A count of 0 or less leaves its array null. Counts are signed bytes, so a stored count
         * above 127 reads as negative and also gives null.
         */
        public void readFrom(RecordInputStream in) {
            unknownShort = in.readShort();
            unknownByte = in.readByte();
            criterionCount = in.readByte();
            colorCount = in.readByte();
            _flags = in.readByte();

            if (criterionCount > 0) {
                criteria = new ColorScaleCriterion[criterionCount];
                for (int i = 0; i < criterionCount; i++) {
                    criteria[i] = new ColorScaleCriterion();
                    criteria[i].readFrom(in);
                }
            }
            else {
                criteria = null;
            }

            if (colorCount > 0) {
                colors = new ColorScaleThreshold[colorCount];
                for (int i = 0; i < colorCount; i++) {
                    colors[i] = new ColorScaleThreshold();
                    colors[i].readFrom(in);
                }
            }
            else {
                colors = null;
            }
        }

        public int getColorCount() {
            return (int) colorCount;
        }

        /**
         * Returns 0 for a negative threshold, a missing colors array, or an index past its end.
         */
        public int getColorAt(int threshold, org.apache.poi.hssf.usermodel.at book) {
            if (threshold >= 0 && colors != null && threshold < colors.length)
                return colors[threshold].getColor(book);
            else
                return 0;
        }

        /**
         * Past the last threshold it reports 100. With no colors, threshold 0 reports 0 and any
         * other reports 100, matching the default 2-color case in CF12Record.getThresholdPercent.
         */
        public int getPercentAt(int threshold) {
            int percent = 0;
            if (threshold < 0)
                percent = 0;
            else
            {
                if (colors == null){
                    if (threshold == 0)
                        percent = 0;
                    else
                        percent = 100;
                }
                else if (threshold >= colors.length) {
                    percent = 100;
                }
                else {
                    percent = colors[threshold].getPercent();
                }
            }
            return percent;
        }
        
        /**
         * Sets the number of thresholds
         * @param thresholdCount number of thresholds to allow (0 to 3)
         *   2 means min and max
         *   3 means min, 50 percent, max
         */
        public void setCount(int thresholdCount) {
            // Both counts get the same value and both arrays are rebuilt, discarding earlier
            // criteria and colors.
            if (thresholdCount >= 0 && thresholdCount <= 3) {
                criterionCount = (byte) thresholdCount;
                colorCount = (byte) thresholdCount;

                criteria = new ColorScaleCriterion[thresholdCount];
                colors = new ColorScaleThreshold[thresholdCount];

                for (int i = 0; i < thresholdCount; i++) {
                	criteria[i] = new ColorScaleCriterion();
                    // Two thresholds give min (type 2, value 0) and max (type 3, value 1.0); three
                    // thresholds put a percent entry (type 5, constant 50, value 0.5) between
                    // them.
                    if (i == 0) {
                        // MIN
                        criteria[i].type = 0x02; // Min
                        criteria[i].value = 0.;  // i.e. percent
                    }
                    // Mid
                    else if (i == 1) {
                        if (thresholdCount <= 2) {
                            criteria[i].type = 0x03;  // max
                            criteria[i].value = 1.0;
                        } else {
                            criteria[i].type = 0x05;  // percent
                            criteria[i].constantValue = 50.;  // i.e. 50%
                            criteria[i].value = 0.5;
                        }
                    }
                    // MAX
                    else if (i == 2) {
                        criteria[i].type = 0x03;  // max
                        criteria[i].value = 1.0;
                    }
                    // Thresholds start with all-zero fields; setColorForPercent fills in the color
                    // and the position.
                    colors[i] = new ColorScaleThreshold();
                }
            }
        }

        /**
         * Needs a non-empty colors array. Percent 0 or less picks index 0 at position 0. Percent
         * 1..99 picks index 1 at 0.5, or at 1.0 with fewer than 3 colors. Percent 100 or more
         * picks index 2 at 1.0. An index past the end moves to the last entry at 1.0, so with 2
         * colors, percent 100 sets colors[1] to 1.0. Example: 3 colors and percent 30 set
         * colors[1] at 0.5.
         */
        public void setColorForPercent(int color, int threshold) {
            // index 0 is min, 1 is mid, 2 is max
            double sizing = 1.;
            int index = 0;
            double thresholdSizing = 0.;
            if (threshold > 0) {
                index = 1;
                thresholdSizing = .5;
                if (colors.length < 3)
                    thresholdSizing = 1.;
            }
            if (threshold >= 100) {
                index = 2;
                thresholdSizing = 1.;
            }

            if (index >= colors.length)
                index = colors.length - 1;
            else
                sizing = thresholdSizing;
            colors[index].setColor(color);
            colors[index].value = sizing;
        }

        
        /**
         * 24-byte entry holding a position value, color type, color and reserved double, in the
         * same order for both reading and writing.
         */
        protected static class ColorScaleThreshold {
            protected double value;
            protected int colorType;
            protected int color;
            protected double reservedDouble;
            
            public int serialize(int offset, byte[] data) {
                int pos = offset;

                LittleEndian.a(data, pos, value); pos += 8;
                LittleEndian.E(data, pos, colorType); pos += 4;
                LittleEndian.E(data, pos, color); pos += 4;
                LittleEndian.a(data, pos, reservedDouble); pos += 8;

                return getSize();
            }
            
            public int getSize() {
                return 24;
            }
            
            public void readFrom(RecordInputStream in) {
                value = in.readDouble();
                colorType = in.readInt();
                color = in.readInt();
                reservedDouble = in.readDouble();
            }
    
            /**
             * Same byte swap as DataBarRule.setColor: 0x00112233 is stored as 0x00332211, marked
             * as a direct color.
             */
            public void setColor(int color) {
                this.color = 0x00;
                this.color |= (((color & 0xFF000000) >> 24) & 0xFF) << 24;
                this.color |= ((color & 0x00FF) << 16) & 0x00FF0000;
                this.color |= (((color & 0x00FF00) >> 8) & 0xFF) << 8;
                this.color |= ((color & 0x00FF0000) >> 16) & 0x0000FF;

                this.colorType = 0x02; // direct color
            }

            /**
             * Rounds the 0..1 position to a whole percent: 0.5 gives 50.5, truncated to 50; 0.333
             * gives 33.8, truncated to 33.
             */
            public int getPercent() {
                return (int)(value*100. + .5);
            }

            /**
             * Same decoding as DataBarRule.getColor: type 2 reverses the swap, type 1 goes through
             * book.bSH().f, and any other type gives 0.
             */
            public int getColor(org.apache.poi.hssf.usermodel.at book) {
                int rgba = 0x00;
                if (this.colorType == 0x02) {
                    rgba |= (((color & 0xFF000000) >> 24) & 0xFF) << 24;
                    rgba |= ((color & 0x00FF) << 16) & 0x00FF0000;
                    rgba |= (((color & 0x00FF00) >> 8) & 0xFF) << 8;
                    rgba |= ((color & 0x00FF0000) >> 16) & 0x0000FF;
                }
                else if (this.colorType == 0x01) {
                    rgba = book.bSH().f((short)this.color, false);
                }
                return rgba;
            }
        }
    
        /**
         * One scale criterion: a type byte, a formula size, optional formula tokens, an optional
         * 8-byte constant, and then the 8-byte position value.
         */
        protected static class ColorScaleCriterion {
            protected byte type;
            protected short formulaSize;
            protected at[] formula;
            protected double constantValue;
            protected double value;
            
            public int serialize(int offset, byte[] data, q context) {
                int pos = offset;
                
                data[pos++] = type;

                // The size is recomputed from formula, so a size read from the stream is replaced
                // on write.
                formulaSize = (short) CFRuleRecord.e(formula);
                LittleEndian.a(data, pos, formulaSize); pos += 2;

                if (formulaSize > 0)
                    pos += at.a(formula, data, pos, context);
                if (formulaSize == 0 && (type != 0x02 && type != 0x03)) {
                    LittleEndian.a(data, pos, constantValue); pos += 8;
                }
                LittleEndian.a(data, pos, value); pos += 8;

                return getSize();
            }
            
            public int getSize() {
                // 11 is 1 type byte, 2 size bytes and 8 bytes for value; formula bytes and an
                // 8-byte constant are added under the same rules as in serialize.
                int recordLen = 11;
                
                formulaSize = (short) CFRuleRecord.e(formula);
        		
                recordLen += formulaSize;

                if (formulaSize == 0 && (type != 0x02 && type != 0x03)) {
                    recordLen += 8;
                }

                return recordLen;
            }
            
            /**
             * formula stays null when the size read is 0 or less.
             */
            public void readFrom(RecordInputStream in) {
                type = in.readByte();
                formulaSize = in.readShort();
                if (formulaSize > 0) {
                    formula = at.b(formulaSize, in);
                }
                // without a formula, a constant value follows unless the type is 2 or 3
                if (formulaSize == 0 && (type != 0x02 && type != 0x03)) {
                    // read in the 8-byte double value
                    constantValue = in.readDouble();
                }
                value = in.readDouble();
            }
        }
    }
}
