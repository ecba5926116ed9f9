package biz.calvovia.mqsui;

import biz.calvovia.mqsui.handlers.ExitPreferences;
import biz.calvovia.mqsui.handlers.ExitUserDataParser;
import biz.calvovia.mqsui.handlers.PathResolver;
import biz.calvovia.utils.handlers.LogHandler;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSendExit;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQXC;
import com.ibm.msg.client.wmq.compat.base.internal.MQSESSION;

import java.io.File;

/**
 * Implementation of an WebSphere MQ send exit.
 */
public class MQSUIJ implements MQSendExit
{
  public final static String MODULE_NAME = "MQSUIJ";

  private ExitPreferences preferences;
  private String logMode = "N";
  private String logFile = "MQSUIJ.log";

  /**
   * Stays empty until a non-empty user id is loaded. While it is empty, sendExit passes the data
   * through unchanged apart from logging.
   */
  private byte[] userIdBytes = new byte[0];

  // user data passed in through the constructor
  private String exitUserData = "";

  /**
   * Default constructor.
   */
  public MQSUIJ ()
  {
    // Preferences load first, because the log mode and log path used by the writes below come from
    // them.
    loadSettings(true);

    LogHandler.write(logMode, logFile, true, "--------------------------------------------------\n".getBytes());
    LogHandler.write(logMode, logFile, true, "MQSUIJ() : 1.0.0.0 : 2013/12/18.\n".getBytes());
    LogHandler.write(logMode, logFile, true, "MQSUIJ() - constructor instantiated - after super().\n".getBytes());
  }

  /**
   * Constructor.
   * 
   * @param inData Configuration data passed in from the MQ channel.
   */
  public MQSUIJ (String inData) throws IllegalArgumentException
  {
    // Runs the default constructor first so logMode and logFile are set before the user data is
    // logged.
    this();

    this.exitUserData = inData;

    LogHandler.write(logMode, logFile, true, ("MQSUIJ(d) - constructor instantiated - indata=" + inData + "\n").getBytes());
  }

  /**
   * This is the implementation of the MQSendExit interface's sendExit.
   * 
   * @param mqCE MQChannelExit parameter block.
   * @param mqCD MQChannelDefinition parameter block. 
   * @param dataBytes Data passed in from the MQ channel, edited in place and returned.
   * 
   * @return byte[] - the message after modification.
   */
  public byte[] sendExit (MQChannelExit mqCE, MQChannelDefinition mqCD, byte[] dataBytes)
  {
    // debugging:  trace entry
    LogHandler.write(logMode, logFile, true, "sendExit -----> in\n".getBytes());

    // which exit reason?  go from there
    switch (mqCE.exitReason)
    {
      case CMQXC.MQXR_INIT:
        mqCE.exitResponse = initExit(mqCD, mqCD.sendUserData);
        break;

      case CMQXC.MQXR_MSG:
      case CMQXC.MQXR_XMIT:

        LogHandler.write(logMode, logFile, true, ("sendExit  -------------------- " + 
                             ((mqCE.exitReason == CMQXC.MQXR_MSG) ? "CMQXC.MQXR_MSG" :
                                                        "CMQXC.MQXR_XMIT --------------------\n")).getBytes());

        // Buffers shorter than 10 bytes pass through untouched, since byte 9 is read as the
        // message type.
        if ((dataBytes != null) && (dataBytes.length > 9))
        {
          LogHandler.writeDump(logMode, logFile, true, "inData===>", dataBytes);

          if ((userIdBytes != null) && (userIdBytes.length > 0))
          {
            // Masking reads the byte as 0 to 255, so the comparisons with 131, 134 and 135 hold
            // even though Java bytes are signed.
            int msgtype = dataBytes[9] & 0xff;

            if (msgtype == 131)
            {
              if ((dataBytes.length > 214) && (dataBytes[55] == 1))
              {
                dataBytes[214] = ((byte) (dataBytes[214] | 0x4));
              }
            }

            if (((msgtype == 134) || (msgtype == 135)) && (dataBytes.length > 418))
            {
              LogHandler.write(logMode, logFile, true, ("sendExit - userIdBytes=" + new String(userIdBytes) + "\n").getBytes());

              // copy the user id into the outbound data
              for (int i = 0; i < userIdBytes.length; i++)
              {
                // The id bytes are written from offset 240 onward, so a 12-byte id fills offsets
                // 240 to 251.
                dataBytes[240 + i] = userIdBytes[i];
              }
              dataBytes[418] = ((byte) (dataBytes[418] | 0x4));
            }
          }
          LogHandler.writeDump(logMode, logFile, true, "inData===>", dataBytes);
        }
        break;

      case CMQXC.MQXR_TERM:  // we're finished
        LogHandler.write(logMode, logFile, true, "sendExit  -------------------- CMQXC.MQXR_TERM - done, we're out of here\n".getBytes());
        mqCE.exitResponse = CMQXC.MQXCC_OK;
        break;

      default:
        LogHandler.write(logMode, logFile, true, "sendExit - CMQXC.?OTHER?\n".getBytes());

        LogHandler.write(logMode, logFile, true, ("OTHER: CMQXC.MQXR_?? " + mqCE.exitReason + "\n").getBytes());
        LogHandler.write(logMode, logFile, true, "ERROR!! - Invoked with unexpected reason!!\n".getBytes());
        // Only unrecognised reasons set -1. The message and transmit cases leave exitResponse as
        // the channel passed it in.
        mqCE.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
        break;
    }

    LogHandler.write(logMode, logFile, true, ("sendExit <----- leaving mqCE.exitResponse = " + mqCE.exitResponse + "\n").getBytes());
    return dataBytes;
  }

