/*
 * Writes an animate behavior as OOXML. writeAttributes turns flags on the behavior atom into
 * optional to, from and by strings, plus valueType and calcmode. writeChildren emits a tavLst in
 * which each key frame gets a tav element holding its time, an optional formula and a typed value.
 * Both methods run inside BehaviorWriter.write.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.util.List;
import java.util.Locale;

import org.apache.poi.hslf.record.cj;
import org.apache.poi.hslf.record.ck;
import org.apache.poi.hslf.record.cm;
import org.apache.poi.hslf.record.cn;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;

public class AnimateWriter extends BehaviorWriter<ck>
{
	public AnimateWriter(CommonSlideWriter pptxWriter, db behavior)
	{
		super(pptxWriter, behavior);
	}
	
	@Override
	protected void writeAttributes(XmlWriter xmlw)
	{
		cj behaviorAtom = (cj) container.bqq();
		
		// Each of to, from and by is written only when its flag on the atom is set, and its value
		// is read from the container as a String.
		if (behaviorAtom.bsQ()) {
			String to = (String) container.bsU().getValue();
			xmlw.attribute("to".getBytes(), to);
		}
		
		if (behaviorAtom.bsP()) {
			String from = (String) container.bsT().getValue();
			xmlw.attribute("from".getBytes(), from);
		}
		
		if (behaviorAtom.bsO()) {
			String by = (String) container.bsS().getValue();
			xmlw.attribute("by".getBytes(), by);
		}
		
		byte[] valueTypeName = "valueType".getBytes();
		
		// Codes 0, 1 and 2 map to str, num and clr; any other code leaves valueType out.
		switch (behaviorAtom.bsN()) {
		case 0:
			xmlw.attribute(valueTypeName, "str");
			break;
		case 1:
			xmlw.attribute(valueTypeName, "num");
			break;
		case 2:
			xmlw.attribute(valueTypeName, "clr");
			break;
		default:
			break;
		}
		
		byte[] calcModeName = "calcmode".getBytes();
		// calcmode follows the same pattern: 0 is discrete, 1 is lin, 2 is fmla, and any other
		// code writes nothing.
		switch (behaviorAtom.bsM()) {
		case 0:
			xmlw.attribute(calcModeName, "discrete");
			break;
		case 1:
			xmlw.attribute(calcModeName, "lin");
			break;
		case 2:
			xmlw.attribute(calcModeName, "fmla");
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void writeChildren(XmlWriter xmlw)
	{
		cn valueList = container.bsV();
		// A missing or empty list writes nothing, so no empty tavLst element is produced.
		if ((valueList == null) || (valueList.getEntries().isEmpty())) 
			return;
		
		List<cn.a> entries = container.bsV().getEntries();
		
		xmlw.startElement(TimingTags.tavLstTag);
		for (int i = 0; i < entries.size(); i++) {
			cn.a entry = entries.get(i);
			// tm and fmla are attributes, so writeKeyTime must run before closeStartTag; the value
			// is a child element, so writeKeyValue runs after it.
			xmlw.openStartTag(TimingTags.tavTag);
			writeKeyTime(xmlw, entry);
			xmlw.closeStartTag();
			writeKeyValue(xmlw, entry);
			xmlw.endElement(TimingTags.tavTag);
		}
		
		xmlw.endElement(TimingTags.tavLstTag);
	}

	private void writeKeyTime(XmlWriter xmlw, cn.a entry) {
		cm timeAtom = entry.btd();
		// The stored time is multiplied by 100, so a btc() of 500 gives tm="50000".
		int time = timeAtom.btc() * 100;
		xmlw.attribute("tm".getBytes(), Integer.toString(time));
		
		dj formulaVariant = entry.btf();
		if (formulaVariant != null) {
			String formula = (String) formulaVariant.getValue();
			// An empty formula string is skipped instead of being written as an empty fmla
			// attribute.
			if (formula.length() != 0)
				xmlw.attribute("fmla".getBytes(), formula);
		}
	}

	private void writeKeyValue(XmlWriter xmlw, cn.a entry) {
		xmlw.startElement(TimingTags.valAttr);
		dj value = entry.bte();
		// buL() picks the element: 0 is boolVal, 1 is intVal, 2 is fltVal and 3 is strVal, and the
		// value is cast to Boolean, Integer, Float or String to match.
		switch (value.buL()) {
		case 0:
			xmlw.openStartTag(TimingTags.boolValTag);
			xmlw.booleanAttribute("val".getBytes(), (Boolean)value.getValue());
			break;
		
		case 1:
			xmlw.openStartTag(TimingTags.intValTag);
			xmlw.attribute("val".getBytes(), Integer.toString((Integer)value.getValue()));
			break;
		
		case 2:
			xmlw.openStartTag(TimingTags.fltValTag);
			// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so
			// 0.5 becomes "0.500".
			xmlw.attribute("val".getBytes(), String.format(Locale.ROOT, "%.3f", (Float)value.getValue())); 
			break;
		
		case 3:
			xmlw.openStartTag(TimingTags.strValTag);
			xmlw.attribute("val".getBytes(), (String)value.getValue());
			break;
		
		default:
			break;
		}
		
		xmlw.closeEmptyTag();
		xmlw.endElement(TimingTags.valAttr);
	}
}
