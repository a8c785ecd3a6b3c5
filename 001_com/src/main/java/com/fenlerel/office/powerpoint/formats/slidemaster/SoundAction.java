/*
 * Parses a sound action. Its stSnd child is handled by SoundEmbed, which looks for a snd child and
 * resolves that child's embed relationship id to a part path. It then registers the sound with the
 * slide context and passes the returned value to Fb on the bp that the current slide's timing
 * gives back from bsn.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ParseResult;
import com.fenlerel.office.powerpoint.formats.loader.PartRels;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.apache.poi.hslf.record.bp;
import org.apache.poi.hslf.record.bv;
import org.xml.sax.Attributes;

/**
 * 
 * Only supports the stSnd element with its embed and name attributes.
 * 
 *
 */
public class SoundAction extends ElementHandler
{
	public SoundAction( )
	{
		super( null );		
		childHandlers = new LocalLocationFactory[] {
			new NamedElementHandler("stSnd", new SoundEmbed() )
		};
	}
	
	class SoundEmbed extends ParseState
	{
		/* inherited */
		public ParseResult createResult( BaseOoxmlHandler context )
		{
			return context.createResult(-1);
		}
		public void readEmbed(Attributes attrs, BaseOoxmlHandler context)
		{
			// The embed id is required for anything to happen; name may be null and is passed to
			// registerSound as it is.
			String objId = getAttributeValue(attrs, "embed", -200, context);
			String name = getAttributeValue(attrs, "name", context);
			if ( objId != null )
			{
				SlideContext slide = (SlideContext)context.getState();
				bv timing =(bv)slide.getCurrentSlide().boL();
				bp trans = timing.bsn();
				PartRels rels = slide.getRelationships();
				// Without relationships the id cannot be resolved to a path, so nothing is
				// recorded for this sound.
				if ( rels != null )
				{
					String path = rels.getTargetPath(objId);
					trans.Fb( slide.registerSound(path,name));			
					trans.gf( true );
				}					
			}
		}	
		public void handleChild( BaseOoxmlHandler context, String uri,	Attributes attrs )
		{
			String name = localName(uri);
			if ( "snd".equals( name  ))
			{
				readEmbed( attrs, context );
			}
			// Every child is skipped after this check, snd or not, so any content nested under
			// these children is never parsed.
			context.skipElement();
		}
	}
}
