package biz.calvovia.utils.handlers;

public class StringHandler
{
  private StringHandler()
  {
  }

  /**
   * Replaces every occurrence of the literal text target, not a regular expression.
   */
  public static String replaceAll (String source, String target, String replacement)
  {
    return source.replace(target, replacement);
  }
}
