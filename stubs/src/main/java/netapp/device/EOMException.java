package netapp.device;

import java.io.IOException;

/**
 * Stand-in for the filer's tape driver: thrown when a write reaches the end of the medium.
 */
public class EOMException extends IOException {
}
