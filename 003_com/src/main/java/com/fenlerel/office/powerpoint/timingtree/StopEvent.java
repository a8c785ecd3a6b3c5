package com.fenlerel.office.powerpoint.timingtree;

/**
 * Stops the running animation sequence.
 */
public class StopEvent extends AnimationEvent {
}
