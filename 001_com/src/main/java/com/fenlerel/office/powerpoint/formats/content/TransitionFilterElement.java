/*
 * Reads a transitionFilter element's dur, type, subtype and direction attributes. While slides are
 * selected in the shared state, it stores a newly built bp on the current slide's bv record.
 * applyTransition sets gd(true) and a speed from the duration through Fc. For each known type it
 * sets an Fa code and an EZ code, picked by subtype and by the reverse direction. Types or
 * subtypes it does not know leave Fa or EZ uncalled.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.apache.poi.hslf.record.bp;
import org.apache.poi.hslf.record.bv;
import org.xml.sax.Attributes;

public class TransitionFilterElement extends ElementHandler {

    public TransitionFilterElement() {
        super("transitionFilter");
    }

    /**
     * Missing values are handled: equals on a literal with a null argument is false, so a null
     * type or subtype falls through every branch.
     */
    private void applyTransition(bp slideTransition, String duration, String type, String subType, boolean reverse) {
        // Speed 1 stands when dur is absent, lacks the trailing "s" or fails to parse. For
        // example, "500ms" becomes "500m", which throws and is ignored, leaving 1.
        int speed = 1;

        // gd(true) and Fc(speed) are applied for every element, even when the type matches
        // nothing.
        slideTransition.gd(true);

        // Duration in seconds: up to 1s is speed 2, up to 2s is speed 1, longer is speed 0
        if (duration != null) {
            if (duration.endsWith("s")) {
                try {
                    double sec = Double.parseDouble(duration.substring(0, duration.length() - 1));
                    // Worked values: "0.5s" gives 2, "1.5s" gives 1 and "3s" gives 0. "-1s" also
                    // gives 0, because it fails both range tests.
                    if (sec >= 0 && sec <= 1) {
                        speed = 2;
                    } else if (1 < sec && sec <= 2) {
                        speed = 1;
                    } else {
                        speed = 0;
                    }
                } catch (NumberFormatException ex) {
                    // ignore
                }
            }
        }

        slideTransition.Fc(speed);

        // barWipe always sets Fa 10. Only topToBottom and leftToRight choose EZ, with reverse
        // selecting the lower code of each pair (1 vs 3, 0 vs 2).
        if ("barWipe".equals(type)) {
            slideTransition.Fa(10);
            if ("topToBottom".equals(subType)) {
                if (reverse) {
                    slideTransition.EZ(1);
                } else {
                    slideTransition.EZ(3);
                }
            } else if ("leftToRight".equals(subType)) {
                if (reverse) {
                    slideTransition.EZ(0);
                } else {
                    slideTransition.EZ(2);
                }
            }
        } else if ("pinWheelWipe".equals(type)) {
            slideTransition.Fa(26);
            // EZ 4 is the default here. A known blade count below overwrites it, so an unknown
            // subtype keeps 4.
            slideTransition.EZ(4);
            if ("oneBlade".equals(subType)) {
                slideTransition.EZ(1);
            } else if ("twoBladeVertical".equals(subType)) {
                slideTransition.EZ(2);
            } else if ("threeBlade".equals(subType)) {
                slideTransition.EZ(3);
            } else if ("fourBlade".equals(subType)) {
                slideTransition.EZ(4);
            } else if ("eightBlade".equals(subType)) {
                slideTransition.EZ(8);
            }
        } else if ("slideWipe".equals(type)) {
            // For slideWipe the subtype alone fixes EZ, and reverse only switches Fa from 4 to 7;
            // an unknown subtype sets neither.
            if ("fromTop".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(3);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(3);
                }
            } else if ("fromRight".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(0);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(0);
                }
            } else if ("fromLeft".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(2);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(2);
                }
            } else if ("fromBottom".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(1);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(1);
                }
            } else if ("fromTopRight".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(6);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(6);
                }
            } else if ("fromBottomRight".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(4);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(4);
                }
            } else if ("fromTopLeft".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(7);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(7);
                }
            } else if ("fromBottomLeft".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(7);
                    slideTransition.EZ(5);
                } else {
                    slideTransition.Fa(4);
                    slideTransition.EZ(5);
                }
            }
        } else if ("randomBarWipe".equals(type)) {
            // Vertical and horizontal select EZ 1 and 0; any other subtype leaves only Fa set.
            slideTransition.Fa(8);
            if ("vertical".equals(subType)) {
                slideTransition.EZ(1);
            } else if ("horizontal".equals(subType)) {
                slideTransition.EZ(0);
            }
        } else if ("checkerBoardWipe".equals(type)) {
            slideTransition.Fa(3);
            // down and across map to EZ 1 and 0; other subtypes leave EZ unset.
            if ("down".equals(subType)) {
                slideTransition.EZ(1);
            } else if ("across".equals(subType)) {
                slideTransition.EZ(0);
            }
        } else if ("fourBoxWipe".equals(type)) {
            // fourBoxWipe, ellipseWipe, fanWipe, dissolve and random ignore subtype and direction
            // and always set EZ 0.
            slideTransition.Fa(18);
            slideTransition.EZ(0);
        } else if ("irisWipe".equals(type)) {
            // irisWipe sets Fa only for diamond and rectangle. For rectangle, reverse changes EZ
            // from 0 to 1 while Fa stays 11.
            if ("diamond".equals(subType)) {
                slideTransition.Fa(17);
                slideTransition.EZ(0);
            } else if ("rectangle".equals(subType)) {
                if (reverse) {
                    slideTransition.Fa(11);
                    slideTransition.EZ(1);
                } else {
                    slideTransition.Fa(11);
                    slideTransition.EZ(0);
                }
            }
        } else if ("ellipseWipe".equals(type)) {
            slideTransition.Fa(27);
            slideTransition.EZ(0);
        } else if ("fanWipe".equals(type)) {
            slideTransition.Fa(19);
            slideTransition.EZ(0);
        } else if ("blindsWipe".equals(type)) {
            // Unlike randomBarWipe, here vertical maps to EZ 0 and horizontal to 1.
            slideTransition.Fa(2);
            if ("vertical".equals(subType)) {
                slideTransition.EZ(0);
            } else if ("horizontal".equals(subType)) {
                slideTransition.EZ(1);
            }
        } else if ("fade".equals(type)) {
            // Only the fadeOverColor and crossfade subtypes produce an Fa code; other fade
            // subtypes leave it unset.
            if ("fadeOverColor".equals(subType)) {
                slideTransition.Fa(6);
                slideTransition.EZ(0);
            } else if ("crossfade".equals(subType)) {
                slideTransition.Fa(23);
                slideTransition.EZ(0);
            }


        } else if ("dissolve".equals(type)) {
            slideTransition.Fa(5);
            slideTransition.EZ(0);
        } else if ("random".equals(type)) {
            slideTransition.Fa(1);
            slideTransition.EZ(0);
        } else if ("pushWipe".equals(type)) {
            // The comb subtypes share Fa 21 and differ in EZ. The four from-side subtypes share Fa
            // 20 and use the same EZ per side as slideWipe. Direction is ignored here.
            if ("combHorizontal".equals(subType)) {
                slideTransition.Fa(21);
                slideTransition.EZ(0);
            } else if ("combVertical".equals(subType)) {
                slideTransition.Fa(21);
                slideTransition.EZ(1);
            } else if ("fromTop".equals(subType)) {
                slideTransition.Fa(20);
                slideTransition.EZ(3);
            } else if ("fromRight".equals(subType)) {
                slideTransition.Fa(20);
                slideTransition.EZ(0);
            } else if ("fromLeft".equals(subType)) {
                slideTransition.Fa(20);
                slideTransition.EZ(2);
            } else if ("fromBottom".equals(subType)) {
                slideTransition.Fa(20);
                slideTransition.EZ(1);
            }
        } else if ("barnDoorWipe".equals(type)) {
            // barnDoorWipe keeps Fa 13. Horizontal uses EZ 0 or 1 and vertical uses EZ 2 or 3,
            // taking the higher one when reversed.
            slideTransition.Fa(13);
            if ("horizontal".equals(subType)) {
                if (reverse) {
                    slideTransition.EZ(1);
                } else {
                    slideTransition.EZ(0);
                }
            } else if ("vertical".equals(subType)) {
                if (reverse) {
                    slideTransition.EZ(3);
                } else {
                    slideTransition.EZ(2);
                }
            }
        } else if ("waterfallWipe".equals(type)) {
            // For horizontalRight, reverse picks 5 over 6; for horizontalLeft, it picks 4 over 7.
            slideTransition.Fa(9);
            if ("horizontalRight".equals(subType)) {
                if (reverse) {
                    slideTransition.EZ(5);
                } else {
                    slideTransition.EZ(6);
                }
            } else if ("horizontalLeft".equals(subType)) {
                if (reverse) {
                    slideTransition.EZ(4);
                } else {
                    slideTransition.EZ(7);
                }
            }
        }

    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(uri, attributes, context);

        OdpSlideShowState state = (OdpSlideShowState) context.getState();
        // The record is fetched before the selection check, so a current slide must exist even
        // when no transition is stored.
        bv slideRecord = (bv) state.getCurrentSlide().boL();

        String duration = getAttribute(attributes, "dur", -900, context);
        String type = getAttribute(attributes, "type", -900, context);
        String subType = getAttribute(attributes, "subtype", -900, context);
        boolean reverse = "reverse".equals(getAttribute(attributes, "direction", -900, context));

        // A fresh bp is built per element. Nothing is stored while slides are not selected;
        // PageElement.beginContent turns selection on.
        if (state.isSlidesSelected()) {

            bp slideTransition = new bp();
            applyTransition(slideTransition, duration, type, subType, reverse);

            slideRecord.b(slideTransition);
        }
    }
}
