package com.fenvebex.skeepermozart.ui;

/**
 * Receives page events: a page index (or -1 for events of the whole activity) and an event code.
 */
public interface ValuesListener {

  void onValuesChanged(int module, int value);

}
