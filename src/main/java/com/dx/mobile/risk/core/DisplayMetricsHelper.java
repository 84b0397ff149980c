/*
 * Holds a Display and, once per class load, looks up Display.getRealMetrics(DisplayMetrics) by
 * reflection into a public static field.
 */
package com.dx.mobile.risk.core;

import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;

public final class DisplayMetricsHelper {  
  public static Method realMetricsMethod;  
  
  
  public Display display;  
  
  static {  
    try {  
      // If the lookup fails, the field stays null, so callers must check it before invoking.
      realMetricsMethod = Display.class.getDeclaredMethod("getRealMetrics", DisplayMetrics.class);  
      Display.class.getDeclaredMethod("getName");  
    } catch (NoSuchMethodException noSuchMethodException) {}  
  }  
  
  public DisplayMetricsHelper(Display display) {  
    this.display = display;  
  }  
}
