package biz.calvovia.mqsui.handlers;

import biz.calvovia.utils.handlers.LogHandler;
import biz.calvovia.utils.handlers.StringHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

public class ExitUserDataParser
{
  private String userId = "";
  private String logMode = "N";
  private String logName = "MQSUIJ";

  public ExitUserDataParser ()
  {
  }

  public ExitUserDataParser (String userId_, String logMode_, String logName_)
  {
    this();

    this.logMode = logMode_;
    this.logName = logName_;
    
    this.userId = userId_;
  }

  /**
   * The order matters. The MQSUI_FILE property wins over everything. Otherwise data containing '='
   * is read as inline keywords, other non-empty data as a file name, and empty data succeeds while
   * keeping the seeded id. The argument must not be null.
   */
  public boolean parse (String exitUserDataString_)
  {
    boolean toReturn = false;

    // a file named in the MQSUI_FILE property overrides the user data
    if (System.getProperty("MQSUI_FILE") != null) 
    {
      toReturn = parseEnvironment();
    }
    else if (exitUserDataString_.indexOf('=') != -1)
    {
      toReturn = parseInline(exitUserDataString_);
    }
    else if (!"".equals(exitUserDataString_))
    {
      toReturn = parseFile(exitUserDataString_);
    }
    else
    {
      toReturn = true;
    }

    LogHandler.write(logMode, logName, true, ("parseExitUserData: UserID=" + this.userId + "\n").getBytes());

    return toReturn;
  }

  private boolean parseEnvironment()
  {
    boolean toReturn = false;

    try
    {
      LogHandler.write(logMode, logName, true, ("parseEnvironmentVariables: " + "\n").getBytes());

      // MQSUI_USERID is applied first. parseFile then takes the file's UserID key where present,
      // keeps this id where the key is absent, and clears it if the file cannot be read.
      String temp = System.getProperty("MQSUI_USERID");
      if (temp != null) userId = temp.trim();

      LogHandler.write(logMode, logName, true, ("parseEnvironmentVariables: UserID=" + userId + "\n").getBytes());

      String MQMSUIFile = System.getProperty("MQSUI_FILE");
      if (MQMSUIFile != null)
      {
        LogHandler.write(logMode, logName, true, ("parseEnvironmentVariables: Found environment variable File=" + MQMSUIFile + "\n").getBytes());
        toReturn = parseFile(MQMSUIFile);
      }
    }
    catch (Exception anE)
    {
      toReturn = false;

      LogHandler.write(logMode, logName, true, ("parseEnvironmentVariables: Exception: " + anE + "\n").getBytes());
    }

    return toReturn;
  }

  private boolean parseInline(String exitUserDataString_)
  {
    boolean toReturn = false;

    try
    {
      LogHandler.write(logMode, logName, true, ("inLineKeywords: exitUserData=" + exitUserDataString_ + "\n").getBytes());

      Properties inlineProperties = new Properties();
      // Semicolons become line breaks, so "u=abc;x=y" loads as two properties.
      String tmpStr = StringHandler.replaceAll(exitUserDataString_, ";", "\n");
      InputStream is = new ByteArrayInputStream(tmpStr.getBytes());
      inlineProperties.load(is);
      is.close();

      if ((inlineProperties.containsKey("u") == true) || (inlineProperties.containsKey("U") == true))
      {
        String tmp = null;

        // Lower-case u wins when both keys are given.
        if (inlineProperties.containsKey("u") == true)
        {
          tmp = inlineProperties.getProperty("u");
        }
        else
        {
          tmp = inlineProperties.getProperty("U");
        }

        if (tmp != null)
        {
          this.userId = tmp.trim();
          LogHandler.write(logMode, logName, true, ("inLineKeywords: UserID=" + this.userId + "\n").getBytes());
        }
      }
      // This succeeds even when no u key is present, and the seeded id then stands.
      toReturn = true;
    }
    catch (Exception anE)
    {
      toReturn = false;

      LogHandler.write(logMode, logName, true, ("inLineKeywords: Exception: " + anE + "\n").getBytes());
    }
    return toReturn;
  }

  private boolean parseFile(String exitUserDataString_)
  {
    boolean toReturn = false;
    Properties pref = new Properties();


    LogHandler.write(logMode, logName, true, ("fileBasedKeywords: exitUserData=" + exitUserDataString_ + "\n").getBytes());

    try (FileInputStream in = new FileInputStream(exitUserDataString_))
    {
      pref.load(in);

      toReturn = true;

      // A file without a UserID key keeps the id held before.
      this.userId = pref.getProperty("UserID", this.userId);

      LogHandler.write(logMode, logName, true, ("fileBasedKeywords: UserID=" + this.userId + "\n").getBytes());

    }
    catch (FileNotFoundException anFNFE)
    {
      // A failed read clears the id and reports failure, which makes the init return -6.
      clearUserId();
      toReturn = false;
      LogHandler.write(logMode, logName, true, ("fileBasedKeywords: FileNotFoundException: " + anFNFE + "\n").getBytes());

    }
    catch (Exception anE)
    {
      clearUserId();
      toReturn = false;
      LogHandler.write(logMode, logName, true, ("fileBasedKeywords: Exception: " + anE + "\n").getBytes());
    }

    return toReturn;
  }

  private void clearUserId ()
  {
    this.userId = "";
  }

  public String getUserId ()
  {
    return this.userId;
  }
}
