/*
 * Reads and writes primitives in byte, int and short arrays through sun.misc.Unsafe, using array
 * base offsets and index scales captured once in the static initializer. Element accessors
 * multiply the index by the scale. The multi-byte byte[] accessors add pos straight to the base
 * offset, so pos is a byte position and the value uses the platform's native byte order.
 */
package sensors;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Array access through {@link Unsafe}.
 */
@SuppressWarnings("restriction") // sun.misc.Unsafe
public enum UnsafeAccess {
  /**
   * With no constants, the enum only holds static methods and cannot be instantiated.
   */
  ;

  public static byte getByte(byte[] src, int pos) {
    return unsafe.getByte(src, byteBaseOffset + byteIndexScale * pos);
  }

  public static void putByte(byte[] src, int pos, byte val) {
    unsafe.putByte(src, byteBaseOffset + byteIndexScale * pos, val);
  }

  /**
   * Keeps only the low eight bits of val, so 0x1FF is stored as 0xFF, read back as -1.
   */
  public static void putByteAsInt(byte[] src, int pos, int val) {
    putByte(src, pos, (byte) val);
  }
  
  public static long getLong(byte[] src, int pos) {
    return unsafe.getLong(src, byteBaseOffset + pos);
  }

  public static void putLong(byte[] src, int pos, long val) {
    unsafe.putLong(src, byteBaseOffset + pos, val);
  }

  public static int getInt(byte[] src, int pos) {
    return unsafe.getInt(src, byteBaseOffset + pos);
  }

  public static void putInt(byte[] src, int pos, int val) {
    unsafe.putInt(src, byteBaseOffset + pos, val);
  }
  
  public static short getShort(byte[] src, int pos) {
    return unsafe.getShort(src, byteBaseOffset + pos);
  }
  
  public static void putShort(byte[] src, int pos, short val) {
    unsafe.putShort(src, byteBaseOffset + pos, val);
  }
  
  public static int getIntElement(int[] src, int index) {
    return unsafe.getInt(src, intBaseOffset + intIndexScale * index);
  }
  
  public static void putIntElement(int[] src, int index, int val){
    unsafe.putInt(src, intBaseOffset + intIndexScale * index, val);
  }
  
  public static int getUnsignedShortElement(short[] src, int index) {
    // Masking returns the short as unsigned, so a stored -1 reads back as 65535.
    return (unsafe.getShort(src, shortBaseOffset + shortIndexScale * index))&0xFFFF;
  }
  
  public static void putShortElement(short[] src, int index, int val) {
    unsafe.putShort(src, shortBaseOffset + shortIndexScale * index, (short)val);
  }
  
  

  /**
   * Every catch in the static block throws, so these fields are set only after all offsets were
   * read, and a failure surfaces as ExceptionInInitializerError.
   */
  private static final Unsafe unsafe;
  private static final long byteBaseOffset;
  private static final int byteIndexScale;
  private static final long intBaseOffset;
  private static final int intIndexScale;
  private static final long shortBaseOffset;
  private static final int shortIndexScale;

  static {
    final Unsafe t;
    try {
      // The instance is read from Unsafe's private static field, and setAccessible lets the
      // reflective get succeed.
      Field f = Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      t = (Unsafe) f.get(null);
      byteBaseOffset = t.arrayBaseOffset(byte[].class);
      byteIndexScale = t.arrayIndexScale(byte[].class);
      intBaseOffset = t.arrayBaseOffset(int[].class);
      intIndexScale = t.arrayIndexScale(int[].class);
      shortBaseOffset = t.arrayBaseOffset(short[].class);
      shortIndexScale = t.arrayIndexScale(short[].class);
    } catch (IllegalAccessException e) {
      throw new ExceptionInInitializerError("Cannot access Unsafe");
    } catch (NoSuchFieldException e) {
      throw new ExceptionInInitializerError("Cannot access Unsafe");
    } catch (SecurityException e) {
      throw new ExceptionInInitializerError("Cannot access Unsafe");
    }
    unsafe = t;
  }
}
