/**
 * Holds a single process-wide boolean, false until code assigns it.
 */
public class RuntimeFlags
{

	public static boolean controlFlag;
}
