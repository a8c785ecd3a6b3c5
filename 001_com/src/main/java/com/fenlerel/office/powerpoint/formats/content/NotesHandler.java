/*
 * Handles a notes element. It builds its child handlers afresh at each start, and on end hands the
 * page that was current before finishNotes to the slide that is current after it.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.r;
import org.xml.sax.Attributes;

public class NotesHandler extends StyledElementHandler {
   public NotesHandler() {
      super("notes", false);
   }

   @Override
   protected void beginContent(Attributes attrs, BaseOoxmlHandler ctx) {
      this.context.resetSlideCursor();
   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      this.registerHandlers();
      super.startElement(uri, attrs, ctx);
   }

   @Override
   protected void endElement(BaseOoxmlHandler ctx) {
      super.endElement(ctx);
      // Read before finishNotes; getCurrentSlide is called again after it, and the two results are
      // linked.
      ag page = this.context.getCurrentSlide();
      this.context.finishNotes();
      ((aj)this.context.getCurrentSlide()).a((r)page);
   }
}
