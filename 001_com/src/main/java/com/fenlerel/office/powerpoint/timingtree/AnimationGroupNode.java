/*
 * Abstract timing-tree node that owns ordered child nodes, forwards lifecycle calls to them and
 * derives its activity and completion from theirs. tick first ticks every child, then moves its
 * own status from WAITING or STARTED to IN_PROGRESS and on to end. The subclass hooks
 * startChildren and updateWaiting decide when children start and when a waiting group becomes
 * READY. For an interactive sequence the constructor records the shape whose mouse click triggers
 * it, and removeEvent then drops shape events from other shapes.
 */
package com.fenlerel.office.powerpoint.timingtree;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dr;

public abstract class AnimationGroupNode extends BaseAnimationNode {
  private List<IAnimationNode> children;
  /**
   * Stays -1 unless an interactive sequence finds a click condition, so for a main sequence only a
   * shape event with id -1 passes filterEvent.
   */
  private int triggerShapeId = -1;

  public AnimationGroupNode(db timeNode, db behaviorContainer) {
    super(timeNode, behaviorContainer);
    // Runs after super(...) because it reads timeNode and role.
    if (role == Role.INTERACTIVE_SEQUENCE) {
      findTriggerShape();
    }
    children = new ArrayList<IAnimationNode>();
  }

  private void findTriggerShape() {

    // If several begin conditions match, the last one wins, as each match overwrites
    // triggerShapeId.
    for (TimeConditionContainer beginCondition : timeNode.buq()) {
      if (TimeConditionAtom.TriggerObject.TL_TOT_VisualElement == beginCondition.btA().btx() &&
          TimeConditionAtom.TriggerEvent.MOUSE_CLICK == beginCondition.btA().bty()) {
        dr vs = (dr) beginCondition.btB().btj();
        triggerShapeId = vs.buW();
      }
    }
  }

  public List<IAnimationNode> getChildren() {
    return children;
  }


  @Override
  public void reset() {
    // Groups and undelayed children (-1) always reset; other children reset only if their delay
    // equals the first delay seen. Example: delays 500, 500, 1000 reset the first two only.
    long lastDelay = -1;
    for (IAnimationNode c : getChildren()) {
      if (c instanceof AnimationGroupNode || c.getDelay() == -1) {
        c.reset();
      } else {
        if (lastDelay == -1) {
          lastDelay = c.getDelay();
          c.reset();
        } else if (c.getDelay() == lastDelay) {
          c.reset();
        }
      }
    }
  }

  @Override
  public boolean isActive() {
    // |= queries isActive on every child without short-circuiting; an empty group reports false.
    boolean active = false;
    for (IAnimationNode c : getChildren()) {
      active |= c.isActive();
    }
    return active;
  }

  public void addChild(IAnimationNode dialog) {
    children.add(dialog);
  }

  public IAnimationNode getChild(int index) {
    return children.get(index);
  }

  public int getChildCount() {
    return children.size();
  }

  @Override
  public String toString(int indent) {
    StringBuilder sb = new StringBuilder();
    sb.append("" + super.toString(indent));
    for (IAnimationNode child : getChildren()) {
      sb.append(child.toString(indent + 1));
    }
    return sb.toString();
  }

  @Override
  public void setStartTime(long startTime) {
    super.setStartTime(startTime);

    if (status == Status.IN_PROGRESS) {
      startChildren(startTime);
    }
  }

  @Override
  public void tick(long currentTime) {
    // Stays true for an empty list, so such a group ends on its first IN_PROGRESS tick.
    boolean allFinished = true;
    for (IAnimationNode child : getChildren()) {
      child.tick(currentTime);
      allFinished = allFinished && child.getStatus() == Status.FINISHED;
    }
    switch (status) {
      case WAITING:
        updateWaiting();
        break;
      case STARTED:
        if (currentTime - startTime > delay) {
          status = Status.IN_PROGRESS;
          // Children start at the scheduled moment rather than the tick time: startTime 1000,
          // delay 500 and a tick at 1520 start them at 1500. The test is strict, so a tick at
          // exactly 1500 still waits.
          startChildren(startTime + delay);
        }
        break;
      case IN_PROGRESS:
        if (allFinished) {
          end();
        } else {
          startChildren(currentTime);
        }
        break;
      case FINISHED:
      case READY:
      default:
        break;
    }
  }

  protected abstract void startChildren(long startTime);

  protected abstract void updateWaiting();

  private AnimationEvent filterEvent(AnimationEvent event) {
    if(event instanceof ShapeEvent) {
      if(((ShapeEvent) event).getShapeId() != triggerShapeId) {
        return null;
      }
    }
    return event;
  }

  @Override
  public boolean removeEvent(long currentTime, AnimationEvent event) {
    boolean broken = super.removeEvent(currentTime, event);

    // If the base node consumes the event and there are children, the group reports it handled
    // after refreshing a waiting state, without offering it to children.
    if (broken && children.size() != 0) {
      if (status == Status.WAITING) {
        updateWaiting();
      }
      return true;
    } else if (role == Role.MAIN_SEQUENCE || role == Role.INTERACTIVE_SEQUENCE) {
      event = filterEvent(event);
      if (event == null) {
        return false;
      }
    }

    // Offered to children in order; the first that accepts stops the search.
    for (IAnimationNode c : getChildren()) {
      if (c.removeEvent(currentTime, event)) {
        if (status == Status.WAITING) {
          updateWaiting();
        }
        return true;
      }
    }

    // A shape event that no child accepted ends a main or interactive sequence together with all
    // its children.
    if (event instanceof ShapeEvent) {
      if (role == Role.MAIN_SEQUENCE || role == Role.INTERACTIVE_SEQUENCE) {

        end(); // end the animation
      }
    }

    return false;
  }

  @Override
  public void end() {
    super.end();
    for (IAnimationNode child : getChildren()) {
      child.end();
    }
  }

  @Override
  public void begin() {
    for (IAnimationNode child : getChildren()) {
      child.begin();
    }
  }

  @Override
  public void finish() {
    for (IAnimationNode child : getChildren()) {
      child.finish();
    }
  }

  @Override
  public boolean hasChanged() {
    boolean active = false;
    for (IAnimationNode c : getChildren()) {
      active |= c.hasChanged();
    }
    return active;
  }
}
