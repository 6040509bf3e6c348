package com.obsazo.Utils.Callbacks;

import com.unity3d.player.UnityPlayer;

/**
 * Sends each result as text to the named method of the named Unity object.
 */
public class UnityCallback extends GenericCallback
{
  private final String objectName;
  private final String methodName;

  public UnityCallback(String objectName, String methodName)
  {
    this.objectName = objectName;
    this.methodName = methodName;
  }

  @Override
  public void callBack(Boolean result)
  {
    callBack(String.valueOf(result));
  }

  @Override
  public void callBack(String result)
  {
    UnityPlayer.UnitySendMessage(objectName, methodName, result);
  }

  @Override
  public void callBack(int result)
  {
    callBack(String.valueOf(result));
  }
}
