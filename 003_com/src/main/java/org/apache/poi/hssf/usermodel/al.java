/*
 * Resolves attributes of a g through at most one level of inheritance. Each method except a(g, an)
 * first calls a boolean check on the style. When the check is true, the style's own getter
 * answers. When it is false, the getter of the parent in eFC answers, and with no parent the
 * style's own getter answers anyway. Several getters share one check: biN covers A, B and t
 * through z; biP covers C, D and E; biD covers h, i and a(g, p); biF covers j; biH covers k and l;
 * biJ covers m through q; eFz.aYf covers r and s.
 */
package org.apache.poi.hssf.usermodel;

/**
 * Reads style attributes, falling back to the parent style when the style
 * itself does not define the attribute.
 */
public class al
{

    /**
     * Example: with biN false and a parent set, the parent's biL is returned even if this style's
     * biL holds a different number. With biN false and no parent, this style's biL is returned.
     */
    public static short A(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.biL();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            // Inheritance is one level deep. The assertion, checked only when assertions are
            // enabled, rejects a parent that has its own parent. No further walk is made, so a
            // grandparent's value is never consulted.
            assert parent.eFC==null;
            return parent.biL();
        }
        // The check only chooses between this style and its parent. There is no separate default,
        // so a parentless style with the check false still yields whatever its own getter returns.
        return extendedStyle.biL();
    }

    /**
     * A and B use the same biN check, so both values always come from the same style.
     */
    public static short B(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.biM();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.biM();
        }
        return extendedStyle.biM();
    }

    public static short C(g extendedStyle)
    {
        if(extendedStyle.biP())
        {
            return extendedStyle.bgr();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.bgr();
        }
        return extendedStyle.bgr();
    }

    public static short D(g extendedStyle)
    {
        if(extendedStyle.biP())
        {
            return extendedStyle.bgs();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.bgs();
        }
        return extendedStyle.bgs();
    }

    public static short E(g extendedStyle)
    {
        if(extendedStyle.biP())
        {
            return extendedStyle.bgt();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.bgt();
        }
        return extendedStyle.bgt();
    }

    /**
     * The provider is passed unchanged to whichever style is chosen, so a parent formats with the
     * same provider the child would have used.
     */
    public static String a(g extendedStyle, org.apache.poi.hssf.a.p columnWidthProvider)
    {
        if(extendedStyle.biD())
        {
            return extendedStyle.a(columnWidthProvider);
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.a(columnWidthProvider);
        }
        return extendedStyle.a(columnWidthProvider);
    }

    /**
     * The index comes from j, so j's biF check and parent rule apply before the workbook's dK is
     * asked for the object at that index. Nothing is cached here.
     */
    public static x a(g extendedStyle, an excelWorkbook)
    {
        return excelWorkbook.dK(j(extendedStyle));
    }

    public static short h(g extendedStyle)
    {
        if(extendedStyle.biD())
        {
            return extendedStyle.biB();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.biB();
        }
        return extendedStyle.biB();
    }

    public static String i(g extendedStyle)
    {
        if(extendedStyle.biD())
        {
            return extendedStyle.biC();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.biC();
        }
        return extendedStyle.biC();
    }

    /**
     * This is the only method under the biF check, and the a(g, an) overload builds on its result.
     */
    public static short j(g extendedStyle)
    {
        if(extendedStyle.biF())
        {
            return extendedStyle.aWB();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.aWB();
        }
        return extendedStyle.aWB();
    }

    /**
     * k and l share biH, so aWG and biG are always taken from the same style.
     */
    public static boolean k(g extendedStyle)
    {
        if(extendedStyle.biH())
        {
            return extendedStyle.aWG();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.aWG();
        }
        return extendedStyle.aWG();
    }

    public static boolean l(g extendedStyle)
    {
        if(extendedStyle.biH())
        {
            return extendedStyle.biG();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.biG();
        }
        return extendedStyle.biG();
    }

    /**
     * m through q all use biJ. When it is false and a parent exists, all five values come from the
     * parent together and are never mixed between child and parent.
     */
    public static short m(g extendedStyle)
    {
        if(extendedStyle.biJ())
        {
            return extendedStyle.aXT();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.aXT();
        }
        return extendedStyle.aXT();
    }

    public static boolean n(g extendedStyle)
    {
        if(extendedStyle.biJ())
        {
            return extendedStyle.sl();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.sl();
        }
        return extendedStyle.sl();
    }

    public static short o(g extendedStyle)
    {
        if(extendedStyle.biJ())
        {
            return extendedStyle.aXU();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.aXU();
        }
        return extendedStyle.aXU();
    }

    public static short p(g extendedStyle)
    {
        if(extendedStyle.biJ())
        {
            return extendedStyle.aXW();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.aXW();
        }
        return extendedStyle.aXW();
    }

    public static short q(g extendedStyle)
    {
        if(extendedStyle.biJ())
        {
            return extendedStyle.biI();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.biI();
        }
        return extendedStyle.biI();
    }

    /**
     * r and s test the flag on the nested eFz object, not a method of g. When that flag is false
     * they read the parent's eFz, so eFz must be non-null on both the style and its parent.
     */
    public static short r(g extendedStyle)
    {
        if(extendedStyle.eFz.aYf())
        {
            return extendedStyle.eFz.aYj();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.eFz.aYj();
        }
        return extendedStyle.eFz.aYj();
    }

    public static short s(g extendedStyle)
    {
        if(extendedStyle.eFz.aYf())
        {
            return extendedStyle.eFz.aYk();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.eFz.aYk();
        }
        return extendedStyle.eFz.aYk();
    }

    public static short t(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.aYl();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.aYl();
        }
        return extendedStyle.aYl();
    }

    public static short u(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.aYm();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.aYm();
        }
        return extendedStyle.aYm();
    }

    public static short v(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.bfX();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.bfX();
        }
        return extendedStyle.bfX();
    }

    public static short w(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.bfY();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.bfY();
        }
        return extendedStyle.bfY();
    }

    public static short x(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.bfZ();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.bfZ();
        }
        return extendedStyle.bfZ();
    }

    public static short y(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.bga();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.bga();
        }
        return extendedStyle.bga();
    }

    public static short z(g extendedStyle)
    {
        if(extendedStyle.biN())
        {
            return extendedStyle.biK();
        }
        g parent=extendedStyle.eFC;
        if(parent!=null)
        {
            assert parent.eFC==null;
            return parent.biK();
        }
        return extendedStyle.biK();
    }

}
