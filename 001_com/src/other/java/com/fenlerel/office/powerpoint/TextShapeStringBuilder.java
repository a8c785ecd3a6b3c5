package com.fenlerel.office.powerpoint;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TabStopSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.android.text.ScaledSpannableStringBuilder;
import com.fenlerel.font.FontPathManager;
import com.fenlerel.font.UserFontsManager;
import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.CharUtils;
import com.fenlerel.office.fonts.FontUtils;
import com.fenlerel.office.powerpoint.units.UnitConverter;
import com.fenlerel.office.util.NumberFormatUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.poi.hslf.model.props.f;
import org.apache.poi.hslf.model.ar;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.aj;
import org.apache.poi.hslf.record.ch;

public class TextShapeStringBuilder
{

    public static class FloatSizeTextAppearanceSpan
        extends TextAppearanceSpan
    {
		private float textSize;
		private Typeface forcedTypeface;

		public FloatSizeTextAppearanceSpan(String family, Typeface typeface, int style, float textSize, ColorStateList textColor, ColorStateList linkTextColor)
		{
			super(family, style, (int)textSize, textColor, linkTextColor);
			this.textSize = textSize;
			this.forcedTypeface = typeface;
		}
		
		@Override
		public void updateMeasureState(TextPaint ds)
		{
			super.updateMeasureState(ds);
			if (forcedTypeface != null)
				ds.setTypeface(forcedTypeface);
			if (textSize > 0)
				ds.setTextSize(textSize);
		}

		public float getFloatTextSize()
		{
			return textSize;
		}

        /**
         * Typeface nullable
         */
        public Typeface getTypeface()
        {
            return forcedTypeface;
        }

    };

