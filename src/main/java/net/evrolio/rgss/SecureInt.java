/*
 * Stores an int XORed with a key taken once from System.nanoTime when the class loads, and undoes
 * the XOR on read.
 */
package net.evrolio.rgss;

public class SecureInt {
    private static int KEY = (int) System.nanoTime();

    private int secureValue;

    public SecureInt(int value) {
        this.setValue(value);
    }

    public void setValue(int val) {
        secureValue =  val ^ KEY;
    }

    public int getValue() {
        return secureValue ^ KEY;
    }

    @Override
    public String toString() {
        return String.valueOf(this.getValue());
    }
}
