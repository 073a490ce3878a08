package sign;

// The client's error server is not here: a report is printed as one line on standard error instead.
public class signlink
{

	public static void reporterror(String message)
	{
		// The whole report is written after the prefix, on one line.
		System.err.println("error: " + message);
	}
}
