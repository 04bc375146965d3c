package ice.pilots.html4;

/**
 * What the parser has read so far, handed with each progress report and passed on as the old
 * value of the "contentLoadingProgress" property change.
 */
public class ProgressDetail {
  /** Characters read so far. */
  public int charsRead;
  /** Source line reached. */
  public int lineNumber;

  public ProgressDetail(int charsRead, int lineNumber) {
    this.charsRead = charsRead;
    this.lineNumber = lineNumber;
  }

  public String toString() {
    return charsRead + " chars, line " + lineNumber;
  }
}
