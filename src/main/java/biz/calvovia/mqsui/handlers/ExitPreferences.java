package biz.calvovia.mqsui.handlers;

import biz.calvovia.utils.handlers.LogHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

public class ExitPreferences
{
  private String userId = "";  // User ID
  private String logName;  // Name of log file
  private String logMode;  // Debug flag
  private String defaultMode = "N";  // Default Debug flag

  private Properties myProperties;

  public ExitPreferences(String LogFile_)
  {
    logName = LogFile_;

    loadProperties();
  }

  /**
   * A missing file quietly falls back to mode "N" and no id. Other read errors are logged before
   * the same fallback.
   */
  private void loadProperties()
  {
    String filename = PathResolver.resolveHomePath("MQSUI.properties", "MQSUI_HOME");

    myProperties = new Properties();

    try (FileInputStream in = new FileInputStream(filename))
    {
      myProperties.load(in);

      logMode = myProperties.getProperty("LogMode", "N");
      userId = myProperties.getProperty("UserID", "");
    }
    catch (FileNotFoundException anFNFE) 
    {
      setDefaults();
    }
    catch (Exception anE) 
    {
      LogHandler.write(defaultMode, logName, true, ("MyPreferences: LoadPref(): Exception: " + anE.getMessage() + "\n").getBytes());
      setDefaults();
    }
  }

  private void setDefaults()
  {
    logMode = "N";
    userId = "";
  }

  public String getLogMode()
  {
    // The MQSUI_DEBUG system property, set to any value, forces mode "D" over the file's LogMode.
    if (System.getProperty("MQSUI_DEBUG") != null)
    {
      return "D";
    }

    return logMode;
  }

  public String getUserId()
  {
    return userId;
  }
}