  /**
   * Handles the init call. It reloads settings, picks the user data by precedence, and returns 0
   * when parsing succeeds or -6 when it fails.
   */
  private int initExit (MQChannelDefinition mqCD, String sendUserData_)
  {
    String sendUserData = "";

    // On later inits the existing preferences are kept, and only the log path, log mode and user
    // id are taken from them again.
    if (preferences == null)
    {
      // first time through - load the preferences
      loadSettings(true);
    }
    else
    {
      // not our first time through
      loadSettings(false);
    }

    LogHandler.write(logMode, logFile, true, "MQSUIJ : 1.0.0.0 : 2013/12/18\n".getBytes());
    LogHandler.write(logMode, logFile, true, "initExit() - sendExit  -------------------- CMQXC.MQXR_INIT  --------------------\n".getBytes());
    LogHandler.write(logMode, logFile, true, ("initExit() - channelName=" + mqCD.channelName + "\n").getBytes());
    LogHandler.write(logMode, logFile, true, ("initExit() - connectionName=" + mqCD.connectionName + "\n").getBytes());
    LogHandler.write(logMode, logFile, true, ("initExit() - queueManagerName=" + mqCD.queueManagerName + "\n").getBytes());
    LogHandler.write(logMode, logFile, true, ("initExit() - OS=" + System.getProperty("os.name") + "\n").getBytes());
    LogHandler.write(logMode, logFile, true, ("initExit() - sendExit - exitUserData='" + sendUserData_ + "'\n").getBytes());

    if (sendUserData_ != null) sendUserData = sendUserData_.trim();

    // channel user data takes precedence over the constructor data
    if ((sendUserData == null) || ("".equals(sendUserData)))
    {
      // With no channel data, the constructor data is used. Failing that, the path of
      // MQSUI.properties is passed on as a file name if the file exists, otherwise empty data.
      if ((exitUserData == null) || ("".equals(exitUserData)))
      {
        // fall back to the default property file
        sendUserData = PathResolver.resolveHomePath("MQSUI.properties", "MQSUI_HOME");

        File fp = new File(sendUserData);
        if (fp.exists() == true)
        {
        }
        else
        {
          LogHandler.write(logMode, logFile, true, ("initExit() - sendExit - Property file does not exists: '" + sendUserData + "'\n").getBytes());

          // Empty data makes the parser succeed and keep the current id.
          sendUserData = "";
        }
      }
      else
      {
        sendUserData = exitUserData;
      }
    }

    // parse out user data - could be filename or inline keywords
    ExitUserDataParser exitUserDataParser = new ExitUserDataParser(new String(userIdBytes), logMode, logFile);

    if (exitUserDataParser.parse(sendUserData) == true)
    {
      // An empty parsed id never clears an id loaded earlier.
      if (exitUserDataParser.getUserId().length() > 0)
      {
        userIdBytes = MQSESSION.setStringToLength(exitUserDataParser.getUserId(), CMQC.MQ_USER_ID_LENGTH).getBytes();
      }

      return CMQXC.MQXCC_OK;
    }
    else
    {
      return CMQXC.MQXCC_CLOSE_CHANNEL;
    }
  }

  /**
   * Loads the log settings and the user id from the preferences.
   * @param createLogFile boolean(true=load the preferences anew).
   */
  private void loadSettings (boolean createLogFile)
  {
    // The log path is set before ExitPreferences is built, so its load errors go to this log.
    this.logFile = LogHandler.getLogPath(MODULE_NAME, "MQSUI_HOME");

    if (createLogFile == true) 
    {
      preferences = new ExitPreferences(logFile);
    }

    this.logMode = preferences.getLogMode();

    // An empty id in the preferences keeps any id set earlier.
    if (preferences.getUserId().length() > 0) userIdBytes = MQSESSION.setStringToLength(preferences.getUserId(), CMQC.MQ_USER_ID_LENGTH).getBytes();
  }
}
