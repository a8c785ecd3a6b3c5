/*
 * Group node whose children start together: startChildren gives every READY child the same start
 * time and leaves children already started untouched.
 */
package com.fenlerel.office.powerpoint.timingtree;

import java.util.List;

import org.apache.poi.hslf.record.db;

public class ParallelAnimationNode extends AnimationGroupNode {


  public ParallelAnimationNode(db timeNode, db behaviorContainer) {
    super(timeNode, behaviorContainer);
  }

  @Override
  protected void startChildren(long currentTime) {
    List<IAnimationNode> kids = getChildren();
    for (IAnimationNode kid : kids) {
      if (kid.getStatus() == Status.READY) {
        kid.setStartTime(currentTime);
      }
    }
  }

  @Override
  protected void updateWaiting() {
    // The root becomes READY at once; another group only when every child is READY and no start
    // events remain.
    if (role != Role.ROOT_NODE) {
      boolean updateStartTime = true;
      for (IAnimationNode kid : getChildren()) {
        updateStartTime = updateStartTime && kid.getStatus() == Status.READY;
      }
      updateStartTime = updateStartTime && startEvents.isEmpty();
      if (updateStartTime) {
        status = Status.READY;
      }
    } else {
      status = Status.READY;
    }
  }
}
