/*
 * Writes one VML element (HANDLE_ELEMENT) for a single HandleElement, and has no children.
 * VmlHandlesWriter drives it by setting the handle and calling writeElement once per entry. Its
 * own attributes are either the handle's stored raw name/value pairs or a position built from its
 * X and Y formula parameters.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;
import com.fenlerel.office.word.documentModel.properties.graphics.HandleElement;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class VmlFormulaWriter2 extends ElementWriter
{
    /**
     * This field is not cleared after writing, so it keeps the last handle until setHandleElement
     * replaces it.
     */
    protected HandleElement handleElement;

    public VmlFormulaWriter2(ExportContext context)
    {
        super(DocxAttributeValues.HANDLE_ELEMENT, "v".getBytes(), context);
    }

    public void setHandleElement(HandleElement handleElement)
    {
        this.handleElement = handleElement;
    }

    public boolean isEnabled(){
    	return false;
    }


    @Override
    public void writeAttributes(XmlWriter writer)
    {
        super.writeAttributes(writer);

        if (this.handleElement != null)
        {
            // test for unknowns first
            ArrayList<Pair2<String, String>> vUnknownList = this.handleElement.getUnknown();
            // A non-null raw list wins even when it is empty. In that case neither raw attributes
            // nor a position attribute are written.
            if (vUnknownList != null)
            {
                int size = vUnknownList.size();
                
                for(int i = 0; i < size; ++i)
                {
                	Pair2<String, String> pair = vUnknownList.get(i);

                    String parameterName = pair.first;
                    String parameterValue = pair.second;
                    
                    // Pairs missing a name or a value are skipped. The rest are written in list
                    // order, using the name as given.
                    if(parameterName != null && parameterValue != null)
                    	writer.writeAttribute(null, parameterName.getBytes(), parameterValue.getBytes());
                }
            }
            else
            {
                FormulaParam formulaX = this.handleElement.getX();
                FormulaParam formulaY = this.handleElement.getY();

                // The position needs both parameters. If X prints as #0 and Y as 10800, the value
                // is "#0,10800"; with either one missing, no position is written.
                if (formulaX != null && formulaY != null)
                {
                    writer.writeAttribute(null, DocxAttributeValues.POSITION,
                        (formulaX.toString() + "," + formulaY.toString()).getBytes());
                }
            }
        }
    }

    public void writeChildren(XmlWriter writer)
    {
    }
}
