package biz.calvovia.mqsui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MQSUIJTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File home;

  @Before
  public void setHome() throws Exception
  {
    home = tmp.newFolder();
    System.setProperty("MQSUI_HOME", home.getPath());
  }

  @After
  public void clearProperties()
  {
    System.clearProperty("MQSUI_HOME");
    System.clearProperty("MQSUI_FILE");
    System.clearProperty("MQSUI_USERID");
    System.clearProperty("MQSUI_DEBUG");
  }

  private int call(MQSUIJ exit, int reason, String channelData, byte[] data)
  {
    MQChannelExit mqCE = new MQChannelExit();
    mqCE.exitReason = reason;
    MQChannelDefinition mqCD = new MQChannelDefinition();
    mqCD.sendUserData = channelData;
    exit.sendExit(mqCE, mqCD, data);
    return mqCE.exitResponse;
  }

  private int init(MQSUIJ exit, String channelData)
  {
    return call(exit, MQChannelExit.MQXR_INIT, channelData, null);
  }

  private byte[] segment(int msgType, int byte55)
  {
    byte[] segment = new byte[500];
    segment[9] = (byte) msgType;
    segment[55] = (byte) byte55;
    return segment;
  }

  private byte[] transmit(MQSUIJ exit, byte[] segment)
  {
    assertEquals(0, call(exit, MQChannelExit.MQXR_XMIT, "", segment));
    return segment;
  }

  private byte[] transmit(MQSUIJ exit, int msgType)
  {
    return transmit(exit, segment(msgType, 1));
  }

  private String userIdIn(byte[] segment)
  {
    return new String(segment, 240, 12);
  }

  private String properties(String name, String text) throws Exception
  {
    File file = new File(home, name);
    Files.write(file.toPath(), text.getBytes());
    return file.getPath();
  }

  @Test
  public void putAndPut1CarryTheChannelUserId()
  {
    MQSUIJ exit = new MQSUIJ();
    assertEquals(0, init(exit, "u=alice;x=y"));

    for (int msgType : new int[] {0x86, 0x87})
    {
      byte[] segment = transmit(exit, msgType);
      assertEquals("alice       ", userIdIn(segment));
      assertEquals(0x04, segment[418] & 0x04);
    }
    assertArrayEquals(Arrays.copyOf(segment(0x86, 1), 300), transmit(exit, Arrays.copyOf(segment(0x86, 1), 300)));
  }

  @Test
  public void openAsksForIdentityContextOnlyWhenByte55IsOne()
  {
    MQSUIJ exit = new MQSUIJ();
    init(exit, "u=alice");

    assertEquals(0x04, transmit(exit, 0x83)[214]);
    assertEquals(0, transmit(exit, segment(0x83, 2))[214]);
    assertArrayEquals(Arrays.copyOf(segment(0x83, 1), 100), transmit(exit, Arrays.copyOf(segment(0x83, 1), 100)));
  }

  @Test
  public void segmentPassesUnchangedWithoutUserId()
  {
    MQSUIJ exit = new MQSUIJ();
    assertEquals(0, init(exit, ""));

    assertArrayEquals(segment(0x86, 1), transmit(exit, 0x86));
  }

  @Test
  public void initDataTakesItsPrecedence() throws Exception
  {
    MQSUIJ exit = new MQSUIJ("u=ctor");
    init(exit, "u=chan");
    assertEquals("chan        ", userIdIn(transmit(exit, 0x86)));

    exit = new MQSUIJ("u=ctor");
    init(exit, " ");
    assertEquals("ctor        ", userIdIn(transmit(exit, 0x86)));

    exit = new MQSUIJ("U=upper;u=lower");
    init(exit, "");
    assertEquals("lower       ", userIdIn(transmit(exit, 0x86)));

    properties("MQSUI.properties", "UserID=props\n");
    exit = new MQSUIJ();
    init(exit, "");
    assertEquals("props       ", userIdIn(transmit(exit, 0x86)));

    System.setProperty("MQSUI_FILE", properties("other.properties", "UserID=fromfile\n"));
    exit = new MQSUIJ("u=ctor");
    assertEquals(0, init(exit, "u=chan"));
    assertEquals("fromfile    ", userIdIn(transmit(exit, 0x86)));

    System.clearProperty("MQSUI_FILE");
    assertEquals(-6, init(new MQSUIJ(), new File(home, "missing.properties").getPath()));
  }

  @Test
  public void laterInitWithoutIdKeepsTheEarlierId()
  {
    MQSUIJ exit = new MQSUIJ();
    init(exit, "u=alice");
    assertEquals(0, init(exit, "x=y"));
    assertEquals("alice       ", userIdIn(transmit(exit, 0x86)));
  }

  @Test
  public void userIdPropertyStandsWhenTheFileHasNone() throws Exception
  {
    System.setProperty("MQSUI_FILE", properties("other.properties", "LogMode=N\n"));
    System.setProperty("MQSUI_USERID", "bob");
    MQSUIJ exit = new MQSUIJ();
    assertEquals(0, init(exit, ""));
    assertEquals("bob         ", userIdIn(transmit(exit, 0x86)));
  }

  @Test
  public void termAnswersZeroAndUnknownReasonMinusOne()
  {
    MQSUIJ exit = new MQSUIJ();
    assertEquals(0, call(exit, MQChannelExit.MQXR_TERM, "", null));
    assertEquals(-1, call(exit, 99, "", null));
  }

  @Test
  public void logGetsHexDumpOnlyInModeD() throws Exception
  {
    MQSUIJ exit = new MQSUIJ();
    init(exit, "u=alice");
    transmit(exit, 0x86);
    File log = new File(home, "MQSUIJ.log");
    String text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text.contains("initExit() - sendExit"));
    assertFalse(text.contains("inData===>"));

    System.setProperty("MQSUI_DEBUG", "");
    exit = new MQSUIJ();
    init(exit, "u=alice");
    transmit(exit, 0x86);
    text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text.contains("inData===>\n00000000  00 00"));
    assertTrue(text.contains("\n000000F0  61 6C 69 63 65 20 20 20 20 20 20 20 00 00 00 00  alice       ....\n"));
  }

  @Test
  public void unwritableLogNeverReachesTheChannel()
  {
    System.setProperty("MQSUI_HOME", new File(home, "missing").getPath());
    MQSUIJ exit = new MQSUIJ();
    assertEquals(0, init(exit, "u=alice"));
    assertEquals("alice       ", userIdIn(transmit(exit, 0x86)));
  }
}
