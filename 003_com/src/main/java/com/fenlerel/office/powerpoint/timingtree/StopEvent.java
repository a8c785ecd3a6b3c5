package com.fenlerel.office.powerpoint.timingtree;

/**
 * Sent to the slide's timing tree once the slide's transition has ended; no node waits for it.
 */
public class StopEvent extends AnimationEvent {
}
