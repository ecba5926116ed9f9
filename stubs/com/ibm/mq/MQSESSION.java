/*
 * Stand-in for the one member of the MQ client's MQSESSION that MQSUIJ calls. The served MQ
 * client jars hold an MQSESSION, but only package-private, so the exit cannot call it there.
 */
package com.ibm.mq;

public class MQSESSION
{
  /**
   * The string padded with blanks to the length, or cut to it.
   */
  public static String setStringToLength (String value, int length)
  {
    return String.format("%-" + length + "." + length + "s", value);
  }
}
