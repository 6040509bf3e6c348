package com.obsazo.Utils.Callbacks;

/**
 * Receives the result of an asynchronous call. A subclass overrides the forms it expects; the
 * others do nothing.
 */
public class GenericCallback
{
  public void callBack(Boolean result)
  {
  }

  public void callBack(String result)
  {
  }

  public void callBack(int result)
  {
  }
}
