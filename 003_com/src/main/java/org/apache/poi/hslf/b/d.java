/*
 * Reads and writes one shape's fill settings as numbered properties through the w in ehk. Colours
 * are stored with red and blue swapped and without alpha, and opacities are shifted left by 8.
 * Gradient stops are 8-byte entries in property 407: A writes them, and a(int[], float[], boolean)
 * reads them back, rebuilding each alpha from the two end opacities.
 */
package org.apache.poi.hslf.b;

import static com.fenlerel.util.ColorUtils.blue;
import static com.fenlerel.util.ColorUtils.green;
import static com.fenlerel.util.ColorUtils.red;

import android.graphics.RectF;

import android.graphics.Color;

import com.fenlerel.drawing.ArgbColor;

import java.util.ArrayList;

import org.apache.poi.util.LittleEndian;

public class d {

    public static class a {
        public int _color; //ARGB
        public int ehl; //16.16 fixed-point number
    }

    protected org.apache.poi.util.m eeJ = org.apache.poi.util.l.i(getClass());
    protected w ehk;

    public d(w shape){
        this.ehk = shape;
    }

    private int aIo(){
        return b((short) 390, -1);
    }

    /**
     * Needs at least one stop, since the first and last are read before the loop. The first stop's
     * alpha goes to 388 and the last stop's to 386, shifted left by 8, so alpha 0x80 is stored as
     * 0x8000.
     */
    public void A(ArrayList<a> stops){
        org.apache.poi.a.b br = new org.apache.poi.a.b((short) 407, false, null);
        br.xO(stops.size());
        br.xP(stops.size());
        br.xQ(8);
        byte[] data = new byte[8];
        a first = stops.get(0);
        a last = stops.get(stops.size()-1);
        for (int i = 0; i < stops.size(); i++){
            a stop = stops.get(i);
            int stop_col = stop._color;
            LittleEndian.r(data, 0, Color.argb(0, blue(stop_col), green(stop_col), red(stop_col)));
            LittleEndian.r(data, 4, stop.ehl);
            br.i(i, data);
        }

        org.apache.poi.a.q rec = (org.apache.poi.a.q) w.a(ehk.ehW, -4085);
        rec.a(br);
        int b = (first._color >> 24) & 0xFF;
        int e = (last._color >> 24) & 0xFF;
        rec.a(new org.apache.poi.a.aa((short) 386, e << 8));
        rec.a(new org.apache.poi.a.aa((short) 388, b << 8));
        rec.sortProperties();
    }

    /**
     * Does nothing when 407 is absent or of another type. Each alpha is interpolated from the 388
     * opacity at position 0 to the 386 opacity at 1, then clamped to 0..255; for example 0 and 255
     * at position 0.5 give 127. swapMode reverses the order and mirrors positions. Both arrays
     * need at least aIp() elements.
     */
    public void a(int[] colors, float[] positions, boolean swapMode){
        org.apache.poi.a.j prop = ehk.ag((short) 407);
        if (prop == null || !(prop instanceof org.apache.poi.a.b))
            return;
        org.apache.poi.a.b br = (org.apache.poi.a.b)prop;
        int h_op = ehk.e((short) 386, 0xFFFF);
        int l_op = ehk.e((short) 388, 0xFFFF);
        l_op = l_op >> 8;
        h_op = h_op >> 8;
        int e = br.aGE();
        byte[] data = new byte[org.apache.poi.a.b.G(br.aGG())];
        for (int i = 0; i < e; i++){
            br.h(i, data);
            int col = LittleEndian.Q(data, 0);
            float pos = (float)LittleEndian.Q(data, 4)/65536.0f;
            int a = (int)((h_op - l_op)*pos) + l_op;
            if (a > 255) a = 255;
            if (a < 0) a = 0;
            col = Color.argb(a, blue(col), green(col), red(col));
            if (swapMode){
                colors[e-i-1] = col;
                positions[e-i-1] = 1 - pos;
            } else {
                colors[i] = col;
                positions[i] = pos;
            }
        }
    }

