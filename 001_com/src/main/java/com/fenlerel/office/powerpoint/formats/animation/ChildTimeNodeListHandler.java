/*
 * Dispatches the children of a time node list to one handler per node kind: par, seq, anim,
 * animClr, animEffect, animMotion, animRot, animScale, set, cmd and audio. The element name comes
 * from the caller. Every handler except the audio one gets this handler's TimingParser, so nested
 * nodes at any depth write into one shared timing state.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import java.util.HashMap;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

public class ChildTimeNodeListHandler extends MappedElementHandler
{
   private TimingParser context;

   public ChildTimeNodeListHandler(String name, TimingParser context) {
      super(name);
      this.context = context;
      HashMap ctnLst = new HashMap<>();

      ctnLst.put("par", new ParallelHandler(this.context));
      ctnLst.put("seq", new SequenceHandler(this.context));
      ctnLst.put("anim", new AnimateNode(this.context));
      ctnLst.put("animClr", new AnimColorNode(this.context));
      ctnLst.put("animEffect", new AnimEffectNode(this.context));
      ctnLst.put("animMotion", new AnimMotionNode(this.context));
      ctnLst.put("animRot", new AnimRotNode(this.context));
      ctnLst.put("animScale", new AnimScaleNode(this.context));
      ctnLst.put("set", new SetHandler(this.context));
      ctnLst.put("cmd", new CommandNode(this.context));
      ctnLst.put("audio", new MediaNodeRoot());
      // The map is registered under key -1, the same key that every ElementRule in these handlers
      // uses.
      handlerMaps.put(-1, ctnLst);
   }
}
