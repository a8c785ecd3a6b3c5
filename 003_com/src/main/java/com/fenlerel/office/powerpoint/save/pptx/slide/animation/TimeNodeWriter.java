/*
 * Writes a time node as a common time node element. The start tag gets the id, time modifier,
 * property and duration attributes; begin and end condition lists and an iterate element follow. A
 * child time node list is then written through ChildNodeWriter, which recurses down the node tree,
 * before the element closes. writeConditions and writeTarget are static so that other writers can
 * share them; TimingWriter calls writeTarget for a behavior's target. All attributes are written
 * between writeOpenTagName and writeTagEnd, and child elements only after that.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.a_2;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.do_;

import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;

public class TimeNodeWriter extends ElementWriter {
	
	private cy timeNode;
    private CommonSlideWriter slideWriter;
	
	public TimeNodeWriter(CommonSlideWriter slideWriter, cy timeNode) {		
		this.timeNode = timeNode;
		this.slideWriter = slideWriter;
	}
	
	/**
	 * Keeps only the conditions whose header record instance equals type, and maps type to one of
	 * four list tags. Each kept condition becomes a cond element with a delay, an optional evt and
	 * its target. An empty list, no matching conditions or an unknown type writes nothing.
	 */
	public static void writeConditions(CommonSlideWriter slideWriter, List<TimeConditionContainer> conditions, XmlWriter writer, int type) throws IOException {
		
		if (conditions.size() == 0) {
			return;
		}
		
		List<TimeConditionContainer> condsOfType = new ArrayList<TimeConditionContainer> ();
		
		for (int i = 0; i < conditions.size(); i++) {
			
			if (a_2.L(conditions.get(i).getHeader()) == type) {
				condsOfType.add(conditions.get(i));
			}
		}		
			
		if (condsOfType.size() != 0) {
									
			byte[] condListTag;
			
			if (TimeConditionContainer.ConditionType.TL_CT_Begin.getRecordInstance() == type) {
				condListTag = TimingTags.ST_COND_LST_TAG;
			} else if (TimeConditionContainer.ConditionType.TL_CT_End.getRecordInstance() == type) {
				condListTag = TimingTags.END_COND_LST_TAG;
			} else if (TimeConditionContainer.ConditionType.TL_CT_Next.getRecordInstance() == type) {
				condListTag = TimingTags.NEXT_COND_LST_TAG;
			} else if (TimeConditionContainer.ConditionType.TL_CT_Previous.getRecordInstance() == type) {
				condListTag = TimingTags.PREV_COND_LST_TAG;
			} else {
				// An unrecognised type returns before any tag is opened, so no half-written list
				// is left behind.
				return;
			}
			
			writer.writeStartTag(condListTag);
			
			for (int i = 0; i < condsOfType.size(); i++) {
	
				int delay = condsOfType.get(i).getConditionAtom().getDelayTimeMillis();			
				String delayStr = Integer.toString(delay);
				
				// A delay of 500 gives "500", while -1 gives "indefinite".
				if (delay == -1) {
					delayStr = "indefinite";
				}
				
				TimeConditionAtom.TriggerEvent event = condsOfType.get(i).getConditionAtom().getTriggerEvent();
				
				writer.writeOpenTagName(TimingTags.COND_TAG);				
				writer.writeStringAttr("delay".getBytes(), delayStr);
				
				if (event != TimeConditionAtom.TriggerEvent.NONE) {
					// The event id indexes TimingParser.conditionEvents, so an id outside that
					// table throws.
					writer.writeStringAttr("evt".getBytes(), TimingParser.conditionEvents[event.getId()]);
				}    	
				
				writer.writeTagEnd();
				
				TimeClientVisualElement timeClVisualElement = condsOfType.get(i).getClientElement();			
				
				writeTarget(slideWriter, timeClVisualElement, writer);

				writer.writeClosingTag(TimingTags.COND_TAG);
			}
			
			writer.writeClosingTag(condListTag);					
		}		
	}
	
	/**
	 * A null element writes nothing. Otherwise the tgtEl wrapper is always written and closed,
	 * even when no inner element is produced, for example when the shape reference is null or the
	 * type is unknown.
	 */
	public static void writeTarget(CommonSlideWriter slideWriter, TimeClientVisualElement element, XmlWriter writer) throws IOException {
		
		if (element != null) {
			
			int type = element.getElement().getType();			
			
			writer.writeStartTag(TimingTags.TGT_EL_TAG);
			
			switch (type) {
				
				// whole shape
				case 0: {
					
					do_ source = ((do_)element.getElement());

					if (source.RE() != null) {
						// slideWriter turns the referenced shape into the spid written for it.
						int shapeId = slideWriter.getShapeId(source.RE());
						writer.writeOpenTagName(TimingTags.SP_TGT_TAG);				
						writer.writeStringAttr("spid".getBytes(), Integer.toString(shapeId));
						
						writer.writeEmptyTagEnd();
					}
				}
				break;
				
				// shape, optionally narrowed to a character range
				case 2: {
					
					do_ source = ((do_)element.getElement());
		
					if (source.RE() != null) {
						int shapeId = slideWriter.getShapeId(source.RE());
						writer.writeOpenTagName(TimingTags.SP_TGT_TAG);				
						writer.writeStringAttr("spid".getBytes(), Integer.toString(shapeId));
						
						// If either character bound is -1, spTgt is closed as an empty element
						// with no text range. The break leaves the switch, and tgtEl is still
						// closed below.
						if (source.aQf() == -1 || source.aQg() == -1) {
							writer.writeEmptyTagEnd();
							break;
						}
						
						writer.writeTagEnd();
	
						writer.writeStartTag(TimingTags.TX_EL_TAG);
						
						writer.writeOpenTagName(TimingTags.CHAR_RG_TAG);						
						// With st 0 and end 5 this nests charRg st="0" end="5" inside txEl inside
						// spTgt.
						writer.writeStringAttr("st".getBytes(), Integer.toString(source.aQf()));
						writer.writeStringAttr("end".getBytes(), Integer.toString(source.aQg()));
						
						writer.writeEmptyTagEnd();				
						
						writer.writeClosingTag(TimingTags.TX_EL_TAG);
						writer.writeClosingTag(TimingTags.SP_TGT_TAG);				
					}			
				}
				break;
				
				// slide
				case 1: {
					writer.writeEmptyTag(TimingTags.SLD_TGT_TAG);
				}
				break;
				
				default:
				break;
			}
			
			writer.writeClosingTag(TimingTags.TGT_EL_TAG);
		}
	}

	/**
	 * Type 3 writes accel and type 4 writes decel, each as the value times 100000, truncated; 0.25
	 * gives "25000". Type 5 writes autoRev as the truncated value, so 1.0 gives "1". Other types
	 * write nothing.
	 */
	private void writeTimeModifier(cv atom, XmlWriter writer) throws IOException {
		
		float value = atom.aOW();
		
		switch (atom.getType()) {
		
			case 3:
				
				writer.writeStringAttr("accel".getBytes(), Integer.toString((int)(value * 100000)));
				break;
				
			case 4:
				
				writer.writeStringAttr("decel".getBytes(), Integer.toString((int)(value * 100000))); 
				break;
				
			case 5:
				
				writer.writeStringAttr("autoRev".getBytes(), Integer.toString((int)value));
				break;
		}
	}

	/**
	 * Writes the start tag, attributes, conditions and iterate element, then childTnLst only when
	 * there are children, and closes the element last.
	 */
	private void writeBehaviorNode(cy timeNode, XmlWriter writer) throws IOException {
		
		writeCommonAttributes(timeNode, writer);
		
		if (!timeNode.aPt().isEmpty()) {
			
			writer.writeStartTag(TimingTags.CHILD_TN_LST_TAG);
			
			List<cy> children = timeNode.aPt();
			for (int i = 0; i < children.size(); i++) {
				
				cy childTimeNode = children.get(i); 				
				// A fresh ChildNodeWriter per child writes that child's whole subtree before the
				// next child starts.
				new ChildNodeWriter(slideWriter, childTimeNode).write(writer);
			}
			
			writer.writeClosingTag(TimingTags.CHILD_TN_LST_TAG);
		}
		
		closeNode(writer);
	}

	/**
	 * Maps a property's record instance to one cTn attribute; ids that are not listed here are
	 * skipped. nodeType and presetClass are looked up by index in TimingParser tables, so an
	 * out-of-range value throws. Values are cast to Integer, or to String for tmFilter.
	 */
	private void writeProperty(VariantAtom property, XmlWriter writer) throws IOException {
		
		if (property.getRecordInstance() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_GroupID.getId()) {
	        int grpId = ((Integer)property.getValue()).intValue();
	        writer.writeIntAttr("grpId".getBytes(), grpId);
	    } else if (property.getRecordInstance() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType.getId()) {
	        int nodeTypeId = ((Integer)property.getValue()).intValue();
	        String nodeTypeStr = TimingParser.nodeTypes[nodeTypeId];
	        writer.writeStringAttr("nodeType".getBytes(), nodeTypeStr);
	    } else if (property.getRecordInstance() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectID.getId()) {
	        int presetId = ((Integer)property.getValue()).intValue();
	        writer.writeIntAttr("presetID".getBytes(), presetId);
	    } else if (property.getRecordInstance() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType.getId()) {
	        int presetClassId = ((Integer)property.getValue()).intValue();
	        String presetClassStr = TimingParser.presetClasses[presetClassId];
	        writer.writeStringAttr("presetClass".getBytes(), presetClassStr);
	    } else if (property.getRecordInstance() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectDir.getId()) {
	        int presetSubtype = ((Integer)property.getValue()).intValue();
	        writer.writeIntAttr("presetSubtype".getBytes(), presetSubtype);
	    } else if (property.getRecordInstance() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_TimeFilter.getId()) {
	    	String filter = ((String)property.getValue());
	        writer.writeStringAttr("tmFilter".getBytes(), filter);
	    } 
	}
	
	/**
	 * Everything up to writeTagEnd is an attribute of the cTn start tag; the conditions and the
	 * iterate element that follow are child elements. The attribute order is: id, modifiers in
	 * list order, properties in list order, then dur, fill and restart.
	 */
	private void writeCommonAttributes(cy timeNode, XmlWriter writer) throws IOException {
		
		writer.writeOpenTagName(TimingTags.CTN_TAG);
		
		List<cv> timeModifiers = timeNode.aPz();
		
		writer.writeStringAttr("id".getBytes(), Integer.toString(timeNode.aPr()));		
		
		for (int i = 0; i < timeModifiers.size(); i++) {
			
			cv atom = timeModifiers.get(i);
			writeTimeModifier(atom, writer);
		}
		
		List<VariantAtom> properties = timeNode.getPropertyList().getProperties();		
		
		for (int i = 0; i < properties.size(); i++) {			
			writeProperty(properties.get(i), writer);
		}	
		
		writeDurationAttributes(timeNode, writer);			
		
		writer.writeTagEnd();	
		
	    /* begin and end condition lists */
		List<TimeConditionContainer> stCondList = timeNode.aPx();
		writeConditions(slideWriter, stCondList, writer, TimeConditionContainer.ConditionType.TL_CT_Begin.getRecordInstance());
		
		List<TimeConditionContainer> endCondList = timeNode.aPy();
		writeConditions(slideWriter, endCondList, writer, TimeConditionContainer.ConditionType.TL_CT_End.getRecordInstance());
		
		writeAnimationValue(timeNode, writer);
	}
	
	/**
	 * Writes nothing when the node has no iterate atom. Its type indexes TimingParser.filterTypes.
	 * A time type other than 0 or 1 leaves the iterate element with no child.
	 */
	private void writeAnimationValue(cy timeNode, XmlWriter writer) throws IOException {
		
		if (timeNode.aPv() != null) {
			
			writer.writeOpenTagName(TimingTags.ITERATE_TAG);
			
			int type = timeNode.aPv().getType();			
			writer.writeStringAttr("type".getBytes(), TimingParser.filterTypes[type]);
			
			writer.writeTagEnd();
			
			int typeIterate = timeNode.aPv().aOV();
			
			// 0 - absolute time value, 1 - percentage value
			if (typeIterate == 0) {						
				int timeValue = (int)timeNode.aPv().aOT();
				
				writer.writeOpenTagName(TimingTags.TM_ABS_ATTR);
				writer.writeStringAttr("val".getBytes(), Integer.toString(timeValue));
				writer.writeEmptyTagEnd();
								
			} else if (typeIterate == 1) {
				// A fraction of 0.1 gives "10000".
				int percentValue = (int)(timeNode.aPv().aOU() * 100000);
				
				writer.writeOpenTagName(TimingTags.TM_PCT_ATTR);
				writer.writeStringAttr("val".getBytes(), Integer.toString(percentValue));
				writer.writeEmptyTagEnd();								
			}
			
			writer.writeClosingTag(TimingTags.ITERATE_TAG);				
		}
	}

	/**
	 * dur is written only when its flag is set, and -1 becomes "indefinite", so 2000 gives "2000".
	 * fill is skipped when the fill value is 0 even if its flag is set. fill and restart values
	 * index TimingParser tables.
	 */
	private void writeDurationAttributes(cy timeNode, XmlWriter writer) throws IOException {
		
		if (timeNode.aPs().isDurationFlag()) {			
			long duration = timeNode.aPs().getDurationMillis();
			String durationValue = Long.toString(duration);
			
			if (duration == -1) {
				durationValue = "indefinite";
			}
			
	    	writer.writeStringAttr("dur".getBytes(), durationValue);
	    }
	    
	    if (timeNode.aPs().isFillFlag() && timeNode.aPs().getFill() != 0) {
			int fillMode = timeNode.aPs().getFill();
			String fillValue = TimingParser.fillModes[fillMode];
			writer.writeStringAttr("fill".getBytes(), fillValue);
		}
		
	    if (timeNode.aPs().isRestartFlag()) {	            	
			int restart = timeNode.aPs().getRestart();
			String restartValue = TimingParser.restartModes[restart];
			writer.writeStringAttr("restart".getBytes(), restartValue);
	    }
		
	}

	/**
	 * Writes only the closing cTn tag, matching the start tag that writeCommonAttributes opens.
	 */
	public void closeNode(XmlWriter writer) throws IOException {
		writer.writeClosingTag(TimingTags.CTN_TAG);
	}
		
	/**
	 * Public entry point that writes this writer's own time node, with its whole subtree.
	 */
	public void writeTimeNode(XmlWriter writer) throws IOException {
		writeBehaviorNode(timeNode, writer);
	}
}
