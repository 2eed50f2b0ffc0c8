package sunw.io;

/**
 * Stand-in for the JDK 1.1 interface that today's JDK lacks: a marker that extends
 * java.io.Serializable, so an object that implements it really serializes.
 */
public interface Serializable extends java.io.Serializable {
}
