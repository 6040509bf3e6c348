package com.obsazo.Utils;

public class ConversionUtils
{
  /**
   * Joins the entries in order into one string, with nothing between them.
   */
  public static String ArrayToString(String[] array)
  {
    StringBuilder builder = new StringBuilder();
    for (String entry : array)
    {
      builder.append(entry);
    }
    return builder.toString();
  }
}
