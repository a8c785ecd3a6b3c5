/*
 * Builds a new slide from a master sheet and a layout id. b(p,int) asks the slide show for a new
 * slide, links it to the master, names it from the layout table, gathers the master's placeholder
 * shapes and passes them to one of three per-layout builders. Each builder picks a title source
 * and a body source by the type that d.Bb maps from the placeholder, copies them with a(at,int) or
 * creates empty text boxes through x.ey, and places them in rectangles from
 * org.apache.poi.hslf.d.c before adding them to the slide.
 */
package org.apache.poi.hslf.b;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class m {
	private org.apache.poi.hslf.c.d _slideShow;
	// layout id -> layout name
	private static Map<Integer, String> ehA = new HashMap<Integer, String>();
	static {
		ehA.put(0, "Title Slide");
		ehA.put(1, "Title and Content");
		ehA.put(8, "Two Content");
		ehA.put(16, "Blank");
	}

	// layout ids that can be used for new slides
	private static int[] ehz = new int[] { 0, 1, 8, 16 };

	public static int[] aIR() {
		return ehz;
	}

	public m(org.apache.poi.hslf.c.d slideShow) {
		_slideShow = slideShow;
	}

	public static String yu(int layout) {
		return ehA.get(layout);
	}

	// Collects the placeholder shapes of the given sheet that map to a layout type.
	private List<at> c(p context) {
		List<at> result = new LinkedList<at>();
		for (w child : context.aJE()) {
			if (child instanceof at) {
				at shape = (at) child;
				if (shape.aLs() != null) {
					shape.aJv().aGA();
					int layoutType = org.apache.poi.hslf.c.d.Bb(shape
							.aLs().aMW());
					// Bb returns -1 for a placeholder type with no layout mapping, and such shapes
					// are left out of the result.
					if (layoutType != -1) {
						result.add(shape);
					}
				}
			}
		}
		return result;
	}

	// Creates a copy of a placeholder shape with the given placeholder style.
	private at a(at source, int dstLayoutType) {
		// The source's mapped type becomes the copy's yH type, and dstLayoutType goes to yI;
		// callers pass 0 for titles and 1 or 2 for bodies.
		int accessoryType = org.apache.poi.hslf.c.d.Bb(source.aLs()
				.aMW());
		v result = new v();
		result.yH(accessoryType);
		result.yI(dstLayoutType);
		result.yZ(source.sf());
		result.setText(source.getText());
		result.dH(source.sq());
		result.yP(source.getVerticalAlignment());
		result.yQ(source.aJV());
		// The rotation is shifted left by 16 bits before it is stored, so a rotation of 1 is
		// passed on as 65536.
		result.setRotation(source.getRotation() << 16);
		result.A(source.aIg());
		result.getTextRun().zd(
				source.getTextRun().aKS());
		result.aKs();
		return result;
	}

	/**
	 * Builds layout 0: the title comes from mapped type 13 and the body from type 16, and a
	 * missing body becomes x.ey(4,1); if several shapes share a type, the last one in list order
	 * wins.
	 */
	private void c(l slide, List<at> source) {
		at src_title = null;
		at src_body = null;

		for (at shape : source) {
			int layoutType = org.apache.poi.hslf.c.d.Bb(shape.aLs()
					.aMW());
			switch (layoutType) {
			case 13:
				src_title = shape;
				break;
			case 16:
				src_body = shape;
				break;
			}
		}

		// Only the bottom and right edges of the slide rectangle reach the layout helpers, and the
		// last argument selects the title (1) or the body (2) box.
		RectF slideRect = slide.aIX().aIg();
		RectF titleRect = org.apache.poi.hslf.d.c.d(slideRect.bottom,
				slideRect.right, 1);
		RectF dstBodyRect = org.apache.poi.hslf.d.c.d(slideRect.bottom,
				slideRect.right, 2);

		at dst_title;
		at dst_body;

		// Without a title placeholder on the master, x.ey(1,0) makes an empty text box instead, so
		// the slide always gets a title shape.
		if (src_title != null) {
			dst_title = a(src_title, 0);
		} else {
			dst_title = x.ey(1, 0);
		}

		dst_title.A(titleRect);
		slide.r(dst_title);

		if (src_body != null) {
			dst_body = a(src_body, 1);
		} else {
			dst_body = x.ey(4, 1);
		}

		dst_body.A(dstBodyRect);
		slide.r(dst_body);
	}

	/**
	 * Builds layout 1: the same steps as layout 0, but the body comes from mapped type 14, the
	 * boxes from c.c, and the fallback body is x.ey(2,1).
	 */
	private void b(l slide, List<at> source) {
		at src_title = null;
		at src_body = null;

		for (at shape : source) {
			int layoutType = org.apache.poi.hslf.c.d.Bb(shape.aLs()
					.aMW());
			switch (layoutType) {
			case 13:
				src_title = shape;
				break;
			case 14:
				src_body = shape;
				break;
			}
		}

		RectF slideRect = slide.aIX().aIg();
		RectF titleRect = org.apache.poi.hslf.d.c.c(slideRect.bottom,
				slideRect.right, 1);
		RectF dstBodyRect = org.apache.poi.hslf.d.c.c(slideRect.bottom,
				slideRect.right, 2);

		at dst_title;
		at dst_body;

		if (src_title != null) {
			dst_title = a(src_title, 0);
		} else {
			dst_title = x.ey(1, 0);
		}

		dst_title.A(titleRect);
		slide.r(dst_title);

		if (src_body != null) {
			dst_body = a(src_body, 1);
		} else {
			dst_body = x.ey(2, 1);
		}

		dst_body.A(dstBodyRect);
		slide.r(dst_body);
	}

	/**
	 * Builds layout 8: one body source is copied twice, with styles 1 and 2, into boxes 2 and 3
	 * from c.b, which gives two content areas below the title.
	 */
	private void a(l slide, List<at> source) {
		at src_title = null;
		at src_body = null;

		for (at shape : source) {
			int layoutType = org.apache.poi.hslf.c.d.Bb(shape.aLs()
					.aMW());
			switch (layoutType) {
			case 13:
				src_title = shape;
				break;
			case 14:
				src_body = shape;
				break;
			}
		}

		RectF slideRect = slide.aIX().aIg();
		RectF titleRect = org.apache.poi.hslf.d.c.b(slideRect.bottom,
				slideRect.right, 1);
		RectF dstBodyRect1 = org.apache.poi.hslf.d.c.b(slideRect.bottom,
				slideRect.right, 2);
		RectF dstBodyRect2 = org.apache.poi.hslf.d.c.b(slideRect.bottom,
				slideRect.right, 3);

		at dst_title;
		at dst_body1;
		at dst_body2;

		if (src_title != null) {
			dst_title = a(src_title, 0);
		} else {
			dst_title = x.ey(1, 0);
		}

		dst_title.A(titleRect);
		slide.r(dst_title);

		if (src_body != null) {
			dst_body1 = a(src_body, 1);
			dst_body2 = a(src_body, 2);
		} else {
			dst_body1 = x.ey(2, 1);
			dst_body2 = x.ey(2, 2);
		}

		// Both bodies get their bounds before either is added, and the title is always added
		// before them, so shapes go in as title, body 1, body 2.
		dst_body1.A(dstBodyRect1);
		dst_body2.A(dstBodyRect2);
		slide.r(dst_body1);
		slide.r(dst_body2);
	}

	public l b(p context, int type) {
		l slide = _slideShow.aRx();
		slide.aIU().aNv()
				.zS(context.aJX());
		slide.d(context);
		slide.setName(yu(type));

		List<at> source = c(context);

		// Ids other than 0, 1 and 8, such as 16, match no branch, so the slide keeps only its name
		// and master link and gets no placeholder shapes.
		if (type == 8) {
			a(slide, source);
		} else if (type == 1) {
			b(slide, source);
		} else if (type == 0) {
			c(slide, source);
		}
		return slide;
	}
}
