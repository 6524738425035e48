package com.zallalor.timber.widgets;

/**
 * Implemented by adapters whose rows FastScroller labels while it is dragged.
 */
public interface BubbleTextGetter {

    String getTextToShowInBubble(int pos);
}