    public RectF aIh(){

        return ehk.aJm();
    }

    public RectF aIi(){
        return ehk.TK();
    }

    public int aIj(){
        return  (ehk instanceof ah)
                ? ehk.getRotation() : 0;
    }

    public int aIk(){
        return b((short) 384, 0);
    }

    /**
     * White is used unless 443 is true. The opacity is capped at 255 and raised from 0 to 1, so
     * the unset 0xffff gives 255.
     */
    public ArgbColor aIl(){
        int fore_col = b((short) 385, 0xffffff);
        boolean hasMaterial = ehk.c((short) 443, false);
        int opacity = b((short) 386, 0xffff)>>8;
        if (opacity > 255) opacity = 255;
        if (opacity == 0) opacity = 1;
        fore_col = hasMaterial? fore_col : 0xffffff;
        return ehk.ex(fore_col, opacity);
    }

    /**
     * Falls back from 387 to 385 to white, but becomes 0 when 443 is false.
     */
    public ArgbColor aIm(){
        boolean hasMaterial = ehk.c((short) 443, false);
        int back_col = b((short) 387,
                b((short) 385, 0xffffff));
        int opacity = b((short) 388, 0xffff)>>8;
        if (opacity > 255) opacity = 255;
        if (opacity == 0) opacity = 1;
        back_col = hasMaterial? back_col : 0;
        return ehk.ex(back_col, opacity);
    }

    public org.apache.poi.hslf.c.a aIn(){
        return ehk.Vy().SE().Bc(aIo());
    }

    public int aIp(){
        org.apache.poi.a.j prop = ehk.ag((short) 407);
        if (prop == null || !(prop instanceof org.apache.poi.a.b))
            return 0;
        return ((org.apache.poi.a.b)prop).aGE();
    }

    public boolean aIq(){
        return (ehk instanceof ah)
                ? ((ah)ehk).aKp(): false;
    }

    public boolean aIr(){
        return (ehk instanceof ah)
                ? ((ah)ehk).aKq(): false;
    }

    public boolean aIs(){
        return ehk.Vy().SE().aRy() == 1;
    }


    public int b(short id, int i_def){
        return ehk.e(id, i_def);
    }

    public boolean b(short id, boolean b_def){
        return ehk.c(id, b_def);
    }


    /**
     * null writes only 447. Otherwise the swapped colour goes to 385 and the alpha shifted by 8
     * goes to 386, so alpha 255 is stored as 65280.
     */
    public void e(ArgbColor pdf_color){
        if(pdf_color == null){
            ehk.d((short) 447, 1376256);
        } else {
            ArgbColor col = new ArgbColor(pdf_color.getBlue(), pdf_color.getGreen(), pdf_color.getRed(), 0);
            int nColor = col.getArgb();
            ehk.d((short) 385, nColor);

            ehk.d((short) 447, 1376273);
            nColor = pdf_color.getAlpha() << 8;
            ehk.d((short) 386, nColor);
        }
    }

    public void f(ArgbColor pdf_color){
        org.apache.poi.a.q opts = (org.apache.poi.a.q)w.a(ehk.aJv(), -4085);
        if (pdf_color == null){
            w.a(opts, (short) 387, 0xFFFFFFFF);
        } else {
            ArgbColor back_col = new ArgbColor(pdf_color.getBlue(), pdf_color.getGreen(), pdf_color.getRed(), 0);
            w.a(opts, (short) 387, back_col.getArgb());
        }
    }

    /**
     * Writes property 384, which aIk reads back.
     */
    public void getGreen(int type){
        ehk.d((short) 384, type);
    }

    public void yt(int id){
        org.apache.poi.a.q opts = (org.apache.poi.a.q)w.a(ehk.aJv(), -4085);
        w.a(opts, (short) 16774, id);
    }


}
