package com.fenvebex.skeepermozart.ui;

class RunningAverage {

  private int count;
  /**
   * The sum is an int and wraps on overflow: two adds of 2,000,000,000 give an average of
   * -147,483,648.
   */
  private int sum;

  /**
   * Resets the average.
   */
  public void reset() {
    count = 0;
    sum = 0;
  }

  /**
   * Adds a value to the average.
   * 
   * @param value
   *          the value added
   */
  public void add(int value) {
    sum += value;
    count++;
  }

  /**
   * @return Mean of all values added since the last reset, or 0.0 if no values have been added (or
   *         since the last reset)
   */
  public float average() {
    // Float division keeps the fraction: a sum of 7 over a count of 2 gives 3.5, not 3.
    return count == 0 ? 0 : (float) sum / count;
  }
}
