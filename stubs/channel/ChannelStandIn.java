/*
 * Stands in for an IBM MQ client channel, which needs a queue manager that cannot run here. It
 * does the channel's part of a send exit's life and no more: it creates the exit, calls it with
 * init, then with transmit once for each segment file, then with term, and prints each response.
 *
 * Arguments: the exit's user data, the channel's SENDDATA, then one or more files, each holding
 * one transmission segment (TSH and what follows, as bytes). The bytes the exit returns for a
 * file are written to the file's name plus ".sent".
 */
package channel;

import biz.calvovia.mqsui.MQSUIJ;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSendExit;

import java.nio.file.Files;
import java.nio.file.Paths;

public class ChannelStandIn
{
  public static void main (String[] args) throws Exception
  {
    MQSendExit exit = "".equals(args[0]) ? new MQSUIJ() : new MQSUIJ(args[0]);

    MQChannelDefinition mqCD = new MQChannelDefinition();
    mqCD.channelName = "SYSTEM.DEF.SVRCONN";
    mqCD.queueManagerName = "QM1";
    mqCD.connectionName = "localhost(1414)";
    mqCD.sendUserData = args[1];

    MQChannelExit mqCE = new MQChannelExit();
    mqCE.exitReason = MQChannelExit.MQXR_INIT;
    exit.sendExit(mqCE, mqCD, null);
    System.out.println("init: " + mqCE.exitResponse);

    // A channel goes no further when init does not answer OK; -6 closes it.
    if (mqCE.exitResponse != MQChannelExit.MQXCC_OK) return;

    for (int i = 2; i < args.length; i++)
    {
      mqCE.exitReason = MQChannelExit.MQXR_XMIT;
      byte[] sent = exit.sendExit(mqCE, mqCD, Files.readAllBytes(Paths.get(args[i])));
      Files.write(Paths.get(args[i] + ".sent"), sent);
      System.out.println("transmit " + args[i] + ": " + mqCE.exitResponse);
    }

    mqCE.exitReason = MQChannelExit.MQXR_TERM;
    exit.sendExit(mqCE, mqCD, null);
    System.out.println("term: " + mqCE.exitResponse);
  }
}
