/*
 * Base for animation behavior containers that hold one typed behavior atom, a
 * TimeBehaviorContainer and optional extra records a subclass supplies through aLG. A container is
 * either parsed from bytes, where parseChildren sorts child records into fields by record type, or
 * built new, where getSize assembles the children when none exist yet. writeOut passes the
 * header's first two bytes, the record type and the current children on, so a built container
 * needs getSize to run before it is written.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class AbstractBehaviorContainer<T extends RawAtom> extends RecordContainer {
   protected byte[] header;
   protected Type behaviorType;
   protected TimeBehaviorContainer timeBehavior;
   protected T behaviorAtom;

   /**
    * createBehaviorAtom is an overridable call made during construction, so a subclass
    * implementation runs before that subclass's own field initializers.
    */
   public AbstractBehaviorContainer(Type behaviorType) {
      this.header = createContainerHeader(15, 0, (int) getRecordType());
      this.behaviorType = behaviorType;
      timeBehavior = new TimeBehaviorContainer();
      this.behaviorAtom = createBehaviorAtom();
   }

   protected AbstractBehaviorContainer(byte[] source, int start, int len, Type behaviorType) {
      this.behaviorType = behaviorType;

      header = new byte[8];
      System.arraycopy(source, start, header, 0, 8);

      children = Record.findChildRecords(source, start + 8, len - 8);

      this.parseChildren();
   }

   /**
    * A TimeBehaviorContainer child fills timeBehavior, a child of the subclass's getAtomType fills
    * behaviorAtom, and anything else goes to handleOtherChild, which ignores it unless overridden;
    * a later child of the same type overwrites an earlier one.
    */
   private void parseChildren() {
      for (Record record : children) {
         if (RecordTypes.TimeBehaviorContainer.typeID== record.getRecordType()) {
            timeBehavior = ((TimeBehaviorContainer) record);
         } else if (this.getAtomType()== record.getRecordType()) {
            this.behaviorAtom = castToAtom(record);
         } else {
            handleOtherChild(record);
         }
      }
   }

   /**
    * Order is the behavior atom first, then the non-null extras from aLG in array order, then the
    * time behavior container last.
    */
   private void appendChildren() {
      this.appendChild(this.behaviorAtom);
      for (Record child : aLG()) {
         if (child != null) {
            this.appendChild(child);
         }
      }
      this.appendChild(timeBehavior);
   }

   /**
    * Unchecked cast: erasure means no check against T happens here, so a mismatched record fails
    * only where it is later used as T.
    */
   private T castToAtom(Record record) {
      return (T) record;
   }

   public TimeBehaviorContainer getTimeBehavior() {
      return timeBehavior;
   }

   protected abstract Record[] aLG();

   public T getBehaviorAtom() {
      return this.behaviorAtom;
   }

   public abstract long getAtomType();

   public Type getBehaviorType() {
      return behaviorType;
   }

   public abstract T createBehaviorAtom();

   protected void handleOtherChild(Record record) {
   }

   @Override
   public int getSize() {
      if (children == null) {
         this.appendChildren();
      }
      return getChildrenSize(children);
   }

   @Override
   public void writeOut(OutputStream o) throws IOException {

      writeOut(this.header[0], this.header[1], this.getRecordType(), this.children, o);
   }

   /**
    * Prints non-static fields declared on the runtime class, which for a subclass leaves out the
    * fields declared here, then the atom and time behavior one level deeper, so both must be
    * non-null; a failing field read is printed and skipped.
    */
   public String toString(int depth) {
      String tmp = xM(depth);
      StringBuilder root = new StringBuilder();
      root.append(tmp + this.getClass().getSimpleName() + "{");
      Field[] fields = this.getClass().getDeclaredFields();

      for (Field field : fields) {
         try {
            if (!Modifier.isStatic(field.getModifiers())) {
               Object obj = null;
               if (!field.isAccessible()) {
                  field.setAccessible(true);
                  obj = field.get(this);
                  field.setAccessible(false);
               } else {
                  obj = field.get(this);
               }
               root.append(field.getName() + "=" + obj + ", ");
            }
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         }
      }
      root.append("}\n");
      root.append(this.behaviorAtom.toString(depth + 1));
      root.append(this.timeBehavior.toString(depth + 1));
      return root.toString();
   }

   public enum Type {
      ANIMATE, COLOR, EFFECT, MOTION, ROTATION, SCALE, SET, COMMAND
   }
}
