package com.fenlerel.office.powerpoint.timingtree;

/**
 * Starts the main sequence of a slide (the next click of the show).
 */
public class MainSequenceEvent extends AnimationEvent {
}
