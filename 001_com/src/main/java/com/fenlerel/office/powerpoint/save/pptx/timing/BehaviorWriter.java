/*
 * Base for writing one timing behavior as an OOXML element. create picks the subclass from the
 * container kind reported by bqs(). write emits an element named for that same kind, lets the
 * subclass add attributes, then adds the shared timing child from SlideTimingWriter, then the
 * subclass's children. Subclasses reach the behavior's container through the typed container
 * field.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.OOXML.writers.XmlWriterBase;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.db;

public abstract class BehaviorWriter<T extends AbstractBehaviorContainer<?>> extends XmlWriterBase
{
	protected CommonSlideWriter pptxWriter;
	protected T container;
	protected db behavior;
	
	@SuppressWarnings("unchecked")
	public BehaviorWriter(CommonSlideWriter pptxWriter, db behavior)
	{
		this.pptxWriter = pptxWriter;
		this.behavior = behavior;
		// The cast to T is unchecked, so a container of another type fails only when a subclass
		// uses it as its own type.
		AbstractBehaviorContainer<?> c = behavior.bun();
		container = (T) c;
	}
	
	protected abstract void writeAttributes(XmlWriter xmlw);
	
	protected abstract void writeChildren(XmlWriter xmlw);
	
	public void write(XmlWriter xmlw)
	{
		byte[] elementName = getElementName();
		xmlw.openStartTag(elementName);
		// Attributes must go in before closeStartTag; the order is always attributes, then the
		// timing child, then the subclass children.
		writeAttributes(xmlw);
		xmlw.closeStartTag();
		
		new SlideTimingWriter(pptxWriter, behavior).write(xmlw);
		
		writeChildren(xmlw);
		
		xmlw.endElement(elementName);
	}
	
	public static BehaviorWriter<?> create(CommonSlideWriter slideWriter, db behavior)
	{
		BehaviorWriter<?> result = null;
		AbstractBehaviorContainer<?> c = behavior.bun();
		// Kinds not listed here give null, so callers must check the result before calling write.
		switch (c.bqs())
		{
			case ANIMATE:
				result = new AnimateWriter(slideWriter, behavior);
				break;
				
			case COLOR:
				result = new ColorWriter(slideWriter, behavior);
				break;
				
			case EFFECT:
				result = new AnimEffectWriter(slideWriter, behavior);
				break;
				
			case MOTION:
				result = new MotionPathWriter(slideWriter, behavior);
				break;
				
			case ROTATION:
				result = new RotationWriter(slideWriter, behavior);
				break;
				
			case SCALE:
				result = new ZoomWriter(slideWriter, behavior);
				break;
				
			case SET:
				result = new SetValueWriter(slideWriter, behavior);
				break;
			
			case COMMAND:
				result = new CommandWriter(slideWriter, behavior);
				break;
			
			default:
				result = null;
		}
		return result;
	}

	private byte[] getElementName() {
		byte[] elementName;
		AbstractBehaviorContainer<?> c = behavior.bun();
		// This switch must stay in step with the one in create: each kind that gets a writer needs
		// a tag here too.
		switch (c.bqs())
		{
		case ANIMATE:
			elementName = TimingTags.animTag;
			break;
			
		case COLOR:
			elementName = TimingTags.animClrTag;
			break;
			
		case EFFECT:
			elementName = TimingTags.animEffectTag;
			break;
			
		case MOTION:
			elementName = TimingTags.animMotionTag;
			break;
			
		case ROTATION:
			elementName = TimingTags.animRotTag;
			break;
			
		case SCALE:
			elementName = TimingTags.animScaleTag;
			break;
			
		case SET:
			elementName = TimingTags.setTag;
			break;
		
		case COMMAND:
			elementName = TimingTags.cmdTag;
			break;
		
		default:
			elementName = null;
		}
		return elementName;
	}
}
