/*
 * Builds outlines for numbered shape kinds in a 21600 by 21600 square and maps them onto a shape's
 * bounds. The static table ehj holds one z per kind. Entries set in the static block draw into a
 * PdfPath from the ShapeRenderer and wrap it in a t, some reading numbers through bd.bd and the
 * aspect ratio of bd.TK(). ys reads the table and, on an empty slot, loads a z through o.yw and
 * stores it there. a(t, RectF, ShapeRenderer) and c then map square-space results onto an anchor
 * rectangle.
 */
package org.apache.poi.hslf.b;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.PdfPath;

public class b {

    /**
     * Indexed directly by shape number, so ys accepts only 0 to 254 and throws
     * ArrayIndexOutOfBoundsException for any other num. Slots the static block leaves null stay
     * null until ys fills them.
     */
    protected static z[] ehj = new z[255];

    static {
        // Kind 1 is the whole square as one rectangle, so mapping it gives exactly the anchor.
        ehj[0x01] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                PdfPath path = canvas.createPdfCanvas();
                path.addRect(0, 0, 21600, 21600, Path.Direction.CW);
                return new t(path);
            }
        };

        ehj[0x02] = new z() {
            // Returns an inner rectangle inset by a third of the corner radii the other a uses.
            // Example: a 200 by 100 anchor gives a = 0.5, and adj 5400 gives dx 2700 and dy 5400,
            // then 900 and 1800, so the result is (900, 1800, 20700, 19800). c maps that onto a
            // 216 by 108 anchor as (9, 9, 207, 99), an even inset of 9.
            @Override
            public RectF a(aa bd) {
                RectF anchor = bd.TK();
                float a = anchor.height() / anchor.width();
                int adj = bd.bd(0, 5400);
                // The radius along the shorter side keeps adj, and the one along the longer side
                // is multiplied by the ratio. After stretching onto the anchor both become adj
                // times the shorter side over 21600, so corners stay circular. A zero width with
                // positive height makes a infinite, giving dx = adj and dy = 0.
                float dx = (a < 1.0 ? adj * a : adj);
                float dy = (a > 1.0 ? adj / a : adj);
                dx /= 3.0f;
                dy /= 3.0f;
                return new RectF(dx, dy, 21600 - dx, 21600 - dy);
            }

            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                RectF anchor = bd.TK();
                float a = anchor.height() / anchor.width();
                int adj = bd.bd(0, 5400);
                float dx = (a < 1.0 ? adj * a : adj);
                float dy = (a > 1.0 ? adj / a : adj);

                PdfPath path = canvas.createPdfCanvas();
                // These radii repeat the computation in a(aa) above, undivided; changing one
                // without the other moves the inner rectangle off the corners.
                path.addRoundRect(new RectF(0, 0, 21600, 21600), dx, dy, Path.Direction.CW);
                return new t(path);
            }
        };

        ehj[0x03] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                PdfPath path = canvas.createPdfCanvas();
                path.addOval(new RectF(0, 0, 21600, 21600), Path.Direction.CW);
                return new t(path);
            }
        };
        // Diamond through the midpoints of the four edges.
        ehj[0x04] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(10800, 0);
                path.lineTo(21600, 10800);
                path.lineTo(10800, 21600);
                path.lineTo(0, 10800);
                path.close();
                return new t(path);
            }
        };
        // Triangle with its apex on the top edge at x = adj and its base along the full bottom
        // edge.
        ehj[0x05] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 10800);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(adj, 0);
                path.lineTo(0, 21600);
                path.lineTo(21600, 21600);
                path.close();
                return new t(path);
            }


        };
        // Right triangle with the right angle at the bottom-left corner.
        ehj[0x06] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(0, 0);
                path.lineTo(21600, 21600);
                path.lineTo(0, 21600);
                path.close();
                return new t(path);
            }
        };
        // Parallelogram whose slanted sides each run adj horizontally.
        ehj[0x07] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(adj, 0);
                path.lineTo(21600, 0);
                path.lineTo(21600 - adj, 21600);
                path.lineTo(0, 21600);
                path.close();
                return new t(path);
            }
        };
        // Trapezoid with the full top edge and a bottom edge inset by adj at each end.
        ehj[0x08] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(0, 0);
                path.lineTo(adj, 21600);
                path.lineTo(21600 - adj, 21600);
                path.lineTo(21600, 0);
                path.close();
                return new t(path);
            }
        };
        // Hexagon with points at mid-height on left and right, and top and bottom edges inset by
        // adj.
        ehj[0x09] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(adj, 0);
                path.lineTo(21600 - adj, 0);
                path.lineTo(21600, 10800);
                path.lineTo(21600 - adj, 21600);
                path.lineTo(adj, 21600);
                path.lineTo(0, 10800);
                path.close();
                return new t(path);
            }
        };
        // Octagon made by cutting each corner by adj along both axes.
        ehj[0x0a] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 6326);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(adj, 0);
                path.lineTo(21600 - adj, 0);
                path.lineTo(21600, adj);
                path.lineTo(21600, 21600 - adj);
                path.lineTo(21600 - adj, 21600);
                path.lineTo(adj, 21600);
                path.lineTo(0, 21600 - adj);
                path.lineTo(0, adj);
                path.close();
                return new t(path);
            }
        };

        // Plus sign whose arms are 21600 - 2 * adj wide; adj 5400 gives arms spanning 5400 to
        // 16200.
        ehj[0x0b] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(adj, 0);
                path.lineTo(21600 - adj, 0);
                path.lineTo(21600 - adj, adj);
                path.lineTo(21600, adj);
                path.lineTo(21600, 21600 - adj);
                path.lineTo(21600 - adj, 21600 - adj);
                path.lineTo(21600 - adj, 21600);
                path.lineTo(adj, 21600);
                path.lineTo(adj, 21600 - adj);
                path.lineTo(0, 21600 - adj);
                path.lineTo(0, adj);
                path.lineTo(adj, adj);
                path.close();
                return new t(path);
            }
        };
        ehj[0x38] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(10800, 0);
                path.lineTo(21600, 8259);
                path.lineTo(17400, 21600);
                path.lineTo(4200, 21600);
                path.lineTo(0, 8259);
                path.close();
                return new t(path);
            }
        };
        // Down arrow: the head starts at y = adj, adj2 insets the shaft from each side, and the
        // tip is at the bottom centre.
        ehj[0x43] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 16200);
                int adj2 = bd.bd(1, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(0, adj);
                path.lineTo(adj2, adj);
                path.lineTo(adj2, 0);
                path.lineTo(21600 - adj2, 0);
                path.lineTo(21600 - adj2, adj);
                path.lineTo(21600, adj);
                path.lineTo(10800, 21600);
                path.close();
                return new t(path);
            }
        };
        // Up arrow with the tip at the top centre and the head ending at y = adj.
        ehj[0x44] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 5400);
                int adj2 = bd.bd(1, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(0, adj);
                path.lineTo(adj2, adj);
                path.lineTo(adj2, 21600);
                path.lineTo(21600 - adj2, 21600);
                path.lineTo(21600 - adj2, adj);
                path.lineTo(21600, adj);
                path.lineTo(10800, 0);
                path.close();
                return new t(path);
            }
        };
        // Right arrow: the head starts at x = adj, and adj2 insets the shaft from top and bottom.
        ehj[0x0d] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 16200);
                int adj2 = bd.bd(1, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(adj, 0);
                path.lineTo(adj, adj2);
                path.lineTo(0, adj2);
                path.lineTo(0, 21600 - adj2);
                path.lineTo(adj, 21600 - adj2);
                path.lineTo(adj, 21600);
                path.lineTo(21600, 10800);
                path.close();
                return new t(path);
            }
        };
        // Left arrow with the tip at the left middle.
        ehj[0x42] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 5400);
                int adj2 = bd.bd(1, 5400);
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(adj, 0);
                path.lineTo(adj, adj2);
                path.lineTo(21600, adj2);
                path.lineTo(21600, 21600 - adj2);
                path.lineTo(adj, 21600 - adj2);
                path.lineTo(adj, 21600);
                path.lineTo(0, 10800);
                path.close();
                return new t(path);
            }
        };
        // Arcs of two ellipses adj high, at the top and the bottom of the square, joined by
        // vertical lines at x = 0 and x = 21600 between their mid-heights. Android's addArc starts
        // a new contour each time, so the moveTo calls position the line segments.
        ehj[0x16] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj = bd.bd(0, 5400);

                PdfPath path = canvas.createPdfCanvas();
                path.addArc(new RectF(0, 0, 21600, adj), 0, 180);
                path.moveTo(0, adj / 2.0f);
                path.lineTo(0, 21600 - adj / 2.0f);
                path.close();
                path.addArc(new RectF(0, 21600 - adj, 21600, 21600), 180, 180);
                path.moveTo(21600, 21600 - adj / 2.0f);
                path.lineTo(21600, adj / 2.0f);
                path.addArc(new RectF(0, 0, 21600, adj), 180, 180);
                path.moveTo(0, adj / 2.0f);
                path.close();
                return new t(path);
            }
        };
        // One open segment on the main diagonal; it is never closed, so it encloses no area.
        ehj[32] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(0, 0);
                path.lineTo(21600, 21600);
                return new t(path);
            }
        };

        // Up arrow whose head keeps its proportions, because adj2 is scaled by width over height.
        // The shaft is adj1 wide and centred, since hc = 10800 - adj1 / 2. Example: adj1 and adj2
        // of 10800 on a 100 by 200 anchor give hc 5400 and a head ending at y 5400.
        ehj[209] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj1 = bd.bd(0, 10800);
                int adj2 = bd.bd(1, 10800);

                RectF anchor = bd.TK();
                // The cap keeps the head base inside the square on wide anchors. A zero height
                // with a positive product gives Infinity, which the int cast turns into
                // Integer.MAX_VALUE, so the cap applies there too.
                int adj = Math.min((int) (adj2 * anchor.width() / anchor.height()), 21600);

                int hc = 10800 - adj1 / 2;
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(10800, 0);
                path.lineTo(21600, adj);
                path.lineTo(21600 - hc, adj);
                path.lineTo(21600 - hc, 21600);
                path.lineTo(hc, 21600);
                path.lineTo(hc, adj);
                path.lineTo(0, adj);
                path.close();
                return new t(path);
            }
        };

        // Left arrow variant: the head length is scaled by height over width, and vc centres the
        // shaft vertically.
        ehj[210] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj1 = bd.bd(0, 10800);
                int adj2 = bd.bd(1, 10800);

                RectF anchor = bd.TK();
                int adj = Math.min((int) (adj2 * anchor.height() / anchor.width()), 21600);

                int vc = 10800 - adj1 / 2;
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(0, 10800);
                path.lineTo(adj, 21600);
                path.lineTo(adj, 21600 - vc);
                path.lineTo(21600, 21600 - vc);
                path.lineTo(21600, vc);
                path.lineTo(adj, vc);
                path.lineTo(adj, 0);
                path.close();
                return new t(path);
            }
        };

        // Down variant: adj is 21600 minus the scaled head length, measured up from the bottom.
        ehj[211] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj1 = bd.bd(0, 10800);
                int adj2 = bd.bd(1, 10800);

                RectF anchor = bd.TK();
                int adj = 21600 - Math.min((int) (adj2 * anchor.width() / anchor.height()), 21600);

                int hc = 10800 - adj1 / 2;
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(10800, 21600);
                path.lineTo(21600, adj);
                path.lineTo(21600 - hc, adj);
                path.lineTo(21600 - hc, 0);
                path.lineTo(hc, 0);
                path.lineTo(hc, adj);
                path.lineTo(0, adj);
                path.close();
                return new t(path);
            }
        };

        // Right variant: the head starts 21600 minus the scaled length from the left.
        ehj[212] = new z() {
            @Override
            public t a(aa bd, ShapeRenderer canvas) {
                int adj1 = bd.bd(0, 10800);
                int adj2 = bd.bd(1, 10800);

                RectF anchor = bd.TK();
                int adj = 21600 - Math.min((int) (adj2 * anchor.height() / anchor.width()), 21600);

                int vc = 10800 - adj1 / 2;
                PdfPath path = canvas.createPdfCanvas();
                path.moveTo(21600, 10800);
                path.lineTo(adj, 21600);
                path.lineTo(adj, 21600 - vc);
                path.lineTo(0, 21600 - vc);
                path.lineTo(0, vc);
                path.lineTo(adj, vc);
                path.lineTo(adj, 0);
                path.close();
                return new t(path);
            }
        };

    }

    /**
     * Returns a new t whose ehR and ehS are the input's paths mapped onto the anchor, each written
     * into a fresh PdfPath from canvas. Example: on an anchor from (100, 50) to (300, 150), the
     * point (21600, 21600) lands on (300, 150).
     */
    public static t a(t path, RectF anchor, ShapeRenderer canvas) {
        // Scales from the 21600x21600 preset space onto the anchor.
        Matrix at = new Matrix();
        at.setScale(anchor.width() / 21600.0f, anchor.height() / 21600.0f);
        at.postTranslate(anchor.left, anchor.top);

        t newPath = new t();
        newPath.ehR = canvas.createPdfCanvas();
        path.ehR.transformInto(at, newPath.ehR);

        // When both fields are one object, the result shares a single transformed path too,
        // keeping them identical and transforming it once.
        if (path.ehR == path.ehS) {
            newPath.ehS = newPath.ehR;
        } else {
            newPath.ehS = canvas.createPdfCanvas();
            path.ehS.transformInto(at, newPath.ehS);
        }

        return newPath;
    }

    /**
     * Same mapping as a(t, RectF, ShapeRenderer), since 4.6296296e-05 is 1 / 21600. With positive
     * anchor sizes, (0, 0, 21600, 21600) maps to the anchor itself.
     */
    public static RectF c(RectF rect, RectF anchor) {
        Matrix at = new Matrix();
        at.setScale(
                anchor.width() * 4.6296296e-05f,
                anchor.height() * 4.6296296e-05f);
        at.postTranslate(anchor.left, anchor.top);
        RectF res = new RectF();
        at.mapRect(res, rect);
        return res;
    }


    /**
     * On an empty slot, picks a number to load and three flags, calls o.yw with that number, and
     * passes the flags to b on the result before storing it.
     */
    public static z ys(int num) {
        z preset = ehj[num];
        if (preset == null) {
            int copy_num = num;
            // b_noLine starts true, but every branch except 103 sets it false. b_noFill ends true
            // only for 53, 104 and 107, and b_flipH only for 104 and 105.
            boolean b_noFill = false;
            boolean b_noLine = true;
            boolean b_flipH = false;
            switch (num) {
                case 53:
                    copy_num = num;
                    b_noLine = false;
                    b_noFill = true;
                    break;
                case 103:
                    copy_num = 102;
                    b_flipH = false;
                    break;
                case 104:
                    copy_num = 102;
                    b_flipH = true;
                    b_noLine = false;
                    b_noFill = true;
                    break;
                case 105:
                    copy_num = 102;
                    b_flipH = true;
                    b_noLine = false;
                    break;
                case 107:
                    copy_num = num;
                    b_noLine = false;
                    b_noFill = true;
                    break;
                default:
                    b_noLine = false;
                    break;
            }
            // Shapes in these ranges load the preset of shape 202.
            if (num >= 24 && num <= 31 || num >= 136 && num <= 175) {
                // This runs after the switch, so it overrides copy_num. These numbers take the
                // default branch, so all three flags are false.
                copy_num = 202;
            }
            preset = o.yw(copy_num);
            if (preset != null) {
                preset.b(b_noLine, b_noFill, b_flipH);
            }
            // Storing null leaves the slot empty, so the next call with this num repeats the
            // lookup.
            ehj[num] = preset;
        }
        return preset;
    }
}
