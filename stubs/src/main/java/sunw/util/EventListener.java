package sunw.util;

/**
 * Stand-in for the JDK 1.1 interface that today's JDK lacks: a marker that extends
 * java.util.EventListener.
 */
public interface EventListener extends java.util.EventListener {
}
