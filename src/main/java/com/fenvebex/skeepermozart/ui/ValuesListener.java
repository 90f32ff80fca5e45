package com.fenvebex.skeepermozart.ui;

/**
 * Receives two int values, passed as latitude then longitude.
 */
public interface ValuesListener {

  void onValuesChanged(int latitude, int longitude);

}
