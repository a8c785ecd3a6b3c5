/*
 * Base for elements that hold a page of shapes, such as master pages and notes. startElement binds
 * to the shared OdpSlideShowState and lets subclasses read attributes and begin their content. It
 * then pushes the element's style, installs a new ShapeConverter, swaps a view in as the current
 * sheet and applies the style's fill to the current slide. endElement undoes this in reverse: it
 * pops the style, swaps the saved sheet back, binds the converter's shape and resets the current
 * sheet. Child shapes, timing nodes and subclass items are dispatched through maps built in
 * registerHandlers.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.drawing.FillInfo;
import com.fenlerel.office.odf.styles.ImageStyle;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.powerpoint.formats.odp.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.timing.ParHandler;
import com.fenlerel.office.powerpoint.formats.timing.SeqHandler;
import com.fenlerel.office.util.ColorUtils;
import com.fenlerel.office.util.UnitConverter;

import java.util.HashMap;

import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.model.z;
import org.xml.sax.Attributes;

public abstract class StyledElementHandler extends MappedElementHandler {
   protected StyleStack styles;
   protected OdpSlideShowState context;
   protected ShapeConverter shapeBuilder;
   /**
    * Holds what swapCurrentSheet returned at start; it is passed back to swapCurrentSheet in
    * endElement.
    */
   protected w pageShape;
   /**
    * Cleared after popping so a reused instance never pops for an element that pushed nothing.
    */
   protected Style style;

   public StyledElementHandler(String name) {
      this(name, true);
   }

   public StyledElementHandler(String name, boolean register) {
      super(name);
      // With register false, as NotesHandler passes, the subclass must call registerHandlers
      // itself.
      if (register) {
         this.registerHandlers();
      }

   }

   protected void registerHandlers() {
      HashMap imgHands = new HashMap();
      imgHands.put("par", new ParHandler());
      imgHands.put("seq", new SeqHandler());
      imgHands.put("transitionFilter", new TransitionFilterElement());
      this.childHandlers.put(-800, imgHands);
      HashMap shapeHands = new HashMap();
      shapeHands.put("circle", new ShapeHandler("circle"));
      shapeHands.put("custom-shape", new CustomShapeElement());
      shapeHands.put("ellipse", new ShapeHandler("ellipse"));
      shapeHands.put("frame", new FrameHandler());
      shapeHands.put("g", new GroupHandler());
      shapeHands.put("path", new PathHandler());
      shapeHands.put("polygon", new PolygonHandler());
      shapeHands.put("polyline", new PolylineHandler());
      shapeHands.put("rect", new ShapeHandler("rect"));
      this.childHandlers.put(-300, shapeHands);
      HashMap<String, ElementHandler> itmHands = new HashMap<>();
      // addHandlers runs inside the superclass constructor when register is true, so an override
      // sees subclass fields before their initializers have run.
      this.addHandlers(itmHands);
      this.childHandlers.put(-700, itmHands);
   }

   protected void addHandlers(HashMap<String, ElementHandler> handlers) {
   }

   protected void onAttributes(Attributes attrs, BaseOoxmlHandler ctx) {
   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      super.startElement(uri, attrs, ctx);
      this.context = (OdpSlideShowState)ctx.getSlideShowState();
      this.styles = this.context.getStyleStack();
      // onAttributes and beginContent run before this element's style is pushed, so they see only
      // the parent's styles on the stack.
      this.onAttributes(attrs, ctx);
      this.beginContent(attrs, ctx);
      String styleName = this.getAttribute(attrs, "style-name", -300, ctx);
      if (styleName != null) {
         this.style = this.context.getStyleSheet().getStyle(styleName);
         this.styles.pushStyle(this.style);
      }

      z page = this.context.getOrCreateView();
      // A fresh converter is made per element and also set on the shared state; endElement binds
      // it to the current slide.
      this.shapeBuilder = new ShapeConverter();
      this.shapeBuilder.init(this.context.getShapeStyles(), this.context);
      this.context.setShapeBuilder(this.shapeBuilder);
      this.pageShape = this.context.swapCurrentSheet(page);
      // Called after the push so the fill comes from this element's style when it has one.
      applyBulletStyle(this.context, this.styles);
      String shapeId = this.getAttribute(attrs, "id", -300, ctx);
      this.context.setShapeId(shapeId);
   }

   protected abstract void beginContent(Attributes attrs, BaseOoxmlHandler ctx);

   // Reads the fill properties from the style stack and applies them to the current slide.
   public static void applyBulletStyle(OdpSlideShowState context, StyleStack styles) {
      String fill = styles.getProperty(StyleProperty.FILL);
      if (fill != null) {
         FillInfo fi = new FillInfo();
         fi.fillType = FrameHandler.fillTypeOf(fill);
         int i;
         String hex;
         String gradient;
         String num;
         if (fi.fillType == 0) {
            hex = styles.getProperty(StyleProperty.FILL_COLOR);
            if (hex != null) {
               // Drops the first character; for example, "#FF0000" becomes "FF0000" before
               // parsing.
               hex = hex.substring(1, hex.length());
               i = ColorUtils.parseColor(hex);
               fi.color = new ColorValue(i);
            }
         } else if (fi.fillType == 3) {
            String fillImage = styles.getProperty(StyleProperty.FILL_IMAGE);
            ImageStyle imageStyle = context.getStyleSheet().getImageStyle(fillImage);
            if (imageStyle != null) {
               fi.image = context.getImageRef(imageStyle.getUrl());
            }
         } else if (fi.fillType == 7) {
            gradient = styles.getProperty(StyleProperty.FILL_GRADIENT);
            PropertySet gradientSet = context.getStyleSheet().getGradient(gradient);
            if (gradientSet != null) {
               String color;
               if ((color = gradientSet.getProperty(StyleProperty.GRADIENT_START_COLOR)) != null) {
                  color = color.substring(1, color.length());
                  i = ColorUtils.parseColor(color);
                  fi.gradientColors.add(new ColorValue(i));
                  // The start and end stops sit at positions 0 and 100000, the two ends of that
                  // scale.
                  fi.gradientPositions.add(Integer.valueOf(0));
               }

               if ((color = gradientSet.getProperty(StyleProperty.GRADIENT_END_COLOR)) != null) {
                  color = color.substring(1, color.length());
                  i = ColorUtils.parseColor(color);
                  fi.gradientColors.add(new ColorValue(i));
                  fi.gradientPositions.add(Integer.valueOf(100000));
               }

               if ((num = gradientSet.getProperty(StyleProperty.GRADIENT_ANGLE)) != null) {
                  int gangle = (int)UnitConverter.parseFraction(num);
                  // If parseFraction yields 450, then 450 << 16 is 29491200, and dividing by 10
                  // gives 2949120, which is 45 × 65536.
                  fi.gradientAngle = (gangle << 16) / 10;
               }
            }
         }

         // Any other fill type reaches here with only fillType set.
         ShapeConverter.applyFill(context.getCurrentSlide().boQ(), fi, context);
         context.getCurrentSlide().fR(false);
      }

   }

   @Override
   protected void endElement(BaseOoxmlHandler ctx) {
      super.endElement(ctx);
      if (this.style != null) {
         this.styles.popStyle();
         this.style = null;
      }

      // Gives back the sheet saved at start; the returned value is then bound to the converter and
      // set as the current sheet.
      w current = this.context.swapCurrentSheet(this.pageShape);
      this.shapeBuilder.bindShape(this.context.getCurrentSlide(), (z)current);
      this.context.setCurrentSheet(current);
   }
}
