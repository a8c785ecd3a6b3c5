/*
 * Turns a slide's transition element into a bp record. startElement builds the record from the
 * advance and speed attributes and passes it to b on the current slide's timing. Each child then
 * either starts a SoundAction (for sndAc) or is read as an effect. For an effect, setEffect maps
 * the child's name and its dir, orient, thruBlk and spokes attributes to numbers on the bp
 * returned by timing.bsn().
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;

import org.apache.poi.hslf.record.bp;
import org.apache.poi.hslf.record.bv;
import org.xml.sax.Attributes;

public class TransitionHandler extends ElementHandler
{
	public TransitionHandler( )
	{
		super( "transition" );		
		 childHandlers = new LocalLocationFactory[0];
	}
	
	/**
	 * Fills a new record from the raw attributes; for example advClick "0", advTm "3000" and spd
	 * "med" give gd(false), EY(3000), ge(true) and Fc(1).
	 */
	private void setTransitionAttrs( bp transition,
							String advClick, String advTm,
							String spd )
	{
		// Only the exact string "0" passes false; a missing attribute or any other value,
		// including "false", passes true.
		if ( "0".equals( advClick ) ) 
			transition.gd( false );
		else
			transition.gd( true );		
		
		// advTm is optional; when present it is parsed as an int, where a non-numeric value throws
		// NumberFormatException, and ge is then passed true.
		if ( advTm != null )
		{
			transition.EY( Integer.parseInt( advTm ) );
			transition.ge( true );
		}
		
		// Speed - hslf accepts 
		// 0 - slow, 1 - medium, 2 - fast
		
		// OOX : slow, med, fast 
		if ( "slow".equals( spd ) )
			transition.Fc(0);
		else if ( "med".equals( spd ) )
			transition.Fc(1);
		else // fast or anything else.
			transition.Fc(2);

	}
	/* inherited */
	public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context)
	{		

		// The record is filled in completely before b receives it, and this happens before any
		// child effect is written through bsn.
		bv timing =(bv)((SlideContext)context.getState()).getCurrentSlide().boL();
		String advClick = attrs.getValue("advClick");
		String advTm = attrs.getValue("advTm" );
		String spd = attrs.getValue("spd" );
		bp transition = new bp();
		setTransitionAttrs( transition, advClick, advTm, spd );
		timing.b( transition );			
		super.startElement(uri, attrs, context );
	}

	/* overrideable */
	public void setDirection( bp transition, String dir )
	{
		// Passes dir's position in TimingTags.cornerDirs to EZ; a null dir or one with no match
		// gives 0, the same as the first entry.
		for ( int i = 0; i < TimingTags.cornerDirs.length; i++ )
		{
			if ( TimingTags.cornerDirs[i].equals( dir ) )
			{
				transition.EZ( i );
				return;
			}
		}
		// default;
		transition.EZ(0);
	}

	
	/**
	 * Chooses numbers for an effect from its name and attributes, following the table below, and
	 * passes them to Fa and EZ; extLst and unknown names leave the record untouched. For example,
	 * "split" with orient "vert" and dir "in" passes 13 to Fa and 3 to EZ, while an unlisted
	 * orient and dir pair falls back to 0.
	 */
	public void setEffect(
			bp transition,
			String eff,
			String dir,
			String orient,
			String thrublk, 
			String spokes)
	{
/*	 OOXML Effect: general output.				
			 +------+
			|  OOX  | hslf |
			|       | eff,sub |
			+-------+-------------+
			| blinds | 2 | 1(hor),0(vert) |
			| checker |3| 0(hor),1(vert) |
			| circle | 27 | 0 |
			| comb   | 21 | 0 (hor), 1 (ver) |
			| cover  | 4 | 0,1,2,3 |
			| cut    | 0 | 0 (through), 1(blck) |
			| diamond| 17| 0 |
			| dissolve| 5 | 0 |
			| fade    | 23 | 0 (dark), 6(thru blk)|
			| newflash| 22 | 0 |
			| plus	  | 18 | 0 |	
			| pull  | 7 | 0 - 3 |
			| push  | 20 | 0 - 3 |
			| random | 1 | 0 |
			| randombar | 8 | 0(hor), 1(ver) |
			| split  | 13 | 0 (hor out), 1(hor in), 2 (ver out), 3 (ver in) |
			| strips | 9 | 0 -3 |
			| wedge  | 19 | 0 |
			| wheel  | 26 | 0 - 8 | 
			| wipe   | 10 | 0 - 3 |
			| zoom   | 11 | 0 (out), 1(in)
	*/

		if ( "blinds".equals( eff ) ) 
		{
			transition.Fa( 2 );
			// A missing or unrecognised dir for blinds gets the same value as horz.
			if ( "horz".equals( dir ) ) transition.EZ( 1 );
			else if ( "vert".equals( dir ) ) transition.EZ( 0 );
			else transition.EZ( 1 ); 
		}
		else if ( "checker".equals( eff ) ) 
		{
			transition.Fa( 3 );
			if ( "horz".equals( dir ) ) transition.EZ( 0 );
			else if ( "vert".equals( dir ) ) transition.EZ( 1 );
			else transition.EZ( 0 );
		}
		else if ( "circle".equals( eff ) ) 
		{
			transition.Fa( 27 );
			transition.EZ( 0 );
		}
		else if ( "comb".equals( eff ) ) 
		{
			transition.Fa( 21 );
			if ( "horz".equals( dir ) ) transition.EZ( 0 );
			else if ( "vert".equals( dir ) ) transition.EZ( 1 );
			else transition.EZ( 0 );
		}
		else if ( "cover".equals( eff ) ) 
		{
			transition.Fa( 4 );
			setDirection( transition, dir );
			
		}
		else if ( "cut".equals( eff ) ) 
		{
			transition.Fa( 0 );
			// thruBlk is compared literally with "0" and "1", so values such as "true" fall to the
			// default 0.
			if ( "0".equals( thrublk ) ) transition.EZ( 0 );
			else if ( "1".equals( thrublk ) ) transition.EZ( 1 );
			else transition.EZ( 0 );
		}
		else if ( "diamond".equals( eff ) ) 
		{
			transition.Fa( 17 );
			transition.EZ( 0 );
		}
		else if ( "dissolve".equals( eff ) ) 
		{
			transition.Fa( 5 );
			transition.EZ( 0 );
		}
		else if ( "fade".equals( eff ) ) 
		{
			// Unlike the other effects, fade uses thruBlk to choose the value passed to Fa (23 or
			// 6), and EZ always gets 0.
			transition.EZ( 0 );
			if ( "0".equals( thrublk ) ) transition.Fa( 23 );
			else if ( "1".equals( thrublk ) ) transition.Fa( 6 );
			else transition.Fa( 23 );
		}
		else if ( "newsflash".equals( eff ) ) 
		{
			transition.Fa( 22 );
			transition.EZ( 0 );
		}
		else if ( "plus".equals( eff ) ) 
		{
			transition.Fa( 18 );
			transition.EZ( 0 );
		}
		
		else if ( "pull".equals( eff ) ) 
		{
			transition.Fa( 7 );
			setDirection( transition, dir );
		}
		else if ( "push".equals( eff ) ) 
		{
			transition.Fa( 20 );
			setDirection( transition, dir );
		}
		else if ( "random".equals( eff ) ) 
		{
			transition.Fa( 1 );
			transition.EZ( 0 );
		}
		else if ( "randomBar".equals( eff ) ) 
		{
			transition.Fa( 8 );
			if ( "horz".equals( dir ) ) transition.EZ( 0 );
			else if ( "vert".equals( dir ) ) transition.EZ( 1 );
			else transition.EZ( 0 );
		}
		else if ( "split".equals( eff ) ) 
		{
			transition.Fa( 13 );
			if ( "horz".equals( orient ) && "out".equals( dir ) )
				transition.EZ( 0 );
			else if ( "horz".equals( orient ) && "in".equals( dir ) )
				transition.EZ( 1 );
			else if ( "vert".equals( orient ) && "out".equals( dir ) )
				transition.EZ( 2 );
			else if ( "vert".equals( orient ) && "in".equals( dir ) )
				transition.EZ( 3 );
			else transition.EZ( 0 );
		}
		else if ( "strips".equals( eff ) ) 
		{
			transition.Fa( 9 );
			setDirection( transition, dir );
			// bsf is read back right after setDirection has run, and when it gives 0, EZ is passed
			// 4 instead.
			if ( transition.bsf() == 0 ) transition.EZ( 4 ); // reverse!
		}
		else if ( "wedge".equals( eff ) ) 
		{
			transition.Fa( 19 );
			transition.EZ( 0 );
		}
		else if ( "wheel".equals( eff ) ) 
		{
			transition.Fa( 26 );
			// Without spokes, 4 is used; otherwise the value is parsed as a byte, so a non-numeric
			// value or one outside -128..127 throws NumberFormatException.
			if ( spokes == null )
				transition.EZ( 4 );	// default 4 spokes.
			else
				transition.EZ( Byte.parseByte( spokes ));
		}
		else if ( "wipe".equals( eff ) ) 
		{
			transition.Fa( 10 );
			setDirection( transition, dir );
		}
		else if ( "zoom".equals( eff ) ) 
		{
			transition.Fa( 11 );
			if ( "in".equals( dir ) ) transition.EZ( 1 );
			else if ( "out".equals( dir ) ) transition.EZ( 0 );
			else transition.EZ( 0 );
		}
		else if ( "extLst".equals( eff ) ) 
		{
			// not handled
		}
	}

	/*inherited */
	public void handleChild( BaseOoxmlHandler context, String uri,	Attributes attrs )
	{
		bv timing =(bv)((SlideContext)context.getState()).getCurrentSlide().boL();
		String name = localName(uri);
		// sndAc children go to a new SoundAction; any other child's local name is taken as the
		// effect name.
		if ( "sndAc".equals( name  ))
		{
			delegateTo( new SoundAction(), context, uri, attrs );
		}
		else 
		{
			String dir = attrs.getValue("dir");
			String orient = attrs.getValue("orient");
			String thrublk = attrs.getValue("thruBlk");
			String spokes = attrs.getValue( "spokes" );
			// The effect is written to the bp returned by timing.bsn(), and the element is then
			// skipped, so its own children are not parsed.
			setEffect( timing.bsn(), name, dir, orient, thrublk,spokes );	
			context.skipElement();
		}
	}	
}
