package app.map;

/** The default MapUtils, as MapUtils writes it. */
public class DefaultMapUtils extends MapUtils {
}
