/*
 * On each apply, reads a command string from the behavior and, when the shape is of type q, calls
 * the shape method matching play, playFrom, pause, resume, stop or togglePause, issuing each new
 * command once.
 */
package com.fenlerel.office.powerpoint.timingtree;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.ct;
import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.dj;

import com.fenlerel.office.powerpoint.SlideResourceProvider;

public class CommandAnimation extends ShapeAnimation<ct> {
  private String lastCommand = null;

  public CommandAnimation(long startTime,
                          AbstractBehaviorContainer<?> behavior,
                          org.apache.poi.hslf.model.w slideListener,
                          SlideResourceProvider slideDataProvider) {
    super(startTime, behavior, slideListener,
        slideDataProvider);
  }

  @Override
  public void apply() {
    super.apply();

    dj av = ((cu) behaviorContainer).btw();
    if ((av.buL() == 3 || !(av.getValue() instanceof String))
        && info._shape instanceof org.apache.poi.hslf.model.q) {

      // Only a String value acts; any other value makes cmd null and nothing happens.
      String cmd = av.getValue() instanceof String ? (String) av.getValue() : null;
      // lastCommand skips repeats, so a command seen on every frame is issued once until a
      // different one arrives.
      if (cmd != null && (lastCommand == null || !lastCommand.equals(cmd))) {
        lastCommand = cmd;

        org.apache.poi.hslf.model.q shape = (org.apache.poi.hslf.model.q) info._shape;
        if ("play".equals(cmd)) {
          shape.bnw();
        } else if (cmd.startsWith("playFrom")) {
          // playFrom(2.5) splits on the parentheses into playFrom and 2.5, so 2.5 is passed; a
          // missing or unparsable argument passes 0.
          String[] parts = cmd.split("\\(|\\)");
          String arg = parts.length > 1 ? parts[1] : "";
          float timeBased = 0;
          try {
            timeBased = Float.parseFloat(arg);
          } catch (NumberFormatException e) {
            // ignore
          }
          shape.bb(timeBased);

        } else if ("pause".equals(cmd)) {
          shape.bnx();
        } else if ("resume".equals(cmd)) {
          shape.bny();
        } else if ("stop".equals(cmd)) {
          shape.bnA();
        } else if ("togglePause".equals(cmd)) {
          shape.bnB();
        }
      }
    }
  }
}