    public static class LineSpacingSpan
        implements LineHeightSpan
    {

        int topSpacing;
        int bottomSpacing;

        public LineSpacingSpan(int topSpacing, int bottomSpacing)
        {
            super();
            this.topSpacing = topSpacing;
            this.bottomSpacing = bottomSpacing;
        }

        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, android.graphics.Paint.FontMetricsInt fm)
        {
            if (start > 0 && start <= text.length())
            {
                char firstChar = text.charAt(start - 1);
                if (firstChar == '\n')
                {
                    if (topSpacing > 0)
                    {
                        int add = (fm.descent - fm.ascent)*topSpacing/100;
                        fm.top -= add;
                        fm.ascent -= add;
                    }
                    else if (topSpacing < 0)
                    {
                        fm.top += topSpacing;
                        fm.ascent += topSpacing;
                    }
                }
            }
            if (end < text.length() && end > 0)
            {
                char lastChar = text.charAt(end - 1);
                if (lastChar == '\n')
                {
                    if (bottomSpacing > 0)
                    {
                        int add = (fm.descent - fm.ascent)*bottomSpacing/100;
                        fm.bottom += add;
                        fm.descent += add;
                    }
                    else if (bottomSpacing < 0)
                    {
                        fm.bottom -= bottomSpacing;
                        fm.descent -= bottomSpacing;
                    }
                }
            }
        }
    }

    public static class PptBulletSpan
        extends BulletSpan
    {

        int _start;
        int _end;
        String bulletText;
        int bulletIndent;
        int wrapIndent;
        float bulletSize;
        ColorValue bulletColor;
        int leadingOffset;
        org.apache.poi.hslf.model.ad textLayout;
        ViewType viewType;
        aj bulletInfo;
        Typeface bulletTypeface;
        
        int autoNumber;

        public PptBulletSpan(String bulletText, int bulletIndent, int leadingOffset, int wrapIndent, float bulletSize, ColorValue bulletColor, ViewType viewType, int autoNumber, aj bulletInfo, Typeface bulletTypeface)
        {
            super(bulletIndent);
            this.bulletText = bulletText;
            this.bulletIndent = bulletIndent;
            this.wrapIndent = wrapIndent;
            this.leadingOffset = leadingOffset;
            this.bulletSize = bulletSize;
            this.bulletColor = bulletColor;
            this.viewType = viewType;
            this.autoNumber = autoNumber;
            this.bulletInfo = bulletInfo;
            this.bulletTypeface = bulletTypeface;
        }
        
        public void setNumber(int number){
        	autoNumber = number;
        	if (bulletInfo != null && bulletInfo.brv())
        		bulletText = TextShapeStringBuilder.formatBulletNumber(autoNumber, bulletInfo.brw());
        }
        
        public PptBulletSpan(PptBulletSpan copy){
        	super(copy.bulletIndent);
        	bulletText = copy.bulletText;
            bulletIndent = copy.bulletIndent;
            wrapIndent = copy.wrapIndent;
            leadingOffset = copy.leadingOffset;
            bulletSize = copy.bulletSize;
            bulletColor = copy.bulletColor;
            viewType = copy.viewType;
            autoNumber = copy.autoNumber;
            bulletInfo = copy.bulletInfo;
            bulletTypeface = copy.bulletTypeface;
        }
        
        public void setTextLayout(org.apache.poi.hslf.model.ad textLayout, int start, int end)
        {
            this.textLayout = textLayout;
            _start = start;
            _end = end;
        }

        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, 
                                      boolean first, Layout layout)
        {
            if (first)
            {
                int oldcolor = paint.getColor();
                float oldTextSize = paint.getTextSize();
                ColorFilter colorFilter = paint.getColorFilter();
                canvas.save();
                try
                {
                    if (viewType != ViewType.OUTLINE)
                    {
                        paint.setTextSize(bulletSize);
                        paint.setColor(bulletColor.getColor());
                    }
                    if (start == end)
                    {
                        paint.setColor(Color.GRAY);
                        if (viewType == TextShapeStringBuilder.ViewType.SLIDE)
                            return;
                    }
                    if (textLayout != null)
                    {
                        RectF rect = textLayout.a(text, _start, _end, x, top, bottom, paint);
                        if (!textLayout.a(canvas, _start, _end, paint, rect))
                        {
                            return;
                        }
                    }
                    
                    Typeface oldTypeface = paint.getTypeface();
                    paint.setTypeface(bulletTypeface);
                    canvas.drawText(bulletText, x + leadingOffset, baseline, paint);
                    paint.setTypeface(oldTypeface);
                }
                finally
                {
                    paint.setColor(oldcolor);
                    paint.setTextSize(oldTextSize);
                    paint.setColorFilter(colorFilter);
                    canvas.restore();
                }
            }
        }

        public int getLeadingMargin(boolean first)
        {
            return first ? bulletIndent + leadingOffset : wrapIndent;
        }
    }

    public enum ViewType {OUTLINE, SLIDE_EDIT, SLIDE};

    public interface Cancellable
    {
        boolean isCancelled2();
    };

    private HashMap<Typeface, String> fontNameCache;
    
    //creates the spannable for the textshape
    public ScaledSpannableStringBuilder buildText()
    {
        return buildSpannedText(null);
    }
    
    //creates the spannable for the textshape
    public ScaledSpannableStringBuilder buildSpannedText(HashMap<Typeface, String> fontNameCache)
    {
    	this.fontNameCache = fontNameCache;
        ar textContainer = textShape.bpV();
        if (textContainer != null)
        {
            org.apache.poi.hslf.b.i[] paragraphs = textContainer.bpz();
            if (paragraphs != null && paragraphs.length > 0)
            {
                ScaledSpannableStringBuilder stringBuilder = new ScaledSpannableStringBuilder("");
                int chPos = 0;
                int runStart = 0;
                boolean bulletAdded = false;
                boolean wasPara = false;
                for (int pos = 0; pos < paragraphs.length; pos++)
                {
                    if (cancelChecker != null)
                    {
                        if (cancelChecker.isCancelled2())
                        {
                            return null;
                        }
                    }
                    org.apache.poi.hslf.b.i para = paragraphs[pos];
                    String paraText = para.bpy();
                    int paraBegin = stringBuilder.length();
                    int paraStart = paraBegin;
                    int paraRunStart = runStart;
                    int paraRelEnd = 0;
                    do
                    {
                        int endIndex = paraText.indexOf('\r', paraRelEnd);
                        String text;
                        int endPos;
                        if (endIndex == -1)
                        {
                            text = paraText.substring(paraRelEnd);
                            endPos = text.length();
                        }
                        else
                        {
                            if (pos == paragraphs.length - 1 && endIndex == paraText.length() - 1)
                            {
                                text = paraText.substring(paraRelEnd, endIndex);
                                endPos = endIndex - paraRelEnd + 1;
                                endIndex = -1;
                            }
                            else
                            {
                                text = paraText.substring(paraRelEnd, endIndex + 1);
                                endPos = endIndex - paraRelEnd + 1;
                            }
                        }
                        if (para.bvF().bwK() && !bulletAdded)
                        {
                            if (viewType == ViewType.OUTLINE || viewType == ViewType.SLIDE_EDIT
                                    || !text.startsWith("\r") && text.length() > 0)
                            {
                                int bulletLength = appendBulletText(stringBuilder, para);
                                chPos += bulletLength;
                                paraStart += bulletLength;
                            }
                            bulletAdded = true;
                        }
                        int flags = paraRelEnd == runStart ? 16 : 32;
                        flags |= endIndex == -1 ? 2 : 1;
                        int appendStart = stringBuilder.length();
                        appendText(stringBuilder, text, para, flags);
                        paraRelEnd += endPos;
                        chPos += stringBuilder.length() - appendStart;
                        if (endIndex != -1)
                        {
                            applyParagraphStyle(stringBuilder, runStart, chPos, para, 18);
                            runStart = chPos;
                            bulletAdded = false;
                            wasPara = true;
                        }
                        else
                            wasPara = false;
                    } while (paraRelEnd < paraText.length());

                    int flags = paraBegin == paraRunStart ? 16 : 32;
                    flags |= !wasPara || pos == paragraphs.length - 1 ? 2 : 1;
                    addSpan(stringBuilder, new IndexedParagraph(para, pos), paraStart, stringBuilder.length(), flags);
                }

                if (!wasPara)
                    applyParagraphStyle(stringBuilder, runStart, chPos, paragraphs[paragraphs.length - 1], 18);

                if (pendingSpanEnd != -1)
                    flushSpans(stringBuilder);
                int index = textShape.bpV().bpE();
                if (index != -1)
                    replaceDateOrSlideNumber(stringBuilder, index);
                return stringBuilder;
            }
        }
        return null;
    }

    private void applyHighlights(SpannableStringBuilder text, org.apache.poi.hslf.b.i paragraph)
    {
        org.apache.poi.hslf.model.g[] highlights = paragraph.bpB();
        if (highlights != null)
        {
            int color = textShape.auB().bnf() != null ? textShape.auB().bnf().Ey(6) : -16776961;
            for (int ind = 0; ind < highlights.length; ind++)
                if (highlights[ind].bmM() <= text.length() && highlights[ind].getEndIndex() <= text.length())
                {
                    int flags;
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    flags = 17;
                    
                    addSpan(text, new UnderlineSpan(), highlights[ind].bmM(), highlights[ind].getEndIndex(), flags);
                    addSpan(text, span, highlights[ind].bmM(), highlights[ind].getEndIndex(), flags);
                }

        }
    }

    private void addSpan(SpannableStringBuilder stringBuilder, Object mapped, int start, int end, int spanFlags)
    {
        if (end != pendingSpanEnd && pendingSpanEnd != -1)
            flushSpans(stringBuilder);
        pendingSpanEnd = end;
        pendingSpans.add(mapped);
        pendingStarts.add(start);
        pendingFlags.add(spanFlags);
    }

    private void flushSpans(SpannableStringBuilder stringBuilder)
    {
        for (int ind = 0; ind < pendingSpans.size(); ind++)
            stringBuilder.setSpan(pendingSpans.get(ind), pendingStarts.get(ind), pendingSpanEnd, pendingFlags.get(ind));

        pendingSpans.clear();
        pendingStarts.clear();
        pendingFlags.clear();
        pendingSpanEnd = -1;
    }

    private boolean isSymbolFont(String fontName){
	  	fontName = fontName.toLowerCase();
	    return fontName.startsWith("wingdings") || fontName.compareTo("webdings") == 0 || fontName.compareTo("monotype sorts") == 0  || fontName.compareTo("symbol") == 0;
    }
    
    protected int appendBulletText(ScaledSpannableStringBuilder sb, org.apache.poi.hslf.b.i paragraph)
    {
        char bulletChar = paragraph.bvG();
        aj bulletInfo = paragraph.bvW();
        int leading = paragraph.getTextOffset();
        int indent = paragraph.bvH();
        int indentLevel = paragraph.bvE();
	    ch ruler = textShape.bpW();
        if (ruler != null)
        {
            int tab = ruler.bsK()[indentLevel];
            if (tab != -1)
                leading = tab * 72 / 576;
            tab = ruler.bsJ()[indentLevel];
            if (tab != -1)
                indent = tab * 72 / 576;
        }
        leading = scaleValue(leading);
        indent = scaleValue(indent);
        int wrapIndent = Math.abs(indent - leading);
        String fontName = paragraph.bvN().bwK() ? paragraph.bvQ() : paragraph.BD();
        if (fontName == null)
        	fontName = "Arial";
        fontName = fontName.toLowerCase();
        
        boolean symbolFont = isSymbolFont(fontName);
        
        int fontStyle = 0;
        if (paragraph.bvw().bwK())
        	fontStyle |= Typeface.ITALIC;
        if (paragraph.bvv().bwK())
        	fontStyle |= Typeface.BOLD;
        
        FontUtils.FontInfo fontAsset = UserFontsManager.getFontAsset(fontProvider.getContext(), fontName.toUpperCase(), fontStyle);
        
        Typeface typeface = null;
		if (fontAsset != null)
			typeface = fontAsset.getTypeface();
		
		if (symbolFont) {
			bulletChar = mapSymbolChar(bulletChar, fontName, fontStyle);
		}
        
        String number;
        if (bulletInfo != null && bulletInfo.brv())
        {
            if (lastBulletInfo != bulletInfo)
            {
                lastBulletInfo = bulletInfo;
                bulletNumber = lastBulletInfo.aUP();
            }
            number = formatBulletNumber(bulletNumber, bulletInfo.brw());
        }
        else
        {
            number = String.valueOf(bulletChar);
        }
        
        f propSize = paragraph.bvA();
        int size = propSize != null ? propSize.getValue() : 12;
        float fontSize = size;
        if (paragraph.bvM().bwK())
        {
            fontSize = paragraph.bvK() * size / 100f;
        }
        if (fontScale != -1)
            fontSize = (fontSize * fontScale) / 100f;
        if (symbolFont) {
        	fontName = "Arial";
        }
        ColorValue color;
        if (paragraph.bvL().bwK())
            color = paragraph.bvO();
        else
            color = paragraph.bvD();

        int start = sb.length();

        cacheFontPath(fontName, fontStyle, fontAsset);
        
        int end = start;
        
        if (viewType == ViewType.OUTLINE || viewType == ViewType.SLIDE_EDIT || viewType == ViewType.SLIDE)
        {
            if ((float)wrapIndent < fontSize / 2)
                wrapIndent = (int)fontSize / 2;
            bulletSpan = new PptBulletSpan(number, wrapIndent, indent, leading, fontSize, color, viewType, bulletNumber, bulletInfo, typeface);
            sb.appendBullet(bulletSpan);
            bulletNumber++;
            
        	end = start;
        }
        else
        {
            number += (wrapIndent <= 0 ? " " : "\t");

            sb.append(number);

            end = sb.length();
            
            Typeface forced = typeface;
            if (symbolFont)
            	forced = fontProvider.getTypeface();
            
            FloatSizeTextAppearanceSpan span = new FloatSizeTextAppearanceSpan(fontName, forced, 0, fontSize, null, null);
            addSpan(sb, (new ForegroundColorSpan(color.getColor())), start, end, 33);
            addSpan(sb, span, start, end, 33);
            if(paragraph.bon()){
            	int pictureIndex = bulletInfo.bru();
            	
	            byte blip[] = textShape.auB().arb().bwu().Ez(pictureIndex);
	            if (blip != null){
	            	Bitmap decoded;
					try{
	            		decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(blip));
		           		int imageHeight = decoded.getHeight();
		           		int imageWidth = decoded.getWidth();
		           		Paint p1 = new Paint();
		           		Typeface textTypeface = Typeface.create(paragraph.BD(), fontStyle);
		            	p1.setTypeface(textTypeface);
		           		float ptSize = size;
		            	if(fontScale != -1){
		            		ptSize = (ptSize * fontScale) / 100f;
		            	}
		            	p1.setTextSize(ptSize);
		            	
		            	Rect bounds = new Rect();
		            	Rect bounds1 = new Rect();
		            	p1.getTextBounds("a", 0, 1, bounds);
		            	p1.getTextBounds("A", 0, 1, bounds1);
		            	
		            	int height = (bounds.height() + bounds1.height())/2;
		            	Bitmap scaledBitmap = Bitmap.createScaledBitmap(decoded, height*imageWidth/imageHeight, height, true);
		            	addSpan(sb, new CenteredImageSpan(scaledBitmap), start, end - 1, 33);
	          		} catch (Exception e) {
	          			org.apache.poi.util.l.n(getClass()).f(5, "BitmapFactory failed to create image.");
				    }
            	}
            }
            if (wrapIndent > 0)
                addSpan(sb, new TabStopSpan.Standard(wrapIndent), start, end, 33);
        }
        return end - start;
    }
    
    public void cacheFontPath(String fontName, int fontStyle, FontUtils.FontInfo fontAsset) {
		if (fontNameCache != null && fontAsset != null) {
			Typeface typeface = fontAsset.getTypeface();
    		if (!fontNameCache.containsKey(typeface)) {
    			String path = fontAsset.getPath();
				if (path == null) {
					path = FontPathManager.getInstance().getFontPath(fontName, fontStyle);
				}
    			
				fontNameCache.put(typeface, path);
    		}
    	}
	}

    protected char mapSymbolChar(char ch, String fontName, int fontStyle)
    {
        FontUtils.FontInfo fontAsset = UserFontsManager.getFontAsset(fontProvider.getContext(), fontName.toUpperCase(), fontStyle);
        
        if (fontAsset != null && fontAsset.getPath() != null) {
        	return CharUtils.toFontChar(ch);
        }
    	 
    	//revisit: obtain right default char 
        if (ch == ' ')
            return ch;
        char origChar = ch;
        if (ch >= 32 && ch <= 255)
            ch = (char)(61440 + ch);
        char res = CharUtils.mapSymbolFontChar(ch, fontName);
        if (res == ch)
        	if (origChar == '\247')
                return '\u25A0';
            else
                return '\u2022';
        else
        	ch = res;
        return ch;
    }
    
    protected char mapLineBreakChar(char ch, boolean isSymbolFont)
    {
        if (ch == '\u2028' || ch == '\r' || ch == '\u000B')
            ch = '\n';
        else
          if(isSymbolFont)
        	ch = CharUtils.toFontChar(ch);
          else
        	ch = CharUtils.toUnicodeChar(ch);
        return ch;
    }
    
    
    protected char toSymbolChar(char ch)
    {
        if (ch == '\u2028' || ch == '\r' || ch == '\u000B')
            ch = '\n';
        else
            ch = CharUtils.symbolToUnicode(ch);
        return ch;
    }

    protected String convertSymbolText(String text, String fontName, int fontStyle)
    {
        if (text == null)
        	return null;
        
        if (fontName != null)
        {
            fontName = fontName.toUpperCase();
            
            if (fontName.equals("SYMBOL"))
            {
                StringBuilder buff = new StringBuilder();
                int len = text.length();
                for (int i = 0; i < len; i++)
                {
                    char ch = text.charAt(i);
                    ch = toSymbolChar(ch);
                    buff.append(ch);
                }

                return buff.toString();
            }
            
            if (fontName.startsWith("WINGDINGS") || fontName.equals("WEBDINGS") || fontName.equals("MONOTYPE SORTS"))
            {
            	FontUtils.FontInfo fontAsset = UserFontsManager.getFontAsset(fontProvider.getContext(), fontName.toUpperCase(), fontStyle);
            	
                if (fontAsset != null && fontAsset.getPath() != null) {
                	return convertSymbolChars(text, true);
                } else {
                	return convertSymbolChars(text, false);
                }
            }
        }
        int len = text.length();
        int i = 0;
        
        for (; i < len; i++)
        {
            char ch = text.charAt(i);
            if (isPrivateUseChar(ch))
                break;
        }
        
        if (i < len)
        {
            StringBuilder buff = new StringBuilder();
            if (i > 0)
                buff.append(text, 0, i);
            
            for (; i < len; i++)
            {
                char ch = text.charAt(i);
                ch = toSymbolChar(ch);
                buff.append(ch);
            }
            return buff.toString();
        } 
        return text;
    }
    
    private String convertSymbolChars(String text, boolean isBuiltInFont)
    {
    	StringBuilder buff = new StringBuilder();
        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);
            // line breaks become '\n', other chars are mapped for the font
            ch = mapLineBreakChar(ch, isBuiltInFont);
            buff.append(ch);
        }
        return buff.toString();
    }

    protected static final boolean isPrivateUseChar(char ch)
    {
        return ch >= 61472 && ch <= 61695 || 
        		ch == '\u2028' || ch == '\r' || ch == '\u000B';
    }

    protected static String formatBulletNumber(int number, int type)
    {
        Object obj = null;
        switch (type)
        {
        
        case 0: // '\0'
            obj = NumberFormatUtils.toLowerLetters(number) + ".";
            break;

        case 1: // '\001'
            obj = NumberFormatUtils.toUpperLetters(number) + ".";
            break;

        case 2: // '\002'
            obj = number + ")";
            break;

        case 3: // '\003'
            obj = number + ".";
            break;

        case 4: // '\004'
            obj = "(" + NumberFormatUtils.toLowerRoman(number) + ")";
            break;

        case 5: // '\005'
            obj = NumberFormatUtils.toLowerRoman(number) + ")";
            break;

        case 6: // '\006'
            obj = NumberFormatUtils.toLowerRoman(number) + ".";
            break;

        case 7: // '\007'
            obj = NumberFormatUtils.toUpperRoman(number) + ".";
            break;

        case 8: // '\b'
            obj = "(" + NumberFormatUtils.toLowerLetters(number) + ")";
            break;

        case 9: // '\t'
            obj = NumberFormatUtils.toLowerLetters(number) + ")";
            break;

        case 10: // '\n'
            obj = "(" + NumberFormatUtils.toUpperLetters(number) + ")";
            break;

        case 11: // '\013'
            obj = NumberFormatUtils.toUpperLetters(number) + ")";
            break;

        case 12: // '\f'
            obj = "(" + number + ")";
            break;

        case 13: // '\r'
            obj = number + "";
            break;

        case 14: // '\016'
            obj = "(" + NumberFormatUtils.toUpperRoman(number) + ")";
            break;

        case 15: // '\017'
            obj = NumberFormatUtils.toUpperRoman(number) + ")";
            break;
        }
        
        if (obj == null)
            obj = number + ".";
        return (String)obj;
    }

    protected void appendText(SpannableStringBuilder sb, String text, org.apache.poi.hslf.b.i paragraph, int flags)
    {
    	if (text.length() > 0 && text.charAt(text.length() - 1) == 8232)
            text += "\u200B";
    	

    	int fontStyle = 0;
    	if (paragraph.bvw().bwK())
    		fontStyle |= Typeface.ITALIC;
    	if (paragraph.bvv().bwK())
    		fontStyle |= Typeface.BOLD;
    	
        text = convertSymbolText(text, paragraph.BD(), fontStyle);
        int length = sb.length();
        sb.append(text);
        applyRunStyle(sb, length, sb.length(), paragraph, flags);
    }
   
   private int scaleValue(int value){
	   if(scalePercent == -1)
		   return value;
	   
	   return (int)(scalePercent*value/100f + 0.5f);
   }

    protected void applyParagraphStyle(ScaledSpannableStringBuilder stringBuilder, int start, int end, org.apache.poi.hslf.b.i paragraph, int flags)
    {
        int align = paragraph.aHL();
	    if (viewType != ViewType.OUTLINE)
        {
            switch (align)
            {
            case 1: // '\001'
                addSpan(stringBuilder, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, flags);
                break;

            case 2: // '\002'
                addSpan(stringBuilder, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, flags);
                break;

            default:
                addSpan(stringBuilder, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, end, flags);
                break;
            }
        }
        
        int leading = paragraph.getTextOffset();
        int indent = paragraph.bvH();
        int indentLevel = paragraph.bvE();
	    ch ruler = textShape.bpW();
	    
        if (ruler != null)
        {
            int tab = ruler.bsK()[indentLevel];
            if (tab != -1)
                leading = tab * 72 / 576;
            tab = ruler.bsJ()[indentLevel];
            if (tab != -1)
                indent = tab * 72 / 576;
        }

	    leading = scaleValue(leading);
	    indent = scaleValue(indent);
	    
        if (paragraph.bvF().bwK() && indent > leading)
            indent = leading;
        if (align == 1 && indent < 0)
            indent = 0;
        if(bulletSpan == null){
            addSpan(stringBuilder, new LeadingMarginSpan.Standard(indent, leading), start, end, flags);
        }
        if (lineSpacing == 0)
            lineSpacing = paragraph.ari();
        
        int defaultTab = paragraph.bvT();
        defaultTab = defaultTab < 0 ? 72 : UnitConverter.toPoints(defaultTab);
        defaultTab = scaleValue(defaultTab);
        
	    if (indent < leading) //manual tab from bullet
	    	addSpan(stringBuilder, new TabStopSpan.Standard(leading - indent), start, end, flags);
	    for (int i = 1; i <= 10; i++)
	    	addSpan(stringBuilder, new TabStopSpan.Standard(defaultTab * i - leading), start, end, flags);
	    
        if(bulletSpan != null){
        	addSpan(stringBuilder, bulletSpan, start, end, 17);
        	bulletSpan = null;
        }
        
        int topSpace = paragraph.bvR();
        int bottomSpace = paragraph.bvS();
        
        topSpace = scaleSpacing(topSpace);
        bottomSpace = scaleSpacing(bottomSpace);
        
        addSpan(stringBuilder, new LineSpacingSpan(topSpace, bottomSpace), start, end, flags);
    }

    private final int scaleSpacing(int space)
    {
        if (space < 0)
        	return scaleValue(UnitConverter.toPoints(space))/2;
        return space;
    }

    protected final void applyRunStyle(SpannableStringBuilder stringBuilder, int start, int end, org.apache.poi.hslf.b.i paragraph, int flags)
    { 
    	int fontStyle = 0;
    	if (paragraph.bvw().bwK())
    		fontStyle |= Typeface.ITALIC;
    	if (paragraph.bvv().bwK())
    		fontStyle |= Typeface.BOLD;

        f sizeProp = paragraph.bvA();
        float fontSize = 12f;
        if (sizeProp != null)
            fontSize = sizeProp.getValue();
	    if (fontScale != -1)
            fontSize = (fontSize * (float)fontScale) / 100f;
	    f script = paragraph.bvz();
	    if (script != null && script.getValue() != 0)
            fontSize = 3f * fontSize / 4f;
	    if (viewType != ViewType.OUTLINE)
        {
            String fontName = paragraph.BD();
            if (fontName == null)
            	fontName = "Arial";
            
        	FontUtils.FontInfo fontAsset = UserFontsManager.getFontAsset(fontProvider.getContext(), fontName.toUpperCase(), fontStyle);

		    Typeface typeface = null;
			if (fontAsset != null)
				typeface = fontAsset.getTypeface();
        
			if (typeface == null && isSymbolFont(fontName))
        		typeface = fontProvider.getTypeface();
			
			cacheFontPath(fontName, fontStyle, fontAsset);
	        
            FloatSizeTextAppearanceSpan span2 = new FloatSizeTextAppearanceSpan(fontName, typeface, fontStyle, fontSize, null, null);
            ColorValue color = paragraph.bvD();

            addSpan(stringBuilder, new ForegroundColorSpan(color.getColor()), start, end, flags);
            addSpan(stringBuilder, span2, start, end, flags);
        }

        if (paragraph.bvx().bwK())
            addSpan(stringBuilder, new UnderlineSpan(), start, end, flags);
        if (paragraph.bvy().bwK())
            addSpan(stringBuilder, new StrikethroughSpan(), start, end, flags);

        if (script != null)
        {
            if (script.getValue() > 0)
                addSpan(stringBuilder, new SuperscriptSpan(), start, end, flags);
            else
            if (script.getValue() < 0)
                addSpan(stringBuilder, new SubscriptSpan(), start, end, flags);
        }
        
        applyHighlights(stringBuilder, paragraph);
    }

    protected void replaceDateOrSlideNumber(SpannableStringBuilder stringBuilder, int index)
    {
        String str = null;
        int fieldType = (int)textShape.bpV().bpF();
        if(fieldType == RecordTypes.DateTimeMCAtom.fcF || fieldType == RecordTypes.GenericDateMCAtom.fcF ||
        	fieldType == RecordTypes.RTFDateTimeMCAtom.fcF){
        	 str = (new SimpleDateFormat("MM/dd/yy")).format(new Date());
        }else if(fieldType == RecordTypes.SlideNumberMCAtom.fcF){
        	str = String.valueOf(slideNumber);
        }
        
        if (stringBuilder.length() < index + 1)
        {
            if (str != null)
                stringBuilder.append(str);
        }
        else
        {
            if (str != null)
                stringBuilder.replace(index, index + 1, str);
            else
                stringBuilder.delete(index, index + 1);
        }
    }

    
    public TextShapeStringBuilder(at textShape,
    		ViewType viewType,
    		int slideNumber,
			int fontScale,
            int scalePercent,
            SlideResourceProvider fontProvider){
    	this(textShape, viewType, slideNumber, fontScale, fontProvider);
    	this.scalePercent = scalePercent;
    }

    public TextShapeStringBuilder(at textShape,
    		ViewType viewType, 
    		int slideNumber, 
    		SlideResourceProvider fontProvider)
    {
      this(textShape,viewType,slideNumber, -1, fontProvider);
    }
    
    public TextShapeStringBuilder(at textShape, 
    		ViewType viewType, 
    		int slideNumber, 
			int fontScale, SlideResourceProvider fontProvider)
    {
        pendingSpanEnd = -1;
        pendingSpans = new ArrayList<Object>();
        pendingStarts = new IntArrayList();
        pendingFlags = new IntArrayList();
        bulletSpan = null;
        this.textShape = textShape;
        this.viewType = viewType;
        this.slideNumber = slideNumber;
        this.fontScale = fontScale;
        scalePercent = -1;
        this.fontProvider = fontProvider;
    }
    
    public void setCancelChecker(Cancellable cancelChecker)
    {
        this.cancelChecker = cancelChecker;
    }

    public int getLineSpacing()
    {
        return lineSpacing;
    }

    private int slideNumber;
    SlideResourceProvider fontProvider;
    private int scalePercent;
    Cancellable cancelChecker;
    private int pendingSpanEnd;
    private ArrayList<Object> pendingSpans;
    private IntArrayList pendingStarts;
    private IntArrayList pendingFlags;
    private PptBulletSpan bulletSpan;
    at textShape;
    ViewType viewType;
    private int lineSpacing;
    private int fontScale;
    protected int bulletNumber;
    protected aj lastBulletInfo;
    
    public static class IndexedParagraph
    {

        public org.apache.poi.hslf.b.i paragraph;
        public int _index;

        public IndexedParagraph(org.apache.poi.hslf.b.i paragraph, int index)
        {
            this.paragraph = paragraph;
            _index = index;
        }
    }

}
