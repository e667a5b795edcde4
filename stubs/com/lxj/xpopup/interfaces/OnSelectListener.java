package com.lxj.xpopup.interfaces;

/**
 * Replacement for the unserved popup library: told the chosen index and its text.
 */
public interface OnSelectListener {
    void onSelect(int position, String text);
}
