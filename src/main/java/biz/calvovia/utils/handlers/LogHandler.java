package biz.calvovia.utils.handlers;

import biz.calvovia.mqsui.handlers.PathResolver;

import java.io.FileOutputStream;

public class LogHandler
{
  private LogHandler()
  {
  }

  /**
   * The path of name + ".log", found by the same rule as the properties file.
   */
  public static String getLogPath (String name, String envVar)
  {
    return PathResolver.resolveHomePath(name + ".log", envVar);
  }

  /**
   * Writes in every mode. A failed write is dropped, so that it never throws into the channel.
   */
  public static void write (String mode, String file, boolean append, byte[] data)
  {
    try (FileOutputStream out = new FileOutputStream(file, append))
    {
      out.write(data);
    }
    catch (Exception anE)
    {
    }
  }

  /**
   * Only in mode "D": the label, then the bytes as offset, hex bytes and printable characters,
   * 16 bytes a line.
   */
  public static void writeDump (String mode, String file, boolean append, String label, byte[] data)
  {
    if (!"D".equals(mode)) return;

    StringBuilder dump = new StringBuilder(label + "\n");
    for (int offset = 0; offset < data.length; offset += 16)
    {
      StringBuilder text = new StringBuilder();
      dump.append(String.format("%08X  ", offset));
      for (int i = offset; i < offset + 16; i++)
      {
        if (i < data.length)
        {
          dump.append(String.format("%02X ", data[i] & 0xff));
          text.append(((data[i] >= 32) && (data[i] < 127)) ? (char) data[i] : '.');
        }
        else
        {
          dump.append("   ");
        }
      }
      dump.append(" ").append(text).append("\n");
    }
    write(mode, file, append, dump.toString().getBytes());
  }
}
