package valvadex.lang;

/**
 * Thrown to abandon the current work quietly; the catcher drops it without logging.
 */
public class STOP extends RuntimeException {
}
