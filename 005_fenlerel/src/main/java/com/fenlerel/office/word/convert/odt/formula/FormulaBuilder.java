/*
 * Turns named shape formulas into a flat list of FormulaElements, and also collects adjustment
 * values. addFormula parses each formula into a tree. Trees whose ?name references are all defined
 * are resolved at once through resolveParam. The others wait in deferred until later definitions
 * unblock them. Operators and derived shape values each become an appended element, which later
 * params refer to by list index. The exprIndex map deduplicates these by a text key. The builder
 * also implements FormulaContext, so tokens call back into it to get shared constants and helper
 * elements. Read the output with toArrayProperty and toAdjustmentProperty once all input has been
 * added.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;
import com.fenlerel.office.word.documentModel.properties.graphics.ReferenceValue;

import java.util.ArrayList;
import java.util.HashMap;

public class FormulaBuilder implements FormulaContext
{   
    /**
     * These static fields are shared by every builder instance. Each is created on first use and
     * then reused, so all elements that need a given constant hold the same FormulaParam object.
     */
    static private FormulaParam zeroParamCache = null;
    static private FormulaParam oneParamCache = null;
    static private FormulaParam twoParamCache = null;
    static private FormulaParam twoParamCacheAlt = null;
    static private FormulaParam emu36ParamCache = null;
    static private FormulaParam fixedOneParamCache = null;
    static private FormulaParam degreeParamCache = null;
    
    
    /**
     * Holds a formula name and its parsed tree while at least one of its ?name references has no
     * entry in symbols.
     */
    private class PendingDefinition
    {
        String name;
        ExpressionNode node;
        public PendingDefinition(String name, ExpressionNode node) {
            this.name = name; this.node = node;
        }
    }
    
    /**
     * Maps a formula name to the index of the element that yields its value. Only defineSymbol
     * fills it.
     */
    protected HashMap<String, Integer> symbols = new HashMap<String, Integer>();
    /**
     * Maps an expression's text key to the index of an already appended element, so that equal
     * subexpressions and helper values are emitted once. Two callers that use the same key string
     * share one element.
     */
    protected HashMap<String, Integer> exprIndex = new HashMap<String, Integer>();
    /**
     * The position of an entry here is the index that type-0 params refer to. Entries are only
     * appended, never removed or reordered, so every recorded index stays valid.
     */
    protected ArrayList<FormulaElement> elements = new ArrayList<FormulaElement>();

    /**
     * Entries may be null, and toAdjustmentProperty turns those into zeros flagged in its mask.
     */
    protected ArrayList<NumberLiteral> adjustments = new ArrayList<NumberLiteral>();
    protected ArrayList<PendingDefinition> deferred = new ArrayList<PendingDefinition>();
    
    /**
     * These stay -1 until an adjustment is registered for that slot, and while negative the
     * matching adjNParam method returns null.
     */
    protected int adj1Index = -1;
    protected int adj2Index = -1;
    
    public void addFormula(String name, String formula)
    {
        // Add a formula to the builder, immediately resolve it for FormulaElements if possible
        // or queue it for later resolution.
        ExpressionNode node = Token.buildTree(Token.toPostfix(Token.tokenize(formula)));

        // A null tree records nothing, so the name stays undefined and any formula that refers to
        // it stays deferred.
        if (node == null)
            return;
        
        // A tree waits whenever any ?name in it has no entry in symbols yet.
        if (isUnresolved(node))
            deferred.add(new PendingDefinition(name, node));
        else {
            defineSymbol(name, node);
            // Defining one formula can unblock deferred ones, and defining those can unblock
            // entries earlier in the list, so passes repeat until one pass defines nothing.
            // Example: deferred holds [A uses ?B, B uses ?C]. When C is added, the first pass
            // skips A and defines B, and the second pass defines A. Entries that never resolve
            // stay here and produce no elements.
            boolean recheck = true;
            while (deferred.size() > 0 && recheck) {
                recheck = false;
                int i = 0;
                while (i < deferred.size()) {
                    if (isUnresolved(deferred.get(i).node))
                        ++i;
                    else {
                        defineSymbol(deferred.get(i).name, deferred.get(i).node);
                        // i is not advanced, because removal shifts the next entry into slot i.
                        deferred.remove(i);
                        recheck = true;
                    }
                }
            }
        }
    }
    /**
     * Only NamedReference leaves are checked against symbols. Literals, argument references and
     * shape variables never block a formula, and the children of a NamedReference node are not
     * visited.
     */
    protected boolean isUnresolved(ExpressionNode node)
    {
        // Returns true if the node contains unresolved symbols.
        if (node == null)
            return false;
        
        Token tok = node.getToken();
        if (tok instanceof NamedReference)
        {
            String nm = ((NamedReference)tok)._value;
            return !symbols.containsKey(nm);
        }
        else {
            for (ExpressionNode child : node.getChildren()) {
                if (isUnresolved(child))
                    return true;
            }
        }
        return false;
    }

    /**
     * A type-0 param already names an element index, so the name is bound to it without adding an
     * element. Any other param, such as a literal, is wrapped in a new element of kind 17 so that
     * the name still maps to an element index. Example: "5" appends (17, literal 5), and the name
     * maps to that new index.
     */
    protected void defineSymbol(String name, ExpressionNode node)
    {
        // Tries to immediately resolve a formula.
        FormulaParam p = resolveParam(node);
        if (p.getType().byteValue() == 0)
            symbols.put(name, p.getValue());
        else {
            elements.add(new FormulaElement(17, p, null, null));
            int index = elements.size()-1;
            symbols.put(name, index);
        }
    }
    
    protected FormulaParam resolveParam(ExpressionNode node)
    {
        // Recursively generates the necessary FormulaElements from a formula
        FormulaParam p = null;
        Token tok = node.getToken();
        if (tok instanceof NumberLiteral)
        {
            NumberLiteral numberLit = (NumberLiteral)tok;
            p = numberLit.toFormulaParam();
        }
        else if (tok instanceof FormulaOperator)
        {
            FormulaElement el = null;
            // The node's text is the cache key, so subtrees that print the same way share one
            // element.
            String symbol = node.toString();
            Integer where = exprIndex.get(symbol);
            if (where == null)
            {
                // expression not seen yet
                ArrayList<ExpressionNode> children = node.getChildren();
                
                if (tok instanceof MathFunction) {
                    el = ((MathFunction)tok).createElement(resolveParam(children.get(0)), this);
                }
                if (tok instanceof BinaryFunction) {
                    el = ((BinaryFunction)tok).apply(resolveParam(children.get(0)), resolveParam(children.get(1)), this);
                }
                else if (tok instanceof IfFunction) {
                    el = ((IfFunction)tok).createElement(
                            resolveParam(children.get(0)), 
                            resolveParam(children.get(1)), 
                            resolveParam(children.get(2)));
                }
                
                elements.add(el);
                where = elements.size()-1;
                exprIndex.put(symbol, where);
            }
            // Callers receive a type-0 param pointing at the element, not the element itself.
            p = new FormulaParam((byte) 0, where);
        }
        else if (tok instanceof NamedReference)
        {
            NamedReference ref = (NamedReference)tok;
            // On the addFormula path a tree is only resolved once isUnresolved is false, so the
            // name is found here. indexOfName would otherwise give -1.
            p = ref.resolve(this);
        }
        else if (tok instanceof ArgumentReference)
        {
            ArgumentReference ref = (ArgumentReference)tok;
            p = ref.resolve(this);
        }
        else if (tok instanceof ShapeVariable)
        {
            ShapeVariable sv = (ShapeVariable)tok;
            // A null result means that this variable needs a derived helper element, whose index
            // comes from resolveShapeValue.
            p = sv.resolveShape(this);
            if (p == null) 
                p = new FormulaParam((byte) 0, sv.resolveShapeValue(this));
        }
        else if (tok instanceof BinaryOperator)
        {
            FormulaElement el = null;
            String symbol = node.toString();
            Integer where = exprIndex.get(symbol);
            if (where == null)
            {
                BinaryOperator op = (BinaryOperator)tok;
                
                ArrayList<ExpressionNode> children = node.getChildren();
                // Binary operators use the same text-keyed deduplication as the function operators
                // above.
                el = op.createElement(resolveParam(children.get(0)), resolveParam(children.get(1)), this);

                elements.add(el);
                where = elements.size()-1;
                exprIndex.put(symbol, where);
            }
            p = new FormulaParam((byte) 0, where);
        }
        return p;
    }

    /**
     * Formulas still in deferred add nothing to this list.
     */
    public ArrayProperty<FormulaElement> toArrayProperty()
    {
        return new ArrayProperty<FormulaElement>(elements);
    }

    /*
     *
     * FormulaContext interface, so that the builder can register terms
     * 
     */
    @Override
    public FormulaParam zeroParam()
    {
        // Type 17 is also the type NumberLiteral.toFormulaParam gives to literals.
        if (zeroParamCache == null)
            zeroParamCache = new FormulaParam((byte) 17, 0);
        return zeroParamCache;
    }

    @Override
    public FormulaParam oneParam()
    {
        if (oneParamCache == null)
            oneParamCache = new FormulaParam((byte) 17, 1);
        return oneParamCache;
    }
    
    public FormulaParam twoParam()
    {
        if (twoParamCacheAlt == null)
            twoParamCacheAlt = new FormulaParam((byte) 17, 2);
        return twoParamCacheAlt;
    }

    public FormulaParam emu36Param()
    {
        if (emu36ParamCache == null)
            emu36ParamCache = new FormulaParam((byte) 17, 36);
        return emu36ParamCache;
    }
    
    /**
     * 0x10000 is 65536, which is 1.0 in 16.16 fixed point.
     */
    public FormulaParam fixedOneParam()
    {
        if (fixedOneParamCache == null)
            fixedOneParamCache = new FormulaParam((byte) 17, 0x10000);
        return fixedOneParamCache;
    }
    
    /**
     * This is 180 * 65536 = 11796480, the value 180 scaled by 65536.
     */
    public FormulaParam degreeParam()
    {
        if (degreeParamCache == null)
            degreeParamCache = new FormulaParam((byte) 17, 180 * 0x10000);
        return degreeParamCache;
    }
    
    @Override
    public int piFactor()
    {
        // Returns a numeric index for the value (205887 / 65536), i.e. pi
        final String key = "205887 / 65536";
        // The element computes 205887 * 1 / 65536, about 3.14159. The first call appends it and
        // every later call returns the same index.
        Integer where = exprIndex.get(key);
        if (where == null) {
            elements.add(new FormulaElement(1, 
                    new FormulaParam((byte) 17, 205887), 
                    oneParam(), fixedOneParam()));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    @Override
    public int xCenterLessWidth()
    {
        // Returns a numeric index for the value (XCENTER * 2 - WIDTH)
        final String key = "XCENTER * 2 - WIDTH";

        Integer where = exprIndex.get(key);
        if (where == null) {
            // The "XCENTER * 2" key is shared with xCenterTimes2, which builds the identical
            // element. Whichever method runs first creates it and the other reuses it, so both
            // must keep building the same thing.
            Integer width2 = exprIndex.get("XCENTER * 2");
            if (width2 == null) {
                elements.add(new FormulaElement(1, 
                        new FormulaParam((byte) 4, 0), twoParam(), oneParam()));
                width2 = elements.size()-1;
                exprIndex.put("XCENTER * 2", width2);
            }
            // Following its key, this element combines the doubled value, zero and the type-2
            // param as width2 + 0 - width.
            elements.add(new FormulaElement(0, new FormulaParam((byte) 0, width2), zeroParam(), 
                    new FormulaParam((byte) 2, 0)));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    @Override
    public int yCenterLessHeight()
    {
        // Returns a numeric index for the value (YCENTER * 2 - HEIGHT)
        final String key = "YCENTER * 2 - HEIGHT";

        Integer where = exprIndex.get(key);
        if (where == null) {
            // This mirrors xCenterLessWidth for the vertical axis and shares the "YCENTER * 2" key
            // with yCenterTimes2.
            Integer height2 = exprIndex.get("YCENTER * 2");
            if (height2 == null) {
                elements.add(new FormulaElement(1, 
                        new FormulaParam((byte) 5, 0), twoParam(), oneParam()));
                height2 = elements.size()-1;
                exprIndex.put("YCENTER * 2", height2);
            }
            elements.add(new FormulaElement(0, new FormulaParam((byte) 0, height2), zeroParam(), 
                    new FormulaParam((byte) 3, 0)));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    @Override
    public int xCenterTimes2()
    {
        // Returns a numeric index for the value (XCENTER * 2)
        final String key = "XCENTER * 2";
        
        Integer where = exprIndex.get(key);
        if (where == null) {
            elements.add(new FormulaElement(1, 
                    new FormulaParam((byte) 4, 0), twoParam(), oneParam()));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    @Override
    public int yCenterTimes2()
    {
        // Returns a numeric index for the value (YCENTER * 2)
        final String key = "YCENTER * 2";
        
        Integer where = exprIndex.get(key);
        if (where == null) {
            elements.add(new FormulaElement(1, 
                    new FormulaParam((byte) 5, 0), twoParam(), oneParam()));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }

    @Override
    public int emuWidth36()
    {
        // Returns a numeric index for the value (EMUWIDTH / 36)
        final String key = "EMUWIDTH / 36";
        
        Integer where = exprIndex.get(key);
        if (where == null) {
            // As its key shows, this multiplies the type-13 param by one and divides by the cached
            // 36 param.
            elements.add(new FormulaElement(1, 
                    new FormulaParam((byte) 13, 0), oneParam(), emu36Param()));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    @Override
    public int emuHeight36()
    {
        // Returns a numeric index for the value (EMUHEIGHT / 36)
        final String key = "EMUHEIGHT / 36";
        
        Integer where = exprIndex.get(key);
        if (where == null) {
            elements.add(new FormulaElement(1, 
                    new FormulaParam((byte) 14, 0), oneParam(), emu36Param()));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    /**
     * The returned param has type 1, and its value is the position in the adjustments list.
     */
    @Override
    public FormulaParam adj1Param()
    {
        // Returns the parameter referring to the first adjustment,
        // or null if there is none
        return adj1Index < 0 ? null : 
            new FormulaParam((byte) 1, adj1Index);
    }
    
    @Override
    public FormulaParam adj2Param()
    {
        // Returns the parameter referring to the second adjustment,
        // or null if there is none
        return adj2Index < 0 ? null : 
            new FormulaParam((byte) 1, adj2Index);
    }
    
    @Override
    public int scaleUp(FormulaParam p)
    {
        // Returns a numeric index for the value (v * 0x10000)
        final String key = p.toString() + "*65536";
        // The key is built from p's text, so repeated calls with an equal-looking param reuse one
        // element. Example: a literal 3 gives 3 * 65536 / 1 = 196608.
        Integer where = exprIndex.get(key);
        if (where == null) {
            FormulaElement elem = new FormulaElement(1, p, fixedOneParam(), oneParam());
            elements.add(elem);
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    @Override
    public int scaleDown(FormulaParam p)
    {
        // Returns a numeric index for the value (v * 180 * 0x10000 / pi)
        final String key = p.toString() + "*180*65536/pi";
        Integer where = exprIndex.get(key);
        if (where == null) {
            // piFactor may append the pi element first, which keeps it at a lower index than this
            // element.
            FormulaElement elem = new FormulaElement(1, p, degreeParam(), 
                    new FormulaParam((byte) 0, piFactor()));
            elements.add(elem);
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    @Override
    public int atan22(FormulaParam p1, FormulaParam p2)
    {
        // Returns a numeric index for the value (atan2 * pi / (65536 * 180))
        final String atan2 = "atan2(" + p1.toString() + "," + p2.toString() + ")";
        final String key = atan2 + " * pi / ( 65536*180 )";
        Integer where = exprIndex.get(key);
        if (where == null) {
            
            Integer atan2where = exprIndex.get(atan2);
            if (atan2where == null) {
                elements.add(new FormulaElement(8, p2, p1, null));
                atan2where = elements.size()-1;
                exprIndex.put(atan2, atan2where);
            }
            // Per its key, this is the atan2 element times the pi element, divided by 11796480.
            elements.add(new FormulaElement(1, 
                    new FormulaParam((byte) 0, atan2where), 
                    new FormulaParam((byte) 0, piFactor()), degreeParam()));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    @Override
    public int indexOfName(String name)
    {
        // Returns an index number for symbol name
        // Or -1 if it is not defined yet
        Integer where = symbols.get(name);
        // NamedReference.resolve passes the -1 for an undefined name straight into its param.
        return where == null ? -1 : where;
    }
    
    /**
     * This is the point where a context could remap argument and constant values, and this builder
     * leaves them as they are.
     */
    @Override
    public int identityIndex(int value)
    {
        // Returns the given value unchanged
        return value;
    }

    public void addAdjustments(String list)
    {
        // Parses a space-separated list of adjustment values
        String[] items = list.split(" ");
        for (String str : items)
        {
            // A token that is not a number makes this cast throw ClassCastException.
            NumberLiteral num = (NumberLiteral) Token.parseToken(str);
            adjustments.add(num);
        }            
    }
    
    public AdjustmentProperty toAdjustmentProperty()
    {
        // Missing adjustment values are stored as zero and flagged in the mask
        final int[] values = new int[adjustments.size()];
        // The mask is a byte, and compound assignment narrows the result, so only the first eight
        // positions can be flagged.
        byte mask = 0;
        for (int i = 0; i<adjustments.size(); i++)
        {
            NumberLiteral node = adjustments.get(i);
            if (node == null) {
                values[i] = 0;
                // Example: entries [5, null, 7] give values {5, 0, 7} and mask 0b010, which is 2.
                mask |= (1 << i);
            }
            else
                values[i] = node.value.intValue();
        }
        return new AdjustmentProperty(values, mask);
    }
    
    public void addAdjustment1(String list)
    {
        // The index is taken before the add, so it equals the new entry's position. For example,
        // after addAdjustments("1 2") it becomes 2.
        adj1Index = adjustments.size();
        NumberLiteral num = (NumberLiteral) Token.parseToken(list);
        adjustments.add(num);
    }

    /**
     * Appends a kind-17 element wrapping a type-1 param, the same type that ArgumentReference
     * produces, once per value under the key "VAL# n".
     */
    public int addConstantValue(Integer value)
    {
        int nindex = identityIndex(value);
        String key = "VAL# " + nindex;
        Integer where = exprIndex.get(key);
        if (where == null) {
            elements.add(new FormulaElement(17, 
                    new FormulaParam((byte) 1, nindex),
                    null, null));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        return where;
    }
    
    private FormulaParam toFormulaParam(ReferenceValue p)
    {
        // A formula reference becomes a type-0 element index, and any other value becomes a
        // type-17 literal.
        return new FormulaParam(p.isFormulaRef() ? (byte) 0 : (byte) 17, p.getValue());
    }
    
    public ReferenceValue degreeRef(ReferenceValue p1)
    {   
        // The key includes the reference flag, so the value 3 as a literal and as element 3 get
        // separate elements. The element computes value * 65536 / 1, and the method returns a
        // formula reference to it.
        final String key = "DEG# " + p1.getValue() + " " + (p1.isFormulaRef() ? "t" : "f");
        
        Integer where = exprIndex.get(key);
        if (where == null) {
            elements.add(new FormulaElement(1, 
                    toFormulaParam(p1),
                    fixedOneParam(), oneParam()));
            where = elements.size()-1;
            exprIndex.put(key, where);
        }
        
        return new ReferenceValue(where, true);
    }

    public ArrayList<ReferenceValue> addCrossTerms(
            ReferenceValue xx, ReferenceValue yy, 
            ReferenceValue cx, ReferenceValue cy)
    {   
        // Note the numbering: p2 is cx and p3 is yy, so each key pairs xx with cx and yy with cy.
        FormulaParam p1 = toFormulaParam(xx);
        FormulaParam p3 = toFormulaParam(yy);
        FormulaParam p2 = toFormulaParam(cx);
        FormulaParam p4 = toFormulaParam(cy);
        
        Integer where1 = null;
        
        {
            String key = p1.toString() + " - " + p2.toString();
            where1 = exprIndex.get(key);
            if (where1 == null) {
                // Per its key this is 0 + xx - cx. Each of the four blocks checks and fills
                // exprIndex independently.
                elements.add(new FormulaElement(0, 
                        zeroParam(), p1, p2));
                where1 = elements.size()-1;
                exprIndex.put(key, where1);
            }
        }

        Integer where2 = null;

        {
            String key = p3.toString() + " - " + p4.toString();
            where2 = exprIndex.get(key);
            if (where2 == null) {
                elements.add(new FormulaElement(0, 
                        zeroParam(), p3, p4));
                where2 = elements.size()-1;
                exprIndex.put(key, where2);
            }
        }

        Integer where3 = null;
        
        {
            final String key = p1.toString() + " + " + p2.toString();
            where3 = exprIndex.get(key);
            if (where3 == null) {
                elements.add(new FormulaElement(0, 
                        p1, p2, zeroParam()));
                where3 = elements.size()-1;
                exprIndex.put(key, where3);
            }
        }

        Integer where4 = null;
        
        {
            final String key = p3.toString() + " + " + p4.toString();
            where4 = exprIndex.get(key);
            if (where4 == null) {
                elements.add(new FormulaElement(0, 
                        p3, p4, zeroParam()));
                where4 = elements.size()-1;
                exprIndex.put(key, where4);
            }
        }
        
        // The order is x difference, y difference, x sum, y sum, each as a formula reference.
        // Example: literals xx=10 and cx=4 give 6 and 14.
        ArrayList<ReferenceValue> result = new ArrayList<ReferenceValue>();
        result.add(new ReferenceValue(where1, true));
        result.add(new ReferenceValue(where2, true));
        result.add(new ReferenceValue(where3, true));
        result.add(new ReferenceValue(where4, true));
        
        return result;
    }
}
