/*
 * Builds one slide shape from the geometry, fill, line, shadow, text and link data held in the
 * inherited ShapeInfo fields. buildShape chooses one of four creators from the shape type and the
 * cropped flag, then places and styles the shape, fills its text through fillText and the run and
 * paragraph helpers, and attaches a hyperlink. The placeholder lookup stores its match in
 * textShapeRef and may rewrite cropX; fillText later reads both, so text filling has to come after
 * shape creation. The numbering state in bulletRecord and lastBulletChar is reset at the start of
 * each fillText call and carried from one paragraph to the next. The static helpers take their
 * environment as an argument, so they work without a builder instance.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.ShapeInfo;
import com.fenlerel.office.OOXML.geometry.drawing.FillInfo;
import com.fenlerel.office.OOXML.geometry.drawing.LineInfo;
import com.fenlerel.office.OOXML.geometry.styles.text.ParagraphStyle;
import com.fenlerel.office.OOXML.geometry.styles.text.RunStyle;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.a.a;
import org.apache.poi.hslf.model.ae;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.ai;
import org.apache.poi.hslf.model.am;
import org.apache.poi.hslf.model.an;
import org.apache.poi.hslf.model.ar;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.s;
import org.apache.poi.hslf.model.u;
import org.apache.poi.hslf.model.v;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.model.z;
import org.apache.poi.hslf.record.aj;
import org.apache.poi.hslf.record.ax;
import org.apache.poi.hslf.record.bn;

public class ShapeBuilder extends ShapeInfo {
	
	/**
	 * A single static instance passed to every shape constructor and factory call here.
	 * applyGroupTransform takes its own instance as a parameter, which hides this field inside
	 * that method.
	 */
	private static final z styleDefaults = new z();

	/**
	 * Holds a scale in 1/100000 units: applyFontScale divides by 100000, so 100000 gives 1.0 and
	 * 62500 gives 0.625. If setFontScale is never called, the field stays 0 and the factor passed
	 * on is 0.
	 */
	private int fontScale;
	
	/**
	 * Set as a pair by setHyperlink and passed to createHyperlink as the relationship id and the
	 * action string.
	 */
	private String hyperlinkAddress;
	private String hyperlinkTitle;
	private boolean hidden2;
	
	/**
	 * Holds the placeholder matched by createPictureShape or applyPlaceholder, or null when none
	 * matched. Only createPictureShape clears it, while applyPlaceholder only overwrites it on a
	 * match. fillText reads it to copy per-level styles.
	 */
	public at textShapeRef = null;

	/**
	 * The checks run in order: type 75 wins even when cropped, then cropped gives a picture, then
	 * type 0 gives a freeform, and anything else gives a text shape.
	 */
	public w buildShape(SlideContext context) {
		ai shape = null;
		ag slide = context.getSheet();
		if (_shapeType == 75) {
			shape = createAutoShape(slide);
		} else if (cropped)
			shape = createPictureShape(slide);
		else if (_shapeType == 0)
			shape = createFreeformShape(slide);
		else
			shape = createTextShape(slide);
		shape.j(slide);
		shape.fU(hidden2);
		if (this.slide.isLayout()) shape.fW(true);
		
		// A frame with width and height both 0 skips bounds, rotation, flips and adjust values.
		// This lets a shape that took its geometry from a placeholder in applyPlaceholder keep
		// that geometry.
		boolean originExists = width != 0 || height != 0;

		if (originExists) {
			// rotation holds degrees scaled by 65536, so shifting right by 16 keeps the whole
			// degrees before w.fw. Only values from fw in 45–134 or 225–314 trigger the swap
			// below.
			int exactRotation = w
					.fw(rotation >> 16);
			RectF bnd2 = new RectF(originX, originY, originX + width,
					originY + height);
			// shapes turned by a quarter keep their bounds in the rotated frame
			if (exactRotation >= 45 && exactRotation < 135 || exactRotation >= 225 && exactRotation < 315) {
				// For example, a 200×100 box at (0,0) has its centre at (100,50). Rotating it 90°
				// about that centre maps it to left 50, top -50, right 150, bottom 150, a box 100
				// wide and 200 tall.
				float cosa = bnd2.left + bnd2.width() / 2;
				float sina = bnd2.top + bnd2.height() / 2;
				
				Matrix matrix = new Matrix();
				matrix.setRotate(90, cosa, sina);
				
				matrix.mapRect(bnd2);
			}
			shape.y(bnd2);
			if (rotation != 0)
				shape.setRotation(rotation);
			shape.fX(flipH);
			shape.fY(flipV);
			// Adjust values apply only to a_2 shapes, which createTextShape builds when neither
			// wrapText nor autoFit is set, and only when the frame has a size.
			if (shape instanceof org.apache.poi.hslf.model.a_2) {
				org.apache.poi.hslf.model.a_2 ts = (org.apache.poi.hslf.model.a_2) shape;
				applyAdjustValues(ts);
			}
		}
		// Line, fill and shadow are applied to every shape kind, whether or not the frame had a
		// size.
		applyLine(shape, lineInfo);
		applyFill(shape);
		applyShadow(shape);
		// A margin of -1 means unset and leaves the shape's own margin in place.
		if (shape instanceof at) {
			if (marginTop != -1)
				((at) shape).Es(marginTop);
			if (marginLeft != -1)
				((at) shape).Eq(marginLeft);
			if (marginRight != -1)
				((at) shape).Er(marginRight);
			if (marginBottom != -1)
				((at) shape).Ep(marginBottom);
		}

		// Text is filled after the margins are set and before the hyperlink, so the character
		// offsets fillText uses for run links refer to the finished text.
		if (shape instanceof at) {
			fillText((at) shape, context);
		}
		applyHyperlink(shape, context);
		shape.bpb();
		shape.j(slide);
		// The shape id is assigned only after the second j(slide) call.
		shape.Di(_shapeId);
		applyFontScale(shape);
		return shape;
	}

	/**
	 * Only u shapes take the factor. createAutoShape returns u, including its q and s variants, so
	 * other shape kinds ignore fontScale.
	 */
	public void applyFontScale(ai shape) {
		if (shape instanceof u)
			((u) shape).bc((float) fontScale / 100000);
	}

	/**
	 * q shapes, which createAutoShape builds for a frame with neither an image source nor an
	 * index, never get a shape-level link. A null result from createHyperlink (no layout info, no
	 * address, or a media action) attaches nothing. The id from the slide show's b(hlink) is set
	 * before the link is attached.
	 */
	private void applyHyperlink(ai shape, SlideContext context) {
		if (!(shape instanceof org.apache.poi.hslf.model.q)) {
			org.apache.poi.hslf.model.g hlink = createHyperlink(context, hyperlinkAddress, hyperlinkTitle);
			if (hlink != null) {
				hlink.setId(slide.getSlideShow().b(hlink));
				shape.a(hlink);
			}
		}
	}

	/**
	 * Looks the placeholder up on the sheet returned by bnd(). It uses the key that ax.ES derives
	 * from cropX together with cropY. If nothing is found and both values were given, it retries
	 * with the key alone. With a match, the placeholder's bytes are loaded into a new v; otherwise
	 * an empty v is made.
	 */
	private ai createPictureShape(ag slide) {
		textShapeRef = null;
		ag group = slide.bnd();
		at textShape = null;
		
		int key = ax.ES(cropX);
		
		// The lookup runs only when there is a sheet and at least one of the key or cropY is not
		// -1.
		if (group != null && (key != -1 || cropY != -1)) {
			textShape = group.af(0, key, cropY);
			
			if (textShape == null && cropY != -1 && key != -1){
				textShape = group.fg(0, key);
			}
		}
		
		ai shape;
		if (textShape != null) {
			textShapeRef = textShape;
			byte[] bytes = textShape.bog().bkR();
			// cropX is a field, so a value recovered from the placeholder here stays in it.
			// fillText later turns it into the text anchor.
			if(cropX == -1) {
				cropX = ax.ET(textShape.bqa().brM());
			}
			org.apache.poi.a.k streamhandler = new org.apache.poi.a.k();
			streamhandler.a(bytes, 0, new a());
			v pictureShape = new v(streamhandler, null);
			pictureShape.DO(cropX);
			if (cropY != -1)
				pictureShape.DP(cropY);
			pictureShape.Eg(textShape.bpO());
			shape = pictureShape;
		} else {
			// These fallbacks also stay in cropX. In fillText, both 2 and 14 map to anchor 1, and
			// neither equals 0, so level defaults are not used.
			if (cropX == -1 && cropY != -1) {
				if (this.slide.isMaster())
					cropX = 2;
				else
					cropX = 14;
			}
			v pictureShape = new v();
			pictureShape.DO(cropX);
			if (cropY != -1)
				pictureShape.DP(cropY);
			else
				pictureShape.DP(0);
			shape = pictureShape;
		}
		
		
		return shape;
	}
	
	/**
	 * Uses the same two-step lookup as createPictureShape, but never clears textShapeRef. With a
	 * match, the placeholder's Eg value is always copied. Its bounds, rotation and flips are
	 * copied only when this builder's frame is zero-sized, which is exactly the case where
	 * buildShape skips its own geometry.
	 */
	private void applyPlaceholder(ai shape, ag slide) {
		ag group = slide.bnd();
		at textShape = null;
		
		int key = ax.ES(cropX);
		
		if (group != null && (key != -1 || cropY != -1)) {
			textShape = group.af(0, key, cropY);
			if (textShape == null && cropY != -1 && key != -1){
				textShape = group.fg(0, key);
			}
		}
		if (textShape != null) {
			textShapeRef = textShape;
			shape.Eg(textShape.bpO());
			if (width == 0 && height == 0) {
				int exactRotation = w
						.fw(rotation >> 16);
				RectF bnd2 = new RectF(originX, originY, originX + width,
						originY + height);
				if (exactRotation >= 45 && exactRotation < 135 || exactRotation >= 225 && exactRotation < 315) {
					float cosa = bnd2.left + bnd2.width() / 2;
					float sina = bnd2.top + bnd2.height() / 2;
					
					Matrix matrix = new Matrix();
					matrix.setRotate(90, cosa, sina);
					
					matrix.mapRect(bnd2);
				}
				
				// without own bounds the shape takes the placeholder's geometry
				shape.y(textShape.bmw());
				shape.setRotation(textShape.getRotation());
				shape.fX(textShape.boX());
				shape.fY(textShape.boY());
			}
		}
	}
	
	/**
	 * The numbering scheme of the current bulletRecord. applyBullet compares against it to decide
	 * whether numbering continues.
	 */
	private short lastBulletChar;
	/**
	 * Shared by consecutive numbered paragraphs so their numbers run on. It is cleared by any
	 * paragraph with a bullet type other than 1 and reset at the start of each fillText call.
	 */
	private aj bulletRecord;
	
	/**
	 * Rebuilds the shape's text from listState. Each paragraph's entries are split into runs,
	 * linked and styled. A newline piece then ends every paragraph except a last one that produced
	 * runs, and it is styled the same way as the runs.
	 */
	private void fillText(at shape, SlideContext context) {
		
		ag slide = context.getSheet();
		
		bulletRecord = null;
		lastBulletChar = 0;
		
		ListState listState = this.listState;
		Vector paragraphs = listState.getParagraphs();

		// Both arrays are indexed by paragraph level, so levels must be 0–9. A higher level throws
		// ArrayIndexOutOfBoundsException.
		org.apache.poi.hslf.model.a.g[] fieldHolders = new org.apache.poi.hslf.model.a.g[10];
		org.apache.poi.hslf.model.a.g[] separatorHolders = new org.apache.poi.hslf.model.a.g[10];
		
		// take the styles of the placeholder's non-empty text per indent level
		if (cropped && textShapeRef != null) {
			ar textBody = textShapeRef.bpV();
			if (textBody != null) {
				org.apache.poi.hslf.b.i[] textPieces = textBody.bpz();
				if (textPieces != null && textPieces.length > 0) {
					for (int i = 0; i < textPieces.length; i++) {
						// Empty pieces are skipped, and the first non-empty piece at each level
						// supplies that level's holders.
						if (textPieces[i].getText().length() > 0) {
							int indentLevel = textPieces[i].bvE();
							if (separatorHolders[indentLevel] == null) {
								separatorHolders[indentLevel] = textPieces[i].bvU();
							}

							if (fieldHolders[indentLevel] == null) {
								fieldHolders[indentLevel] = textPieces[i].bvX();
							}
						}
					}
				}
			}
		}
		
		// make sure the shape has a text body
		if (shape.bpV() == null)
			shape.gb(false);
		// The text is cleared even when there are no paragraphs, so an empty listState leaves the
		// shape with empty text.
		shape.setText("");

		if (paragraphs == null || paragraphs.size() == 0)
			return;

		ar body = shape.gb(false);
		body.j(slide);
		// A character offset into the shape's text. It advances by each entry's length and by one
		// for each newline, and it bounds the link ranges given to shape.a.
		int position = 0;
		
		// Level default styles are used only when cropX is exactly 0, after any rewrite done by
		// the placeholder lookup.
		boolean hasDefaults = cropX == 0;
		int anchorX = cropX;
		
		// text alignment derived from the placeholder type
		if (anchorX == 1 || anchorX == 13 || anchorX == 17)
			anchorX = 0;
		else if (anchorX == 2 || anchorX == 4 || anchorX == 14 || anchorX == 16)
			anchorX = 1;
		else if (anchorX == 6 || anchorX == 12 || anchorX == 18)
			anchorX = 2;
		else if (anchorX == 3 || anchorX == 15)
			anchorX = 6;
		else 
			anchorX = 4;

		ParagraphStyle[] defaults = null;
		if (hasDefaults) {
			// Indexed by paragraph level below, so the array must cover every level that occurs.
			defaults = listStyles.getLevelStyles();
		}
		
		body.Ek(anchorX);
		
		shape.Et(listState.isTopAnchored() ? 0 : 2);
		
		ListState.ListParagraph lastListParagraph = null;
		// Once the first entry of a paragraph has had paragraph-level properties applied, this
		// stays true into the following paragraphs. It turns false again only when a paragraph's
		// style differs from the previous one, so repeated identical styles are applied once.
		boolean alreadyUsedDefaults = false;
		Iterator iter = paragraphs.iterator();
		while (iter.hasNext()) {
			ListState.ListParagraph listParagraph = (ListState.ListParagraph) iter.next();
			ParagraphStyle defaultParaStyle = null;
			RunStyle defaultRunStyle = null;
			if (defaults != null) {
				defaultParaStyle = defaults[listParagraph.paragraphStyle.level];
				if (defaultParaStyle != null) {
					defaultRunStyle = defaultParaStyle.defaultRunStyle;
				}
			}

			// getBulletOverride returns null in this class, so with autoFit the default run style
			// is dropped unless a subclass overrides it.
			if (autoFit) {
				defaultRunStyle = getBulletOverride();
			}

			if (lastListParagraph != null
					&& !lastListParagraph.paragraphStyle
							.isSameAs(listParagraph.paragraphStyle))
				alreadyUsedDefaults = false;

			RunStyle lastRun = null;

			Iterator iter3 = listParagraph.entries.iterator();
			ArrayList textRuns = null;
			while (iter3.hasNext()) {
				ListState.ListEntry entry = (ListState.ListEntry) iter3.next();

				// The flag passed is true for the very first entry (position 0) and whenever
				// paragraph defaults were already applied.
				textRuns = TextRunSplitter.split(entry, body,
						alreadyUsedDefaults || position == 0);

				org.apache.poi.hslf.model.g hlink = null;
				if (entry.runStyle != null) {
					// A link covers the half-open range from the entry's start offset to its start
					// plus its text length. This is why position is advanced only after the link
					// is attached.
					hlink = createHyperlink(context, entry.runStyle.hyperlinkId, entry.runStyle.hyperlinkAction);
				}
				if(hlink != null) {
					hlink.setId(this.slide.getSlideShow().b(hlink) );
					shape.a(hlink, position, position + entry.text.length());
				}
				
				position += entry.text.length();
				
				if (entry.text == "#"){
					body.h((short) bn.SlideNumberMCAtom.fcF, position - 1);
				}
				
				for (int i = 0; i < textRuns.size(); i++) {
					TextRunSplitter.TextRun2 textRun = (TextRunSplitter.TextRun2) textRuns.get(i);

					applyRunStyles(shape, fieldHolders, separatorHolders,
							alreadyUsedDefaults, listParagraph, defaultParaStyle,
							defaultRunStyle, textRun,
							entry);
				}
				// Remembered so the paragraph's closing newline takes the formatting of the last
				// entry.
				lastRun = entry.runStyle;
				alreadyUsedDefaults = true;
			}

			// textRuns stays null for a paragraph with no entries, so even an empty last paragraph
			// gets a newline piece, while a last paragraph with text does not.
			if (textRuns == null || textRuns.size() == 0 || listParagraph != paragraphs.lastElement()) {
				org.apache.poi.hslf.b.i textPiece = body.v("\n", alreadyUsedDefaults);
				position ++;
				if (fieldHolders[listParagraph.paragraphStyle.level] != null){
					fieldHolders[listParagraph.paragraphStyle.level].a(textPiece.bvX());
				}
								
				if (separatorHolders[listParagraph.paragraphStyle.level] != null && !alreadyUsedDefaults){
					separatorHolders[listParagraph.paragraphStyle.level].a(textPiece.bvU());
				}
				
				// apply default paragraph properties to the paragraph
				if (defaultParaStyle != null && !alreadyUsedDefaults) {
					applyBullet(shape, textPiece, defaultParaStyle);
					applyParagraphSpacing(textPiece, defaultParaStyle);
				}
				// apply default character properties to the paragraph
				if (defaultRunStyle != null) {
					applyDefaultRunStyle(textPiece, defaultRunStyle, fontInfo, styleName, this.slide);
				}

				// Read again for each paragraph from the context's text defaults. When it is null,
				// no language is set at this step.
				String defaultLang = context.getTextDefaults().getLanguage();
				
				if(defaultLang != null){
					applyLanguage(textPiece, context, defaultLang);
				}
				
				// Applied after the defaults so the newline inherits the last entry's character
				// formatting over the level defaults.
				if (lastRun != null) {
					applyDefaultRunStyle(textPiece, lastRun, fontInfo, styleName, this.slide);
				}
				if (!alreadyUsedDefaults) {
					applyBullet(shape, textPiece, listParagraph.paragraphStyle);
					applyParagraphSpacing(textPiece, listParagraph.paragraphStyle);
					applyIndents(textPiece, listParagraph.paragraphStyle,
							defaultParaStyle);
				}

				alreadyUsedDefaults = true;
			}

			lastListParagraph = listParagraph;
		}
		
		body.bpv();
		// Indent, wrap and autofit each use -1 for unset, which leaves the shape untouched.
		int indent = listState.getIndent();
		
		if (indent != -1)
			shape.DW(indent);
		if (listState.getTextWrap() != -1)
			shape.ha(listState.getTextWrap());
		if(listState.getTextAutoFit() != -1)
			shape.hb(listState.getTextAutoFit());
	}
	
	/**
	 * Calls run in this order: field holders, separator holders, default paragraph style, default
	 * run style, the entry's run style, then the paragraph's own properties. Later calls override
	 * earlier ones. The separator holder, the default paragraph style and the paragraph's own
	 * properties are applied only while alreadyUsedDefaults is false.
	 */
	private void applyRunStyles(at shape, org.apache.poi.hslf.model.a.g[] fieldHolders, org.apache.poi.hslf.model.a.g[] separatorHolders, boolean alreadyUsedDefaults, ListState.ListParagraph listParagraph, ParagraphStyle defaultParaStyle, RunStyle defaultRunStyle, TextRunSplitter.TextRun2 textRun, ListState.ListEntry entry) {
		
		if (fieldHolders[listParagraph.paragraphStyle.level] != null){
			fieldHolders[listParagraph.paragraphStyle.level].a(textRun.text.bvX());
		}
		
		if (separatorHolders[listParagraph.paragraphStyle.level] != null && !alreadyUsedDefaults){
			separatorHolders[listParagraph.paragraphStyle.level].a(textRun.text.bvU());
		}
		// apply default paragraph properties to the paragraph the first time
		if (defaultParaStyle != null && !alreadyUsedDefaults) {
			applyBullet(shape, textRun.text, defaultParaStyle);
			applyParagraphSpacing(textRun.text, defaultParaStyle);
		}
		// apply default character properties to the paragraph
		if (defaultRunStyle != null) {
			applyDefaultRunStyle(textRun.text, defaultRunStyle,
					fontInfo, styleName, slide);
		}
		applyRunStyle(textRun, entry.runStyle, fontInfo,
				styleName, slide);
		if (!alreadyUsedDefaults) {
			// apply the paragraph's own properties
			applyBullet(shape, textRun.text, listParagraph.paragraphStyle);
			applyParagraphSpacing(textRun.text, listParagraph.paragraphStyle);
			applyIndents(textRun.text,
					listParagraph.paragraphStyle,
					defaultParaStyle);
		}
		
	}
	
	private org.apache.poi.hslf.model.g createHyperlink(SlideContext context, String pId, String action) {
		org.apache.poi.hslf.model.g hlink =  null;
		PartRels layout = slide.getLayoutInfo();
		if(layout != null && pId != null){
			hlink = new org.apache.poi.hslf.model.g();
			hlink.setType(8);
			if(pId.equals("") && action != null){
				
				Pattern p = Pattern.compile("\\?jump=(\\w+)");
				Matcher matcher = p.matcher(action);
				if(matcher.find()) {
					final String action2 = matcher.group(1);
						if("nextslide".equals(action2))
							hlink.setType(0);
						else if ("previousslide".equals(action2))
							hlink.setType(1);
						else if("firstslide".equals(action2))
							hlink.setType(2);
						else if("lastslide".equals(action2))
							hlink.setType(3);
						else
							return hlink;
				} else if("ppaction://media".equals(action.toLowerCase())){
					return null;
				} else {
					return hlink;
				}
			} else if("ppaction://hlinksldjump".equals(action) || "ppaction://hlinkshowjump".equals(action)){
				hlink.setType(7);
				int slideNumber = context.findResolvedIndex(layout.getTarget(pId));
				if(slideNumber != -1){
					hlink.fd(slideNumber);
				}
			}else {
				// Reached for any other action, including a null action with an empty pId. An
				// unknown relationship id leaves the link without an address.
				final String address = layout.getRawTarget(pId);
				if(address != null) {
					hlink.setAddress(address);
					hlink.setTitle("");
				}
			}
		}
		return hlink;
	}
	
	/**
	 * A hook that fillText calls only when autoFit is set. Its result replaces the level's default
	 * run style.
	 */
	protected RunStyle getBulletOverride() {
		return null;
	}
	
	/**
	 * A bulletType of -1 changes nothing. Type 0 turns bullets off, 2 turns them on with an
	 * optional character, and 3 just turns them on. Type 1 reuses bulletRecord, so consecutive
	 * numbered paragraphs with the same scheme and no explicit start share one record and keep
	 * counting.
	 */
	private void applyBullet(at shape, org.apache.poi.hslf.b.i textPiece, ParagraphStyle paraStyle) {
		if (paraStyle.bulletType != -1) {
			// drop the shared numbering record when this paragraph is not numbered
			if (paraStyle.bulletType != 1) {
				bulletRecord = null;
			}
			
			switch (paraStyle.bulletType) {
			case 0:
				textPiece.gx(false);
				break;
			case 1:
				// A new record is made when there is none, when the paragraph gives an explicit
				// start, or when the scheme changed. For example, two paragraphs with scheme 3 and
				// start -1 share a record, but a third paragraph with start 5 begins a new one.
				if (bulletRecord == null || paraStyle.numberingStart != -1 || paraStyle.numberingScheme != lastBulletChar) {
					bulletRecord = new aj();
					lastBulletChar = paraStyle.numberingScheme;
					bulletRecord.ah(paraStyle.numberingScheme);
					if (paraStyle.numberingStart != -1)
						bulletRecord.ai((short) paraStyle.numberingStart);
				}
				textPiece.gx(true);
				shape.a(textPiece, bulletRecord);
				break;
			case 2:
				textPiece.gx(true);
				if (paraStyle.bulletChar != 0)
					textPiece.Z(paraStyle.bulletChar);
				break;
			case 3:
				textPiece.gx(true);
				break;
			}

			if (paraStyle.bulletColor != null) {
				textPiece.k(paraStyle.bulletColor);
				textPiece.gA(true);
			}

			// Only negative sizes are applied, as their absolute value: -75 gives 75, and positive
			// sizes are ignored.
			if (paraStyle.bulletSize != -1 && paraStyle.bulletSize < 0) {
				textPiece.Ga(-paraStyle.bulletSize);
				textPiece.gy(true);
			}
			if (paraStyle.bulletFont != null) {
				// The font name is turned into an index through the slide show's bqU().qM, the
				// same lookup applyLanguage uses for languages.
				int index= slide.getSlideShow().bqU().qM(paraStyle.bulletFont);
				textPiece.Gb(index);
				textPiece.gz(true);
			}

		}
	}

	/**
	 * Unlike applyBullet, this makes a fresh numbering record on every call and attaches it to the
	 * text piece rather than the shape. Numbering therefore does not carry from one paragraph to
	 * the next.
	 */
	public static void applyBulletStyle(org.apache.poi.hslf.b.i textPiece, ParagraphStyle paraStyle, SlideShowState environment) {
		if (paraStyle.bulletType != -1) {
			switch (paraStyle.bulletType) {
			case 0:
				textPiece.gx(false);
				break;
			case 1:
				
					aj bulletRecord = new aj();
					bulletRecord.ah(paraStyle.numberingScheme);
					if (paraStyle.numberingStart != -1)
						bulletRecord.ai((short) paraStyle.numberingStart);
					textPiece.gx(true);
					textPiece.a(bulletRecord);
				
				break;
			case 2:
				textPiece.gx(true);
				if (paraStyle.bulletChar != 0)
					textPiece.Z(paraStyle.bulletChar);
				break;
			case 3:
				textPiece.gx(true);
				break;
			}

			if (paraStyle.bulletColor != null) {
				textPiece.k(paraStyle.bulletColor);
				textPiece.gA(true);
			}

			if (paraStyle.bulletSize != -1 && paraStyle.bulletSize < 0) {
				textPiece.Ga(-paraStyle.bulletSize);
				textPiece.gy(true);
			}
			if (paraStyle.bulletFont != null) {
				int index= environment.getSlideShow().bqU().qM(paraStyle.bulletFont);
				textPiece.Gb(index);
				textPiece.gz(true);
			}

		}
	}

	/**
	 * Alignment -1 and zero values for line spacing, space before and space after count as unset.
	 * The level is always written.
	 */
	public static void applyParagraphSpacing(org.apache.poi.hslf.b.i textPiece, ParagraphStyle paraStyle) {
		
		if (paraStyle.alignment != -1)
			textPiece.tC(paraStyle.alignment);
		if (paraStyle.lineSpacing != 0)
			textPiece.Gc(paraStyle.lineSpacing);
		textPiece.U(paraStyle.level, false);
		if (paraStyle.spaceBefore != 0)
			textPiece.setSpaceBefore(paraStyle.spaceBefore);
		if (paraStyle.spaceAfter != 0)
			textPiece.Gd(paraStyle.spaceAfter);
	}

	/**
	 * Each value comes from the paragraph style, or else from the default style. The W value is
	 * the left margin plus the indent, and the X value is the left margin alone. For example,
	 * margin 720 and indent -360 give W 360 and X 720. With no margin anywhere but an indent of
	 * 100, W is 100 and X is not set.
	 */
	public static void applyIndents(org.apache.poi.hslf.b.i textPiece, ParagraphStyle paraStyle,
			ParagraphStyle defaultParaStyle) {
		// paragraph indentation
		int indentRight = 0;
		int indentFirst = 0;
		boolean rightSet = false;
		boolean firstSet = false;
		if (paraStyle != null && paraStyle.leftMargin != -1) {
			indentRight = paraStyle.leftMargin;
			rightSet = true;
			indentFirst = paraStyle.leftMargin;
			firstSet = true;
		} else if (defaultParaStyle != null
				&& defaultParaStyle.leftMargin != -1) {
			indentRight = defaultParaStyle.leftMargin;
			rightSet = true;
			indentFirst = defaultParaStyle.leftMargin;
			firstSet = true;
		}
		if (paraStyle != null && paraStyle.indent != -1) {
			indentRight += paraStyle.indent;
			rightSet = true;
		} else if (defaultParaStyle != null && defaultParaStyle.indent != -1) {
			indentRight += defaultParaStyle.indent;
			rightSet = true;
		}
		if (rightSet) {
			textPiece.W(indentRight, false);
		}
		if (firstSet) {
			textPiece.X(indentFirst, false);
		}
	}
	
	

	/**
	 * When a run style exists, the language follows the run's script code: 0 latin, 1 east Asian,
	 * 2 complex, 3 symbol falling back to the style's general language. It then falls back to
	 * defaultLanguage and then to the environment's default. Baseline is divided by 10 with
	 * integer division, so 30000 gives 3000.
	 */
	public static void applyRunStyle(TextRunSplitter.TextRun2 textRun, RunStyle runStyle,
			ColorValue colorValue, String defaultLanguage, SlideShowState environment) {
		if (!applyCharacterProperties(textRun.text, runStyle,
		      colorValue, defaultLanguage, environment)) {
			String language = null;
			// pick the language of the run's script
			switch (textRun.scriptCode) {
			case 0:
				language = runStyle.latinLanguage;
				break;
			case 1:
				language = runStyle.eastAsianLanguage;
				break;
			case 2:
				language = runStyle.complexLanguage;
				break;
			case 3:
				language = runStyle.symbolLanguage;
				if (language == null)
					language = runStyle.language;
				break;
			default:
				break;
			}
			if (language == null && defaultLanguage != null)
				language = defaultLanguage;
			if (language == null) {
				language = environment.getTextDefaults().getLanguage();
			}
			if (language != null) {
				applyLanguage(textRun.text, environment, language);
			}

			if (runStyle.baseline != -1) {
				textRun.text.FX(runStyle.baseline / 10);
			}
		}
	}

	

	/**
	 * Unlike applyRunStyle, the language comes from the style's general language or
	 * defaultLanguage only, with no environment fallback.
	 */
	public static void applyDefaultRunStyle(org.apache.poi.hslf.b.i textPiece, RunStyle runStyle,
			ColorValue colorValue, String defaultLanguage, SlideShowState environment) {
		if (!applyCharacterProperties(textPiece, runStyle, colorValue, defaultLanguage, environment)) {
			String language = null;
			if (runStyle.language != null)
				language = runStyle.language;
			else
				if (defaultLanguage != null)
					language = defaultLanguage;
				
			if (language != null) 
				applyLanguage(textPiece, environment, language);
			
			if (runStyle.baseline != -1) {
				textPiece.FX(runStyle.baseline / 10);
			}
		}
	}
	
	public static void applyLanguage(org.apache.poi.hslf.b.i textPiece, SlideShowState environment, String language) {
		if (language != null) {
			textPiece.EJ(environment.getSlideShow().bqU().qM(
					language));
		}
	}

	/**
	 * Returns true when there is no run style, in which case only the color
	 * and the default language are applied.
	 */
	private static boolean applyCharacterProperties(org.apache.poi.hslf.b.i textPiece, RunStyle runStyle,
			ColorValue colorValue, String defaultLanguage, SlideShowState environment) {
		// Font size is divided by 100 with integer division, so 1800 gives 18. UNSET and -1 leave
		// a property alone, and a shadow value other than 0 turns the shadow on. The run's color
		// wins over colorValue.
		boolean noRunStyle = true;
		if (runStyle == null) {
			if (colorValue != null)
				textPiece.j(colorValue);
			
			applyLanguage(textPiece, environment, defaultLanguage);
		} else {

			if (runStyle.fontSize != -1)
				textPiece.FY(runStyle.fontSize / 100);

			if (runStyle.bold != OptionalBool.UNSET)
				textPiece.gt(runStyle.bold == OptionalBool.TRUE);
			if (runStyle.italic != OptionalBool.UNSET)
				textPiece.gu(runStyle.italic == OptionalBool.TRUE);
			if (runStyle.underline != OptionalBool.UNSET)
				textPiece.gv(runStyle.underline == OptionalBool.TRUE);
			if (runStyle.shadow != -1)
				textPiece.gw(runStyle.shadow != 0);

			if (runStyle.color != null)
				textPiece.j(runStyle.color);
			else if (colorValue != null)
				textPiece.j(colorValue);

			noRunStyle = false;
		}
		return noRunStyle;
	}
	
	/**
	 * The flag for property 508 is true only for line style 1, so any other style turns the line
	 * off. Width, color and dash are written only for style 1, and a null line leaves the shape
	 * untouched.
	 */
	public static void applyLine(ai shape,  LineInfo line) {
		if (line != null) {
			shape.e((short) 508, line.lineStyle == 1);
			if (line.lineStyle == 1) {
				shape.Ed(line.lineWidth);
				shape.Ee(line.lineColor);
				if (line.dashStyle != null) {
					shape.h(line.dashStyle);
				}
			}
		}
 	}
		
	/**
	 * Uses the inherited fillInfo with the inherited slide as the environment, so pictures are
	 * added to that slide's show.
	 */
	private void applyFill(w shape) {
		
		FillInfo fill = fillInfo;		
		applyFillTo(shape, fill, slide);
		
	}
	
	/**
	 * Runs only when textBody is non-null. Only the low 24 bits of the color are kept. Skews and
	 * the angle are in 60000ths of a degree: a skew of 2700000 is 45°, giving tan 1.0. A distance
	 * of 100 at an angle of 5400000 (90°) gives an x offset of 0 after the int cast and a y offset
	 * of 100. Scales are divided by 100000, so 50000 gives 0.5.
	 */
	private void applyShadow(w shape) {
		
		if (textBody != null) {
			ae shadow = shape.boj();
			shadow.fV(true);
			int shadowColorNumber  = textBody._color; 
			shadow.setColor(shadowColorNumber & 0x00ffffff);
			shadow.setOpacity(textBody.opacity);
			
			double hSkewRad = Math.toRadians(textBody.skewX / 60000f);
			double wSkewRad = Math.toRadians(textBody.skewY/ 60000f);
			
			shadow.be((float) Math.tan(hSkewRad));
			shadow.bf((float) Math.tan(wSkewRad));
			
			float angleRad = (float) Math.toRadians(textBody.angle/60000f);
			
			shadow.DT((int) (textBody.distance * Math.cos(angleRad)));
			shadow.DU((int) (textBody.distance * Math.sin(angleRad)));

			shadow.setScaleX(textBody.scaleXRaw / 100000f);
			shadow.setScaleY(textBody.scaleYRaw / 100000f);
			
			shadow.setType(2);
			shadow.DV(textBody.blurRadius);
			if ("b".equals(textBody.alignment)){ //bottom
				shadow.DW(3);
				shadow.DX(0);
			} else if ("t".equals(textBody.alignment)){ //top
				shadow.DW(1);
				shadow.DX(0);
			} else if ("l".equals(textBody.alignment)){ //left
				shadow.DW(0);
				shadow.DX(1);
			} else if ("r".equals(textBody.alignment)){ // right
				shadow.DW(0);
				shadow.DX(3);
			} else if ("bl".equals(textBody.alignment)){ //bottom-left
				shadow.DW(3);
				shadow.DX(1);
			} else if ("br".equals(textBody.alignment)){ //bottom-right
				shadow.DW(3);
				shadow.DX(3);
			} else if ("ctr".equals(textBody.alignment)){ //center
				shadow.DW(0);
				shadow.DX(0);
			} else if ("tl".equals(textBody.alignment)){ //top-left
				shadow.DW(1);
				shadow.DX(1);
			} else if ("tr".equals(textBody.alignment)){ //top-right
				shadow.DW(1);
				shadow.DX(3);
			}
			else {
				shadow.DW(3);
				shadow.DX(0);
			}
		}
	}

	/**
	 * A fillType of -1 disables the fill. Otherwise colors, gradient stops, a picture and geometry
	 * properties are set as present, and properties 396 and 442 are always written. For example, a
	 * focusTop of 50000 becomes 32768, and a bottomExtent of 75000 writes 100000 - 75000 = 25000,
	 * which becomes 16384. Extents of 100000 and focuses of 0 are left unwritten.
	 */
	public static void applyFillTo(w shape, FillInfo fill, SlideShowState environment) {
		if (fill != null) {
			if (fill.fillType == -1) {
				shape.setHasFill(false);
			} else {
				shape.setHasFill(true);
				org.apache.poi.hslf.model.d fillModel = shape.boi();
				fillModel.ff(fill.fillType);
				if (fill.foreColor != null) {
					fillModel.e(fill.foreColor);
				}
				if (fill.backColor != null) {
					fillModel.f(fill.backColor);
				}
				if (fill.gradientColors.size() > 0) {
					setGradientStops(fillModel, fill);
				}
				if (fill.picture != null) {
					fillModel.Dx(environment
							.addPicture((org.apache.poi.hslf.b.g) fill.picture));
				}
				if (fill.fillType == 7) {
					shape.e((short) 395,
							fill.angle - 0x5A0000);
				} else {
					if (fill.focusTop != 0)
						shape
								.e(
										(short) 398,
										convertUnits(fill.focusTop));
					if (fill.focusLeft != 0)
						shape.e((short) 397,
								convertUnits(fill.focusLeft));
					if (fill.bottomExtent != 100000)
						shape.e((short) 400,
								convertUnits(100000 - fill.bottomExtent));
					if (fill.rightExtent != 100000)
						shape
								.e(
										(short) 399,
										convertUnits(100000 - fill.rightExtent));
				}
				shape.e((short) 396, 100);
				shape.e((short) 442, fill.fillStyle);
			}
		}
	}
	
	// converts a value in 1/100000 units to 16.16 fixed point
	private static  int convertUnits(int val){
		// For example, 100000 × 2048 / 3125 gives 65536. Inputs of 1048576 or more overflow the
		// shift.
		return (val<<11)/3125;
	}

	/**
	 * Colors and positions are read from parallel vectors by the same index, so gradientPositions
	 * needs at least as many elements as gradientColors. Positions are scaled like convertUnits
	 * and then sorted ascending. Stops that share a position keep their order, because
	 * Collections.sort is stable.
	 */
	public static void setGradientStops(org.apache.poi.hslf.model.d fillModel, FillInfo fillInfo) {
		int size = fillInfo.gradientColors.size();
		ArrayList list = new ArrayList();
		for (int i = 0; i < size; i++) {
			org.apache.poi.hslf.model.d.a gStop = new org.apache.poi.hslf.model.d.a();
			gStop._color = ((ColorValue) fillInfo.gradientColors.elementAt(i)).getRGB();
			gStop.eXl = (((Integer) fillInfo.gradientPositions.elementAt(i)).intValue() << 11)/3125;
			list.add(gStop);
		}
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				return compareStops((org.apache.poi.hslf.model.d.a) obj1,
						(org.apache.poi.hslf.model.d.a) obj2);
			}

			public int compareStops(org.apache.poi.hslf.model.d.a stop1,
					org.apache.poi.hslf.model.d.a stop2) {
				return stop1.eXl - stop2.eXl;
			}
		});
		fillModel.F(list);
	}
	
	/**
	 * The path comes from the inherited _path. Only a cropped shape goes through the placeholder
	 * lookup.
	 */
	private org.apache.poi.hslf.model.e createFreeformShape(ag slide) {
		org.apache.poi.hslf.model.e shape = new org.apache.poi.hslf.model.e(styleDefaults, this.slide.isLayout());
		shape.a(_path);
		if (cropped) {
			applyPlaceholder(shape, slide);
		}
		return shape;

	}
	
	/**
	 * With a frame, the slide's arb() factory is used with the image source if present, otherwise
	 * with the image index. Failing both, a q carrying imageId is made. Without a frame, a
	 * groupIndex other than -1 (see setPictureIndex) selects s; otherwise plain u is used.
	 */
	private u createAutoShape(ag slide) {
		u shape;
		if (frame != null) {
			if (frame.imageSource != null){
				shape = slide.arb().a(frame.imageSource, mode,
						styleDefaults);
			}
			else if (frame.imageIndex != -1){
				shape = slide.arb().a(frame.imageIndex, mode,
						styleDefaults);
			}
			else {
				shape = new org.apache.poi.hslf.model.q(mode, styleDefaults, this.slide.isLayout());
				
				((org.apache.poi.hslf.model.q)shape).DI(frame.imageId);
				
			}
		} else {
			
			if (groupIndex != -1){
				shape = new s(mode, groupIndex, styleDefaults);
			} else {
				shape = new u(mode, styleDefaults, this.slide.isLayout());
			}
		}
		// mode is cleared once it has been used, so any later build from this builder starts with
		// 0.
		mode = 0;

		// Each padding is written only when non-null, converted from 1/100000 units the same way
		// as the fill geometry.
		if (padLeft != null) {
			shape.DK(convertUnits(padLeft));
		}
		if (padTop != null) {
			shape.DL(convertUnits(padTop));
		}
		if (padBottom != null) {
			shape.DN(convertUnits(padBottom));
		}
		if (padRight != null) {
			shape.DM(convertUnits(padRight));
		}

		if (cropped) {
			applyPlaceholder(shape, slide);
		}

		return shape;
	}

	
	/**
	 * wrapText takes precedence over autoFit. Only the a_2 fallback keeps _shapeType and later
	 * receives adjust values in buildShape.
	 */
	private at createTextShape(ag slide) {
		at shape;
		if (wrapText) {
			shape = new an(styleDefaults, this.slide.isLayout());
		}
		else if (autoFit) {
			shape = new am(styleDefaults, this.slide.isLayout());
		} else
			shape = new org.apache.poi.hslf.model.a_2(_shapeType, styleDefaults, false, this.slide.isLayout());
		if (cropped) {
			applyPlaceholder(shape, slide);
		}
		return shape;
	}
	
	/**
	 * Names such as "adj", "adj1" and "adj2" give indices 0, 0 and 1. A suffix that is not a
	 * number makes parseInt throw out of this method. A value must read "val N"; it is converted
	 * as EMU when the type's flag for that index has bit 1 set, and as a fraction otherwise.
	 */
	protected void applyAdjustValues(org.apache.poi.hslf.model.a_2 shape) {
		if (nameList != null) {
			org.apache.poi.hslf.model.o typeDefaults = org.apache.poi.hslf.model.o
					.DA(shape.bnV());
			for (int i = 0; i < nameList.size(); i++) {
				String name = (String) nameList.elementAt(i);
				if (name.startsWith("adj")) {
					String index_s = name.substring("adj".length());
					int index = 0;
					if (index_s.length() > 0) {
						index = Integer.parseInt(index_s) - 1;
					}
					String val_s = (String) valueList.elementAt(i);
					if (val_s.startsWith("val ")) {
						int val = 0;
						try {
							val = Integer.parseInt(val_s.substring("val ".length()));
						} catch (NumberFormatException e) {
							// a malformed value counts as 0
						}
						
						if (typeDefaults != null
								&& (typeDefaults.DG(index) & 1) != 0) {
							val = UnitConverter.emuToShapeUnits(val);
						} else {
							val = UnitConverter.fractionToShapeUnits(val);
						}
						
						// Shape types 15 and 55 store the value mirrored in a 21600 range: a
						// converted 5400 becomes 16200.
						if (_shapeType == 15 || _shapeType == 55) {
							val = 21600 - val;
						}

						shape.fb(index, val);
					} else {
						System.out.println("Unsupported adj value " + val_s);
						assert false;
					}

				}
			}
		}
	}

	/**
	 * Applies the frame to the given instance using the same quarter-turn bounds swap as
	 * buildShape. The child offset and extent are set when either extent is non-zero. The rotation
	 * is written back as whole degrees times 65536, so 90 gives 5898240. It is attached to the
	 * sheet both before and after these changes.
	 */
	public void applyGroupTransform(ag shape, z styleDefaults) {
		styleDefaults.j(shape);
		boolean originExists = width != 0 || height != 0;

		if (originExists) {
			int exactRotation = w
					.fw(rotation >> 16);
			RectF bnd2 = new RectF(originX, originY, originX + width,
					originY + height);
			if (exactRotation >= 45 && exactRotation < 135 || exactRotation >= 225 && exactRotation < 315) {
				float cosa = bnd2.left + bnd2.width() / 2;
				float sina = bnd2.top + bnd2.height() / 2;
				
				Matrix matrix = new Matrix();
				matrix.setRotate(90, cosa, sina);
				
				matrix.mapRect(bnd2);
			}
			styleDefaults.y(bnd2);
			if (childExtentX != 0 || childExtentY != 0){
				bnd2 = new RectF(childOffsetX, childOffsetY, childOffsetX + childExtentX,
						childOffsetY + childExtentY);
				styleDefaults.A(bnd2);
			}
			styleDefaults
					.setRotation(exactRotation << 16);
		}
		styleDefaults.j(shape);
		styleDefaults.Di(_shapeId);
	}

	/**
	 * Delegates to the inherited slide state.
	 */
	public SlideResourceProvider getEnvironment() {
		return slide.getEnvironment();
	}

	public void setHyperlink(String pId, String action) {
		this.hyperlinkAddress = pId;
		this.hyperlinkTitle = action;
	}
	
	public void setFontScale(int fontScale) {
		this.fontScale = fontScale;
	}

	/**
	 * Sets the inherited alias field.
	 */
	public void setPictureName(String alias) {
		this.alias = alias;
		
	}

	/**
	 * The stored index makes createAutoShape build an s when there is no frame.
	 */
	public void setPictureIndex(int idx) {
		this.groupIndex = idx;
		
	}
	
	/**
	 * The flag is applied to the shape near the start of buildShape.
	 */
	public void setHidden2(boolean isHidden) {
		this.hidden2 = isHidden;
		
	}
	

}
