/*
 * Defines integer codes grouped by range: small values up to 9, blocks starting at 256 and 512,
 * and buffer options from 4096.
 */
package app.protocol;

public final class PrintFlags {
  public static final int MODE_NONE = 0;

  /**
   * Most of these values are not single bits; 1 | 4 gives 5, equal to FLAG_END, so OR-ing flags
   * can produce another code.
   */
  public static final int FLAG_WHILE = 1;

  public static final int FLAG_SWITCH = 4;

  public static final int FLAG_END = 5;

  public static final int FLAG_IMPORT = 7;

  public static final int FLAG_BOLD = 8;

  public static final int FLAG_PACKAGE = 9;

  public static final int FLAG_STATIC = 256;

  public static final int FLAG_TEXT = 258;

  public static final int FLAG_DISABLED = 513;

  public static final int FLAG_INVERT = 515;

  public static final int FLAG_PUBLIC = 514;

  public static final int FLAG_CENTER_ALT = 520;

  public static final int FLAG_UNDERLINE = 517;

  public static final int FLAG_REPEAT = 518;

  public static final int FLAG_ENABLED = 519;

  public static final int FLAG_PRIVATE = 516;

  public static final int FLAG_TRUE = 512;

  public static final int FLAG_TRY = 6;

  /**
   * STEP constants run 0 to 3; zero is shared with MODE_NONE, FLAG_NONE_ALT, FLAG_ZERO and
   * FLAG_PROTECTED, so a zero value cannot tell them apart.
   */
  public static final int STEP_NONE = 0;

  public static final int STEP_ONE = 1;

  public static final int STEP_TWO = 2;

  public static final int STEP_THREE = 3;

  public static final int FLAG_NONE_ALT = 0;

  public static final int FLAG_STRING = 257;

  public static final int FLAG_ZERO = 0;

  /**
   * BUF_OPT_A through BUF_OPT_F are consecutive, 4096 through 4101.
   */
  public static final int BUF_OPT_A = 4096;

  public static final int BUF_OPT_B = 4097;

  public static final int FLAG_PROTECTED = 0;

  public static final int BUF_OPT_C = 4098;

  public static final int BUF_OPT_D = 4099;

  public static final int BUF_OPT_E = 4100;

  public static final int BUF_OPT_F = 4101;
}
