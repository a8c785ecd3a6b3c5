/*
 * Draws presentation shapes, either on screen through the inherited canvas or into a PDF through
 * exportCanvas, using one shared Paint (shapePaint) whose colour, style and shader hold the
 * current fill. applyFill reads a shape's fill and sets fillType plus the paint's colour or
 * shader; fillRect and fillPath then draw with that state, so applyFill must run first. Picture
 * fills are decoded lazily into the bitmap field, at the device-space size of the area being
 * filled. strokePath overwrites the paint's colour and clears its shader. The scratch matrix is
 * reused by several methods, and none of them keep its contents.
 */
package com.fenlerel.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.fenlerel.office.pdfExport.ExportPath;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.pdfExport.ScreenPath;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.PowerPointPlaceholder;
import com.fenlerel.office.powerpoint.printing.PptExportCanvas;
import com.fenlerel.util.ColorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.poi.hslf.cache.g;
import org.apache.poi.hslf.model.d;
import org.apache.poi.hslf.model.t;

/**
 * Every draw method chooses between the inherited canvas and exportCanvas, and the path objects
 * passed in must be the matching ExportPath or ScreenPath type for the casts to succeed.
 */
public class ShapeRenderer extends BaseRenderer
{
    /**
     * Values stored per thread in currentMode.
     */
    public final static int MODE_DEFAULT=0, MODE_ALTERNATE=1;
    
    /**
     * Per-thread rendering mode, compared against MODE_DEFAULT.
     */
    public final static ThreadLocal<Integer> currentMode=new ThreadLocal<Integer>();

    private static Object lock= new Object();

	protected int fillColor;
    protected int strokeColor;    
    protected float strokeWidth;
    /**
     * Fill kind set by applyFill: -1 draws nothing, 0 solid colour, 2 tiled bitmap shader, 3
     * picture stretched to the bounds, 4 to 6 two-axis gradient, 7 linear gradient.
     */
    protected int fillType=0;

    /**
     * Decoded picture or tile; it is freed and replaced by loadBitmap and setPictureData, and
     * filled lazily by decodePicture.
     */
    public Bitmap bitmap=null;
    /**
     * Scratch matrix reused by strokePath, fillPathWithBitmap and both cropped-bitmap methods;
     * each call overwrites it.
     */
    Matrix matrix = new Matrix();

    private int opacity=0;

    /**
     * Picture source kept by setPictureData and decoded only when a draw needs it.
     */
    private g pictureData;
    private int tintColor;
    public float scale;
    private SlideResourceProvider context;
    
    /**
     * Paint for cropped bitmaps only, separate from shapePaint, so the colour filter set through
     * setColorFilter does not touch shape fills.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private PowerPointPlaceholder presentation;

    //Relevant for PDF export
    public PptExportCanvas exportCanvas;
    /**
     * Original pixel size of each exported image, keyed by the object passed to
     * drawBitmapForObject; the key must be present before that call.
     */
    public HashMap<Object,Point> bitmapSizes;
    public HashMap<Typeface,String> typefaces;


    public ShapeRenderer( SlideResourceProvider context) {
        super();
        this.context=context;
    }

    public ShapeRenderer( SlideResourceProvider context, PowerPointPlaceholder presentation) {
        this(context);
        this.presentation = presentation;
    }

    /**
     * Checks is current mode is default or alternate
     * @return true iff mode is default
     */
    public static boolean isDefaultMode(){
        // Unboxing happens only after the null check, so an unset thread-local gives false instead
        // of throwing.
        return currentMode.get()!=null&&currentMode.get()==MODE_DEFAULT;
    }

    public Matrix getCanvasMatrix(){
        return canvas.getMatrix();
    }
    
    public void setTransform(Matrix value){
        canvas.setMatrix(value);
    }

    public void translate(int dx, int dy){
        canvas.translate(dx,dy);
    }

    public void setFillColor(int c){
        fillColor = c;
        // Only the colour changes; a shader left by applyFill still takes over the fill until it
        // is cleared.
        shapePaint.setColor(c);
    }

    public void setStrokeColor(int c){
        // Stored only; strokePath copies it into the paint.
        strokeColor = c;
    }

