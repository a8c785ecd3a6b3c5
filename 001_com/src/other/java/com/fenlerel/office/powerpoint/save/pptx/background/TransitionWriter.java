/*
 * Writes a slide's transition element from the transition data the slide holds. write loads the
 * speed and advance settings, then maps the stored effect type and direction bytes to an effect
 * child element with orient, dir, thruBlk or spokes attributes. It adds a sound at the end when
 * one is flagged. Each attribute field stays null unless a loader sets it, and null fields are
 * left out of the output. Nothing is written when the slide has no transition data.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.OOXML.writers.XmlWriterBase;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;

import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.record.bp;
import org.apache.poi.hslf.record.bv;

public class TransitionWriter extends XmlWriterBase
{
	private String speed;
	private String advanceOnClick;
	private String advanceTime;
	private String effectType;
	private String orientation;
	private String direction;
	private String inverted;
	private String spokes;
	private bp transitionInfo;
	private CommonSlideWriter slideWriter;
	
	public TransitionWriter(ag slide, CommonSlideWriter slideWriter)
	{
		bv slc = (bv)slide.boL();
		transitionInfo = slc.bsn();
		this.slideWriter = slideWriter;
	}
	
	private void loadAttributes()
	{
		speed = TimingTags.speeds[transitionInfo.bsh()];
		if (transitionInfo.bsb())
			advanceOnClick = "1";
		else
			advanceOnClick = "0";
		// advTime is set only when bsc() is true, from bse(); otherwise the attribute is left out.
		if (transitionInfo.bsc())
			advanceTime = "" + transitionInfo.bse();
	}
	
	private void loadEffect()
	{
		byte type = transitionInfo.bsg();
		byte dir = transitionInfo.bsf();
		// For example, type 13 with dir 2 gives split with orient vert and dir out; an unlisted
		// type leaves effectType null, so no effect child is written.
		switch (type)
		{
		case 13:
			effectType = "split";
			if (dir == 0)
			{
				orientation = "horz";
				direction = "out";
			}
			else if (dir == 1)
			{
				orientation = "horz";
				direction = "in";
			}
			else if (dir == 2)
			{
				orientation = "vert";
				direction = "out";
			}
			else if (dir == 3)
			{
				orientation = "vert";
				direction = "in";
			}
			break;
		
		case 23:
			effectType = "fade";
			// Types 23 and 6 both give fade and differ only in thruBlk, which is 0 for one and 1
			// for the other.
			inverted = "0";
			break;
			
		case 6:
			effectType = "fade";
			inverted = "1";
			break;
		case 1:
			effectType = "random";
			break;
			
		
				case 26:
					effectType = "wheel";
					// The direction byte is used as the spoke count, so a dir of 4 writes
					// spokes="4".
					spokes = "" + dir;
					break;
			
			case 5:
				effectType = "dissolve";
				break;
			
				case 4:
					effectType = "cover";
					// For cover, strips, pull, push and wipe, the direction byte indexes
					// TimingTags.cornerDirs.
					direction = TimingTags.cornerDirs[dir];
					break;
		      case 9:
					effectType = "strips";
					direction = TimingTags.cornerDirs[dir];
					break;
				case 7:
					effectType = "pull";
					direction = TimingTags.cornerDirs[dir];
					break;
				case 20:
					effectType = "push";
					direction = TimingTags.cornerDirs[dir];
					break;
				case 10:
					effectType = "wipe";
					direction = TimingTags.cornerDirs[dir];
					break;
					
		      case 11:
		    	  	  effectType = "zoom";
					// Zoom, comb, blinds, checker and randomBar set a direction only for dir 0 or
					// 1; other values leave it out.
					if (dir == 0)
					{
						direction = "out";
					}
					else if (dir == 1)
					{
						direction = "in";
					}
					break;

			case 27:
				effectType = "circle";
				break;
			case 21:
				effectType = "comb";
				if (dir == 0)
				{
					direction = "horz";
				}
				else if (dir == 1)
				{
					direction = "vert";
				}
				break;
				
			case 19:
				effectType = "wedge";
				break;
				
			case 22:
    	  	  		effectType = "newsflash";
    	  	  		break;
    	  	  		
			case 18:
    	  	  		effectType = "plus";
    	  	  		break;
			
			case 17:
	      	  		effectType = "diamond";
			 	  	break;
			
					
				case 2:
					// Blinds maps dir 0 to vert and dir 1 to horz, the reverse of checker, comb
					// and randomBar.
					effectType = "blinds";
					if (dir == 0)
					{
						direction = "vert";
					}
					else if (dir == 1)
					{
						direction = "horz";
					}
					break;
				
				case 3:
					effectType = "checker";
					if (dir == 0)
					{
						direction = "horz";
					}
					else if (dir == 1)
					{
						direction = "vert";
					}
					break;
					
				
				case 8:
					effectType = "randomBar";
					if (dir == 0)
					{
						direction = "horz";
					}
					else if (dir == 1)
					{
						direction = "vert";
					}
					break;
				
				case 0:
					// Cut needs dir 0 or 1; any other value leaves effectType null, so no effect
					// child is written.
					if (dir == 0)
					{
						effectType = "cut";
						inverted = "0";
					}
					else if (dir == 1)
					{
						effectType = "cut";
						inverted = "1";
					}
					break;
					
				default:
					break;
		}
	}
	
	private void writeAttributes(XmlWriter xmlw)
	{
		if (speed != null)
			xmlw.attribute(TimingTags.speedAttr, speed);
		if (advanceOnClick != null)
			xmlw.attribute(TimingTags.advClickAttr, advanceOnClick);
		if (advanceTime != null)
			xmlw.attribute(TimingTags.advTimeAttr, advanceTime);
	}
	
	private void writeEffectAttributes(XmlWriter xmlw)
	{
		if (orientation != null)
			xmlw.attribute(TimingTags.orientAttr, orientation);
		if (direction != null)
			xmlw.attribute(TimingTags.dirAttr, direction);
		if (inverted != null)
			xmlw.attribute(TimingTags.thruBlkAttr, inverted);
		if (spokes != null)
			xmlw.attribute(TimingTags.spokesAttr, spokes);
	}
	
	public void write(XmlWriter xmlw)
	{
		if (transitionInfo != null)
		{
			// The loaders run on each call, before the start tag opens, so the fields hold their
			// values when the attributes are written.
			loadAttributes();
			loadEffect();
	
			xmlw.openStartTag(TimingTags.transitionTag);
			writeAttributes(xmlw);
			xmlw.closeStartTag();
			if (effectType != null) 
			{
				xmlw.openStartTag(effectType.getBytes());
				writeEffectAttributes(xmlw);
				xmlw.closeEmptyTag();
			}
			// The sound, when flagged by bsd(), goes after the effect child and before the closing
			// transition tag.
			if (transitionInfo.bsd())
				slideWriter.getPptxContext().writeTransitionSound(xmlw, transitionInfo.bqw());
			
			xmlw.endElement(TimingTags.transitionTag);
			
		}
	}
}
