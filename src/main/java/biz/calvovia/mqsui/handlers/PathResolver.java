package biz.calvovia.mqsui.handlers;

public class PathResolver
{
  private PathResolver()
  {
    //-------------------------------------------
    // do nothing - prevent instantiation
    //-------------------------------------------
  }

  /**
   * Reads a Java system property, not an environment variable. MQSUI_HOME set to "/opt/mqsui" or
   * "/opt/mqsui/" both give "/opt/mqsui/MQSUI.properties". When it is unset, the file goes under
   * user.home.
   */
  public static String resolveHomePath (String filename, String envVar)
  {
    //-------------------------------------------
    // if not overridden always default to the
    // user's home dir in the absence of a
    // property that defines where the home
    // directory is
    //-------------------------------------------
    String homePath = filename;
    String MQMSUI_HOME = System.getProperty(envVar);

    //------------------------------------------------------
    // if MQMSUI_HOME not null, set homePath
    //------------------------------------------------------
    if (MQMSUI_HOME != null)
    {
      //--------------------------------------------------------------
      // if MQMSUI_HOME does not contain an ending separator, add it
      //--------------------------------------------------------------
      int homeLength = MQMSUI_HOME.length();
      int lastIndexOfSeparator = MQMSUI_HOME.lastIndexOf(System.getProperty("file.separator"));
      
      // An empty property also matches here, because 0 - 1 equals -1, which leaves the bare file
      // name as a relative path.
      if ((homeLength - 1) == lastIndexOfSeparator)
      {
        homePath = MQMSUI_HOME + filename;
      }
      else
      {
        homePath = MQMSUI_HOME + System.getProperty("file.separator") + filename;
      }
    }
    else
    {
      homePath = System.getProperty("user.home") + System.getProperty("file.separator") + filename;
    }

    return homePath;
  }
}