    public int getStrokeColor(){
        return strokeColor;
    }

    public void fillRect(RectF rect){
        // -1 is set by applyFill when a gradient lacks one of its two colours, so nothing is
        // painted.
        if(fillType == -1)
            return;
        // Pictures are drawn stretched over the rect; every other type fills with the paint state
        // built by applyFill.
        if(fillType == 3){
            drawBitmapInRect(rect);
        }
        else{
            shapePaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, shapePaint);
        }
    }
    
    /**
     * Fills with a one-off colour and restores the paint style, paint colour and path fill type
     * afterwards, so the fill state from applyFill is still in place. The flip and rotation
     * arguments are not used.
     */
    public void fillPathWithColor(t shape, boolean flipH, boolean flipV, int rotation, int color){
        Paint.Style oldStyle=shapePaint.getStyle();
        Path.FillType oldType=shape.eXU.getFillType();
        shapePaint.setStyle(Paint.Style.FILL);
        // Even-odd means overlapping subpaths, such as a hole inside an outline, are left
        // unpainted.
        shape.eXU.setFillType(Path.FillType.EVEN_ODD);
        int oldColor=shapePaint.getColor();
        shapePaint.setColor( color);
        
        if(exportCanvas!=null){
            exportCanvas.drawPath((ExportPath) shape.eXU, shapePaint);
        }
        else{
            canvas.drawPath((ScreenPath) shape.eXU, shapePaint);
        }
        shapePaint.setColor(oldColor);
        shapePaint.setStyle(oldStyle);
        shape.eXU.setFillType(oldType);
    }

    /**
     * Unlike fillPathWithColor, the even-odd fill type is left set on shape.eXU afterwards.
     */
    public void fillPath(t shape, boolean flipH, boolean flipV, int rotation){
        if(fillType == -1)
            return;

        shapePaint.setStyle(Paint.Style.FILL);
        shape.eXU.setFillType(Path.FillType.EVEN_ODD);
        if(fillType == 3){
            fillPathWithBitmap(shape, flipH, flipV, rotation);
        }
        else{
            if(exportCanvas!=null){
                exportCanvas.drawPath((ExportPath) shape.eXU, shapePaint);
            }
            else{
                canvas.drawPath((ScreenPath)shape.eXU, shapePaint);
            }
        }
    }

    /**
     * Strokes shape.eXT with strokeColor. Because the shader is cleared here, a later fillPath
     * paints a plain colour unless applyFill runs again.
     */
    public void strokePath(t shape){
        shapePaint.setShader(null);
        shapePaint.setColor(strokeColor);
        shapePaint.setStyle(Paint.Style.STROKE);
        
        // Mapping the width through the current canvas transform gives its on-screen size; for
        // example width 0.5 at scale 1.5 maps to 0.75 px.
        canvas.getMatrix(matrix); 
        float w = matrix.mapRadius(strokeWidth);
        
        if(exportCanvas!=null){
            // Export keeps the exact width and sets no join or cap.
            shapePaint.setStrokeWidth(strokeWidth);
            exportCanvas.drawPath((ExportPath) shape.eXT, shapePaint);
        }
        else{
            // Below one device pixel the width becomes 0, which Android draws as a one-pixel
            // hairline so thin lines stay visible; otherwise the unscaled width is used, because
            // the canvas scales it itself.
            if(w < 1)
                w = 0;
            else
                w = strokeWidth;

            shapePaint.setStrokeWidth(w);
            shapePaint.setStrokeJoin(Paint.Join.ROUND);
            shapePaint.setStrokeCap(Paint.Cap.ROUND);
        
            canvas.drawPath((ScreenPath) shape.eXT, shapePaint);
        }
    }    


    public void setStrokeWidth(float w){
        strokeWidth = w;
    }    

    public float getStrokeWidth(){
        return strokeWidth;
    }    

    /**
     * DashPathEffect takes alternating on and off lengths and needs at least two entries; phase 0
     * starts the pattern at the start of each path.
     */
    public void setDashPattern(float[] dash){
        if(dash != null){
            PathEffect pe = new DashPathEffect(dash, 0);
            shapePaint.setPathEffect(pe);
        }
        else {
            shapePaint.setPathEffect(null);
        }            
    }

    public void drawBitmapInRect(RectF rect){
        // The rect is mapped through the canvas matrix so the picture is decoded at the pixel size
        // it will really take on screen.
        Matrix m = canvas.getMatrix();
        if(bitmap == null){
            RectF r = new RectF();
            m.mapRect(r, rect);
            decodePicture(r);
        }
        if(bitmap != null){
            Bitmap b = bitmap;
            // The whole bitmap is the source region, so it stretches to the rect and ignores
            // aspect ratio.
            Rect s = new Rect(0, 0, b.getWidth(), b.getHeight());
            canvas.drawBitmap(b, s, rect, shapePaint);
            if(b != this.bitmap)
                b.recycle();
        }
    }

    /**
     * Fills a path with the picture scaled once over the path's unrotated bounds, turned with the
     * shape, and mirrored for flips.
     */
    public void fillPathWithBitmap(t shape, boolean flipH, boolean flipV, int rotation){

        RectF r = new RectF();
        shape.eXU.computeBounds(r, true);

        Matrix m = matrix;

		if(rotation != 0){
			// Turning the path back by -rotation about its centre and measuring the copy gives the
			// unrotated bounds, so the picture is sized to the shape and not to its larger rotated
			// box.
			m.setRotate( -rotation, r.centerX(), r.centerY());
            // A temporary path of the type matching the target canvas receives the transformed
            // copy; shape.eXU itself is left unchanged.
            PdfPath2 _p = createExportCanvas();
			shape.eXU.transform(m, _p );
            _p.computeBounds(r, true);
		}

        Matrix cm = canvas.getMatrix();

        if(bitmap == null){
            RectF _r = new RectF();

            cm.mapRect(_r, r);
            decodePicture(_r);
        }
        if(bitmap != null){
            Bitmap b = bitmap;
            Shader s = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            // Scale factors that stretch one tile to exactly the bounds, e.g. 200x100 bounds over
            // a 50x50 bitmap give 4 and 2.
            float ws = r.width() / b.getWidth();
            float hs = r.height() / b.getHeight();
            float ox  = r.centerX();
            float oy  = r.centerY();

            // A negative scale mirrors the tile about the origin; since the shader repeats, a tile
            // edge still lands on r.left after the translate and the bounds hold one full mirrored
            // copy.
            m.setScale(flipH ? -ws : ws, flipV? -hs : hs);

            //in this order
            m.postTranslate( r.left , r.top);
            // Rotation comes last so it turns the already placed image about the bounds centre and
            // matches the shape's own rotation.
            m.postRotate( rotation, ox, oy);

            s.setLocalMatrix(m);
            shapePaint.setShader(s);
            if(exportCanvas!=null){
                exportCanvas.drawPath((ExportPath) shape.eXU, shapePaint);
            }
            else{
                canvas.drawPath((ScreenPath) shape.eXU, shapePaint);
            }
            // The shader is cleared at once so the per-draw bitmap shader does not stay on the
            // shared paint.
            shapePaint.setShader(null);

            if(b != this.bitmap)
                b.recycle();
        }
    }

    /**
     * Turns the shape's fill description into fillType and paint state. A fillType outside the
     * listed cases leaves colour and shader as they were.
     */
    public void applyFill(d shape){

        // Stored before the switch; the gradient cases may downgrade it to -1.
        fillType = shape.zj();

        switch(fillType){
            case 0:
                int rgb = ColorUtil.toArgb(shape.bmA(), -1);
                setFillColor(rgb);
                // Drops any gradient or bitmap shader so the plain colour shows.
                shapePaint.setShader(null);
                break;
                
            case 2:
                g pda = shape.bmC();
                assert(pda != null);
                if (pda != null) {
                    // A tiled bitmap is loaded only for these three aom() values; any other leaves
                    // the previous shader on the paint.
                    switch (pda.aom())
                    {
                        case 5:
                        case 6:
                        case 7: {
                            try
                            {
                                InputStream dummyInputStream = pda.bvj();
                                try {
                                    loadBitmap(dummyInputStream);
                                }
                                finally {
                                    dummyInputStream.close();
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                break;

            case 3:
                // Only keeps the data; decoding waits for the first draw, when the device-space
                // size is known.
                setPictureData( shape.bmC());
                break;
                
            case 4:
            case 5:
            case 6: {
                ColorValue c1 = shape.bmA();
                ColorValue c2 = shape.bmB();
                if ((c1==null)||(c2==null)) {
                    fillType=-1;
                    break;
                }
                
                // The four focus values are 16.16 fractions of the bounds: shifting right by 8,
                // multiplying by the size and shifting by 8 again yields an offset. For example
                // 0x8000 gives 128, and a 200-wide box gives 200*128>>8 = 100, the middle.
                int focusX = shape.c( (short) 399, 0);
                int focusY = shape.c( (short) 400, 0);
                int focusLeft = shape.c( (short) 397, 0);
                int focusTop = shape.c( (short) 398, 0);

                int angle = shape.c( (short) 396, -100);
                // fillType 6 always rotates with the shape; 4 and 5 follow the shape's flag,
                // default true.
                boolean shapeRotatesWithGradient = fillType == 6 ? true : shape.b( (short) 442, true);
                RectF bounds = shape.bmx();
                int rotation = shape.bmz();
                
                float lx = bounds.left + (((int)(bounds.width() * (focusLeft >> 8))) >> 8);
                float ty = bounds.top + (((int)(bounds.height() * (focusTop >> 8))) >> 8);
                float refX, refY;

                if(fillType == 6){
                    // For fillType 6 the reach is the larger distance from the focus to either
                    // edge, so the gradient covers the far side; e.g. focus 30 into a 100-wide box
                    // gives refX 70.
                    refX = Math.max( lx - bounds.left,  bounds.right - lx);
                    refY = Math.max( ty - bounds.top,  bounds.bottom - ty);
                }
                else{
                    float rx = bounds.right - (((int)(bounds.width() * (focusX >> 8))) >> 8);
                    float by = bounds.bottom - (((int)(bounds.height() * (focusY >> 8))) >> 8);
                    
                    // For the other two types the reach is the distance between the near and far
                    // focus edges.
                    refX = Math.abs(rx - lx);
                    refY = Math.abs(by - ty);
                }
                int []colors;
                float []positions;
                Shader s;

                int cnt = shape.bmE();
                // Two perpendicular gradients start at the focus point, one down to refY and one
                // across to refX, and are merged per pixel; mirror tiling reflects them past their
                // ends.
                if(cnt > 0){              // There are 'interpolation points' along the path of the gradient.
                    
                    colors = new int[cnt];
                    positions = new float[cnt];

                    // The same angle < 100 test that orders the two colours in the branch below is
                    // passed here.
                    shape.a(colors, positions, angle < 100);

                    PorterDuff.Mode mode;
                    // If the gradient runs from bright to dark, DARKEN keeps the darker of the two
                    // layers at each pixel, otherwise LIGHTEN keeps the lighter, so the colour
                    // spreads from the focus in both directions.
                    if(ColorUtil.brightness(colors[0]) > ColorUtil.brightness(colors[colors.length-1]))
                        mode = PorterDuff.Mode.DARKEN;
                    else
                        mode = PorterDuff.Mode.LIGHTEN;

                    s = new ComposeShader( 
                            new LinearGradient( lx, ty, lx        , ty + refY, colors, positions, Shader.TileMode.MIRROR),
                            new LinearGradient( lx, ty, lx + refX , ty       , colors, positions, Shader.TileMode.MIRROR),
                            mode
                        );
                }
                else{
                    int argb1, argb2;
                    // Below 100 the colours are reversed, so c2 sits at the focus and c1 at the
                    // far end.
                    if(angle < 100){
                        argb2 = ColorUtil.toArgb(c1, 0);
                        argb1 = ColorUtil.toArgb(c2, 0);
                    }
                    else{
                        argb2 = ColorUtil.toArgb(c2, 0);
                        argb1 = ColorUtil.toArgb(c1, 0);
                    }
                    
                    PorterDuff.Mode mode;
                    if(ColorUtil.brightness(argb1) > ColorUtil.brightness(argb2))
                        mode = PorterDuff.Mode.DARKEN;
                    else
                        mode = PorterDuff.Mode.LIGHTEN;
                        
                    s = new ComposeShader( 
                            new LinearGradient( lx, ty, lx       , ty + refY, argb1, argb2, Shader.TileMode.MIRROR),
                            new LinearGradient( lx, ty, lx + refX, ty       , argb1, argb2, Shader.TileMode.MIRROR),
                            mode
                        );
                }

                // Turns the shader about the bounds centre so the gradient turns with the shape.
                if(shapeRotatesWithGradient && rotation != 0){
                    Matrix m = new Matrix();
                    m.setRotate( rotation, bounds.centerX(), bounds.centerY());
                    s.setLocalMatrix(m);
                }
                shapePaint.setShader(s);
                break;
            }
                
            case 7: {
                ColorValue c1 = shape.bmA();
                ColorValue c2 = shape.bmB();
                if ((c1==null)||(c2==null)) {
                    fillType=-1;
                    break;
                }

                // The angle is 16.16 fixed point and the focus a percentage of the gradient's
                // length, with -100 as the default.
                int angle = shape.c( (short) 395, 0);
                int focus = shape.c( (short) 396, -100);
                int rawDegrees = (int)fixedToFloat( angle);
                // A negative angle flips the focus sign, and that sign is what chooses the colour
                // swap further down.
                if(rawDegrees < 0){
                    focus = -focus;
                }
                boolean shapeRotatesWithGradient = shape.b( (short) 442, false);
                int rotation = shape.bmz();

                // Only the eight multiples of 45 get their own start and end points; every other
                // angle falls to the default branch.
                int degrees = normalizeAngle(rawDegrees);

                float x1, y1, x2, y2;
                
                RectF r = shape.bmy();

                switch(degrees){
                    case 0:
                    case 180:
                        x1 = x2 = r.left; y1 = r.top; y2=r.bottom;
                        if(degrees == 180){                                  // swap top & bottom
                            float   tmp = y1; y1 = y2; y2 = tmp; 
                        }
                        break;
                        
                    case 45:
                    case 225:{
                        x1 = r.left;  y1 = r.top;
                        // For 45 and 225 the end point is the top-left corner mirrored across the
                        // diagonal from top-right to bottom-left; in a 10x10 box that is (10,10),
                        // the opposite corner.
                        PointF ref = reflectPoint(r.left,  r.top,     // top-left
                                                  r.right, r.top,     // top-right
                                                  r.left,  r.bottom   // bottom-left
                        );
                        
                        x2 = ref.x; y2 = ref.y;
                        if(degrees == 225){                                  // swap
                            float   tmp;   
                            tmp=x1; x1=x2; x2=tmp;   tmp=y1; y1=y2; y2=tmp;
                        }
                        break;
                    }
                    case 90:
                    case 270:
                        x1 = r.left;  y1 = r.top; x2=r.right; y2 = r.top;
                        if(degrees == 270){                                  // swap
                            float   tmp = x1; x1 = x2; x2 = tmp; 
                        }
                        break;                                                  
                        
                    case 135:
                    case 315: {
                        x1 = r.left;  y1 = r.bottom;
                        // Mirroring bottom-left across the top-left to bottom-right diagonal gives
                        // the top-right corner, (10,0) in a 10x10 box.
                        PointF ref = reflectPoint(r.left,  r.bottom,  // bottom-left
                                                  r.left,  r.top,     // top-left
                                                  r.right, r.bottom  // bottom-right
                        );
                        
                        x2 = ref.x; y2 = ref.y;
                        if(degrees == 315){                                  // swap
                            float   tmp;   
                            tmp=x1; x1=x2; x2=tmp;   tmp=y1; y1=y2; y2=tmp;
                        }
                        break;
                    }
                    default: {
                        // Angles between the multiples of 45 fall back to a vertical gradient
                        // along the left edge, reversed from 180 degrees up.
                        x1 = r.left;  y1 = r.top; x2=r.left; y2 = r.bottom;
                        if(degrees >= 180){                                  // swap
                            float   tmp = x1;  x1 = x2;  x2 = tmp;
                            tmp = y1;   y1 = y2; y2 = tmp; 
                        }
                    }
                }

                boolean swapColors = false;
                // A negative focus means reversed colours; the magnitude still places the
                // midpoint.
                if(focus < 0){
                    focus = -focus;
                    swapColors = true;
                }

                float ox, oy;
                
                // The gradient runs from the start to this focus point and mirrors past it. For
                // example focus 50 on 0..200 ends it at 100, so it goes out and back, while focus
                // 100 spans the whole box.
                ox = x1 + (x2 - x1)*focus/100;
                oy = y1 + (y2 - y1)*focus/100;
            
                int []colors;
                float []positions;
                Shader s;
                
                int cnt = shape.bmE();
                if(cnt > 0){
                    colors = new int[cnt];
                    positions = new float[cnt];

                    shape.a(colors, positions, swapColors);
                    s = new LinearGradient( x1, y1, ox, oy, colors, positions, Shader.TileMode.MIRROR);
                }
                else{
                    int argb1, argb2;
                    if(swapColors){
                        argb1 = ColorUtil.toArgb(c2, 0);
                        argb2 = ColorUtil.toArgb(c1, 0);
                    }
                    else{
                        argb1 = ColorUtil.toArgb(c1, 0);
                        argb2 = ColorUtil.toArgb(c2, 0);
                    }
                    s = new LinearGradient( x1, y1, ox, oy,  argb1, argb2, Shader.TileMode.MIRROR);
                }

                boolean flipH = shape.bmF();
                boolean flipV = shape.bmG();
                
                // Flips are mirrored about the centre after rotation, unless shape.bmH() is true;
                // with no rotation and no flip the shader keeps the identity matrix.
                if( shapeRotatesWithGradient && (rotation != 0 || flipH || flipV)){
                    
                    Matrix m = new Matrix();
                    m.setRotate( rotation, r.centerX(), r.centerY());
                    
                    if(!shape.bmH()){
                        m.postScale( flipH ? -1 : 1, flipV ? -1 : 1, r.centerX(), r.centerY());
                    }

                    s.setLocalMatrix(m);
                }

                shapePaint.setShader(s);
                break;
            }
        }
    }

    /**
     * Replaces the bitmap with one decoded from the stream and sets it as a repeating shader. The
     * caller keeps ownership of the stream and closes it.
     */
    public void loadBitmap( InputStream s){
        if(bitmap != null){
            shapePaint.setShader(null);
            bitmap.recycle();
            bitmap = null;
            // Clearing pictureData stops a later draw from decoding over this bitmap.
            pictureData = null;
        }
        
        try
        {
            // decodeStream returns null for unreadable data instead of throwing; the shader is
            // then not set, and the old one was already cleared if a bitmap existed.
            bitmap = BitmapFactory.decodeStream(s);
        }
        catch (Exception e)
        {
            org.apache.poi.util.l.n( getClass()).f(5,"BitmapFactory failed to create image.");
            return;
        }

        if(bitmap != null){
            Shader shader = new BitmapShader( bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
            shapePaint.setShader( shader );
        }
    }
    
    /**
     * Frees the current bitmap so the next draw decodes the new data; the shader is cleared with
     * it so the freed bitmap is never drawn.
     */
    public void setPictureData(g shapePict) {
        if (bitmap != null) {
            shapePaint.setShader(null);
            bitmap.recycle();
            bitmap = null;

        }
        pictureData = shapePict;

    }
    
    /**
     * Decodes pictureData to roughly the given size into the bitmap field. On any failure,
     * out-of-memory included, bitmap stays null and the calling draw paints nothing.
     */
    protected void decodePicture(RectF bounds){
        if(pictureData!=null){
            InputStream dummyInputStream = null;
            try
            {
                dummyInputStream = pictureData.bvj();
                DisplayMetrics metrics =
                        getContext().getContext().getResources().getDisplayMetrics();
                // Fractional sizes truncate; the target is a size only, since the origin does not
                // matter for scaling.
                Rect bounds1 = new Rect(0,0,(int) bounds.width(),(int) bounds.height());
                bitmap = BitmapLoader.decodeScaled(
                        dummyInputStream, pictureData.aom(), bounds1,
                        context.getFontResolver(), metrics.density);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                org.apache.poi.util.l.n( getClass()).f(5,"BitmapFactory failed to create image.");
                return;
            }
            finally
            {
                // The stream is closed on every exit, including the early return from the catch
                // block.
                if(dummyInputStream!=null)
                {
                    try
                    {
                        dummyInputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Draws the crop rectangle of b onto dest, then mirrors and rotates it about dest's centre,
     * using the separate bitmap paint. Crops narrower or shorter than one pixel are skipped.
     */
    public void drawBitmapCropped(Bitmap b, RectF _crop, RectF _dest, boolean mirrorH, boolean mirrorV, int rotation){
        if(b == null || _crop.width() < 1 || _crop.height() < 1) return;
        
        float ox, oy, w, h;
        // The crop is truncated to whole pixels and clamped to the bitmap. For example, a 100x80
        // bitmap with crop (90,-5,130,40) gives origin (90,0), width 10 and height 45.
        ox = (int)_crop.left;
        if(ox < 0) ox = 0;
        oy = (int)_crop.top;
        if(oy < 0) oy = 0;
        
        w = (int)_crop.width();
        if(ox + w > b.getWidth())
            w = b.getWidth() - ox;
        
        h = (int)_crop.height();
        if(oy + h > b.getHeight())
            h = b.getHeight() - oy;
        
        // Scales are worked out from the cropped copy so its pixels map exactly onto dest.
        b = Bitmap.createBitmap(b, (int)ox, (int)oy, (int)w, (int)h);
        
        float ws = _dest.width() / b.getWidth();
        float hs = _dest.height() / b.getHeight();
        ox  = _dest.centerX();
        oy  = _dest.centerY();

        Matrix m = matrix;
        m.setScale(ws , hs);
        m.postTranslate( _dest.left , _dest.top);

        // Mirroring and rotation are applied about dest's centre after placement, so the image
        // stays over dest.
        m.postScale(mirrorH ? -1 : 1,  mirrorV? -1 : 1, ox, oy);
        m.postRotate(rotation, ox, oy);

        canvas.drawBitmap(b, m, paint);
    }

    /**
     * Export form of drawBitmapCropped: the crop is clamped against the size stored in
     * bitmapSizes, and exportCanvas gets obj together with either the cropped pixels or null.
     */
    public void drawBitmapForObject(Object obj, Bitmap bitmap2Export, RectF _crop, RectF _dest, boolean mirrorH, boolean mirrorV, int rotation){
        if(exportCanvas==null||_crop.width() < 1 || _crop.height() < 1) return;

        float ox, oy, w, h;
        ox = (int)_crop.left;
        if(ox < 0) ox = 0;
        oy = (int)_crop.top;
        if(oy < 0) oy = 0;

        Point _size = bitmapSizes.get(obj);
        
        w = (int)_crop.width();
        if(ox + w > _size.x)
            w = _size.x - ox;

        h = (int)_crop.height();
        if(oy + h > _size.y)
            h = _size.y - oy;

        float ws, hs;
        Bitmap b;
        // With no pixels the matrix is built from the full original size and exportCanvas receives
        // a null bitmap.
        if(bitmap2Export!=null){
            try {
                b = Bitmap.createBitmap(bitmap2Export, (int)ox, (int)oy, (int)w, (int)h);
            }
            catch (OutOfMemoryError e){
                e.printStackTrace();
                return;
            }
            ws = _dest.width()/b.getWidth();
            hs = _dest.height()/b.getHeight();
        }
        else{
            ws = _dest.width()/_size.x;
            hs = _dest.height()/_size.y;
            b=null;
        }

        ox  = _dest.centerX();
        oy  = _dest.centerY();

        Matrix m = matrix;
        m.setScale(ws , hs);
        m.postTranslate( _dest.left , _dest.top);

        m.postScale(mirrorH ? -1 : 1,  mirrorV? -1 : 1, ox, oy);
        m.postRotate(rotation, ox, oy);

        exportCanvas.drawBitmap(obj, b, m, paint);
        
        // createBitmap may hand back the source itself when the crop covers all of it, so only a
        // true copy is recycled.
        if(b!=null && b!=bitmap2Export)
            b.recycle();
    }

    /**
     * Maps any degree value into 0..359; for example -90 gives 270, 720 gives 0 and -360 gives 360
     * and then 0.
     */
    static final int normalizeAngle( int a){
        if(a < 0) a = 360 - (-a % 360);
        if(a >= 360) a = a % 360;
        return a;
    }

    /**
     * Converts 16.16 fixed point to a float; 5898240 becomes 90.0.
     */
    static final float fixedToFloat( int v){
        return v / 65536.0f;
    }
    
    // Reflects (x, y) across the line through (x1, y1) and (x2, y2).
    static PointF reflectPoint(float x, float y,  float x1, float y1,  float x2, float y2){
        // Vertical lines are handled apart because the general formula below divides by A, which
        // is zero for them.
        float   px, py, u;
        if(x1 == x2){
            px = 2 * x1 - x;
            py = y;
        }
        else{
            // The line is written as Ax + By + C = 0; u is the y of the foot of the perpendicular
            // from the point, and the foot's x comes from the line equation. Doubling the foot and
            // subtracting the point gives the reflection.
            float   A = y1 - y2;
            float   B = x2 - x1;
            float   C = x1 * y2      - x2 * y1;
            
            u = - ((B * x - A * y) * A + B * C) / (A * A + B * B);
            px = 2 * (- (C + B * u) / A) - x;
            py = 2 * u - y;
        }
        
        return new PointF(px, py);
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setTintColor(int v){
        // The alpha is forced opaque, so any tint that has been set is non-zero and 0 can only
        // mean no tint.
        this.tintColor = 0xff000000 | v;
    }

    public void clearTint(){
        this.tintColor = 0;
    }

    /**
     * Makes every opaque pixel within 16 of the tint on each channel fully transparent. The input
     * bitmap is recycled and a new one returned, so callers must use only the result.
     */
    public Bitmap applyTint(Bitmap bitmap2) {
        if(tintColor != 0){
            int w = bitmap2.getWidth();
            int h = bitmap2.getHeight();
            int [] pixels = new int[w*h];

            bitmap2.getPixels(pixels, 0, w, 0, 0, w, h);

            int R = Color.red(tintColor);
            int G = Color.green(tintColor);
            int B = Color.blue(tintColor);
            final int delta = 16;

            for( int i =0; i < pixels.length; ++i){
                int c = pixels[i];
                // Pixels that are already partly transparent are never changed.
                if((c & 0xFF000000) == 0xFF000000){
                    if( Math.abs(Color.red(c) - R) < delta &&
                        Math.abs(Color.green(c) - G) < delta &&
                        Math.abs(Color.blue(c) - B) < delta )
                    {
                        // For example, with a white tint the pixel (250,245,240) differs by at
                        // most 15 on each channel and is cleared.
                        pixels[i] = 0;
                    }
                }
            }

            bitmap2.recycle();
            bitmap2 = Bitmap.createBitmap( pixels, w, h, Bitmap.Config.ARGB_8888);
        }
        return bitmap2;
    }

	public SlideResourceProvider getContext() {
		return context;
	}

    public PowerPointPlaceholder getPresentation() {
        return presentation;
    }

    public void setPresentation(PowerPointPlaceholder presentation) {
        this.presentation = presentation;
    }

    public int getFillType(){
        return fillType;
    }

    public void setFillType(int t){
        this.fillType=t;
    }

    public PdfPath2 createExportCanvas(){
        // The path type matches the canvas in use, so the casts in the draw methods succeed on
        // paths made here.
        return exportCanvas!=null?new ExportPath():(PdfPath2) new ScreenPath();
    }

    public void setColorFilter(ColorFilter cf){
        paint.setColorFilter(cf);
    }
}
