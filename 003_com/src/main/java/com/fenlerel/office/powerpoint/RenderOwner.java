package com.fenlerel.office.powerpoint;

/**
 * Set on a renderer while timed animations run: the slide then draws its shapes through their
 * animation layers.
 */
public class RenderOwner {
}
